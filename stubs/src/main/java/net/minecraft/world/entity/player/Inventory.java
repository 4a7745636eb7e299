// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: 36 main slots (0-8 the hotbar), then the armour slots 36-39 (feet to head)
 * and the offhand at 40. The equipment slots are the player's equipment.
 */
public class Inventory implements Container, Iterable<ItemStack> {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    private static EquipmentSlot equipmentSlot(int slot) {
        return switch (slot) {
            case 36 -> EquipmentSlot.FEET;
            case 37 -> EquipmentSlot.LEGS;
            case 38 -> EquipmentSlot.CHEST;
            case 39 -> EquipmentSlot.HEAD;
            case SLOT_OFFHAND -> EquipmentSlot.OFFHAND;
            default -> null;
        };
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (isHotbarSlot(slot)) {
            this.selected = slot;
        }
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        ItemStack old = items[selected];
        items[selected] = stack;
        return old;
    }

    public List<ItemStack> getNonEquipmentItems() {
        return Arrays.asList(items);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + 5;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            return items[slot];
        }
        EquipmentSlot eq = equipmentSlot(slot);
        return eq == null ? ItemStack.EMPTY : player.getItemBySlot(eq);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items[slot] = stack;
            return;
        }
        EquipmentSlot eq = equipmentSlot(slot);
        if (eq != null) {
            player.setItemSlot(eq, stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) {
                setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * This body is empty in this stub, whereas Minecraft counts each change here, so nothing
     * records that the inventory changed.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, ItemStack.EMPTY);
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (items[i].isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This stub scans only the main slots in order, whereas Minecraft first tries the selected
     * slot and then the offhand.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack s = items[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.isStackable()
                && s.getCount() < s.getMaxStackSize()) {
                return i;
            }
        }
        return -1;
    }

    /** Puts as much of the stack as fits into the main slots; the stack shrinks by what went in. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /**
     * With slot >= 0, this stub fills only an empty slot, whereas Minecraft also tops up a
     * matching stack in that slot and treats damaged items and players with infinite materials
     * separately.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (slot >= 0) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack.copyAndClear());
                return true;
            }
            return false;
        }
        while (!stack.isEmpty()) {
            int i = getSlotWithRemainingSpace(stack);
            if (i >= 0) {
                ItemStack s = items[i];
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                stack.shrink(move);
                continue;
            }
            int free = getFreeSlot();
            if (free < 0) {
                // This returns false even when part of the stack already went in, whereas
                // Minecraft returns true once any of it was added.
                return false;
            }
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[free] = stack.split(move);
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    public void placeItemBackInInventory(ItemStack stack, net.minecraft.util.Prediction prediction) {
        placeItemBackInInventory(stack, true);
    }

    /**
     * This stub ignores sendPacket, and the prediction overload passes true regardless of its
     * argument; Minecraft uses the flag to send the changed slots to the client.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack.copyAndClear(), false);
        }
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(java.util.function.Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (test.test(getItem(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public java.util.Iterator<ItemStack> iterator() {
        return allItems().iterator();
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack)) {
                return i;
            }
        }
        return -1;
    }

    public List<ItemStack> allItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) {
            out.add(getItem(i));
        }
        return out;
    }

    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty()) {
                player.drop(s, true);
                setItem(i, ItemStack.EMPTY);
            }
        }
    }
}
