/*
 * Using the pill wipes the player's cultivation on the server. It fetches the QI_DATA attachment
 * from the player and calls fullReset on it, spends one pill unless the player is in instant-build
 * mode, and confirms in chat. The tooltip shows four fixed warning lines.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class CripplingPillItem extends Item {

    public CripplingPillItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client this returns success and touches no data, so the reset, the stack shrink
        // and the chat message happen only in the server-side pass.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        QiData qiData = player.getData(HPAttachments.QI_DATA.get());
        // The reset comes before the stack is shrunk, so if fullReset throws, the pill is not
        // consumed.
        qiData.fullReset();

        // Players with instabuild (creative-style abilities) keep the pill and can use it again;
        // everyone else loses one from the stack in the hand that used it.
        if (!player.getAbilities().instabuild) {
            player.getItemInHand(hand).shrink(1);
        }

        player.sendSystemMessage(Component.literal(
                "Your meridians collapse and your cultivation returns to Civilian."));

        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // The lines are built fresh on each hover and never read the stack, so every pill shows
        // the same warning whatever its data.
        tooltipComponents.accept(Component.literal("WARNING: Permanently resets ALL cultivation")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        tooltipComponents.accept(Component.literal("Destroys meridians, qi, techniques, recipes,")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.accept(Component.literal("comprehension, organization, and all progress.")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.accept(Component.literal("This cannot be undone.")
                .withStyle(ChatFormatting.DARK_RED));
    }
}
