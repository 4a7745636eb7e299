// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trade menu: the two payment slots and the result slot (0-2) of a merchant, then the player's inventory (3-38:
 * the main rows, then the hotbar). On the client its merchant is a {@link ClientSideMerchant} holding the offers the
 * server sent.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    /** The client's menu. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new ClientSideMerchant(inventory.player));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, 108 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 108 + column * 18, 142));
        }
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /** The offers the server sent (the client's menu). */
    public void setOffers(MerchantOffers offers) {
        trader.overrideOffers(offers);
    }

    public void setSelectionHint(int index) {
        tradeContainer.setSelectionHint(index);
    }

    /** Puts the payment of the offer at that index into the payment slots from the player's inventory (what lay there goes back first). */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= getOffers().size()) {
            return;
        }
        // Pays even when a payment slot kept items that found no room; the game stops then and
        // fills only when both slots are empty.
        for (int slot = 0; slot < 2; slot++) {
            ItemStack there = tradeContainer.getItem(slot);
            if (!there.isEmpty()) {
                moveItemStackTo(there, 3, 39, true);
                tradeContainer.setItem(slot, there); // what found no room stays, and the result follows the slots
            }
        }
        MerchantOffer offer = getOffers().get(index);
        pay(0, offer.getItemCostA());
        offer.getItemCostB().ifPresent(cost -> pay(1, cost));
    }

    /** Fills the payment slot with the inventory's stacks that the cost takes, up to a full stack. */
    private void pay(int paymentSlot, ItemCost cost) {
        for (int i = 3; i < 39; i++) {
            ItemStack stack = slots.get(i).getItem();
            ItemStack into = tradeContainer.getItem(paymentSlot);
            if (stack.isEmpty() || !cost.test(stack) || !into.isEmpty() && !ItemStack.isSameItemSameComponents(into, stack)) {
                continue;
            }
            int room = stack.getMaxStackSize() - into.getCount();
            int moved = Math.min(room, stack.getCount());
            if (moved <= 0) {
                return;
            }
            ItemStack paid = stack.split(moved);
            if (!into.isEmpty()) {
                paid.grow(into.getCount());
            }
            tradeContainer.setItem(paymentSlot, paid);
            slots.get(i).setChanged();
        }
    }

    /** A trade slot's stack goes into the player's inventory (taking the result makes the trade). */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Inventory slots move nothing here; the game's menu moves them between the main rows and
        // the hotbar.
        if (index > 2 || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!moveItemStackTo(stack, 3, 39, true)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.stillValid(player);
    }

    /** The menu closes: the merchant trades with nobody, and on the server the payment left goes back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (!trader.isClientSide()) {
            for (int slot = 0; slot < 2; slot++) {
                ItemStack left = tradeContainer.removeItemNoUpdate(slot);
                if (!left.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(left);
                }
            }
        }
    }
}
