/*
 * Decides what goods courier donkeys carry between the depots at the two ends of a route, and
 * moves the stacks. depots collects the containers near one end, each tagged with a demand map
 * built from demand and, in the Nether, from NetherSupply. arrive runs when a mount reaches an
 * endpoint: it first unloads any cargo into its destination depot; otherwise it plans a shipment
 * from a near-end depot to a far-end depot through ShipmentPolicy and loads it with move. Planning
 * works on copied containers that also hold the goods other couriers have promised. arrive returns
 * the courier's next CourierState, whose retryAt holds the mount idle until the next attempt.
 */
package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.VillageWork;
import com.syrobex.murimcraft.village.nether.NetherSupply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Route rules for courier mounts moving goods between depots at the two ends of a route. */
public final class CourierLogistics {
    /**
     * Ticks a mount waits before its next attempt, after unloading or after finding nothing to
     * ship.
     */
    public static final int RETRY_TICKS = 200;
    /**
     * Minimum count a source depot keeps of any item it gives up, and the bread stock every
     * profession wants.
     */
    public static final int LOCAL_RESERVE = 16;
    /**
     * Most items loaded in one shipment, summed over all planned items.
     */
    public static final int SHIPMENT_LIMIT = 192;

    /**
     * demand maps each item to the stock the depot wants to hold.
     */
    public record Depot(BlockPos position, Container inventory, Map<Item, Integer> demand) {}

    private CourierLogistics() {}

    /**
     * Builds the wanted stock for a worker's profession: bread at LOCAL_RESERVE plus the
     * profession's own inputs. For example, a blacksmith yields bread 16, raw iron 32, coal 16,
     * iron ingots 16 and sticks 16. The result is unmodifiable, and its iteration order is not the
     * insertion order.
     */
    public static Map<Item, Integer> demand(VillageProfession profession) {
        Map<Item, Integer> demand = new LinkedHashMap<>();
        demand.put(Items.BREAD, LOCAL_RESERVE);
        switch (profession) {
            case MILLER, BREWER -> demand.put(Items.WHEAT, 48);
            case BAKER -> demand.put(VillageWork.item("flour"), 32);
            case BLACKSMITH -> {
                demand.put(Items.RAW_IRON, 32);
                demand.put(Items.COAL, 16);
                demand.put(Items.IRON_INGOT, 16);
                demand.put(Items.STICK, 16);
            }
            case CARPENTER -> demand.put(Items.CRIMSON_STEM, 16);
            case ALCHEMIST -> demand.put(VillageWork.item("spirit_grass"), 32);
            case HERBALIST -> demand.put(VillageWork.item("tea_leaves"), 32);
            case TAVERN_KEEPER -> {
                demand.put(VillageWork.item("dried_tea"), 32);
                demand.put(VillageWork.item("demonic_ale"), 16);
            }
            default -> {}
        }
        if (profession == VillageProfession.BREWER || profession == VillageProfession.TAVERN_KEEPER) {
            demand.put(Items.GLASS_BOTTLE, LOCAL_RESERVE);
        }
        // Any entry whose item is air is dropped, so no demand is ever placed on air.
        demand.remove(Items.AIR);
        return Map.copyOf(demand);
    }

