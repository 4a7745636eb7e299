/*
 * Lets a client ask the server to throw a hidden weapon. The handler tries the main hand, then the
 * off hand, then scans inventory slots in index order, and stops at the first weapon use that
 * consumes the action. If none does, it tells the player why in the action bar.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.item.HiddenWeaponItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端 -> 服务端：投掷暗器，先尝试主手、副手，再依次尝试背包中的暗器。
 */
public record ThrowHiddenWeaponPayload() implements CustomPacketPayload {

    public static final Type<ThrowHiddenWeaponPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "throw_hidden_weapon"));

    /**
     * The payload has no fields: the server decides everything from the sender's own hands and
     * inventory.
     */
    public static final StreamCodec<FriendlyByteBuf, ThrowHiddenWeaponPayload> STREAM_CODEC =
            StreamCodec.unit(new ThrowHiddenWeaponPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ThrowHiddenWeaponPayload msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server player can throw; any other context ends the work with no message.
            if (!(context.player() instanceof ServerPlayer serverPlayer)) {
                return;
            }
            ServerLevel level = serverPlayer.level();

            // 优先主手，其次副手
            if (tryUseHand(level, serverPlayer, InteractionHand.MAIN_HAND)) {
                return;
            }
            if (tryUseHand(level, serverPlayer, InteractionHand.OFF_HAND)) {
                return;
            }

            // anyEquippedButOnCooldown starts true and turns false once a weapon off cooldown is
            // reached, so when weapons were found it stays true only if every one of them was on
            // cooldown.
            boolean foundWeapon = false;
            boolean anyEquippedButOnCooldown = true;
            for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
                ItemStack stack = serverPlayer.getInventory().getItem(slot);
                Item item = stack.getItem();
                if (!(item instanceof HiddenWeaponItem hidden)) continue;
                foundWeapon = true;
                // Hand stacks get no cooldown check before use; in this handler only the inventory
                // scan skips stacks that are cooling down.
                if (serverPlayer.getCooldowns().isOnCooldown(stack)) continue;
                anyEquippedButOnCooldown = false;
                InteractionResult result = hidden.useFromStack(level, serverPlayer, stack);
                if (result.consumesAction()) return;
            }

            // Example: two weapons, both cooling, give the cooldown message; one cooling and one
            // tried without consuming the action give "No target found."
            if (!foundWeapon) {
                serverPlayer.sendSystemMessage(Component.literal("No hidden weapons in inventory."), true);
            } else if (anyEquippedButOnCooldown) {
                serverPlayer.sendSystemMessage(Component.literal("Hidden weapons are on cooldown."), true);
            } else {
                serverPlayer.sendSystemMessage(Component.literal("No target found."), true);
            }
        });
    }

    /**
     * Returns true only when the held item is a hidden weapon and its use consumed the action; an
     * empty hand or any other item returns false.
     */
    private static boolean tryUseHand(ServerLevel level, ServerPlayer serverPlayer, InteractionHand hand) {
        ItemStack stack = serverPlayer.getItemInHand(hand);
        if (stack.getItem() instanceof HiddenWeaponItem hidden) {
            InteractionResult result = hidden.useFromStack(level, serverPlayer, stack);
            return result.consumesAction();
        }
        return false;
    }
}
