package com.syrobex.murimcraft.entity.cart;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

/**
 * The cart's full cargo, as a transfer-API resource handler (an
 * {@code ItemStacksResourceHandler}).
 *
 * <p>It is a real {@link Container} too, so vanilla menu slots can work on it
 * directly. The occupied count ({@link #occupied()}) drives the load level.
 */
public final class CartInventory extends ItemStacksResourceHandler implements Container {
    private final CartEntity cart;
    /** Occupied slots, maintained incrementally. */
    private int occupied;

    public CartInventory(CartEntity cart, int slots) {
        // At least one slot always exists, so fill never divides by zero.
        super(Math.max(1, slots));
        this.cart = cart;
    }

    /**
     * Resizes the inventory to {@code slots}, keeping everything: it never
     * shrinks below the last occupied slot.
     */
    public void resize(int slots) {
        int last = -1;
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).isEmpty()) {
                last = i;
            }
        }
        // Resizing from 9 slots to 4 with the last item in slot 6 gives 7 slots, not 4.
        int target = Math.max(Math.max(1, slots), last + 1);
        if (target == stacks.size()) {
            return;
        }
        net.minecraft.core.NonNullList<ItemStack> next =
                net.minecraft.core.NonNullList.withSize(target, ItemStack.EMPTY);
        // Slots past the last occupied one are empty, so only 0..last need copying.
        for (int i = 0; i <= last; i++) {
            next.set(i, stacks.get(i));
        }
        setStacks(next);
        // setStacks bypasses the change events, so the occupied count is rebuilt here.
        recount();
    }

    /** The stack in a slot, without copying. */
    public ItemStack stack(int slot) {
        return stacks.get(slot);
    }

    public float fill() {
        return (float) occupied / size();
    }

    public int occupied() {
        return occupied;
    }

    /**
     * The load level, 0-4, from how many slots are occupied rather than how full
     * each stack is. Any goods at all give at least 1.
     */
    public int loadLevel() {
        if (occupied <= 0) {
            return 0;
        }
        // Counts slots, not items: 1 occupied slot of 27 gives ceil(0.15) = 1, and 14 of 27 gives
        // ceil(2.07) = 3.
        return Math.min(4, (int) Math.ceil(fill() * 4.0F));
    }

    /** Rescans after a slot-direct write that bypassed the normal change events. */
    public void recount() {
        int n = 0;
        for (int i = 0; i < size(); i++) {
            if (!stacks.get(i).isEmpty()) n++;
        }
        occupied = n;
    }

    /** Packs a stack into the cargo in slot order, merging or filling empty slots; returns what is left. */
    public ItemStack insert(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The caller's stack is never changed; the leftover comes back as a new stack.
        ItemStack rest = stack.copy();
        for (int i = 0; i < size() && !rest.isEmpty(); i++) {
            ItemStack cur = stacks.get(i);
            if (cur.isEmpty()) {
                // An oversized input is split so one empty slot never gets more than its item's
                // max stack size.
                int n = Math.min(rest.getMaxStackSize(), rest.getCount());
                setItem(i, rest.split(n));
            } else if (ItemStack.isSameItemSameComponents(cur, rest)) {
                // Room is capped by both the item's and the container's max stack size.
                int room = Math.min(cur.getMaxStackSize(), getMaxStackSize()) - cur.getCount();
                if (room > 0) {
                    int n = Math.min(room, rest.getCount());
                    // The slot's stack is copied, grown and written back through setItem so the
                    // change event fires and the count stays right.
                    ItemStack grown = cur.copy();
                    grown.grow(n);
                    rest.shrink(n);
                    setItem(i, grown);
                }
            }
        }
        return rest;
    }

    @Override
    protected void onContentsChanged(int index, ItemStack previousContents) {
        boolean was = !previousContents.isEmpty();
        boolean now = !stacks.get(index).isEmpty();
        // Only an empty-to-filled or filled-to-empty change moves the count; a slot refilled with
        // a different item leaves it alone.
        if (was != now) {
            occupied += now ? 1 : -1;
        }
        if (!was && !now) {
            recount(); // an empty slot stayed empty: rescan rather than drift
        }
        // A negative count means the incremental tally drifted, so it is rebuilt from the slots.
        if (occupied < 0) {
            recount();
        }
        cart.onCargoChanged();
    }

    // --- Container: vanilla inventory menus drive off this ---

    @Override
    public int getContainerSize() {
        return size();
    }

    @Override
    public boolean isEmpty() {
        return occupied == 0;
    }

    @Override
    public ItemStack getItem(int slot) {
        return stacks.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack cur = stacks.get(slot);
        if (cur.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int n = Math.min(amount, cur.getCount());
        ItemStack taken = cur.copyWithCount(n);
        ItemStack left = cur.copy();
        left.shrink(n);
        // A fully taken stack is stored as EMPTY so the occupied count goes down.
        setItem(slot, left.isEmpty() ? ItemStack.EMPTY : left);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack cur = stacks.get(slot).copy();
        setItem(slot, ItemStack.EMPTY);
        return cur;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            set(slot, ItemResource.EMPTY, 0);
        } else {
            set(slot, ItemResource.of(stack), stack.getCount());
        }
    }

    @Override
    public void setChanged() {
        recount();
        cart.onCargoChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Same 8-block reach as CartMenu.stillValid, compared squared: 64.
        return cart.isAlive() && !cart.isRemoved() && player.distanceToSqr(cart) < 8.0 * 8.0;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < size(); i++) {
            if (!stacks.get(i).isEmpty()) {
                setItem(i, ItemStack.EMPTY);
            }
        }
    }
}
