/*
 * Persists, per overworld, a list of settlement centres and a keyed map of routes, plus courier,
 * porter, escort, road-body and pending-haul records for the caravans that travel those routes. A
 * server tick listener calls tick every 20 game ticks while players are online. That pass scans
 * chunks near players for network structures, plans at most one new route per 1200 ticks, lays up
 * to 24 deck blocks near players, and restocks each complete route's patrol. A drops listener
 * removes a dead villager's or donkey's records and strips it from patrol lists. The nested
 * PatrolGoal walks members along their route's waypoints and hands couriers to a separate per-tick
 * routine. Mutations call setDirty so the data is saved.
 */
package com.syrobex.murimcraft.village.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.village.CultSeat;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.logistics.PorterReservations;
import com.syrobex.murimcraft.village.palace.PalaceZone;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.Collection;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Demonic-city network layer. Keeps a graph of discovered settlements and one route deck per reachable
 * settlement pair, then background-builds that deck so loaded roads become real, walkable ground.
 */
public final class DemonicNetwork extends SavedData {
    /**
     * Structure paths in the murimcraft namespace whose starts count as settlements when found
     * near a player. Village and hamlet starts also flag the centre as a village, and cult seats
     * get extra setup in discoverLoaded.
     */
    private static final Set<String> NETWORK_STRUCTURES = Set.of(
            "demonic_village",
            "demonic_town",
            "demonic_city",
            "demonic_mine",
            "demonic_tavern",
            "demonic_sea_harbor",
            "demonic_river_dock",
            "demonic_great_farm",
            "demonic_greenhouse",
            "demonic_windmill",
            "demonic_cult_seat",
            "demonic_hamlet",
            "demonic_outpost");

    /**
     * A laid or planned road. Waypoints are centreline cells and deck is every cell to place.
     * Built counts deck cells already placed in list order. Patrol holds member UUID strings,
     * nextPatrol is the game time before which no restock runs, and tier is a RoadTier ordinal.
     * Routes are never mutated: every change builds a new Route and puts it back under the same
     * key.
     */
    public record Route(
            List<BlockPos> waypoints, List<BlockPos> deck, int built, List<String> patrol, long nextPatrol, int tier
    ) {
      // Routes without a grade default to tier 0.
      public Route(List<BlockPos> waypoints, List<BlockPos> deck, int built,
          List<String> patrol, long nextPatrol) {
        this(waypoints, deck, built, patrol, nextPatrol, 0);
      }

      public RoadTier roadTier() {
        return RoadTier.fromOrdinal(tier);
      }

      /**
       * Field names as stored. Only "tier" is optional and reads as 0 when absent, so older saves
       * load with the default grade.
       */
      static final Codec<Route> CODEC = RecordCodecBuilder.create(i -> i.group(
          BlockPos.CODEC.listOf().fieldOf("waypoints").forGetter(Route::waypoints),
          BlockPos.CODEC.listOf().fieldOf("deck").forGetter(Route::deck),
          Codec.INT.fieldOf("built").forGetter(Route::built),
          Codec.STRING.listOf().fieldOf("patrol").forGetter(Route::patrol),
          Codec.LONG.fieldOf("next_patrol").forGetter(Route::nextPatrol),
          Codec.INT.optionalFieldOf("tier", 0).forGetter(Route::tier)
      ).apply(i, Route::new));

      /**
       * An empty deck counts as complete at once, because 0 >= 0.
       */
      public boolean complete() {
        return built >= deck.size();
      }
    }

