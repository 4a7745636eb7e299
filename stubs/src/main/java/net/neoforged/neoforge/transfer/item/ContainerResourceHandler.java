// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** The slots of a vanilla container (chest, barrel, hopper) as item slots; each change marks the container changed. */
public final class ContainerResourceHandler implements ResourceHandler<ItemResource> {
    private final Container container;

    public ContainerResourceHandler(Container container) {
        this.container = container;
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack(1));
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItem(index, resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) {
            return 0;
        }
        ItemStack current = container.getItem(index);
        if (!current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        int moved = (int) Math.min(amount, getCapacityAsLong(index, resource) - current.getCount());
        if (moved <= 0) {
            return 0;
        }
        // The transaction is ignored and the slot is written at once, whereas NeoForge's handlers
        // record changes in the transaction and revert them if it is not committed.
        container.setItem(index, resource.toStack(current.getCount() + moved));
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack current = container.getItem(index);
        if (current.isEmpty() || amount <= 0 || !resource.matches(current)) {
            return 0;
        }
        int moved = Math.min(amount, current.getCount());
        container.setItem(index, moved == current.getCount() ? ItemStack.EMPTY : resource.toStack(current.getCount() - moved));
        return moved;
    }
}
