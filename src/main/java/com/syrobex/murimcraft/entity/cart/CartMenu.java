package com.syrobex.murimcraft.entity.cart;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The cart's inventory screen: a 6x9 pallet over the wagon's full cargo plus a
 * player inventory and hotbar.
 *
 * <p>A large wagon can hold more than 54 slots, so the pallet shows it a page at a
 * time: a pallet slot maps to the wagon's own slot by the page offset, and the
 * prev/next buttons the screen sends move the page.
 */
public final class CartMenu extends AbstractContainerMenu {
    public static final int PAGE = 54; // one 6x9 page of the pallet

    // Prev/next page buttons, the ids the screen sends and clickMenuButton reads.
    public static final int BTN_PREV = 0;
    public static final int BTN_NEXT = 1;

    /** The open page of the wagon; the pallet slots read through it. */
    private final Container page;
    /** The wagon itself, server side only ({@code null} on the client). */
    private final CartEntity cart;
    /** The wagon's entity id, so the client can look the wagon up. */
    private final int entityId;
    /** The full cargo size; past {@link #PAGE}, slots resolve by page. */
    private final int capacity;
    /** Page count, for the screen's next-button bound. */
    private final int pages;
    /** Which page is open, server-owned and synced to the client via a data slot. */
    private final int[] pageIndex;

    private CartMenu(int containerId, Inventory playerInv, Container page, CartEntity cart,
                     int entityId, int capacity, int[] pageIndex) {
        // The client factory in CartMenus reads the entity id and capacity in this order, so the
        // open packet must write them the same way.
        super(CartMenus.CART.get(), containerId);
        this.page = page;
        this.cart = cart;
        this.entityId = entityId;
        this.capacity = Math.max(1, capacity);
        this.pages = pagesFor(this.capacity);
        this.pageIndex = pageIndex;
        // Both the server Page and the client SimpleContainer are exactly PAGE slots; anything
        // smaller fails this check.
        checkContainerSize(page, PAGE);
        page.startOpen(playerInv.player);

        // The pallet: 6 rows x 9 columns of the open page's slots.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                // Pallet slots take menu indices 0..53, which quickMoveStack relies on to tell
                // pallet from player slots.
                addSlot(new CargoSlot(page, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // The player's inventory and hotbar.
        int y = 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 are the main rows; 0..8 are the hotbar, added
                // below.
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, 198));
        }

