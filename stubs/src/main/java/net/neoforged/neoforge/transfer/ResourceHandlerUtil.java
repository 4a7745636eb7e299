// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {
    }

    /**
     * Moves up to the amount of the first matching resource of the source into the target, filling slots that
     * already hold it before empty ones; returns the amount moved.
     */
    public static int moveStacking(ResourceHandler<ItemResource> from, ResourceHandler<ItemResource> to,
            Predicate<ItemResource> filter, int amount, TransactionContext transaction) {
        for (int i = 0; i < from.size(); i++) {
            ItemResource resource = from.getResource(i);
            if (resource.isEmpty() || from.getAmountAsLong(i) <= 0 || !filter.test(resource)) {
                continue;
            }
            int want = (int) Math.min(amount, from.getAmountAsLong(i));
            int room = 0;
            for (int j = 0; j < to.size() && room < want; j++) {
                if (resource.equals(to.getResource(j))) {
                    room += Math.max(0, (int) Math.min(want - room, to.getCapacityAsLong(j, resource) - to.getAmountAsLong(j)));
                }
            }
            for (int j = 0; j < to.size() && room < want; j++) {
                if (to.getResource(j).isEmpty() && to.isValid(j, resource)) {
                    room += (int) Math.min(want - room, to.getCapacityAsLong(j, resource));
                }
            }
            if (room <= 0) {
                continue;
            }
            // The transaction is only passed through, so extract and insert take effect at once;
            // any part that could not be placed is put back by a second insert, whereas NeoForge
            // itself reverts a transaction that is not committed.
            int taken = from.extract(i, resource, room, transaction);
            int placed = insertStacking(to, resource, taken, transaction);
            if (placed < taken) {
                from.insert(i, resource, taken - placed, transaction);
            }
            if (placed > 0) {
                return placed;
            }
        }
        return 0;
    }

    private static int insertStacking(ResourceHandler<ItemResource> to, ItemResource resource, int amount,
            TransactionContext transaction) {
        int done = 0;
        for (int j = 0; j < to.size() && done < amount; j++) {
            if (resource.equals(to.getResource(j))) {
                done += to.insert(j, resource, amount - done, transaction);
            }
        }
        for (int j = 0; j < to.size() && done < amount; j++) {
            if (to.getResource(j).isEmpty()) {
                done += to.insert(j, resource, amount - done, transaction);
            }
        }
        return done;
    }
}
