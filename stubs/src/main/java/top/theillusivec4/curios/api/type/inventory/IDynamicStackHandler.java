// Stand-in for the host (the Curios plug-in API): a plain replacement written from the mod's calls, not the real code.
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** Item stacks by slot, kept. */
public class IDynamicStackHandler {
    private final ItemStack[] stacks;

    public IDynamicStackHandler(int slots) {
        this.stacks = new ItemStack[slots];
        Arrays.fill(this.stacks, ItemStack.EMPTY);
    }

    public int getSlots() {
        return this.stacks.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return this.stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        this.stacks[slot] = stack;
    }
}
