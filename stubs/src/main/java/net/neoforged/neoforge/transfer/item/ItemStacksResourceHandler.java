// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Item slots backed by a list of stacks. */
public class ItemStacksResourceHandler implements ResourceHandler<ItemResource> {
    protected NonNullList<ItemStack> stacks;

    public ItemStacksResourceHandler(int size) {
        this(NonNullList.withSize(size, ItemStack.EMPTY));
    }

    public ItemStacksResourceHandler(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    /** Replaces all stacks without change notifications. */
    public void setStacks(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? 99 : resource.getMaxStackSize();
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return true;
    }

    /** Sets a slot to an amount of a resource, with a change notification. */
    public void set(int index, ItemResource resource, int amount) {
        ItemStack previous = stacks.get(index);
        stacks.set(index, amount <= 0 ? ItemStack.EMPTY : resource.toStack(amount));
        onContentsChanged(index, previous);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) {
            return 0;
        }
        ItemStack cur = stacks.get(index);
        if (!cur.isEmpty() && !resource.matches(cur)) {
            return 0;
        }
        // The transaction is ignored, so the slot and its change notification update at once
        // rather than on commit as in NeoForge.
        int room = (int) getCapacityAsLong(index, resource) - cur.getCount();
        int n = Math.min(room, amount);
        if (n <= 0) {
            return 0;
        }
        set(index, resource, cur.getCount() + n);
        return n;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack cur = stacks.get(index);
        if (cur.isEmpty() || amount <= 0 || !resource.matches(cur)) {
            return 0;
        }
        int n = Math.min(amount, cur.getCount());
        set(index, resource, cur.getCount() - n);
        return n;
    }

    protected void onContentsChanged(int index, ItemStack previousContents) {
    }

    /** Saves the slots in order under "Items" (an empty slot as an empty entry). */
    public void serialize(net.minecraft.world.level.storage.ValueOutput out) {
        var list = out.list("Items", ItemStack.OPTIONAL_CODEC);
        for (ItemStack stack : stacks) {
            list.add(stack);
        }
    }

    /** Reads the slots saved by {@link #serialize}, in order; slots past the saved ones stay empty. */
    public void deserialize(net.minecraft.world.level.storage.ValueInput in) {
        int index = 0;
        for (ItemStack stack : in.listOrEmpty("Items", ItemStack.OPTIONAL_CODEC)) {
            if (index < stacks.size()) {
                stacks.set(index++, stack);
            }
        }
        for (; index < stacks.size(); index++) {
            stacks.set(index, ItemStack.EMPTY);
        }
    }
}
