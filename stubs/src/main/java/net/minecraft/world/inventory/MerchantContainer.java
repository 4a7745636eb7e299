// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The trade slots: two payments (0, 1) and the result (2). */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public int getContainerSize() {
        return itemStacks.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : itemStacks) {
            if (!s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return itemStacks.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = itemStacks.get(slot);
        if (slot == 2 && !s.isEmpty()) {
            itemStacks.set(slot, ItemStack.EMPTY);
            return s;
        }
        ItemStack out = s.split(count);
        if (s.isEmpty()) {
            itemStacks.set(slot, ItemStack.EMPTY);
        }
        if (slot < 2) {
            updateSellItem();
        }
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = itemStacks.get(slot);
        itemStacks.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
        if (slot < 2) {
            updateSellItem();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return merchant.getTradingPlayer() == player;
    }

    @Override
    public void setChanged() {
        updateSellItem();
    }

    /** Finds the offer the payments satisfy and puts its result in slot 2. */
    public void updateSellItem() {
        this.activeOffer = null;
        ItemStack a = itemStacks.get(0);
        ItemStack b = itemStacks.get(1);
        ItemStack pa = a.isEmpty() ? b : a;
        ItemStack pb = a.isEmpty() ? ItemStack.EMPTY : b;
        if (pa.isEmpty()) {
            itemStacks.set(2, ItemStack.EMPTY);
            return;
        }
        MerchantOffers offers = merchant.getOffers();
        // This stub tries the payments in one order only; the game also tries them swapped when no
        // in-stock offer matches.
        MerchantOffer offer = offers.getRecipeFor(pa, pb, selectionHint);
        if (offer != null && !offer.isOutOfStock()) {
            this.activeOffer = offer;
            itemStacks.set(2, offer.assemble());
        } else {
            itemStacks.set(2, ItemStack.EMPTY);
        }
        merchant.notifyTradeUpdated(getItem(2));
    }

    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int hint) {
        this.selectionHint = hint;
        updateSellItem();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < itemStacks.size(); i++) {
            itemStacks.set(i, ItemStack.EMPTY);
        }
    }
}
