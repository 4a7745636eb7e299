/*
 * Runs after the merchant container refreshes its sell slot, once vanilla has filled the result.
 * On the server only, if either payment slot holds a stolen stack and the merchant is not a fence,
 * the active offer and the result slot are both cleared.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.crime.Stolen;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A trade paid with stolen goods is refused, unless the merchant is a {@link Stolen#fence fence}.
 */
@Mixin(MerchantContainer.class)
public abstract class MerchantStolenMixin {

    @Shadow @Final private Merchant merchant;

    @Shadow @Final private NonNullList<ItemStack> itemStacks;

    @Shadow private @Nullable MerchantOffer activeOffer;

    /** Runs at TAIL so the result slot has already been filled. */
    @Inject(method = "updateSellItem", at = @At("TAIL"))
    private void murimcraft$refuseStolen(CallbackInfo ci) {
        // Slot 2 is the result slot; when it is empty there is no trade to refuse, and the client
        // side is left to vanilla.
        if (merchant.isClientSide() || itemStacks.get(2).isEmpty()) {
            return;
        }

        // Slots 0 and 1 are the two payment slots, and one stolen stack in either is enough to
        // refuse.
        if (!Stolen.is(itemStacks.get(0)) && !Stolen.is(itemStacks.get(1))) {
            return;
        }

        if (Stolen.fence(merchant)) {
            return;
        }

        // Both the offer and the result are cleared so the refused trade cannot be completed.
        activeOffer = null;
        itemStacks.set(2, ItemStack.EMPTY);
    }
}
