/*
 * Runs a village porter that ferries wheat, flour and bread between worker depot barrels whose
 * custom name is the depot prefix plus the porter's group. On each staggered tick, tick either
 * delivers carried cargo to the job's destination, or it scans eligible workers near home through
 * stocks and resolve, picks a source and destination pair, walks there with navigate and loads
 * once beside confirms reach and line of sight. Every job change goes through set, which calls
 * reconcile so the shared DemonicNetwork reservation mirrors the cargo bound for the destination
 * barrel. recover lets a nearby player take the cargo, and spawnGenerated places a new porter that
 * claims its group in the network.
 */
package com.syrobex.murimcraft.village.logistics;

import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectRoutineGoal;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.VillageWork;
import com.syrobex.murimcraft.village.network.CourierLogistics;
import com.syrobex.murimcraft.village.network.DemonicNetwork;
import com.syrobex.murimcraft.village.network.ShipmentPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Intra-village supply transport between depot barrels named with {@link #PREFIX}. */
public final class LocalPorterGoal extends Goal {
    /**
     * PREFIX is 15 characters, so a group read from a token is at most 80 − 15 = 65 characters,
     * the same cap spawnGenerated enforces; RADIUS is measured from the job's home and compared
     * squared (16384).
     */
    public static final String PREFIX = "Demonic depot: "; public static final int RADIUS = 128;
    /**
     * MAX_DEPOTS caps distinct barrels per scan, LIMIT caps one pickup, and the last two bound the
     * path search in navigate.
     */
    public static final int MAX_DEPOTS = 24, LIMIT = 64, MAX_PATH_LENGTH = 384, MAX_VISITED_NODES = 6144;
    /** Snapshot of a worker's depot barrel and the demand of its profession. */
    private record Stock(PorterJob.Depot binding, Container inventory, Map<Item, Integer> demand) {}

    private final SectVillager porter;
    /**
     * Claims MOVE and LOOK, so goals that use those flags cannot run alongside this one.
     */
    public LocalPorterGoal(SectVillager p) {
        porter = p; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Refuses outside the overworld, for a blank or over-65-character group, for a group that
     * already has an owner, and unless entry is loaded, has two blocks of air and stands on a
     * sturdy top face; the network is always read from the overworld.
     */
    public static Optional<SectVillager> spawnGenerated(ServerLevel level, String group, BlockPos home, BlockPos entry) {
        var network = DemonicNetwork.get(level.getServer().overworld());
        if (level.dimension() != Level.OVERWORLD || group.isBlank() || group.length() > 65
            || network.porterOwner(group).isPresent()
                || !level.hasChunkAt(entry) || !level.getBlockState(entry).isAir() || !level.getBlockState(entry.above()).isAir()
                || !level.getBlockState(entry.below()).isFaceSturdy(level, entry.below(), Direction.UP)) return Optional.empty();
        var worker = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.STRUCTURE);
        // The claim is taken before the entity joins the world, so a failed addFreshEntity must
        // release it or the group would stay owned by a porter that never spawned.
        if (worker == null || !network.claimPorter(group, worker.getStringUUID())) return Optional.empty();
        worker.snapTo(entry.getX() + .5, entry.getY(), entry.getZ() + .5, 0, 0);
        worker.assignPorter(group, home); worker.setPersistenceRequired();
        if (!level.addFreshEntity(worker)) { network.releasePorter(worker.getStringUUID()); return Optional.empty(); }
        return Optional.of(worker);
    }

    /**
     * Needs paper named PREFIX plus at least one character, 80 at most in total: "Demonic depot:
     * East" yields "East", while a bare prefix or any other stack yields the empty string.
     */
    public static String group(ItemStack token) {
        var name = token.get(DataComponents.CUSTOM_NAME);
        if (!token.is(Items.PAPER) || name == null) return "";
        String text = name.getString();
        return text.startsWith(PREFIX) && text.length() > PREFIX.length() && text.length() <= 80
                ? text.substring(PREFIX.length()) : "";
    }

    /**
     * The same three items are the only ones tick ships.
     */
    public static boolean food(Item item) { return item == Items.WHEAT || item == Items.BREAD || item == VillageWork.item("flour"); }

    /** Hands the porter's cargo to a nearby player; returns the number of items moved. */
    public static int recover(SectVillager villager, Player player) {
        // Hands over cargo only from a living porter that does not regard the player as hostile,
        // on the same server level and within 6 blocks (36 squared).
        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive() || villager.profession() != VillageProfession.PORTER
                || villager.regard(player) == Standing.Attitude.HOSTILE || player.level() != level || villager.distanceToSqr(player) > 36) return 0;
        // The first 36 player slots are copied into a scratch container, so the real inventory is
        // rewritten only when at least one item moved.
        SimpleContainer transaction = new SimpleContainer(36);
        for (int i = 0; i < 36; i++) transaction.setItem(i, player.getInventory().getItem(i).copy());
        int moved = 0;
        for (int i = 0; i < villager.porterCargo().getContainerSize(); i++) {
            ItemStack stack = villager.porterCargo().getItem(i);
            if (!stack.isEmpty()) moved += CourierLogistics.move(villager.porterCargo(), transaction, stack.copy(), stack.getCount());
        }
        if (moved > 0) {
            for (int i = 0; i < 36; i++) player.getInventory().setItem(i, transaction.getItem(i));
            player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges();
            // An emptied cargo ends the job: source and delivering are cleared, and the retry is
            // at least 40 ticks away so tick does not reload at once.
            if (villager.porterCargo().isEmpty() && villager.porterJob() != null) {
                villager.setPorterJob(villager.porterJob().idle(Math.max(level.getGameTime() + 40, villager.porterJob().retryAt())));
            }
        }
        // Runs even when nothing moved, so the reservation matches whatever cargo remains.
        reconcile(villager);
        return moved;
    }

    /**
     * Keyed by the villager's UUID string: while delivering to a known destination, the network
     * holds a manifest of all cargo against that barrel, and in any other state the reservation is
     * cleared.
     */
    public static void reconcile(SectVillager villager) {
        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive()) return;
        var network = DemonicNetwork.get(level.getServer().overworld());
        PorterJob job = villager.porterJob();
        if (job != null && job.delivering() && job.destination().isPresent()) {
            network.reservePorter(villager.getStringUUID(), new PorterReservations(
                    job.destination().get().barrel(), CourierLogistics.manifest(villager.porterCargo())));
        } else network.clearPorterReservation(villager.getStringUUID());
    }

    /**
     * Makes the goal selector call tick every game tick instead of every other one.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }
    /**
     * Runs only in routine phase 1 of the overworld clock, for a porter that holds a job and is
     * not at war, trading, targeting or riding.
     */
    @Override public boolean canUse() {
        return !porter.atWar() && porter.profession() == VillageProfession.PORTER && porter.porterJob() != null
                && !porter.isTrading() && porter.getTarget() == null
                && porter.level() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD
                && SectRoutineGoal.phase(level.getOverworldClockTime()) == 1 && !porter.isPassenger();
    }
    /**
     * Rechecking canUse each tick ends the goal as soon as the phase changes or a target appears.
     */
    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public void start() { if (porter.isSleeping()) porter.stopSleeping(); }
    @Override public void stop() { porter.getNavigation().stop(); }

    /**
     * Revalidates a binding against the live world: null unless both positions are loaded and
     * within RADIUS of home, the worker string parses and names an eligible villager still working
     * at that station, the station is that profession's workstation, the station's depot is still
     * this barrel, and the barrel is named PREFIX plus the group.
     */
    private Stock resolve(ServerLevel level, PorterJob job, PorterJob.Depot depot) {
        if (!level.hasChunkAt(depot.station()) || !level.hasChunkAt(depot.barrel())
                || depot.station().distSqr(job.home()) > (double) RADIUS * RADIUS
                || depot.barrel().distSqr(job.home()) > (double) RADIUS * RADIUS) return null;
        Entity entity;
        // A malformed worker string yields null instead of an exception.
        try { entity = level.getEntity(UUID.fromString(depot.worker())); } catch (IllegalArgumentException ignored) { return null; }
        if (!(entity instanceof SectVillager worker) || !eligible(worker) || !depot.station().equals(worker.workplace())
                || !level.getBlockState(depot.station()).is(worker.profession().workstation)
                || !depot.barrel().equals(VillageWork.depotAt(level, depot.station()))
                || !(level.getBlockEntity(depot.barrel()) instanceof BarrelBlockEntity barrel)
                || !barrel.getName().getString().equals(PREFIX + job.group())) return null;
        // Demand comes from the worker's profession, not from the barrel's contents.
        return new Stock(depot, barrel, CourierLogistics.demand(worker.profession()));
    }

    private static boolean eligible(SectVillager worker) {
        // Excludes porters and couriers, so logistics workers never count as depots.
        return worker.isAlive() && !worker.isWarrior() && worker.sect().equals(DivineCult.SECT)
                && worker.profession() != VillageProfession.PORTER && worker.profession() != VillageProfession.COURIER
                && worker.workplace() != null;
    }

    private List<Stock> stocks(ServerLevel level, PorterJob job) {
        Map<BlockPos, Stock> result = new LinkedHashMap<>();
        // The search box is a cube; the distSqr check below trims it to a sphere of RADIUS.
        var workers = level.getEntitiesOfClass(SectVillager.class, new AABB(job.home()).inflate(RADIUS), LocalPorterGoal::eligible);
        // Sorting by UUID keeps depot order, and so tick's choices, the same from scan to scan.
        workers.sort(Comparator.comparing(SectVillager::getStringUUID));
        for (SectVillager worker : workers) {
            BlockPos station = worker.workplace();
            if (station.distSqr(job.home()) > (double) RADIUS * RADIUS || !level.hasChunkAt(station)) continue;
            BlockPos barrel = VillageWork.depotAt(level, station);
            if (barrel == null) continue;
            Stock stock = resolve(level, job, new PorterJob.Depot(worker.getStringUUID(), station, barrel));
            if (stock == null) continue;
            // Merges into an already known barrel still happen after MAX_DEPOTS is reached; only
            // new barrels are dropped.
            if (result.containsKey(barrel)) {
                // Workers sharing a barrel: keep the larger demand per item.
                Stock existing = result.get(barrel);
                Map<Item, Integer> demand = new HashMap<>(existing.demand);
                stock.demand.forEach((item, quantity) -> demand.merge(item, quantity, Math::max));
                // The first worker's binding is kept; a wheat demand of 10 merged with 20 becomes
                // 20.
                result.put(barrel, new Stock(existing.binding, existing.inventory, Map.copyOf(demand)));
            } else if (result.size() < MAX_DEPOTS) result.put(barrel, stock);
        }
        return List.copyOf(result.values());
    }

    /**
     * True only within 2 blocks of the barrel centre (4 squared) and when a collision ray from the
     * eyes hits the barrel first, so a wall in between means more walking.
     */
    private boolean beside(ServerLevel level, BlockPos depot) {
        if (porter.distanceToSqr(Vec3.atCenterOf(depot)) > 4) return false;
        BlockHitResult hit = level.clip(new ClipContext(porter.getEyePosition(), Vec3.atCenterOf(depot),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, porter));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(depot);
    }

    /**
     * Replans at most once per 20 ticks, on the tick whose remainder matches the entity id, which
     * spreads path searches across porters; targets are the loaded horizontal neighbours of the
     * barrel.
     */
    public static void navigate(SectVillager porter, BlockPos depot, long now) {
        if (porter.level() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD && now % 20 == porter.getId() % 20) {
            // An unloaded barrel stops the porter in place.
            if (!level.hasChunkAt(depot)) { porter.getNavigation().stop(); return; }
            Set<BlockPos> targets = new HashSet<>();
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos target = depot.relative(side);
                if (level.hasChunkAt(target)) targets.add(target);
            }
            var navigation = porter.getNavigation();
            // A running path already aimed at one of those cells is kept.
            if (!navigation.isDone() && targets.contains(navigation.getTargetPos())) return;
            // Vanilla scales the visited-node budget by the follow range; scale it back to a fixed ceiling.
            int baseBudget = MAX_PATH_LENGTH;
            navigation.setRequiredPathLength(baseBudget);
            // A follow range of 384 or less gives 384 × 16 = 6144 and a multiplier of 1.0, while a
            // follow range of 512 gives 8192 and 0.75.
            double effective = Math.floor(Math.max(baseBudget, porter.getAttributeValue(Attributes.FOLLOW_RANGE)) * 16);
            navigation.setMaxVisitedNodesMultiplier((float) (MAX_VISITED_NODES / effective));
            try {
                Path path = navigation.createPath(targets, 0);
                // Only a path that reaches a target is followed, at speed 0.55; a partial one
                // stops the porter.
                if (path != null && path.canReach()) navigation.moveTo(path, 0.55);
                else navigation.stop();
            } finally {
                // Restore the navigation's default limits.
                navigation.setRequiredPathLength(0);
                navigation.resetMaxVisitedNodesMultiplier();
            }
        }
    }

    @Override public void tick() {
        if (!(porter.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        PorterJob job = porter.porterJob();
        if (job == null) return;
        long now = level.getGameTime();
        // Reconciling before the retry gate keeps the reservation current even on waiting ticks.
        reconcile(porter);
        // Real work waits for retryAt, then runs once per 20 ticks on the same id-matched tick
        // that navigate accepts.
        if (now < job.retryAt() || now % 20 != porter.getId() % 20) return;
        var cargo = porter.porterCargo();
        if (job.delivering()) {
            // Empty cargo while delivering, for example after recover, drops to idle for 200
            // ticks.
            if (cargo.isEmpty()) { set(job.idle(now + 200)); return; }
            // Nothing here changes the job in this case, so the porter keeps its cargo.
            if (job.destination().isEmpty()) return;
            Stock stock = resolve(level, job, job.destination().get());
            // An invalid destination keeps the cargo and retries in 200 ticks rather than choosing
            // another barrel.
            if (stock == null) { set(new PorterJob(job.group(), job.home(), job.source(), job.destination(), true, now + 200)); return; }
            if (!beside(level, stock.binding.barrel())) { navigate(porter, stock.binding.barrel(), now); return; }
            // Unloads each stack that fits; leftovers stay aboard and retry in 200 ticks, while a
            // full unload idles for 40.
            for (int i = 0; i < cargo.getContainerSize(); i++) {
                ItemStack stack = cargo.getItem(i);
                if (!stack.isEmpty()) CourierLogistics.move(cargo, stock.inventory, stack.copy(), stack.getCount());
            }
            set(cargo.isEmpty() ? job.idle(now + 40)
                    : new PorterJob(job.group(), job.home(), job.source(), job.destination(), true, now + 200));
            return;
        }
        // Leftover cargo outside delivery blocks new pickups; nothing in this branch removes it.
        if (!cargo.isEmpty()) return;
        List<Stock> stocks = new ArrayList<>(stocks(level, job));
        // The stable sort puts the current source first, so a pair chosen before walking is tested
        // first when the porter arrives.
        stocks.sort(Comparator.comparingInt(s -> job.source().filter(s.binding::equals).isPresent() ? 0 : 1));
        // Prefer the current destination, or rotate past the last one when no source is set.
        List<Stock> receivers = new ArrayList<>(stocks);
        if (job.source().isPresent()) receivers.sort(Comparator.comparingInt(s -> job.destination().filter(s.binding::equals).isPresent() ? 0 : 1));
        else if (job.destination().isPresent()) {
            for (int i = 0; i < receivers.size(); i++)
                if (receivers.get(i).binding.barrel().equals(job.destination().get().barrel())) {
                    // With receivers A, B, C and B last used, i is 1 and rotating by −2 gives C,
                    // A, B, so drop-offs cycle round-robin.
                    Collections.rotate(receivers, -(i + 1)); break;
                }
        }
        var network = DemonicNetwork.get(level.getServer().overworld());
        // Destinations are tried in order, sources within each, and the first item with a positive
        // quantity wins.
        for (Stock destination : receivers) for (Stock source : stocks) {
            if (source.binding.barrel().equals(destination.binding.barrel())) continue;
            // Project the destination barrel with the stock already inbound to it.
            SimpleContainer projected = new SimpleContainer(destination.inventory.getContainerSize());
            for (int i = 0; i < projected.getContainerSize(); i++)
                projected.setItem(i, destination.inventory.getItem(i).copy());
            network.inbound(destination.binding.barrel()).forEach((id, quantity) -> {
                // Ids that fail to parse or are no longer registered are ignored.
                Identifier key = Identifier.tryParse(id);
                if (key != null) BuiltInRegistries.ITEM.getOptional(key)
                        .ifPresent(item -> projected.addItem(new ItemStack(item, quantity)));
            });
            for (Item item : List.of(Items.WHEAT, VillageWork.item("flour"), Items.BREAD)) {
                // An item that resolved to air is skipped.
                if (item == Items.AIR) continue;
                // The amount is decided by ShipmentPolicy from the source count, the source demand
                // floored at 16, the destination count and demand, what the network already
                // promises that barrel, and a cap of the least of 64, free cargo room and room in
                // the projected barrel.
                int desired = ShipmentPolicy.quantity(CourierLogistics.count(source.inventory, item),
                        Math.max(16, source.demand.getOrDefault(item, 0)), CourierLogistics.count(destination.inventory, item),
                        destination.demand.getOrDefault(item, 0), network.promised(destination.binding.barrel(), BuiltInRegistries.ITEM.getKey(item).toString()),
                        Math.min(LIMIT, Math.min(CourierLogistics.capacity(cargo, new ItemStack(item)),
                                CourierLogistics.capacity(projected, new ItemStack(item)))));
                if (desired <= 0) continue;
                // Saving the pair before walking lets the sorts above prefer it on the next pass.
                PorterJob selected = new PorterJob(job.group(), job.home(), Optional.of(source.binding), Optional.of(destination.binding), false, 0);
                set(selected);
                if (!beside(level, source.binding.barrel())) { navigate(porter, source.binding.barrel(), now); return; }
                // The job turns into a delivery, with its reservation, only if something was
                // taken; otherwise the next pass plans again.
                int moved = CourierLogistics.move(source.inventory, cargo, new ItemStack(item), desired);
                if (moved > 0) set(new PorterJob(job.group(), job.home(), selected.source(), selected.destination(), true, 0));
                return;
            }
        }
        set(job.idle(now + 200));
    }
    /**
     * Updates the network reservation at once instead of on the next tick.
     */
    private void set(PorterJob job) { porter.setPorterJob(job); reconcile(porter); }
}