        // Keep the current page synced to the client, so prev/next lights up and
        // clicks resolve against the page the player is actually looking at.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return pageIndex[0];
            }

            @Override
            public void set(int value) {
                pageIndex[0] = value;
            }
        });
    }

    /** Server open: the menu pages over the wagon, starting at the first page. */
    public static CartMenu server(int containerId, Inventory playerInv, CartEntity cart) {
        // The Page and the data slot share this one-element array, so a page change moves every
        // pallet read with it.
        int[] page = new int[1];
        return new CartMenu(containerId, playerInv, new Page(cart, page), cart,
                cart.getId(), cart.inventory().size(), page);
    }

    /** Client open: an empty 54-slot page, filled by the sync. */
    public static CartMenu client(int containerId, Inventory playerInv, int entityId, int capacity) {
        return new CartMenu(containerId, playerInv, new SimpleContainer(PAGE), null, entityId,
                capacity, new int[1]);
    }

    public static int pagesFor(int capacity) {
        // Ceiling division with at least one page: 54 slots give 1 page, 55 give 2, 0 give 1.
        return Math.max(1, (capacity + PAGE - 1) / PAGE);
    }

    public int page() {
        return pageIndex[0];
    }

    public int pages() {
        return pages;
    }

    public int capacity() {
        return capacity;
    }

    /** Whether a pallet slot in the open page holds real cargo (else it is dead). */
    public boolean cargoSlotOpen(int slot) {
        // On the last page of a 60-slot wagon, only pallet slots 0..5 are live.
        return pageIndex[0] * PAGE + slot < capacity;
    }

    public int entityId() {
        return entityId;
    }

    public CartEntity cart() {
        return cart;
    }

    /** Prev/next page buttons from the screen. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server pages; the client learns the new page through the data slot.
        if (cart == null || !(player instanceof ServerPlayer)) {
            return false;
        }
        int next = pageIndex[0];
        if (id == BTN_PREV) {
            next = Math.max(0, pageIndex[0] - 1);
        } else if (id == BTN_NEXT) {
            // Clamped at both ends; a press that would not move the page returns false.
            next = Math.min(pages - 1, pageIndex[0] + 1);
        } else {
            return false;
        }
        if (next == pageIndex[0]) {
            return false;
        }
        pageIndex[0] = next;
        broadcastChanges(); // a fresh page, so resend the whole pallet
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        CartEntity wagon = cart;
        if (wagon == null && player.level().getEntity(entityId) instanceof CartEntity found) {
            wagon = found; // on the client, find the wagon by its id
        }
        return wagon != null && wagon.isAlive() && player.distanceToSqr(wagon) < 8.0 * 8.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem().copy();
        ItemStack stack = original.copy();
        if (index < PAGE) {
            // From the pallet to the player: into whatever hotbar/inventory room there is.
            if (!moveItemStackTo(stack, PAGE, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // From the player to the wagon: resolve the room in the full cargo,
            // not the open page, so it never lands in a slot that is not drawn.
            if (cart != null) {
                // Shift-clicking into the wagon fills its whole cargo, not just the open page.
                ItemStack left = cart.inventory().insert(stack);
                // Nothing was moved, so returning EMPTY stops the shift-click loop.
                if (left.getCount() == original.getCount()) {
                    return ItemStack.EMPTY;
                }
                slot.set(left);
                broadcastChanges();
                return original;
            }
            // On the client there is no wagon, so the move is only predicted against the open page
            // and the server's sync settles it.
            if (!moveItemStackTo(stack, 0, PAGE, false)) {
                return ItemStack.EMPTY;
            }
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Balances the startOpen in the constructor.
        page.stopOpen(player);
    }

    /** One pallet slot: a pallet slot beyond a small wagon's capacity is dead. */
    private final class CargoSlot extends Slot {
        CargoSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            // Dead slots are hidden as well as locked, so a small wagon's pallet never shows slots
            // past its capacity.
            return cargoSlotOpen(getContainerSlot());
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return cargoSlotOpen(getContainerSlot()) && super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return cargoSlotOpen(getContainerSlot()) && super.mayPickup(player);
        }
    }

    /**
     * The open page on the server: 54 view slots onto the wagon's full inventory,
     * offset by the page. Every read and write goes through to the wagon's real
     * inventory; slots past its size read empty and ignore writes.
     */
    private static final class Page implements Container {
        private final CartEntity wagon;
        private final int[] pageIndex;

        Page(CartEntity wagon, int[] pageIndex) {
            this.wagon = wagon;
            this.pageIndex = pageIndex;
        }

        private int at(int slot) {
            return pageIndex[0] * PAGE + slot;
        }

        private boolean open(int slot) {
            // Checks the wagon's live size, so a resize while the menu is open is followed.
            return at(slot) < wagon.inventory().size();
        }

        @Override
        public int getContainerSize() {
            return PAGE;
        }

        @Override
        public boolean isEmpty() {
            // Reports the whole wagon, not just the open page.
            return wagon.inventory().isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return open(slot) ? wagon.inventory().getItem(at(slot)) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return open(slot) ? wagon.inventory().removeItem(at(slot), amount) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return open(slot) ? wagon.inventory().removeItemNoUpdate(at(slot)) : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (open(slot)) {
                wagon.inventory().setItem(at(slot), stack);
            }
        }

        @Override
        public void setChanged() {
            wagon.inventory().setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return wagon.inventory().stillValid(player);
        }

        @Override
        public void clearContent() {
            // The pallet never clears the wagon wholesale.
        }
    }
}
