// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, reading and writing a slot of a container. */
public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        setByPlayer(stack, getItem());
    }

    public void setByPlayer(ItemStack next, ItemStack previous) {
        set(next);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int count) {
        return container.removeItem(slot, count);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) {
            return Optional.empty();
        }
        // Minecraft also refuses a partial take when allowModification fails, and calls
        // setByPlayer once the slot is emptied; this stub does neither.
        ItemStack out = remove(Math.min(count, decrement));
        return out.isEmpty() ? Optional.empty() : Optional.of(out);
    }

    /** Puts as much of the stack here as fits; returns what is left. */
    public ItemStack safeInsert(ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }

    public ItemStack safeInsert(ItemStack stack, int increment) {
        if (stack.isEmpty() || !mayPlace(stack)) {
            return stack;
        }
        ItemStack here = getItem();
        int n = Math.min(Math.min(increment, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (n <= 0) {
            return stack;
        }
        // Minecraft stores through setByPlayer in both branches, but this stub calls set, so a
        // subclass that overrides setByPlayer is not reached.
        if (here.isEmpty()) {
            set(stack.split(n));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(n);
            here.grow(n);
            set(here);
        }
        return stack;
    }
}