    /**
     * Lists depots on the own side of a route. A depot counts only if it is strictly closer to own
     * than to other, so the same call with the ends swapped yields the far side, and a depot
     * exactly midway belongs to neither.
     */
    public static List<Depot> depots(ServerLevel level, BlockPos own, BlockPos other) {
        Map<BlockPos, Depot> result = new LinkedHashMap<>();
        // Candidates are living, non-warrior cult workers with a workplace, within a box reaching
        // 128 blocks from own. Sorting them by distance keeps the nearest worker's depot first,
        // because re-putting a key in a LinkedHashMap keeps its first position.
        List<SectVillager> workers = level.getEntitiesOfClass(SectVillager.class,
                new AABB(own).inflate(128),
                v -> v.isAlive()
                        && !v.isWarrior()
                        && v.sect().equals(DivineCult.SECT)
                        && v.workplace() != null);
        workers.sort(Comparator.comparingDouble(v ->
                v.blockPosition().distSqr(own)));
        for (SectVillager worker : workers) {
            BlockPos station = worker.workplace();
            // Skips workstations on the far half, in unloaded chunks, or whose block no longer
            // matches the worker's profession.
            if (station.distSqr(own) >= station.distSqr(other) || !level.hasChunkAt(station)
                    || !level.getBlockState(station).is(worker.profession().workstation)) continue;
            BlockPos position = VillageWork.depotAt(level, station);
            if (position == null || position.distSqr(own) >= position.distSqr(other)
                    || !(level.getBlockEntity(position) instanceof Container inventory)) continue;

            // For each item the larger wanted amount wins. For example, a baker and a miller
            // sharing one depot give flour 32, wheat 48 and bread 16.
            Map<Item, Integer> merged = new java.util.HashMap<>(demand(worker.profession()));
            if (level.dimension() == Level.NETHER && NetherSupply.isGranary(level.getBlockEntity(position))) {
                NetherSupply.demand().forEach((item, amount) -> merged.merge(item, amount, Math::max));
            }
            // A depot already added for another worker keeps that worker's demand merged in,
            // rather than having it replaced.
            if (result.containsKey(position)) {
                result.get(position).demand().forEach((item, amount) -> merged.merge(item, amount, Math::max));
            }
            result.put(position, new Depot(position, inventory, Map.copyOf(merged)));
        }
        // Nether supply depots within 32 blocks are added only on the own side, and only where no
        // worker depot already sits at that position.
        if (level.dimension() == Level.NETHER) {
            for (Depot depot : NetherSupply.depotsNear(level, own, 32)) {
                if (depot.position().distSqr(own) >= depot.position().distSqr(other)) continue;
                result.putIfAbsent(depot.position(), depot);
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Totals cargo by registry id string, summing across slots and ignoring components. An empty
     * container yields an empty map, which arrive treats as no cargo.
     */
    public static Map<String, Integer> manifest(Container cargo) {
        Map<String, Integer> result = new java.util.HashMap<>();
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            var stack = cargo.getItem(slot);
            if (!stack.isEmpty()) {
                result.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Counts only stacks with the same components as a fresh stack of the item, so stacks carrying
     * extra components are not counted.
     */
    public static int count(Container inventory, Item item) {
        int total = 0;
        ItemStack plain = new ItemStack(item);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(slot), plain)) {
                total += inventory.getItem(slot).getCount();
            }
        }
        return total;
    }

    /**
     * Sums the room for stack over slots that accept it and are either empty or hold the same item
     * and components. Each slot's limit is the lower of the item's and the container's stack size;
     * for example, a slot holding 40 with a limit of 64 adds 24.
     */
    public static int capacity(Container inventory, ItemStack stack) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (inventory.canPlaceItem(slot, stack)
                    && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, stack))) {
                total += Math.max(0, Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize()) - current.getCount());
            }
        }
        return total;
    }

    /**
     * Moves up to desired items matching sample, scanning source slots in order and filling target
     * slots in order, topping up matching stacks and using empty slots. It returns the count
     * moved, which falls short of desired when source runs out or target fills.
     */
    public static int move(Container source, Container target, ItemStack sample, int desired) {
        if (source == target || desired <= 0) return 0;
        int moved = 0;
        for (int from = 0; from < source.getContainerSize() && moved < desired; from++) {
            var stack = source.getItem(from);
            if (!ItemStack.isSameItemSameComponents(stack, sample)) continue;
            for (int to = 0; to < target.getContainerSize() && !stack.isEmpty() && moved < desired; to++) {
                var current = target.getItem(to);
                if (!target.canPlaceItem(to, stack)
                        || (!current.isEmpty() && !ItemStack.isSameItemSameComponents(stack, current))) continue;
                int room = Math.max(0, Math.min(stack.getMaxStackSize(), target.getMaxStackSize()) - current.getCount());
                // For example, with desired 20, a target slot holding 60 of 64 takes 4, and the
                // next empty slot takes the other 16.
                int amount = Math.min(Math.min(room, stack.getCount()), desired - moved);
                if (amount == 0) continue;
                if (current.isEmpty()) target.setItem(to, stack.copyWithCount(amount));
                else current.grow(amount);
                stack.shrink(amount);
                moved += amount;
            }
        }
        // Both containers are marked changed only when something moved.
        if (moved > 0) {
            source.setChanged();
            target.setChanged();
        }
        return moved;
    }

    /**
     * Runs one endpoint visit of a courier and returns its next state; endpoint 0 means the mount
     * is at the first waypoint, and 1 means the last.
     */
    public static CourierState arrive(ServerLevel level, DemonicNetwork network,
                                      DemonicNetwork.Route route, CourierState state, Donkey mount) {
        long now = level.getGameTime();
        // Before retryAt nothing is moved. The recorded manifest is only refreshed when the actual
        // cargo differs, and otherwise the same state is returned.
        if (now < state.retryAt()) {
            Map<String, Integer> actual = manifest(mount.getInventory());
            return actual.equals(state.manifest()) ? state
                    : new CourierState(state.mount(), state.endpoint(), state.waypoint(), state.delivering(),
                    state.destination(), actual, state.retryAt(), state.servicing(), state.pickup());
        }

        int end = state.endpoint();
        BlockPos here = route.waypoints().get(end == 0 ? 0 : route.waypoints().size() - 1);
        BlockPos there = route.waypoints().get(end == 0 ? route.waypoints().size() - 1 : 0);
        Container cargo = mount.getInventory();
        Map<String, Integer> remaining = manifest(cargo);
        List<Depot> local = depots(level, here, there);

        // Delivery phase: any cargo still aboard is unloaded before new goods are planned, even
        // when delivering is false.
        if (state.delivering() || !remaining.isEmpty()) {
            Optional<BlockPos> destination = state.destination();
            // With no recorded destination, cargo goes to the first local depot, which belongs to
            // the nearest qualifying worker when any exists.
            if (destination.isEmpty() && !local.isEmpty()) destination = Optional.of(local.getFirst().position());
            Optional<BlockPos> recipient = destination;
            Optional<Depot> depot = local.stream()
                    .filter(candidate -> recipient.filter(candidate.position()::equals).isPresent())
                    .findFirst();
            // Unloading happens only within 4 blocks of the depot centre (squared distance 16);
            // otherwise the cargo stays aboard until the next attempt.
            if (depot.isPresent()
                    && mount.distanceToSqr(Vec3.atCenterOf(depot.get().position())) <= 16) {
                for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
                    var stack = cargo.getItem(slot);
                    // The sample is a copy so that it stays fixed whatever move does to the cargo
                    // stacks; move may also draw matching items from later slots.
                    if (!stack.isEmpty()) move(cargo, depot.get().inventory(), stack.copy(), stack.getCount());
                }
            }
            // Whatever did not fit stays aboard, and the destination is kept only while cargo
            // remains. pickup is always cleared, and retryAt delays the next visit by RETRY_TICKS.
            remaining = manifest(cargo);
            return new CourierState(state.mount(), end, state.waypoint(), !remaining.isEmpty(),
                    remaining.isEmpty() ? Optional.empty() : destination, remaining, now + RETRY_TICKS, true, Optional.empty());
        }

        // Loading phase: each far-side depot is paired with each near-side depot. The stable sorts
        // put the remembered destination and pickup first and leave the rest in nearest-worker
        // order.
        List<Depot> remote = new ArrayList<>(depots(level, there, here));
        local = new ArrayList<>(local);
        remote.sort(Comparator.comparingInt(depot -> state.destination()
                .filter(depot.position()::equals).isPresent() ? 0 : 1));
        local.sort(Comparator.comparingInt(depot -> state.pickup()
                .filter(depot.position()::equals).isPresent() ? 0 : 1));
        for (Depot destination : remote) {
            for (Depot source : local) {
                if (source.position().equals(destination.position())) continue;
                Map<Item, Integer> planned = new LinkedHashMap<>();
                // Tentatively admit accepted orders so simultaneous arrivals cannot overfill a home.
                var receiving = copy(destination.inventory());
                var packing = copy(cargo);
                // Goods other couriers have promised to this destination are added to the trial
                // inventory, so capacity counts them as already stored; ids that do not parse or
                // resolve are skipped.
                for (var promised : network.inbound(destination.position()).entrySet()) {
                    var id = Identifier.tryParse(promised.getKey());
                    if (id != null) BuiltInRegistries.ITEM.getOptional(id)
                            .ifPresent(item -> receiving.addItem(new ItemStack(item, promised.getValue())));
                }
                int budget = SHIPMENT_LIMIT;
                // ShipmentPolicy.quantity receives the source stock, the source floor (its own
                // demand but at least LOCAL_RESERVE), the destination stock, the wanted amount and
                // the promised amount. Its cap is the smallest of the remaining budget, the trial
                // room in the cargo and the trial room at the destination.
                for (var need : destination.demand().entrySet()) {
                    Item item = need.getKey();
                    ItemStack sample = new ItemStack(item);
                    String id = BuiltInRegistries.ITEM.getKey(item).toString();
                    int amount = ShipmentPolicy.quantity(count(source.inventory(), item),
                            Math.max(LOCAL_RESERVE, source.demand().getOrDefault(item, 0)),
                            count(destination.inventory(), item), need.getValue(),
                            network.promised(destination.position(), id),
                            Math.min(budget, Math.min(capacity(packing, sample), capacity(receiving, sample))));
                    if (amount <= 0) continue;
                    planned.put(item, amount);
                    budget -= amount;
                    // Adding the planned items to both trial containers lowers the room that later
                    // items in this pair can see.
                    receiving.addItem(sample.copyWithCount(amount));
                    packing.addItem(sample.copyWithCount(amount));
                }
                if (planned.isEmpty()) continue;
                // The returned state sets retryAt to 0 so the next arrival acts at once, and its
                // pickup makes this source sort first on that call.
                if (mount.distanceToSqr(Vec3.atCenterOf(source.position())) > 16) {
                    // Too far from the source depot: go there first to load.
                    return new CourierState(state.mount(), end, state.waypoint(), false,
                            Optional.of(destination.position()), Map.of(), 0L, true, Optional.of(source.position()));
                }
                // Only stacks without extra components are loaded, since each sample is a fresh
                // stack; if nothing moves, the next pair is tried.
                for (var shipment : planned.entrySet()) {
                    move(source.inventory(), cargo, new ItemStack(shipment.getKey()), shipment.getValue());
                }
                Map<String, Integer> shipped = manifest(cargo);
                // A loaded courier switches to the other endpoint with delivering set and retryAt
                // at 0; the short constructor clears servicing and pickup.
                if (!shipped.isEmpty()) {
                    return new CourierState(state.mount(), 1 - end, state.waypoint(), true,
                            Optional.of(destination.position()), shipped, 0L);
                }
            }
        }
        // When no pair yields a shipment, the courier heads to the other end empty and waits
        // RETRY_TICKS there.
        return new CourierState(state.mount(), 1 - end, state.waypoint(), false, Optional.empty(), Map.of(), now + RETRY_TICKS);
    }

    /**
     * Builds a SimpleContainer of the same size holding a copy of each stack, so the trial
     * additions in arrive leave the real inventories as they were.
     */
    private static SimpleContainer copy(Container original) {
        SimpleContainer copy = new SimpleContainer(original.getContainerSize());
        for (int slot = 0; slot < original.getContainerSize(); slot++) {
            copy.setItem(slot, original.getItem(slot).copy());
        }
        return copy;
    }
}