    /**
     * Codec for the whole network. Settlements and routes are required; every other map or list
     * defaults to empty when missing. Each getter encodes a copy of the live collection. Pending
     * counts must lie in 0..Integer.MAX_VALUE. nextPlan and planningPair are not encoded, so after
     * a load planning runs on the first tick and pair rotation restarts at zero.
     */
    public static final Codec<DemonicNetwork> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.listOf().fieldOf("settlements").forGetter(n -> List.copyOf(n.settlements)),
            Codec.unboundedMap(Codec.STRING, Route.CODEC).fieldOf("routes").forGetter(n -> Map.copyOf(n.routes)),
            Codec.unboundedMap(Codec.STRING, CourierState.CODEC).optionalFieldOf("couriers", Map.of())
                    .forGetter(n -> Map.copyOf(n.couriers)),
            Codec.unboundedMap(Codec.STRING, PorterReservations.CODEC).optionalFieldOf("porters", Map.of())
                    .forGetter(n -> Map.copyOf(n.porters)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("porter_groups", Map.of())
                    .forGetter(n -> Map.copyOf(n.porterGroups)),
            Codec.STRING.listOf().optionalFieldOf("escorts", List.of()).forGetter(n -> List.copyOf(n.escorts)),
            BlockPos.CODEC.listOf().optionalFieldOf("villages", List.of()).forGetter(n -> List.copyOf(n.villages)),
            // The road bodies of every patrol member.
            Codec.unboundedMap(Codec.STRING, RoadBodies.Body.CODEC).optionalFieldOf("bodies", Map.of())
                    .forGetter(n -> Map.copyOf(n.bodies)),
            // Goods still promised to each destination.
            Codec.unboundedMap(Codec.STRING,
                    Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE)))
                .optionalFieldOf("pending", Map.of()).forGetter(n -> Map.copyOf(n.pending))
    ).apply(i, (settlements, routes, couriers, porters, porterGroups, escorts,
                villages, bodies, pending) -> new DemonicNetwork(settlements, routes,
            couriers, porters, porterGroups, escorts, villages, bodies, pending)));
    /**
     * Storage identifier plus factory; the no-argument constructor supplies an empty network when
     * the level has none saved.
     */
    public static final SavedDataType<DemonicNetwork> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "demonic_network"), DemonicNetwork::new, CODEC);
    /**
     * Settlement centres in discovery order. Route keys "a:b" written by planOne are indices into
     * this list. In this class entries are only appended, or replaced wholesale by replaceWith, so
     * existing indices keep their meaning.
     */
    private final List<BlockPos> settlements = new ArrayList<>();
    /**
     * Insertion-ordered, so tick spends its shared build budget and runs restocks in the order
     * routes were added.
     */
    private final Map<String, Route> routes = new LinkedHashMap<>();
    /**
     * Courier state keyed by the courier villager's UUID string. A patrol member counts as a
     * courier exactly when it has an entry here.
     */
    private final Map<String, CourierState> couriers = new HashMap<>();
    /**
     * Porter reservation per actor UUID string; inbound sums the ones bound for a given
     * destination.
     */
    private final Map<String, PorterReservations> porters = new HashMap<>();
    /**
     * Porter group name to the actor that claimed it. The first claim holds until that actor is
     * released.
     */
    private final Map<String, String> porterGroups = new HashMap<>();
    /**
     * UUID strings of patrol members that follow couriers instead of walking the waypoints
     * themselves.
     */
    private final Set<String> escorts = new HashSet<>();
    /**
     * Centres discovered as villages or hamlets. planOne tells RoadTier.of whether both ends of a
     * pair are in this set.
     */
    private final Set<BlockPos> villages = new HashSet<>();
    /**
     * Road body per patrol member UUID string. Package-visible so RoadBodies can read and update
     * it directly.
     */
    final Map<String, RoadBodies.Body> bodies = new HashMap<>();
    /**
     * Per destination key from RoadBodies.key, item id to the count still owed. These counts are
     * added into inbound.
     */
    final Map<String, Map<String, Integer>> pending = new HashMap<>();
    /**
     * Game time of the next planning attempt. It resets to 0 on load because the codec does not
     * store it.
     */
    private long nextPlan;
    /**
     * Rotating counter that picks which candidate pair planOne tries, so repeated plans cycle
     * through all pairs.
     */
    private int planningPair;
    /** Half-width of the square scanned around a settlement centre for a road entrance. */
    private static final int ENTRANCE_REACH = 144;

    /**
     * Empty network, used by TYPE when nothing is stored yet.
     */
    public DemonicNetwork() {}

    /**
     * The constructors chain, each adding one more group of fields; the codec calls the
     * nine-argument form.
     */
    DemonicNetwork(List<BlockPos> settlements, Map<String, Route> routes) {
      this.settlements.addAll(settlements);
      this.routes.putAll(routes);
    }

    DemonicNetwork(
            List<BlockPos> settlements,
            Map<String, Route> routes,
            Map<String, CourierState> couriers
    ) {
      this(settlements, routes);
      this.couriers.putAll(couriers);
    }

    DemonicNetwork(
            List<BlockPos> settlements,
            Map<String, Route> routes,
            Map<String, CourierState> couriers,
            Map<String, PorterReservations> porters,
            Map<String, String> porterGroups
    ) {
      this(settlements, routes, couriers);
      this.porters.putAll(porters);
      this.porterGroups.putAll(porterGroups);
    }

    DemonicNetwork(
            List<BlockPos> settlements,
            Map<String, Route> routes,
            Map<String, CourierState> couriers,
            Map<String, PorterReservations> porters,
            Map<String, String> porterGroups,
            List<String> escorts
    ) {
      this(settlements, routes, couriers, porters, porterGroups);
      this.escorts.addAll(escorts);
    }

    DemonicNetwork(
            List<BlockPos> settlements,
            Map<String, Route> routes,
            Map<String, CourierState> couriers,
            Map<String, PorterReservations> porters,
            Map<String, String> porterGroups,
            List<String> escorts,
            List<BlockPos> villages
    ) {
      this(settlements, routes, couriers, porters, porterGroups, escorts);
      this.villages.addAll(villages);
    }

    /**
     * Copies every field of a loaded network into this existing instance, so code already holding
     * this object sees the loaded state. Inner pending maps are copied so later merges on one
     * network cannot change the other. The early return matters: clearing a collection first would
     * otherwise wipe the source it is about to copy from.
     */
    public void replaceWith(DemonicNetwork loaded) {
      if (loaded == this) {
        return;
      }
      settlements.clear();
      settlements.addAll(loaded.settlements);
      routes.clear();
      routes.putAll(loaded.routes);
      couriers.clear();
      couriers.putAll(loaded.couriers);
      porters.clear();
      porters.putAll(loaded.porters);
      porterGroups.clear();
      porterGroups.putAll(loaded.porterGroups);
      escorts.clear();
      escorts.addAll(loaded.escorts);
      villages.clear();
      villages.addAll(loaded.villages);
      bodies.clear();
      bodies.putAll(loaded.bodies);
      pending.clear();
      loaded.pending.forEach((k, v) -> pending.put(k, new HashMap<>(v)));
      nextPlan = loaded.nextPlan;
      planningPair = loaded.planningPair;
      setDirty();
    }

    /**
     * Full constructor used by CODEC. Each inner pending map is copied into its own HashMap so
     * this network owns mutable maps separate from the argument.
     */
    DemonicNetwork(
            List<BlockPos> settlements,
            Map<String, Route> routes,
            Map<String, CourierState> couriers,
            Map<String, PorterReservations> porters,
            Map<String, String> porterGroups,
            List<String> escorts,
            List<BlockPos> villages,
            Map<String, RoadBodies.Body> bodies,
            Map<String, Map<String, Integer>> pending
    ) {
      this(settlements, routes, couriers, porters, porterGroups, escorts, villages);
      this.bodies.putAll(bodies);
      pending.forEach((k, v) -> this.pending.put(k, new HashMap<>(v)));
    }

    /**
     * Live, mutable map for helpers in this package, unlike the public routes() copy. Callers that
     * change it must call markDirty.
     */
    Map<String, Route> routeMap() {
      return routes;
    }

    /**
     * Live courier map; the same dirty-marking duty applies as for routeMap.
     */
    Map<String, CourierState> courierMap() {
      return couriers;
    }

    Set<String> escortSet() {
      return escorts;
    }

    void markDirty() {
      setDirty();
    }

    public RoadBodies.Body body(String id) {
      return bodies.get(id);
    }

    /**
     * Immutable snapshot of what is still owed to this position. It is empty when nothing is
     * recorded.
     */
    public Map<String, Integer> pendingAt(BlockPos pos) {
      return Map.copyOf(pending.getOrDefault(RoadBodies.key(pos), Map.of()));
    }

    /**
     * Defaults to 1, the forward direction, when the member has no body record.
     */
    public int patrolDirection(String id) {
      RoadBodies.Body b = bodies.get(id);
      return b == null ? 1 : b.direction();
    }

    public Set<String> escorts() {
      return Set.copyOf(escorts);
    }

    public Optional<String> porterOwner(String group) {
      return Optional.ofNullable(porterGroups.get(group));
    }

    /**
     * Returns true when the actor now owns the group or already did, and false when another actor
     * holds it. Only a new claim marks the data dirty.
     */
    public boolean claimPorter(String group, String actor) {
      String existing = porterGroups.get(group);
      if (existing != null) return existing.equals(actor);
      porterGroups.put(group, actor);
      setDirty();
      return true;
    }

    public void reservePorter(String actor, PorterReservations reservation) {
      // Map.put returns the previous reservation. A change, including a first reservation
      // (equals(null) is false), marks the data dirty; storing an identical reservation does not.
      if (!reservation.equals(porters.put(actor, reservation))) setDirty();
    }

    public void clearPorterReservation(String actor) {
      if (porters.remove(actor) != null) setDirty();
    }

    /**
     * Removes the actor's reservation and every group it claimed. The data is marked dirty only if
     * a group was actually removed.
     */
    public void releasePorter(String actor) {
      clearPorterReservation(actor);
      if (porterGroups.values().removeIf(actor::equals)) setDirty();
    }

    /**
     * Goods already promised to a destination: the manifests of couriers delivering there, the
     * porter reservations bound there, and the pending hauls recorded for it.
     */
    public Map<String, Integer> inbound(BlockPos destination) {
      // Sums three sources by item id: manifests of couriers currently delivering here, manifests
      // of porters whose destination equals this position, and recorded pending hauls. Example: a
      // courier bringing 5 of an item, a porter bringing 3 and 2 pending gives 10 for that item.
      Map<String, Integer> out = new HashMap<>();
      couriers.values().stream().filter(s -> s.delivering() && s.destination().filter(destination::equals).isPresent())
          .forEach(s -> s.manifest().forEach((id, count) -> out.merge(id, count, Integer::sum)));
      porters.values().stream().filter(s -> s.destination().equals(destination))
          .forEach(s -> s.manifest().forEach((id, count) -> out.merge(id, count, Integer::sum)));
      pending.getOrDefault(RoadBodies.key(destination), Map.of())
          .forEach((id, count) -> out.merge(id, count, Integer::sum));
      return Map.copyOf(out);
    }

    /**
     * Returns the level's stored network, creating and registering an empty one when none exists.
     */
    public static DemonicNetwork get(ServerLevel level) {
      return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public Map<String, Route> routes() {
      return Map.copyOf(routes);
    }

    public Map<String,CourierState> couriers() {
      return Map.copyOf(couriers);
    }

    /** How much of an item is already inbound to a destination. */
    public int promised(BlockPos destination, String item) {
      return inbound(destination).getOrDefault(item, 0);
    }

    /** Forget every courier bound to a mount that has died. */
    public void releaseMount(String mount) {
      // Only courier states are removed here. The couriers' ids stay in patrol lists until their
      // own deaths are handled.
      if (couriers.values().removeIf(state -> state.mount().equals(mount))) setDirty();
    }

    public void saveCourier(String id, CourierState state) {
      // Marks dirty only when the new state differs from the one it replaced.
      if (!state.equals(couriers.put(id, state))) setDirty();
    }

    /**
     * Make a donkey and an already-recruited courier a network pair on a completed route. The donkey
     * carries the chest; the villager's courier state holds scheduling and retry state.
     */
    public void bindCourier(String routeId, Route route, SectVillager courier, Donkey mount) {
      // Rejects routes that are not fully built or have no waypoints. The route argument, not the
      // stored entry, is the base for the rewritten route. The courier is added to its patrol at
      // most once. The new courier state starts at endpoint 0 and waypoint 0, not delivering, with
      // no destination and an empty manifest.
      if (!route.complete() || route.waypoints.isEmpty()) throw new IllegalArgumentException("Courier route must be complete");
      var patrol = new ArrayList<>(route.patrol);
      if (!patrol.contains(courier.getStringUUID())) patrol.add(courier.getStringUUID());
      routes.put(routeId, new Route(route.waypoints, route.deck, route.built, List.copyOf(patrol), route.nextPatrol, route.tier));
      saveCourier(courier.getStringUUID(), new CourierState(
              mount.getStringUUID(), 0, 0, false, Optional.empty(), Map.of(), 0));
      setDirty();
    }

    /** Record a newly discovered settlement. Planning happens sparsely in {@link #tick(ServerLevel)}. */
    public static void discover(ServerLevel level, BlockPos center) {
      discover(level, center, false);
    }

    /**
     * Overworld only. 1024 is 32 squared, compared against the full 3D squared distance, so a
     * centre within 32 blocks of a known settlement is treated as the same settlement and ignored,
     * village flag included. Example: a centre 20 blocks from a known one gives 400 < 1024 and is
     * dropped.
     */
    public static void discover(ServerLevel level, BlockPos center, boolean village) {
      if (level.dimension() != Level.OVERWORLD) return;
      DemonicNetwork data = get(level);
      if (data.settlements.stream().noneMatch(p -> p.distSqr(center) < 1024D)) {
        data.settlements.add(center.immutable());
        if (village) data.villages.add(center.immutable());
        data.setDirty();
      }
    }

    public List<BlockPos> settlements() {
      return List.copyOf(settlements);
    }

    /**
     * Installs the listeners of the sibling road systems, then this class's tick and drops
     * listeners.
     */
    public static void register() {
      WorldRoads.register();
      CaravanLedger.register();
      RoadBodies.register();
      CourierCrowd.register();
      NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
        // Runs only for the overworld, only on game times divisible by 20 and only while players
        // are present; the pass is timed under the roads section.
        if (e.getLevel() instanceof ServerLevel level
            && level.dimension() == Level.OVERWORLD
            && level.getGameTime() % 20L == 0L
            && !level.players().isEmpty()) {
          long t0 = TickTimings.open();
          get(level).tick(level);
          TickTimings.close(Section.ROADS, t0);
        }
      });
      // The leading true asks to receive the drops event even when it has been cancelled, so
      // records are still cleaned up for those deaths.
      NeoForge.EVENT_BUS.addListener(true, (LivingDropsEvent e) -> {
        if (e.getEntity() instanceof Donkey mount
            && mount.level() instanceof ServerLevel level
            && level.dimension() == Level.OVERWORLD) {
          get(level).releaseMount(mount.getStringUUID());
        }
        // Any death other than a sect villager's ends here, after the mount check above.
        if (!(e.getEntity() instanceof SectVillager mob)
            || !(mob.level() instanceof ServerLevel level)) {
          return;
        }
        // Porter records live in the overworld network even when the villager dies in another
        // dimension, so they are released there before the dimension check.
        DemonicNetwork data = get(level.getServer().overworld());
        data.releasePorter(mob.getStringUUID());
        // removeItemNoUpdate takes each cargo stack out of the container, so the stacks appear
        // only as drops and are not kept in the dead mob's cargo.
        for (int slot = 0; slot < mob.porterCargo().getContainerSize(); slot++) {
          ItemStack cargo = mob.porterCargo().removeItemNoUpdate(slot);
          if (!cargo.isEmpty()) {
            e.getDrops().add(new ItemEntity(level, mob.getX(), mob.getY(), mob.getZ(), cargo));
          }
        }
        // Courier, body, escort and patrol cleanup only applies to overworld deaths.
        if (level.dimension() != Level.OVERWORLD) return;
        if (data.couriers.remove(mob.getStringUUID()) != null) data.setDirty();
        if (data.bodies.remove(mob.getStringUUID()) != null) data.setDirty();
        if (data.escorts.remove(mob.getStringUUID())) data.setDirty();
        // Walks a snapshot of the entries while writing replacements. Each route that lists the
        // member is rebuilt without it, and its next restock time comes from
        // CaravanPlan.nextReplenish.
        for (var entry : new ArrayList<>(data.routes.entrySet())) {
          Route r = entry.getValue();
          if (!r.patrol.contains(mob.getStringUUID())) continue;
          data.routes.put(entry.getKey(), new Route(
              r.waypoints, r.deck, r.built,
              r.patrol.stream().filter(id -> !id.equals(mob.getStringUUID())).toList(),
              CaravanPlan.nextReplenish(level.getGameTime(), r.nextPatrol), r.tier));
          data.setDirty();
        }
      });
    }

    /**
     * Because tick only runs on multiples of 20, the 200- and 400-tick tests fire on every tenth
     * and twentieth call. The 24-cell build budget is shared by all routes in map order, so
     * earlier routes use it first.
     */
    private void tick(ServerLevel level) {
      if (level.getGameTime() % 200L == 0L) {
        discoverLoaded(level);
        WorldRoads.adopt(level, this);
      }
      if (level.getGameTime() % 400L == 0L) CourierCrowd.trim(level.getServer());
      if (level.getGameTime() >= nextPlan) {
        nextPlan = level.getGameTime() + 1_200L;
        planOne(level);
      }
      int budget = 24;
      for (var entry : new ArrayList<>(routes.entrySet())) {
        Route r = entry.getValue();
        int built = r.built;
        // Building stops at the first cell that is not within 128 blocks of a player or that
        // constructCell refuses, and the next pass resumes there. Example: built 10 on a 50-cell
        // deck with a full budget places cells 10 to 33, stores built 34 and leaves no budget for
        // later routes.
        for (; built < r.deck.size() && budget > 0; built++, budget--) {
          BlockPos p = r.deck.get(built);
          if (!Offscreen.near(level, p, 128) || !constructCell(level, p, r.deck, r.roadTier())) break;
        }
        // Only a route whose cursor moved is rebuilt and marks the data dirty.
        if (built != r.built) {
          r = new Route(r.waypoints, r.deck, built, r.patrol, r.nextPatrol, r.tier);
          routes.put(entry.getKey(), r);
          setDirty();
        }
        // Runs for every route, finished or not; replenish returns early unless the route is
        // complete and due.
        replenish(level, entry.getKey());
      }
      RoadBodies.tick(level, this);
    }

    /**
     * Scans a 9 by 9 chunk square around each player. getChunkNow yields only chunks already
     * loaded, so this scan never loads terrain. The centre of a start is taken from its first
     * piece's bounding box.
     */
    private void discoverLoaded(ServerLevel level) {
      for (ServerPlayer player : level.players()) {
        for (int dx = -4; dx <= 4; dx++) {
          for (int dz = -4; dz <= 4; dz++) {
            LevelChunk chunk = level.getChunkSource()
                    .getChunkNow((player.getBlockX() >> 4) + dx, (player.getBlockZ() >> 4) + dz);
            if (chunk == null) continue;
            for (var entry : chunk.getAllStarts().entrySet()) {
              Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(entry.getKey());
              if (id != null && id.getNamespace().equals("murimcraft")
                      && NETWORK_STRUCTURES.contains(id.getPath()) && entry.getValue().isValid()) {
                BlockPos center = entry.getValue().getPieces().getFirst().getBoundingBox().getCenter();
                discover(level, center,
                        id.getPath().equals("demonic_village") || id.getPath().equals("demonic_hamlet"));
                // Every scan that sees a cult seat start records its palace zone and calls
                // populateOnce, not only the first one.
                if (id.getPath().equals("demonic_cult_seat")) {
                  PalaceZone.record(level, entry.getValue());
                  CultSeat.populateOnce(level, center);
                }
              }
            }
          }
        }
      }
    }

    /**
     * Collects every unrouted index pair that RoutePlanner.directRoad accepts against all
     * settlements, then tries one of them per call.
     */
    private void planOne(ServerLevel level) {
      // While world roads are enabled, this planner lays no routes of its own.
      if (WorldRoads.enabled(level)) return;
      var pairs = new ArrayList<int[]>();
      var all = settlements.stream().map(DemonicNetwork::point).toList();
      for (int a = 0; a < settlements.size(); a++) {
        for (int b = a + 1; b < settlements.size(); b++) {
          String key = a + ":" + b;
          if (!routes.containsKey(key) && RoutePlanner.directRoad(all.get(a), all.get(b), all)) {
            pairs.add(new int[] {a, b});
          }
        }
      }
      if (pairs.isEmpty()) return;
      // floorMod keeps the index in range even if the counter overflows to a negative value.
      // Example: with 3 candidates and the counter at 4, pair 1 is tried.
      int[] pair = pairs.get(Math.floorMod(planningPair++, pairs.size()));
      // Endpoints must be loaded road ground, never a building interior.
      BlockPos a = entrance(level, settlements.get(pair[0]), settlements.get(pair[1]));
      BlockPos b = entrance(level, settlements.get(pair[1]), settlements.get(pair[0]));
      // Gives up this round when either entrance is missing, when the entrances are closer than 8
      // blocks (64 is 8 squared), or when the first entrance is not within 256 blocks of a player.
      if (a == null || b == null || a.distSqr(b) < 64D || !Offscreen.near(level, a, 256)) return;
      // The grade is decided once per settlement pair and stored with the route.
      BlockPos ca = settlements.get(pair[0]);
      BlockPos cb = settlements.get(pair[1]);
      RoadTier tier = RoadTier.of(level.getSeed(), ca.getX(), ca.getZ(), cb.getX(), cb.getZ(),
          villages.contains(ca) && villages.contains(cb));
      // A path point passes only if every column in the square of half-width max(r, 1) around it
      // passes safeColumn. So a radius-0 trail still needs a 3 by 3 clear footprint. The cache
      // keeps the planner from rechecking a point.
      int r = tier.radius;
      Map<RoutePlanner.Point, Boolean> cache = new HashMap<>();
      List<RoutePlanner.Point> path = RoutePlanner.plan(point(a), point(b), p ->
          cache.computeIfAbsent(p, q -> {
            for (int x = -Math.max(r, 1); x <= Math.max(r, 1); x++) {
              for (int z = -Math.max(r, 1); z <= Math.max(r, 1); z++) {
                if (!safeColumn(level, pos(q).offset(x, 0, z))) return false;
              }
            }
            return true;
          }), 4_096);
      // When the planner finds no path, nothing is stored and another pair may be tried on a later
      // plan.
      if (path.isEmpty()) return;
      // Widens the path into a deck of every column within r blocks in x and z. Columns are keyed
      // by x and z alone, so each column has one cell and overlaps keep the higher y. Example: at
      // r = 1 each path point adds 9 columns, shared with its neighbours.
      Map<Long, BlockPos> columns = new LinkedHashMap<>();
      for (RoutePlanner.Point p : path) {
        for (int x = -r; x <= r; x++) {
          for (int z = -r; z <= r; z++) {
            BlockPos cell = pos(p).offset(x, 0, z);
            long key = BlockPos.asLong(cell.getX(), 0, cell.getZ());
            columns.merge(key, cell, (old, next) -> old.getY() >= next.getY() ? old : next);
          }
        }
      }
      // Reject the deck before placing a block if its walking profile has a step the road cannot take.
      if (!RoadProfileCheck
          .check(samples(columns.values()), 8, Integer.MAX_VALUE).isEmpty()) return;
      // Waypoints are the deck cells at each path point's column, so they carry the kept deck
      // height rather than the planner's y. New routes start unbuilt, unpatrolled and due for
      // patrol at once.
      routes.put(pair[0] + ":" + pair[1], new Route(
          path.stream().map(p -> columns.get(BlockPos.asLong(p.x(), 0, p.z()))).toList(),
          List.copyOf(columns.values()), 0, List.of(), 0L, tier.ordinal()));
      setDirty();
    }

    /**
     * Samples every third block in a square reaching 144 blocks each way from the centre, 97 by 97
     * columns. Each loaded column's top block must pass groundEntrance and safeColumn. The
     * candidate with the smallest squared 3D distance to the other settlement wins, and the result
     * is null when none qualifies.
     */
    private static BlockPos entrance(ServerLevel level, BlockPos center, BlockPos toward) {
      BlockPos best = null;
      double score = Double.MAX_VALUE;
      for (int x = -ENTRANCE_REACH; x <= ENTRANCE_REACH; x += 3) {
        for (int z = -ENTRANCE_REACH; z <= ENTRANCE_REACH; z += 3) {
          BlockPos column = center.offset(x, 0, z);
          if (!level.hasChunkAt(column)) continue;
          // The heightmap gives the first free block above the ground; step down onto the ground itself.
          BlockPos floor = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).below();
          if (!groundEntrance(level, floor) || !safeColumn(level, floor)) continue;
          double candidate = floor.distSqr(toward);
          if (candidate < score) {
            best = floor;
            score = candidate;
          }
        }
      }
      return best;
    }

    /** Blocks that count as existing road surface. */
    private static boolean road(BlockState s) {
      return s.is(Blocks.DIRT_PATH) || s.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
          || s.is(Blocks.BLACKSTONE) || s.is(Blocks.POLISHED_BLACKSTONE)
          || s.is(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
          || s.is(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS)
          || s.is(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB)
          || s.is(Blocks.POLISHED_BLACKSTONE_SLAB);
    }

    /** The shared test for discovered gates: a loaded road block resting on natural ground. */
    public static boolean groundEntrance(ServerLevel level, BlockPos floor) {
      // Both the floor's chunk must be loaded and the floor must be a road block before the block
      // under it is tested.
      if (!level.hasChunkAt(floor) || !road(level.getBlockState(floor))) return false;
      BlockState support = level.getBlockState(floor.below());
      return support.is(Blocks.DIRT) || support.is(Blocks.GRASS_BLOCK)
          || support.is(Blocks.STONE) || support.is(Blocks.GRAVEL)
          || support.is(Blocks.COARSE_DIRT) || support.is(Blocks.PODZOL)
          || support.is(Blocks.ROOTED_DIRT) || support.is(Blocks.SAND)
          || support.is(Blocks.SNOW_BLOCK) || support.is(Blocks.ICE)
          || support.is(Blocks.PACKED_ICE);
    }

    /**
     * Terrain and cover a deck may cut into or build through: air, water, plain ground blocks,
     * grass, snow, ice, flowers and leaves.
     */
    private static boolean natural(BlockState s) {
      return s.isAir() || s.is(Blocks.WATER) || s.is(Blocks.GRASS_BLOCK)
          || s.is(Blocks.DIRT) || s.is(Blocks.COARSE_DIRT)
          || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.PODZOL) || s.is(Blocks.STONE)
          || s.is(Blocks.GRAVEL) || s.is(Blocks.SAND) || s.is(Blocks.SHORT_GRASS)
          || s.is(Blocks.TALL_GRASS) || s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK)
          || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE)
          // Flowers and leaves count as natural cover.
          || s.is(BlockTags.FLOWERS)
          || s.is(BlockTags.LEAVES);
    }

    /** A deck cell may be cut: natural terrain, existing road, or deck we laid on an earlier tick. */
    public static boolean safeColumn(ServerLevel level, BlockPos floor) {
      // Rejects unloaded floors, the lowest buildable layer, and floors whose four-block headroom
      // would reach the build limit.
      if (!level.hasChunkAt(floor) || floor.getY() < level.getMinY() + 1
          || floor.getY() + 4 >= level.getMaxY()) return false;
      // The floor itself must have no block entity and be natural, an existing road block or a
      // deck material, which lets rebuilt or crossing roads pass.
      if (level.getBlockEntity(floor) != null
          || (!natural(level.getBlockState(floor)) && !road(level.getBlockState(floor)) && !deckMaterial(level.getBlockState(floor)))) return false;
      // Four blocks of natural, dry headroom without block entities.
      for (int y = 1; y <= 4; y++) {
        BlockState head = level.getBlockState(floor.above(y));
        if (!natural(head) || !head.getFluidState().isEmpty() || level.getBlockEntity(floor.above(y)) != null) return false;
      }
      // Only the fourth block up is tested for collision. The lower three need only be natural and
      // dry, because constructCell clears them to air, while it leaves the fourth in place.
      if (!level.getBlockState(floor.above(4)).getCollisionShape(level, floor.above(4)).isEmpty()) return false;
      // surface is the top motion-blocking block, ignoring leaves. Example: a surface at 64 allows
      // floors from 61 to 80.
      int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor.getX(), floor.getZ()) - 1;
      // Stay between three blocks below and sixteen above the surface.
      return floor.getY() >= surface - 3 && floor.getY() <= surface + 16;
    }

    /**
     * Overload that builds with the TRAIL tier, which never gets kerbs.
     */
    public static boolean constructCell(ServerLevel level, BlockPos p, List<BlockPos> deck) {
      return constructCell(level, p, deck, RoadTier.TRAIL);
    }

    /** Whether some horizontal neighbour of this cell is off the deck at every height. */
    static boolean deckEdge(BlockPos p, List<BlockPos> deck) {
      // A neighbour counts as on the deck if the deck holds it at the same height, one above or
      // one below, so slopes do not read as edges.
      for (Direction d : Direction.Plane.HORIZONTAL) {
        BlockPos n = p.relative(d);
        if (!deck.contains(n) && !deck.contains(n.above()) && !deck.contains(n.below())) return true;
      }
      return false;
    }

    /** Whether the block is a material roads lay as deck. */
    static boolean deckMaterial(BlockState s) {
      return RoadStyles.deckMaterial(s);
    }

    /**
     * Builds one profile sample per deck cell with its walking height in sixteenths of a block. A
     * cell whose horizontal neighbour one block lower is on the deck counts as a half step at
     * y*16+8; otherwise the height is y*16+16. Example: a cell at y 70 beside a deck cell at 69
     * gives 1128. A HashSet makes the neighbour lookups fast.
     */
    static List<RoadProfileCheck.Sample> samples(Collection<BlockPos> deck) {
      var set = new HashSet<>(deck);
      List<RoadProfileCheck.Sample> out = new ArrayList<>(deck.size());
      for (BlockPos p : deck) {
        boolean half = false;
        for (Direction d : Direction.Plane.HORIZONTAL) half |= set.contains(p.relative(d).below());
        out.add(new RoadProfileCheck.Sample(p.getX(), p.getZ(), p.getY() * 16 + (half ? 8 : 16),
            false, Integer.MAX_VALUE, 0));
      }
      return out;
    }

    /** Whether a deck cell one block lower sits beside this tread, making it a half step. */
    static boolean halfStep(BlockPos p, List<BlockPos> deck) {
      // Same neighbour test that samples uses, applied to the deck list while building.
      for (Direction d : Direction.Plane.HORIZONTAL) if (deck.contains(p.relative(d).below())) return true;
      return false;
    }

    public static boolean constructCell(ServerLevel level, BlockPos p, List<BlockPos> deck,
        RoadTier tier) {
      // Refused cells stop the tick's build loop, so a blocked cell holds back the rest of that
      // route until it passes.
      if (!safeColumn(level, p)) return false;
      // Trails have no kerb edge.
      boolean edge = tier != RoadTier.TRAIL && deckEdge(p, deck);
      // A cell is a bridge when either it or the block beneath is air or water.
      boolean bridge = level.getBlockState(p).isAir() || level.getBlockState(p).is(Blocks.WATER)
          || level.getBlockState(p.below()).isAir() || level.getBlockState(p.below()).is(Blocks.WATER);
      // The palette depends on seed, position and tier, so the same cell always gets the same
      // materials.
      RoadStyles.Palette pal = RoadStyles.of(level.registryAccess())
          .at(level.getSeed(), p.getX(), p.getZ(), tier);
      boolean half = halfStep(p, deck);
      BlockState state = bridge ? (half ? pal.bridgeSlab : pal.bridge)
          : (half ? pal.half(edge, p) : pal.surface(edge, p));
      // Clears three blocks of headroom; safeColumn already required four natural, dry blocks.
      // Flag 2 sends the change to clients without neighbour updates.
      for (int y = 1; y <= 3; y++) level.setBlock(p.above(y), Blocks.AIR.defaultBlockState(), 2);
      BlockState under = level.getBlockState(p.below());
      // Footing goes under dry cells that float over air, and under half steps whose support is
      // not a full block. Bridges get bridge material instead.
      if ((!bridge && under.isAir()) || (half && !under.isCollisionShapeFullBlock(level, p.below())))
        level.setBlock(p.below(), bridge ? pal.bridge : pal.footing, 2);
      // The deck block itself uses flag 3, which also notifies neighbours.
      level.setBlock(p, state, 3);
      // Kerb lamps go on dry edge cells only, at the palette's spacing.
      if (pal.lamps() && edge && !bridge
          && Math.floorMod(p.getX() + p.getZ(), pal.lampSpacing) == 0) kerbPost(level, p, deck, pal);
      // Piers stand at cells with x a multiple of 8 and z a multiple of 3, for example x 16 and z
      // 9. Each fills down through air or water, up to 16 blocks, stopping at solid ground or just
      // above the minimum height.
      if (bridge && Math.floorMod(p.getX(), 8) == 0 && Math.floorMod(p.getZ(), 3) == 0) {
        for (int depth = 1; depth <= 16 && p.getY() - depth > level.getMinY(); depth++) {
          BlockPos support = p.below(depth);
          BlockState below = level.getBlockState(support);
          if (!below.isAir() && !below.is(Blocks.WATER)) break;
          level.setBlock(support, pal.pier, 2);
        }
      }
      return true;
    }

    /**
     * Horizontal-only form of discover's 32-block test. Long arithmetic keeps squares of large
     * coordinate gaps from overflowing.
     */
    public boolean knows(BlockPos center) {
      return settlements.stream().anyMatch(p -> {
        long dx = p.getX() - center.getX(), dz = p.getZ() - center.getZ();
        return dx * dx + dz * dz < 1024L;
      });
    }

    /** Whether any known settlement lies within the given horizontal distance of a position. */
    public boolean discoveredNear(BlockPos center, int blocks) {
      // Inclusive of the limit, computed in long so large distances do not overflow.
      long limit = (long) blocks * blocks;
      return settlements.stream().anyMatch(p -> {
        long dx = p.getX() - center.getX(), dz = p.getZ() - center.getZ();
        return dx * dx + dz * dz <= limit;
      });
    }

    /** Adopt a world road's waypoints as an already-built route. */
    void adoptWorldRoute(String key, List<BlockPos> waypoints, RoadTier tier) {
      // Skipped when the key already exists or there are fewer than two waypoints. The waypoints
      // also serve as the deck and built equals their count, so tick never places blocks for
      // adopted routes.
      if (routes.containsKey(key) || waypoints.size() < 2) return;
      // Complete but unpatrolled.
      routes.put(key, new Route(List.copyOf(waypoints), List.copyOf(waypoints),
          waypoints.size(), List.of(), 0, tier.ordinal()));
      setDirty();
    }

    /** Bind a test-spawned mob to a route's patrol. */
    public void enlistForTest(String key, SectVillager mob, String kind) {
      enlistForTest(key, mob, kind, "", "");
    }

    /**
     * Adds the mob to the patrol once and to escorts for the "escort" kind. Its body is placed by
     * projecting the mover's position onto the route line, shifted by half a block from the
     * entity's centre to block coordinates, with direction 1 and the mob's own permille.
     */
    public void enlistForTest(String key, SectVillager mob, String kind, String pool, String unit) {
      Route r = routes.get(key);
      if (r == null) throw new IllegalArgumentException("no route " + key);
      String id = mob.getStringUUID();
      if (!r.patrol.contains(id)) {
        var patrol = new ArrayList<>(r.patrol);
        patrol.add(id);
        routes.put(key, new Route(r.waypoints, r.deck, r.built,
                List.copyOf(patrol), r.nextPatrol, r.tier));
      }
      if ("escort".equals(kind)) escorts.add(id);
      // A mounted mob is placed on the line by its mount's position.
      Mob mover = mob.getVehicle() instanceof Mob mount ? mount : mob;
      bodies.put(id, new RoadBodies.Body(kind, RoadBodies.line(key, routes.get(key))
          .project(mover.getX() - 0.5, mover.getZ() - 0.5), 1, RoadBodies.permille(mob), false, pool, unit));
      setDirty();
    }

    public void addRouteForTest(String key, Route route) {
      routes.put(key, route);
      setDirty();
    }

    /** Drop a route together with the courier, escort and body records of its patrol. */
    public void removeRoute(String key) {
      // Porter reservations, porter groups and pending hauls are left untouched.
      Route r = routes.remove(key);
      if (r != null) {
        escorts.removeAll(r.patrol);
        r.patrol.forEach(couriers::remove);
        r.patrol.forEach(bodies::remove);
        setDirty();
      }
    }

    /** Give back every patrol member's body, then remove the route. */
    public void disband(ServerLevel level, String key) {
      Route r = routes.get(key);
      // Bodies are handed back first because removeRoute then deletes the body records.
      if (r != null) for (String id : r.patrol) RoadBodies.giveBack(level, bodies.get(id));
      removeRoute(key);
    }

    public void replenish(ServerLevel level, String key) {
      Route r = routes.get(key);
      // Nothing happens for unfinished routes, routes without waypoints, or before the route's
      // restock time.
      if (r == null || !r.complete() || r.waypoints.isEmpty()
              || level.getGameTime() < r.nextPatrol) {
        return;
      }
      // Restock only while the caravan plan still lacks a role.
      if (deficit(r) != CaravanPlan.Role.NONE) {
        spawnPatrol(level, key, r);
      }
    }

    private CaravanPlan.Role deficit(Route r) {
      // A member with courier state is a courier even if it is also listed as an escort. Members
      // that are neither are counted as guards.
      int couriers = 0, esc = 0;
      for (String id : r.patrol) {
        if (this.couriers.containsKey(id)) {
          couriers++;
        } else if (escorts.contains(id)) {
          esc++;
        }
      }
      int guards = r.patrol.size() - couriers - esc;
      return CaravanPlan.missing(
              r.waypoints.size(), guards, esc, couriers);
    }

    private void spawnPatrol(ServerLevel level, String key, Route route) {
      // Spawning needs the route start within 96 blocks of a player and loaded.
      BlockPos at = route.waypoints.getFirst().above();
      if (!Offscreen.near(level, at, 96) || !level.hasChunkAt(at)) return;
      // The first stretch of the route must be loaded too.
      for (int i = 0; i < 5; i++) {
        // Checks waypoints 0, 2, 4, 6 and 8, clamped to the last one. Example: a 5-waypoint route
        // checks 0, 2, 4, 4 and 4.
        if (!level.hasChunkAt(route.waypoints.get(Math.min(i * 2, route.waypoints.size() - 1)))) return;
      }
      // At most 24 patrol members of any route may be present around the route's start.
      var members = new HashSet<String>();
      // Members of every route count toward the cap, not only this route's, within 192 blocks of
      // the start.
      for (Route existing : routes.values()) members.addAll(existing.patrol);
      int present = level.getEntitiesOfClass(SectVillager.class, new AABB(at).inflate(192.0),
          mob -> members.contains(mob.getStringUUID())).size();
      if (present >= 24) return;
      // A fresh route gets its whole roster at once; a regrowth one member per pass.
      boolean initial = route.patrol.isEmpty();
      var ids = new ArrayList<>(route.patrol);
      int guards = 0, esc = 0, couriersN = 0;
      // Same role split as deficit, redone here so the loop can update the counts as it spawns.
      for (String id : ids) {
        if (couriers.containsKey(id)) {
          couriersN++;
        } else if (escorts.contains(id)) {
          esc++;
        } else {
          guards++;
        }
      }
      int len = route.waypoints.size();
      int spawned = 0;
      // Units are drawn from the garrison pool at the route's start.
      String pool = RoadBodies.source(level, route.waypoints.getFirst());
      // Each pass asks CaravanPlan for the next missing role using the updated counts.
      while (present + spawned < 24
          && (initial || spawned < 1)) {
        var role = CaravanPlan.missing(
                len, guards, esc, couriersN);
        boolean martial = role == CaravanPlan.Role.GUARD
                && CaravanPlan.martialArtist(guards);
        // Spawn spots along the waypoints: guards every 2, couriers from 10 in steps of 3, escorts
        // from 12 in steps of 3. Example: the third guard, with guards at 2, stands at waypoint 4,
        // clamped to the route length.
        int offset = switch (role) {
          case GUARD -> guards * 2;
          case COURIER -> 10 + couriersN * 3;
          case ESCORT -> 12 + esc * 3;
          case NONE -> 0;
        };
        String kind = switch (role) {
          case GUARD -> martial ? "martial" : "guard";
          case COURIER -> "courier";
          case ESCORT -> "escort";
          case NONE -> "";
        };
        // NONE means the plan is satisfied and the pass ends.
        if (role == CaravanPlan.Role.NONE) break;
        if (role == CaravanPlan.Role.COURIER
            && CourierCrowd.crowded(level, at)) {
          // A crowded post takes no more couriers: count the courier quota as met.
          couriersN = CaravanPlan.caravanCouriers(len);
          // The loop repeats with the quota counted as met, so the next role asked for is not a
          // courier.
          continue;
        }
        // A null draw means the pool has no unit to give and the pass ends. An empty skin still
        // spawns, but the body records no pool.
        String skin = RoadBodies.draw(level, pool, kind);
        if (skin == null) break;
        String id = switch (role) {
          case GUARD -> spawnSoldier(level, route, offset, martial);
          case COURIER -> spawnCourier(level, route, offset);
          case ESCORT -> spawnSoldier(level, route, offset, false);
          default -> null;
        };
        String rid = id;
        if (id != null) {
          // The body starts at the spawn waypoint projected onto the route line, with direction 1
          // and permille 1000.
          BlockPos spot = route.waypoints.get(Math.min(offset, route.waypoints.size() - 1));
          bodies.put(id, new RoadBodies.Body(kind,
              RoadBodies.line(key, route).project(spot.getX(), spot.getZ()), 1, 1000, false,
              skin.isEmpty() ? "" : pool, skin));
          ids.add(rid);
          spawned++;
          // Counts are bumped so the next CaravanPlan.missing call sees this member. Only escorts
          // also go into the escort set.
          switch (role) {
            case GUARD -> guards++;
            case COURIER -> couriersN++;
            case ESCORT -> {
              esc++;
              escorts.add(rid);
            }
            default -> {
            }
          }
        } else {
          // A failed spawn returns the drawn unit to its garrison and ends this pass.
          if (!skin.isEmpty()) {
            Garrisons.add(level, pool, skin, 1);
          }
          break;
        }
      }
      // The route is rewritten only when at least one member spawned, carrying the grown roster.
      if (spawned > 0) {
        // Wait 6000 ticks before the next restock.
        routes.put(key, new Route(route.waypoints, route.deck, route.built, List.copyOf(ids),
            level.getGameTime() + 6_000L, route.tier));
        setDirty();
      }
    }
    /**
     * Creates a warrior at the centre of the block above the chosen waypoint, sets its sect,
     * finalizes the spawn, then sets its profession and cultivation realm: 4 for martial artists,
     * 2 otherwise. Returns its UUID string, or null if creation or adding fails.
     */
    private static String spawnSoldier(ServerLevel level, Route route, int index, boolean martial) {
      BlockPos formation = route.waypoints.get(Math.min(index, route.waypoints.size() - 1)).above();
      SectVillager mob = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
      if (mob == null) {
        return null;
      }
      mob.snapTo(
              (double) formation.getX() + 0.5, (double) formation.getY(), (double) formation.getZ() + 0.5,
              0.0F, 0.0F
      );
      mob.setSect(DivineCult.SECT);
      mob.finalizeSpawn(
              level, level.getCurrentDifficultyAt(formation), EntitySpawnReason.EVENT, null
      );
      mob.setProfession(martial ? VillageProfession.MARTIAL_ARTIST : VillageProfession.SOLDIER);
      MobCultivation.apply(mob, new MobRealm(martial ? 4 : 2, false));
      return level.addFreshEntity(mob) ? mob.getStringUUID() : null;
    }

    /**
     * Builds a tamed adult donkey with a chest and saddle plus a courier villager at the same
     * spot. The donkey is added first; if the courier cannot be added the donkey is discarded, so
     * no riderless mount is left. On success the courier is forced onto the donkey and given a
     * fresh courier state keyed by its UUID.
     */
    private String spawnCourier(ServerLevel level, Route route, int index) {
      BlockPos at = route.waypoints.get(Math.min(index, route.waypoints.size() - 1)).above();
      Donkey donkey = EntityTypes.DONKEY.create(level, EntitySpawnReason.EVENT);
      SectVillager courier = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
      if (donkey == null || courier == null) {
        return null;
      }
      donkey.snapTo((double) at.getX() + 0.5, (double) at.getY(), (double) at.getZ() + 0.5, 0.0F, 0.0F);
      donkey.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
      donkey.setAge(0);
      donkey.setTamed(true);
      donkey.getSlot(499).set(new ItemStack(Items.CHEST));
      // Keep the network's mount from despawning.
      donkey.setPersistenceRequired();
      donkey.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
      courier.snapTo((double) at.getX() + 0.5, (double) at.getY(), (double) at.getZ() + 0.5, 0.0F, 0.0F);
      courier.setSect(DivineCult.SECT);
      courier.setProfession(VillageProfession.COURIER);
      courier.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
      if (!level.addFreshEntity(donkey)) {
        return null;
      }
      if (!level.addFreshEntity(courier)) {
        donkey.discard();
        return null;
      }
      courier.startRiding(donkey, true, true);
      saveCourier(
              courier.getStringUUID(),
              new CourierState(donkey.getStringUUID(), 0, 0, false, Optional.empty(), Map.of(), 0)
      );
      return courier.getStringUUID();
    }

    /**
     * Moves items from source slots into matching or empty destination slots. Each move is capped
     * by the smaller of the item's and the destination's maximum stack size. stackLimit counts
     * source slots that gave up at least one item, not items. Example: with limit 2 the copy stops
     * after two source slots have moved something. Leftovers stay in the source, and a container
     * copied to itself is left alone.
     */
    public static void transfer(Container source, Container destination, int stackLimit) {
      if (source == destination) return;
      for (int i = 0; i < source.getContainerSize() && stackLimit > 0; i++) {
        ItemStack stack = source.getItem(i);
        if (stack.isEmpty()) continue;
        int before = stack.getCount();
        for (int j = 0; j < destination.getContainerSize() && !stack.isEmpty(); j++) {
          ItemStack existing = destination.getItem(j);
          if (existing.isEmpty() || ItemStack.isSameItemSameComponents(stack, existing)) {
            int space = Math.min(stack.getMaxStackSize(), destination.getMaxStackSize()) - existing.getCount();
            int move = Math.min(stack.getCount(), space);
            if (move <= 0) continue;
            if (existing.isEmpty()) destination.setItem(j, stack.copyWithCount(move));
            else existing.grow(move);
            stack.shrink(move);
          }
        }
        if (before != stack.getCount()) stackLimit--;
      }
      source.setChanged();
      destination.setChanged();
    }

    /**
     * Converts between block positions and the planner's point type, keeping all three
     * coordinates.
     */
    private static RoutePlanner.Point point(BlockPos p) {
      return new RoutePlanner.Point(p.getX(), p.getY(), p.getZ());
    }

    private static BlockPos pos(RoutePlanner.Point p) {
      return new BlockPos(p.x(), p.y(), p.z());
    }

    /** Within about two and a half blocks of the waypoint's centre, measured in three dimensions. */
    private static boolean reachedWaypoint(Mob mover, BlockPos feet) {
      // 6.0 is the squared distance limit, tested against the block's horizontal centre at its
      // floor height.
      return mover.distanceToSqr(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5) < 6.0D;
    }

    /**
     * Movement goal for patrol members. It finds the member's route once, then walks guards along
     * waypoints, makes escorts shadow couriers and lets couriers run deliveries.
     */
    public static final class PatrolGoal extends Goal {
        private final SectVillager mob;
        /**
         * Route found at lookup. canUse only searches while this is null, so the goal keeps using
         * the route it first found.
         */
        private Route route;
        /**
         * Current waypoint index and step direction, +1 toward the last waypoint and -1 back.
         */
        private int waypoint, direction = 1;
        /**
         * Last traffic decision for couriers, refreshed every 5 ticks and held in between.
         */
        private RoadBodies.Way way = RoadBodies.Way.GO;
        private long nextLookup;

        public PatrolGoal(SectVillager mob) {
            this.mob = mob;
            // Claims only the movement flag, leaving look and other goals free to run.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
      public boolean requiresUpdateEveryTick() {
        return true;
      }

        @Override
        public boolean canUse() {
            // Stands down in other dimensions, while targeting, at war or trading, and when no
            // player is within the offscreen sight radius.
            if (!(mob.level() instanceof ServerLevel level)
                    || level.dimension() != Level.OVERWORLD
                    || mob.getTarget() != null
                    || mob.atWar()
                    || mob.isTrading()) return false;
            if (!Offscreen.near(level, mob.blockPosition(),
                    Offscreen.out(Offscreen.sightRadius(level.getServer())))) return false;
            // Looks up the route at most every 200 ticks. The first route listing this mob wins,
            // the direction comes from its body record, and the start is the waypoint nearest the
            // mob.
            if (route == null && level.getGameTime() >= nextLookup) {
                nextLookup = level.getGameTime() + 200L;
                for (Route r : DemonicNetwork.get(level).routes.values()) {
                    if (r.patrol.contains(mob.getStringUUID())) {
                        route = r;
                        direction = DemonicNetwork.get(level).patrolDirection(mob.getStringUUID());
                        double best = Double.MAX_VALUE;
                        for (int i = 0; i < r.waypoints.size(); i++) {
                            double distance = mob.blockPosition().distSqr(r.waypoints.get(i));
                            if (distance < best) {
                                best = distance;
                                waypoint = i;
                            }
                        }
                        break;
                    }
                }
            }
            return route != null;
        }

        @Override
        public void tick() {
            // Couriers use their own routine instead of the guard loop below.
            if (mob.profession() == VillageProfession.COURIER) {
                courierTick();
                return;
            }
            if (escortTick()) return;
            Mob mover = mob.getVehicle() instanceof Mob mount ? mount : mob;
            BlockPos target = route.waypoints.get(waypoint).above();
            // On reaching the target, direction flips if the next index would leave the route,
            // then the index jumps 5 waypoints, clamped. Example on 20 waypoints: from 18 going
            // forward it jumps to 19; at 19 the next step is out of range, so it turns and goes to
            // 14.
            if (reachedWaypoint(mover, target)) {
                if (waypoint + direction < 0 || waypoint + direction >= route.waypoints.size()) direction *= -1;
                waypoint = Math.clamp(waypoint + direction * 5, 0, route.waypoints.size() - 1);
                target = route.waypoints.get(waypoint).above();
            }
            // An unloaded target halts the mover rather than sending it toward terrain that is not
            // loaded.
            if (!mob.level().hasChunkAt(target)) {
                mover.getNavigation().stop();
                return;
            }
            mob.setHomeTo(target, 24);
            // Repaths every 20 ticks. The speed modifier comes from CaravanLedger, applied to the
            // mount when the mob is riding.
            if (mob.tickCount % 20 == 0) {
                mover.getNavigation().moveTo(
                        target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                        CaravanLedger.modifierFor(mover, 1.6)
                );
            }
        }

        /**
         * Returns false for non-escorts so they fall back to waypoint walking. The current route
         * is read from the live network, since the cached one may be stale. The escort follows the
         * nearest living mount ridden by a living courier on that route. Invalid UUID strings are
         * skipped.
         */
        private boolean escortTick() {
            if (!(mob.level() instanceof ServerLevel level)) return false;
            DemonicNetwork network = DemonicNetwork.get(level);
            if (!network.escorts.contains(mob.getStringUUID())) return false;
            Mob lead = null;
            double best = Double.MAX_VALUE;
            Route current = route;
            for (Route r : network.routes.values()) if (r.patrol.contains(mob.getStringUUID())) {
                    current = r;
                    break;
                }
            for (String id : current.patrol) {
                if (!network.couriers.containsKey(id)) continue;
                try {
                    if (level.getEntity(UUID.fromString(id)) instanceof SectVillager courier
                            && courier.isAlive() && courier.getVehicle() instanceof Mob mount
                            && mount.isAlive() && mob.distanceToSqr(mount) < best) {
                        best = mob.distanceToSqr(mount);
                        lead = mount;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (lead == null) return false;
            mob.setHomeTo(lead.blockPosition(), 16);
            // Chases beyond 4 blocks (16 squared) every 10 ticks and stops within 3 (9 squared).
            // Between the two it keeps whatever path it has.
            if (best > 16D && mob.tickCount % 10 == 0) {
                mob.getNavigation().moveTo(lead, CaravanLedger.modifierFor(mob, 3.2));
            } else if (best <= 9D) mob.getNavigation().stop();
            return true;
        }

        private void courierTick() {
            // Without a living donkey under the courier there is nothing to steer, so movement
            // stops.
            if (!(mob.level() instanceof ServerLevel level)
                    || !(mob.getVehicle() instanceof Donkey mount)
                    || !mount.isAlive()) {
                mob.getNavigation().stop();
                return;
            }
            DemonicNetwork network = DemonicNetwork.get(level);
            CourierState state = network.couriers.get(mob.getStringUUID());
            // A courier with no saved state gets one on the spot. A loaded chest sends it to
            // endpoint 1, the last waypoint; otherwise it heads to whichever end is nearer,
            // starting from the goal's waypoint index.
            if (state == null) {
                boolean laden = !CourierLogistics.manifest(mount.getInventory()).isEmpty();
                int endpoint = laden
                        ? 1
                        : (mob.blockPosition().distSqr(route.waypoints.getFirst())
                                <= mob.blockPosition().distSqr(route.waypoints.getLast()) ? 0 : 1);
                state = new CourierState(
                        mount.getStringUUID(), endpoint, waypoint, laden,
                        Optional.empty(), CourierLogistics.manifest(mount.getInventory()), 0
                );
                network.saveCourier(mob.getStringUUID(), state);
            }
            // If the saved state names a different mount, the courier waits instead of driving
            // this one.
            if (!state.mount().equals(mount.getStringUUID())) {
                mount.getNavigation().stop();
                return;
            }
            // Moves 5 waypoints toward the target endpoint and enters servicing on reaching it.
            // Example with last 30: from 27 toward 30 the clamp gives 30, then the next arrival
            // starts servicing.
            int last = route.waypoints.size() - 1;
            int cursor = Math.min(state.waypoint(), last);
            int finish = state.endpoint() == 0 ? 0 : last;
            BlockPos target = route.waypoints.get(cursor).above();
            if (!state.servicing() && reachedWaypoint(mount, target)) {
                if (cursor == finish) state = state.atStop();
                else {
                    cursor = Math.clamp(cursor + Integer.signum(finish - cursor) * 5, 0, last);
                    state = state.atWaypoint(cursor);
                    target = route.waypoints.get(cursor).above();
                }
                network.saveCourier(mob.getStringUUID(), state);
            }
            // CourierLogistics.arrive advances the stop. While still servicing, the mount heads to
            // the destination or pickup depot and halts within 4 blocks (16 squared) or when that
            // depot is unloaded.
            if (state.servicing()) {
                state = CourierLogistics.arrive(level, network, route, state, mount);
                network.saveCourier(mob.getStringUUID(), state);
                if (state.servicing()) {
                    var approach = state.delivering() ? state.destination() : state.pickup();
                    // Walk to the depot being served; stop once close to it.
                    if (approach.isPresent() && level.hasChunkAt(approach.get())
                            && mount.distanceToSqr(Vec3.atCenterOf(approach.get())) > 16D) {
                        BlockPos depot = approach.get();
                        mob.setHomeTo(depot, 24);
                        if (mob.tickCount % 20 == 0) mount.getNavigation().moveTo(
                                depot.getX() + 0.5, depot.getY(), depot.getZ() + 0.5,
                                CaravanLedger.modifierFor(mount, 1.6));
                    } else mount.getNavigation().stop();
                    return;
                }
            }
            // Negotiate traffic every 250 ms; the full solver is not a per-tick operation.
            if (mob.tickCount % 5 == 0) {
                way = RoadBodies.courierWay(level,
                    new int[] {mount.getBlockX(), mount.getBlockZ()},
                    new int[] {target.getX(), target.getZ()});
            }
            // HOLD keeps the mount in place until a later check returns another decision.
            if (way == RoadBodies.Way.HOLD) {
                mount.getNavigation().stop(); return;
            }
            // FLEE repaths only every 10 ticks. It finds the waypoint nearest the mount and
            // retreats 8 waypoints opposite the direction of travel, at the faster 3.2 modifier.
            // Example: heading toward the last waypoint with 15 nearest, it retreats to 7.
            if (way == RoadBodies.Way.FLEE) {
                if (mob.tickCount % 10 != 0) return;
                // Fall back eight waypoints along this route from the waypoint nearest the mount.
                int near = cursor;
                double best = Double.MAX_VALUE;
                for (int i = 0; i <= last; i++) {
                    double d = mount.distanceToSqr(Vec3.atCenterOf(route.waypoints.get(i)));
                    if (d < best) { best = d; near = i; }
                }
                BlockPos back = route.waypoints.get(Math.clamp(
                    near - Integer.signum(finish - cursor) * 8, 0, last)).above();
                if (!level.hasChunkAt(back)) { mount.getNavigation().stop(); return; }
                mob.setHomeTo(back, 24);
                mount.getNavigation().moveTo(back.getX() + 0.5, back.getY(), back.getZ() + 0.5,
                    CaravanLedger.modifierFor(mount, 3.2));
                return;
            }
            if (!level.hasChunkAt(target)) {
                mount.getNavigation().stop();
                return;
            }
            mob.setHomeTo(target, 24);
            // Every 20 ticks the stored manifest is synced with the chest's actual contents,
            // keeping every other state field, before repathing.
            if (mob.tickCount % 20 == 0) {
                Map<String, Integer> actual = CourierLogistics.manifest(mount.getInventory());
                if (!state.manifest().equals(actual)) {
                    network.saveCourier(mob.getStringUUID(), new CourierState(
                            state.mount(), state.endpoint(), state.waypoint(), state.delivering(),
                            state.destination(), actual, state.retryAt(),
                            state.servicing(), state.pickup()
                    ));
                }
                mount.getNavigation().moveTo(
                        target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                        CaravanLedger.modifierFor(mount, 1.6)
                );
            }
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
            if (mob.getVehicle() instanceof Mob mount) mount.getNavigation().stop();
        }
    }

    /** Kerb posts stand one block off the deck edge, with any shallow hollow beneath filled to grade. */
    private static void kerbPost(ServerLevel level, BlockPos p, List<BlockPos> deck,
        RoadStyles.Palette pal) {
      for (Direction d : Direction.Plane.HORIZONTAL) {
        BlockPos n = p.relative(d);
        if (deck.contains(n) || deck.contains(n.above()) || deck.contains(n.below())) continue;
        BlockState at = level.getBlockState(n);
        if (level.getBlockEntity(n) != null || deckMaterial(at)
            || !clear(level, n, pal.lampHeight + 1)) continue;
        // Fill at most two blocks of air or fluid beneath the post with footing; deeper hollows are skipped.
        int down = 0;
        // down counts air or fluid blocks from the neighbour itself downward. When the neighbour
        // is solid, down is 0 and nothing is filled; when the neighbour is air over solid ground,
        // down is 1 and the neighbour itself becomes footing.
        while (down <= 2 && (level.getBlockState(n.below(down)).isAir()
            || !level.getBlockState(n.below(down)).getFluidState().isEmpty())) down++;
        if (down > 2) continue;
        for (int k = down - 1; k >= 0; k--) level.setBlock(n.below(k), pal.footing, 2);
        for (int h = 1; h <= pal.lampHeight; h++) level.setBlock(n.above(h), pal.post, 2);
        level.setBlock(n.above(pal.lampHeight + 1), pal.light, 2);
        return;
      }
    }

    /** Air at y+1..y+height above the position. */
    static boolean clear(LevelReader level, BlockPos p, int height) {
      // Checks only above the position; the position itself may be anything.
      for (int h = 1; h <= height; h++) if (!level.getBlockState(p.above(h)).isAir()) return false;
      return true;
    }

}
