/*
 * A handheld mechanism case whose every action depends on the mode stored in the stack, read
 * through MechanismKit.state. Shift-use cycles that mode on the server, except in TRAP mode, where
 * it detonates the player's traps instead. A plain use in HEAVY or NEEDLE_BOX mode starts a hold,
 * while any other mode fires at once and fails the use when MechanismKit.fire returns false. The
 * use animation and use duration test the same two modes, so both change as soon as the mode is
 * cycled.
 */
package com.syrobex.murimcraft.tang;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The mechanism case as a hand item. Tap fires the selected mode; shift+tap
 * cycles the mode, or detonates traps if the trap mode is selected. Heavy and
 * needle box channel like a bow; the shared logic lives in {@link MechanismKit}. */
public class MechanismCaseItem extends Item {

    public MechanismCaseItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        MechanismState.Mode mode = MechanismKit.state(stack).selected();
        // Shift-use returns SUCCESS on both sides, but only the server instance detonates or
        // cycles, so the client never changes the mode itself.
        if (player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer sp) {
                if (mode == MechanismState.Mode.TRAP) {
                    TangTraps.detonate(sp);
                } else {
                    MechanismKit.cycle(sp, stack);
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (mode == MechanismState.Mode.HEAVY || mode == MechanismState.Mode.NEEDLE_BOX) {
            if (player instanceof ServerPlayer sp) {
                return MechanismKit.beginChannel(sp, stack, mode);
            }
            // The client returns CONSUME so its hold starts alongside the server's, whose result
            // comes from MechanismKit.beginChannel.
            return InteractionResult.CONSUME;
        }
        // On the client this block is skipped and SUCCESS is returned, even if the server's fire
        // call then fails.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            if (!MechanismKit.fire(server, sp, stack, mode)) {
                return InteractionResult.FAIL;
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        MechanismState.Mode mode = MechanismKit.state(stack).selected();
        return (mode == MechanismState.Mode.HEAVY || mode == MechanismState.Mode.NEEDLE_BOX)
                ? ItemUseAnimation.BOW : ItemUseAnimation.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        MechanismState.Mode mode = MechanismKit.state(stack).selected();
        // This test must match getUseAnimation's; the channel modes hold for up to 40 ticks and
        // every other mode gets 0.
        return (mode == MechanismState.Mode.HEAVY || mode == MechanismState.Mode.NEEDLE_BOX) ? 40 : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        MechanismState s = MechanismKit.state(stack);
        out.accept(Component.translatable(s.selected().key()).withStyle(ChatFormatting.AQUA));
        // Charge is shown against a fixed 100 and, in SLEEVE mode, the sleeve count against a
        // fixed 3; neither number is read from the state.
        out.accept(Component.translatable("murimcraft.mechanism.charge", s.charge(), 100)
                .withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("murimcraft.mechanism.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        if (s.selected() == MechanismState.Mode.SLEEVE) {
            out.accept(Component.translatable("murimcraft.mechanism.sleeve", s.sleeve(), 3)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
