// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A fixed number of slots that keep their stacks. */
public class SimpleContainer implements Container {
    private final int size;
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = Arrays.copyOf(stacks, stacks.length);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) {
            if (!s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items[slot] : ItemStack.EMPTY;
    }

    public List<ItemStack> getItems() {
        return Arrays.asList(items);
    }

    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!items[i].isEmpty()) {
                out.add(items[i]);
            }
            items[i] = ItemStack.EMPTY;
        }
        return out;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack out = s.split(count);
        if (s.isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        setChanged();
        return out;
    }

    public ItemStack removeItemType(Item item, int count) {
        ItemStack out = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0 && out.getCount() < count; i--) {
            ItemStack s = items[i];
            if (s.getItem() == item) {
                int take = Math.min(count - out.getCount(), s.getCount());
                s.shrink(take);
                out.grow(take);
                if (s.isEmpty()) {
                    items[i] = ItemStack.EMPTY;
                }
            }
        }
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < size) {
            items[slot] = ItemStack.EMPTY;
        }
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // An out-of-range slot is silently ignored here, whereas the game's SimpleContainer throws
        // IndexOutOfBoundsException.
        if (slot >= 0 && slot < size) {
            items[slot] = stack;
            stack.limitSize(getMaxStackSize(stack));
            setChanged();
        }
    }

    /** Adds the stack to matching stacks first, then to empty slots; what does not fit is returned. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
                if (move > 0) {
                    s.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int move = Math.min(rest.getCount(), getMaxStackSize(rest));
                items[i] = rest.split(move);
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.isEmpty() || ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < getMaxStackSize(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing in this stub, whereas the game's SimpleContainer notifies its registered
     * listeners here.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /** Saves each slot's stack, in slot order. */
    public void storeAsItemList(ValueOutput.TypedOutputList<ItemStack> list) {
        // Every slot is written here, empty ones included, whereas the game's version writes only
        // non-empty stacks.
        for (ItemStack stack : items) {
            list.add(stack);
        }
    }

    /** Empties the slots, then fills them in order from a saved list. */
    public void fromItemList(ValueInput.TypedInputList<ItemStack> list) {
        // The nth saved stack goes into slot n here, whereas the game's version passes each stack
        // through addItem, so matching stacks merge and gaps close.
        clearContent();
        int slot = 0;
        for (ItemStack stack : list) {
            setItem(slot++, stack);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
