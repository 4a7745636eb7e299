/*
 * Pill that only starts being used while its user has an active internal injury and clears that
 * injury when eaten by a server player. Without an injury, use fails and the server sends an
 * overlay message; otherwise normal item use proceeds, and finishing clears the injury and
 * announces the cure.
 */
package com.syrobex.murimcraft.healer;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Pill that cures internal injury; refuses use while the player is not injured. */
public class InternalInjuryPillItem extends Item {
    public InternalInjuryPillItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The check runs on both sides so both refuse use, but only the server sends the message.
        if (!InternalInjury.active(player, System.currentTimeMillis())) {
            if (!level.isClientSide()) player.sendOverlayMessage(Component.translatable("murimcraft.injury.pill.healthy"));
            return InteractionResult.FAIL;
        }
        return super.use(level, player, hand);
    }

    /**
     * The tooltip shows the same two lines for every stack, whatever the injury state.
     */
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("murimcraft.injury.pill").withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("murimcraft.injury.pill.heals").withStyle(ChatFormatting.BLUE));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Clearing happens only for server players, and the cure message needs some severity left
        // at finish.
        if (entity instanceof ServerPlayer player && InternalInjury.clear(player)) {
            player.sendSystemMessage(Component.translatable("murimcraft.injury.cured.pill"));
        }
        // The parent finish logic still runs whether or not anything was cured.
        return super.finishUsingItem(stack, level, entity);
    }
}
