/*
 * Makes an item that, when right-clicked on the server, starts Turtle Breathing for the player
 * through TurtleBreathing.start; its tooltip shows one gray translated line.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.TurtleBreathing;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Right-click to start Turtle Breathing. */
public class TurtleBreathingItem extends Item {

  public TurtleBreathingItem(Properties properties) {
    super(properties);
  }

  @Override
  public void appendHoverText(
      ItemStack stack,
      TooltipContext context,
      TooltipDisplay display,
      Consumer<Component> out,
      TooltipFlag flag) {
    // The tip is the same for every stack and tooltip flag, since none of the parameters are read.
    out.accept(
        Component.translatable("item.murimcraft.turtle_breathing.tip").withStyle(ChatFormatting.GRAY));
  }

  @Override
  public InteractionResult use(Level level, Player player, InteractionHand hand) {
    // This check picks the server side and also yields the ServerPlayer that TurtleBreathing.start
    // takes; that side reports the use as CONSUME.
    if (player instanceof ServerPlayer server) {
      TurtleBreathing.start(server);
      return InteractionResult.CONSUME;
    }
    // The client only swings the arm; the server starts the breathing.
    return InteractionResult.SUCCESS;
  }
}
