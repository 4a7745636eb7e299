/*
 * Keeps every patrol member of a road route as a small record: its distance along the route curve,
 * its heading, its health in thousandths and its draft origin. It switches each member between a
 * live villager and that record according to player sight. Each second, tick walks the patrol list
 * of every usable route. For a live entity, second() reads its place and folds it once it is out
 * of sight. For a folded body, it steps the body along the curve and embodies it once it comes
 * into sight or war contact. After that, warFights settles road combat and flush pushes pending
 * courier deliveries into dock containers. Bodies, courier states and pending stock live in
 * DemonicNetwork, while the curve cache LINES and the absence counter MISSING are in-memory
 * statics shared by every method here.
 */
package com.syrobex.murimcraft.village.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.offscreen.Route;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.settlement.event.GranaryStocks;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarTicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 로드 본체 — 순찰로의 주민을 곡선 위 진행도 하나로 들고 다니는 값싼 유령이다.
 *
 * <p>가시 거리 안에서는 실체 주민을 매초 관찰해 진행도·방향·체력을 맞추고({@link #second}),
 * 가시 밖으로 나가면 주민을 접어 본체만 남긴다. 접힌 본체는 곡선 위를 초당 {@link #PACE}만큼
 * 왕복하고, 다시 가시 안에 들면 그 자리에 실체로 세운다. 전령은 짐을 실은 말과 함께 끝점까지
 * 오가며 부두에 짐을 넘긴다.
 */
public final class RoadBodies {
    /**
     * These are the body kinds stored in Body.kind. COURIER bodies take the courier walk and are
     * never drafted. MARTIAL bodies draft elites first and get the higher realm when embodied.
     * ESCORT bodies chase the nearest courier. GUARD is the fallback kind given by adopt.
     */
    public static final String GUARD = "guard";
    public static final String MARTIAL = "martial";
    public static final String ESCORT = "escort";
    public static final String COURIER = "courier";

    /** 유령이 곡선을 초당 밀어 가는 거리(블록) — 평시 순찰 템포다 (~5.8km/h). */
    public static final double PACE = 1.6;

    /** 실체가 이만큼 연속으로 보이지 않으면 본체를 순찰에서 뺀다. */
    static final int GHOST_SECONDS = 3;

    /** 따라잡기가 접힌 본체를 미는 최대 시간(초). */
    static final int CATCH_UP_SECONDS = 600;

    /** 순찰 병사를 뽑을 교단 거점을 찾는 최대 거리(블록). */
    static final int SOURCE_REACH = 192;

    /** 로드 몸 — 순찰대원 한 명의 유령이다. {@code folded}면 실체 없이 곡선 위에서만 움직인다. */
    public record Body(String kind, double progress, int direction, int health, boolean folded,
                       String pool, String unit) {
        /**
         * Only kind and progress are required when decoding. Missing fields default to direction
         * 1, full health 1000, unfolded, and empty pool and unit. Health outside 0..1000 is
         * rejected by the range codec.
         */
        public static final Codec<Body> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.STRING.fieldOf("kind").forGetter(Body::kind),
                        Codec.DOUBLE.fieldOf("progress").forGetter(Body::progress),
                        Codec.INT.optionalFieldOf("direction", 1).forGetter(Body::direction),
                        Codec.intRange(0, 1000).optionalFieldOf("health", 1000).forGetter(Body::health),
                        Codec.BOOL.optionalFieldOf("folded", false).forGetter(Body::folded),
                        Codec.STRING.optionalFieldOf("pool", "").forGetter(Body::pool),
                        Codec.STRING.optionalFieldOf("unit", "").forGetter(Body::unit)
                ).apply(i, Body::new));

        /** 차출 이력 없는 몸. */
        public Body(String kind, double progress, int direction, int health, boolean folded) {
            // The empty pool and unit make giveBack a no-op for this body.
            this(kind, progress, direction, health, folded, "", "");
        }

        /**
         * Moves the body along the curve and keeps its health, fold state and draft origin.
         */
        Body at(double next, int dir) {
            return new Body(kind, next, dir, health, folded, pool, unit);
        }

        Body folded(boolean value) {
            return new Body(kind, progress, direction, health, value, pool, unit);
        }

        /**
         * Always clears folded, because it is only built from a live entity that was just
         * observed.
         */
        Body seen(double next, int dir, int hp) {
            return new Body(kind, next, dir, hp, false, pool, unit);
        }

        /**
         * Records the garrison pool key and the unit type id, which giveBack later uses to return
         * the soldier.
         */
        Body drawn(String from, String as) {
            return new Body(kind, progress, direction, health, folded, from, as);
        }
    }

    /** 루트별 곡선 캐시 — 편집되면 구성이 달라져 키가 바뀌고, 묵은 곡선은 크기로 걸러 버린다. */
    private static final Map<String, Route> LINES = new HashMap<>();
    /** 연속 부재 횟수 — 영속하지 않는다. */
    private static final Map<String, Integer> MISSING = new HashMap<>();

    private RoadBodies() {}

    /**
     * Formats a position as x|y|z, so (10, 64, -3) becomes "10|64|-3". parsePos reverses this, and
     * the pending map is keyed by it.
     */
    static String key(BlockPos pos) {
        return pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
    }

    /**
     * Access to LINES is serialized on the class monitor. The curve is built from the waypoints' x
     * and z only, which is why embody looks up a surface height on its own.
     */
    static synchronized Route line(String key, DemonicNetwork.Route route) {
        // The cache key joins the route key, the waypoint count and every packed waypoint, so any
        // edit to the route's waypoints gives a new key.
        StringBuilder id = new StringBuilder(key).append('#').append(route.waypoints().size());
        for (BlockPos p : route.waypoints()) id.append('#').append(p.asLong());
        // Entries for edited routes are never removed one by one, so once the map passes 4096
        // entries it is emptied whole and the curves are rebuilt lazily.
        if (LINES.size() > 4096) LINES.clear();
        return LINES.computeIfAbsent(id.toString(), k -> {
            List<int[]> points = new ArrayList<>(route.waypoints().size());
            for (BlockPos p : route.waypoints()) points.add(new int[]{p.getX(), p.getZ()});
            return Route.of(points);
        });
    }

    /**
     * Wires road bodies into granary counting, the offscreen fold and catch-up hooks, and the war
     * campaign's road watch.
     */
    static void register() {
        // 부두에 아직 넣지 못한 짐도 근처 정착지의 비축 식량으로 센다.
        GranaryStocks.register((level, site) -> level.dimension() != Level.OVERWORLD ? 0 : pendingFood(
                DemonicNetwork.get(level).pending, site.center(), site.radius()));
        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() {
                return "road";
            }

            @Override
            public void foldAll(net.minecraft.server.MinecraftServer server) {
                // Only the overworld's network is folded.
                foldEvery(server.overworld());
            }

            @Override
            public void onUnloaded(net.minecraft.server.MinecraftServer server, Entity entity) {
                unloaded(server.overworld(), entity);
            }

            @Override
            public boolean orphan(net.minecraft.server.MinecraftServer server, Entity entity, boolean fromDisk) {
                // Only villagers or donkeys loaded from disk are checked; every other entity is
                // left alone.
                if (!fromDisk || !(entity instanceof SectVillager || entity instanceof Donkey)) return false;
                return RoadBodies.orphan(server.overworld(), entity);
            }

            @Override
            public void catchUp(net.minecraft.server.MinecraftServer server, int minutes) {
                ServerLevel level = server.overworld();
                DemonicNetwork network = DemonicNetwork.get(level);
                // The catch-up is capped in seconds, and the long math keeps huge minute counts
                // from overflowing. For example, 3 minutes gives 180 steps, and 30 minutes gives
                // 1800, capped to 600.
                int seconds = (int) Math.min((long) CATCH_UP_SECONDS, minutes * 60L);
                for (var entry : network.routeMap().entrySet()) {
                    DemonicNetwork.Route route = entry.getValue();
                    if (!usable(route)) continue;
                    Route line = line(entry.getKey(), route);
                    for (String id : route.patrol()) {
                        Body body = network.bodies.get(id);
                        // Unfolded bodies are skipped because a live entity owns their position.
                        if (body == null || !body.folded()) continue;
                        // Runs the same per-second step as the live tick, so folded couriers can
                        // still reach an end and add to pending during catch-up.
                        for (int s = 0; s < seconds; s++) body = step(level, network, route, line, id, body);
                        network.bodies.put(id, body);
                    }
                }
                // Marks the network dirty even when no body moved.
                network.markDirty();
            }
        });
        // 전쟁 쪽에 로드 본체의 위치와 소속을 알린다.
        WarCampaign.roadWatch(new WarCampaign.RoadWatch() {
            @Override
            public List<WarCampaign.Watched> watched(net.minecraft.server.level.ServerLevel level) {
                return RoadBodies.watchedFighters(level);
            }

            @Override
            public boolean member(net.minecraft.server.MinecraftServer server, Entity body) {
                return body instanceof SectVillager mob && RoadBodies.member(server, mob);
            }
        });
    }

    /** 곡선을 세울 수 있는 루트 — 완성되고 웨이포인트가 둘 이상이어야 한다. */
    private static boolean usable(DemonicNetwork.Route route) {
        return route.complete() && route.waypoints().size() >= 2;
    }

    /** 매초 — 순찰 본체를 한 걸음씩 처리하고, 로드 전투와 부두 납품을 정산한다. */
    static void tick(ServerLevel level, DemonicNetwork network) {
        // Reads the sight radius once for the whole pass.
        int sight = Offscreen.sightRadius(level.getServer());
        boolean dirty = false;
        // Iterating copies of the entry set and of each patrol list lets second() replace a route
        // entry through drop and remove members without disturbing this loop.
        for (var entry : new ArrayList<>(network.routeMap().entrySet())) {
            DemonicNetwork.Route route = entry.getValue();
            if (!usable(route)) continue;
            Route line = line(entry.getKey(), route);
            for (String id : List.copyOf(route.patrol())) {
                dirty |= second(level, network, entry.getKey(), route, line, id, sight);
            }
        }
        // Combat is judged on the positions set by the loop above. Then pending stock, including
        // anything couriers just handed over, is pushed into the docks.
        dirty |= warFights(level, network);
        dirty |= flush(level, network);
        if (dirty) network.markDirty();
    }

    /** 순찰 병사를 뽑을 거점 키 — {@link #SOURCE_REACH} 안의 가장 가까운 교단 거점, 주둔 풀이 없으면 공백. */
    static String source(ServerLevel level, BlockPos start) {
        RealmLedger realm = RealmLedger.get(level.getServer());
        Holding best = null;
        // Starting one past reach squared lets a holding exactly at SOURCE_REACH qualify: 192
        // squared is 36864, which is less than 36865.
        long bestD = (long) SOURCE_REACH * SOURCE_REACH + 1;
        for (Holding h : realm.holdings()) {
            // Only holdings in this dimension that belong to the sect faction are considered.
            if (!h.id.dimension().equals(level.dimension().identifier())) continue;
            if (!DivineCult.SECT.toString().equals(h.faction())) continue;
            long dx = h.x - start.getX(), dz = h.z - start.getZ();
            long d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = h; }
        }
        if (best == null) return "";
        String key = best.id.key();
        // If the nearest holding has no garrison pool, the result is empty; no farther holding is
        // tried.
        return Garrisons.pool(level, key).isPresent() ? key : "";
    }

    /** 차출할 병종 순서 — 무인은 정예부터, 나머지는 보병부터. */
    static List<String> draws(String kind) {
        return MARTIAL.equals(kind)
                ? List.of(UnitType.ELITES.id(), UnitType.INFANTRY.id(), UnitType.ARCHERS.id(), UnitType.CAVALRY.id())
                : List.of(UnitType.INFANTRY.id(), UnitType.ELITES.id(), UnitType.ARCHERS.id(), UnitType.CAVALRY.id());
    }

    /** 주둔 풀에서 병사 한 명을 뺀다 — 뽑힌 병종, 차출이 필요 없으면 공백, 풀이 비었으면 null. */
    public static String draw(ServerLevel level, String pool, String kind) {
        // Couriers are never drafted, and an empty pool means no draft is needed. Both return an
        // empty string rather than null.
        if (pool.isEmpty() || COURIER.equals(kind)) return "";
        // The first type with a soldier to take wins. A martial draft with no elites but some
        // infantry returns INFANTRY's id and takes exactly one soldier.
        for (String as : draws(kind)) if (Garrisons.take(level, pool, as, 1) > 0) return as;
        return null;
    }

    /** 차출했던 병사를 주둔 풀로 돌려놓는다. */
    public static void giveBack(ServerLevel level, Body body) {
        // A missing body, or one with an empty pool or unit, has nothing to return.
        if (body == null || body.pool().isEmpty() || body.unit().isEmpty()) return;
        Garrisons.add(level, body.pool(), body.unit(), 1);
    }

    /** 이 주민이 전령이 아닌 로드 본체인가 — 접혀 있어도 본체가 있으면 그렇다. */
    public static boolean fighter(net.minecraft.server.MinecraftServer server, SectVillager mob) {
        Body body = DemonicNetwork.get(server.overworld()).body(mob.getStringUUID());
        // A folded body still counts, because only the stored record is checked, not an entity.
        return body != null && !COURIER.equals(body.kind());
    }

    /** 이 주민이 로드 본체인가. */
    public static boolean member(net.minecraft.server.MinecraftServer server, SectVillager mob) {
        return DemonicNetwork.get(server.overworld()).body(mob.getStringUUID()) != null;
    }

    /** 전령이 아닌 본체가 지켜보는 적과 맞닿은 자리에 있는가 — 그러면 가시 밖이어도 실체로 남긴다. */
    static boolean warHeld(ServerLevel level, Body body, int x, int z) {
        return !COURIER.equals(body.kind()) && level.dimension() == Level.OVERWORLD
                && WarCampaign.watchedFoeAt(level.getServer(), DivineCult.SECT, x, z);
    }

    /**
     * 가시 거리 안에 있는 전투 본체들의 곡선 위 좌표 — 오버월드가 아니거나 접속자가 없으면 비운다.
     */
    public static List<WarCampaign.Watched> watchedFighters(ServerLevel level) {
        // Without players no position is in sight, so the list is empty.
        if (level.dimension() != Level.OVERWORLD || level.players().isEmpty()) return List.of();
        DemonicNetwork network = DemonicNetwork.get(level);
        if (network.bodies.isEmpty()) return List.of();
        int sight = Offscreen.sightRadius(level.getServer());
        List<WarCampaign.Watched> out = new ArrayList<>();
        for (var entry : network.routeMap().entrySet()) {
            DemonicNetwork.Route route = entry.getValue();
            if (!usable(route)) continue;
            Route line = null;
            for (String id : route.patrol()) {
                Body body = network.bodies.get(id);
                if (body == null || COURIER.equals(body.kind())) continue;
                // The curve is built lazily, only when the route has at least one non-courier
                // body.
                if (line == null) line = line(entry.getKey(), route);
                int[] p = line.at(body.progress());
                // The last argument passes whether the body currently has a live entity.
                if (Offscreen.near(level, new BlockPos(p[0], 0, p[1]), sight, !body.folded())) {
                    out.add(new WarCampaign.Watched(DivineCult.SECT, p[0], p[1]));
                }
            }
        }
        return out;
    }

    /**
     * 로드 위에서 적 유닛과 마주친 본체들의 초당 교전 판정 — 접혀 있거나 적이 대군이면 싸운다.
     * 전투원은 무리로 싸우고, 전투원이 없는 자리의 전령은 따로 붙잡힐 수 있다. 바뀐 게 있으면 true.
     */
    static boolean warFights(ServerLevel level, DemonicNetwork network) {
        MinecraftServer server = level.getServer();
        // The method stops early when there are no bodies or the campaign has no units.
        if (network.bodies.isEmpty() || WarLedger.get(server).campaign().units().isEmpty()) return false;
        RoadWarRules rules = RoadWarRules.forSect(DivineCult.SECT);
        int battle = WarTicker.battleSize(server);
        // Game time is turned into whole seconds, so tick 2410 becomes second 120. Every roll
        // within the same second uses the same value.
        long second = level.getGameTime() / 20L;
        boolean dirty = false;
        for (var entry : new ArrayList<>(network.routeMap().entrySet())) {
            DemonicNetwork.Route route = entry.getValue();
            if (!usable(route)) continue;
            Route line = line(entry.getKey(), route);
            Map<WarCampaign.Unit, List<String>> groups = new LinkedHashMap<>();
            Map<WarCampaign.Unit, List<String>> couriers = new LinkedHashMap<>();
            for (String id : route.patrol()) {
                Body body = network.bodies.get(id);
                if (body == null) continue;
                int[] p = line.at(body.progress());
                WarCampaign.Unit foe = WarCampaign.roadFoe(server, DivineCult.SECT, p[0], p[1]);
                // An embodied body joins this roll only when its foe is a mass unit. Folded bodies
                // join against any foe found at their curve point.
                if (foe != null && (body.folded() || foe.isMass())) {
                    (COURIER.equals(body.kind()) ? couriers : groups).computeIfAbsent(foe, k -> new ArrayList<>()).add(id);
                }
            }
            for (var group : groups.entrySet()) {
                WarCampaign.Unit foe = group.getKey();
                List<String> fighters = group.getValue();
                // The fighter count and the foe's troops, capped at the battle size, give
                // per-mille thresholds. odds[0] is the threshold for killing one foe and odds[1]
                // for losing the weakest fighter, both compared against rolls of 0..999.
                long[] odds = rules.odds(fighters.size(), Math.min(foe.troops(), battle));
                // The seed comes from the route key and the foe's war id and sect. Purposes 1 and
                // 2 draw independent rolls from it within the same second.
                long seed = entry.getKey().hashCode() * 31L + (foe.warId() + "|" + foe.sect()).hashCode();
                WarCampaign.roadEngaged(foe, DivineCult.SECT);
                if (roll(seed, second, 1) < odds[0]) WarCampaign.roadKill(server, foe, DivineCult.SECT);
                if (roll(seed, second, 2) < odds[1]) {
                    String fallen = weakest(network, fighters);
                    fall(level, network, entry.getKey(), fallen);
                    WarCampaign.roadKilled(server, foe, DivineCult.SECT);
                }
                // Any engagement marks the network dirty, even when neither roll succeeds.
                dirty = true;
            }
            for (var group : couriers.entrySet()) {
                WarCampaign.Unit foe = group.getKey();
                // Couriers are shielded when fighters on the same route are already engaging the
                // same foe.
                if (groups.containsKey(foe)) continue;
                long caught = rules.caught(Math.min(foe.troops(), battle));
                for (String id : group.getValue()) {
                    // Each courier's seed comes from its own id, so couriers sharing a foe are
                    // caught independently.
                    long seed = id.hashCode() * 31L + (foe.warId() + "|" + foe.sect()).hashCode();
                    if (roll(seed, second, 3) >= caught) continue;
                    fall(level, network, entry.getKey(), id);
                    WarCampaign.roadKilled(server, foe, DivineCult.SECT);
                    dirty = true;
                }
            }
        }
        return dirty;
    }

    /** 전사자를 정리한다 — 실체가 있으면 말과 함께 죽이고, 병사는 돌려주지 않고 순찰에서 뺀다. */
    private static void fall(ServerLevel level, DemonicNetwork network, String key, String id) {
        UUID uuid = parse(id);
        Entity entity = uuid == null ? null : level.getEntity(uuid);
        Body body = network.bodies.get(id);
        // Only an embodied, living villager is killed, together with its donkey and cargo; a
        // folded body is only removed.
        if (body != null && !body.folded() && entity instanceof SectVillager mob && mob.isAlive()) {
            if (mob.getVehicle() instanceof Donkey mount) {
                PortalTransit.clearCargo(mount);
                mount.discard();
            }
            mob.setHealth(0.0F);
            mob.die(level.damageSources().genericKill());
        }
        // recall is false, so the drafted soldier is lost rather than returned to its pool.
        drop(level, network, key, id, false);
    }

    /** 체력이 가장 낮은 본체 — 동률이면 id가 작은 쪽. */
    private static String weakest(DemonicNetwork network, List<String> ids) {
        // The list is never empty here, because groups are only created when a body is added. The
        // lowest health wins, and ties go to the smaller id string, so two bodies at 400 named
        // "a…" and "b…" pick "a…".
        String best = null;
        for (String id : ids) {
            if (best == null) {
                best = id;
                continue;
            }
            int h = network.bodies.get(id).health();
            int bh = network.bodies.get(best).health();
            if (h < bh || h == bh && id.compareTo(best) < 0) best = id;
        }
        return best;
    }

    /**
     * 유령 전령의 다음 걸음 — 지금 자리가 위험하면 물러나고, 앞자리가 위험하면 멈추고, 아니면 간다.
     */
    public enum Way { GO, HOLD, FLEE }

    /**
     * Uses the sect for the caller.
     */
    public static Way courierWay(ServerLevel level, int[] here, int[] ahead) {
        return courierWay(level, DivineCult.SECT, here, ahead);
    }

    public static Way courierWay(ServerLevel level, net.minecraft.resources.Identifier sect, int[] here, int[] ahead) {
        // Outside the overworld the answer is always GO.
        if (level.dimension() != Level.OVERWORLD) return Way.GO;
        MinecraftServer server = level.getServer();
        // A threat at the current place is checked first, so FLEE takes precedence over HOLD.
        if (WarCampaign.threatAt(server, sect, here[0], here[1])) return Way.FLEE;
        if (WarCampaign.threatAt(server, sect, ahead[0], ahead[1])) return Way.HOLD;
        return Way.GO;
    }

    /** (시드, 초, 용도)마다 다른 0..999 난수를 결정적으로 낸다. */
    public static long roll(long seed, long second, int purpose) {
        // Seed, second and purpose are mixed, then scrambled by xor-shift and multiply rounds.
        // floorMod keeps the result in 0..999 even when h is negative. The same inputs always give
        // the same number, so re-rolling within a second repeats the outcome.
        long h = seed ^ (second + 1) * 0x9E3779B97F4A7C15L ^ purpose * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return Math.floorMod(h ^ (h >>> 31), 1000L);
    }

    /** 순찰 1초 — 가시 거리 안의 주민은 자리를 따라가고, 밖으로 나간 것은 접는다. 영속 구조를 바꿨으면 true. */
    private static boolean second(ServerLevel level, DemonicNetwork net, String key, DemonicNetwork.Route route,
                                  Route line, String id, int sight) {
        UUID uuid = parse(id);
        // Ids that are not UUIDs are ignored.
        if (uuid == null) return false;
        Body body = net.bodies.get(id);
        Entity entity = level.getEntity(uuid);
        if (entity instanceof SectVillager mob && mob.isAlive()) {
            // The entity was seen, so any absence count is reset.
            MISSING.remove(id);
            // A live patrol villager without a body is left unchanged here; orphan adopts such
            // villagers when they load from disk.
            if (body == null) return false;
            body = observe(line, mob, body);
            net.bodies.put(id, body);
            // Out of sight and not held by war contact, the entity is discarded and only its
            // record is kept.
            if (!Offscreen.near(level, mob.blockPosition(), sight, true)
                    && !warHeld(level, body, mob.getBlockX(), mob.getBlockZ())) fold(net, id, mob, body);
            return true;
        }
        if (body == null) return false;
        // A folded body only embodies where Offscreen.embodiable allows; otherwise it keeps
        // walking folded.
        if (body.folded()) {
            // 접힌 본체는 한 걸음 밀고, 가시 안이나 교전지에 들면 실체로 세운다.
            body = step(level, net, route, line, id, body);
            net.bodies.put(id, body);
            int[] p = line.at(body.progress());
            if ((Offscreen.near(level, new BlockPos(p[0], 0, p[1]), sight, false)
                    || warHeld(level, body, p[0], p[1]))
                    && Offscreen.embodiable(level, p[0], p[1])) {
                embody(level, net, route, line, id, body, p);
            }
            return true;
        }
        // 펼쳐진 본체의 실체가 없다 — 그 자리에 세울 수 없으면 접고, 세울 수 있는데도 계속 없으면 뺀다.
        int[] p = line.at(body.progress());
        // Where no entity could stand, the body is folded and its absence count reset instead of
        // counting toward removal.
        if (!Offscreen.embodiable(level, p[0], p[1])) {
            MISSING.remove(id);
            net.bodies.put(id, body.folded(true));
            return true;
        }
        // This counts consecutive absent seconds while the spot is embodiable. With GHOST_SECONDS
        // at 3, counts 1 and 2 return false, and the third drops the body with recall, which
        // returns its drafted soldier. The count is not saved, so a restart resets it.
        int missing = MISSING.merge(id, 1, Integer::sum);
        if (missing < GHOST_SECONDS) return false;
        MISSING.remove(id);
        drop(level, net, key, id, true);
        return true;
    }

    /** 본체를 순찰에서 뺀다 — recall이면 차출 병사를 돌려주고, 루트의 다음 보충 시각을 다시 잡는다. */
    private static void drop(ServerLevel level, DemonicNetwork network, String key, String id,
                             boolean recall) {
        // Removes the body, its courier state, its escort membership and its absence count
        // together.
        Body body = network.bodies.remove(id);
        if (recall) giveBack(level, body);
        network.courierMap().remove(id);
        network.escortSet().remove(id);
        MISSING.remove(id);
        DemonicNetwork.Route r = network.routeMap().get(key);
        if (r == null) return;
        // The route entry is rebuilt with the id filtered out of the patrol and the next patrol
        // rescheduled from the current game time through CaravanPlan.nextReplenish. Waypoints,
        // deck, built flag and tier carry over.
        network.routeMap().put(key, new DemonicNetwork.Route(r.waypoints(), r.deck(), r.built(),
                r.patrol().stream().filter(m -> !m.equals(id)).toList(),
                CaravanPlan.nextReplenish(level.getGameTime(), r.nextPatrol()), r.tier()));
        network.markDirty();
    }

    /** 살아 있는 주민의 현재 위치를 곡선 위 거리로 읽어 유령을 맞춰 놓는다 — 탄 말까지 실체가 한 몸이다. */
    private static Body observe(Route line, LivingEntity mob, Body body) {
        // A rider's position is read from its living mount.
        LivingEntity mover = mob.getVehicle() instanceof LivingEntity mount ? mount : mob;
        // embody places entities at block x + 0.5, so subtracting 0.5 projects a mob standing
        // there back onto the integer waypoint coordinates.
        double progress = line.project(mover.getX() - 0.5, mover.getZ() - 0.5);
        double moved = progress - body.progress();
        // A change of more than 0.3 blocks sets the direction; smaller drift keeps the old one.
        // Going from 10.0 to 10.2 keeps the direction, and going from 10.0 to 9.5 gives -1.
        int direction = moved > 0.3 ? 1 : moved < -0.3 ? -1 : body.direction();
        // Health is always read from the villager, not from its mount.
        return body.seen(progress, direction, permille(mob));
    }

    /** 체력 천분율(1..1000) — 최대 체력이 없으면 1000. */
    static int permille(LivingEntity mob) {
        if (mob.getMaxHealth() <= 0.0F) return 1000;
        // The result is rounded, then clamped so a living mob never records 0. For example, 7 of
        // 20 health gives 350, and 0.005 of 20 rounds to 0 and becomes 1.
        return Math.clamp(Math.round(1000.0 * mob.getHealth() / mob.getMaxHealth()), 1, 1000);
    }

    /** 주민과 탄 말을 사라지게 하고 본체만 남긴다. 전령이라면 상자 재고를 청구서로 접고 말도 지운다. */
    private static void fold(DemonicNetwork network, String id, SectVillager mob, Body body) {
        CourierState state = network.courierMap().get(id);
        // Cargo is saved only when the villager rides the donkey recorded as its courier mount.
        if (state != null && mob.getVehicle() instanceof Donkey mount
                && mount.getStringUUID().equals(state.mount())) {
            // The manifest that CourierLogistics builds from the donkey's inventory becomes the
            // courier's cargo record.
            network.saveCourier(id, withManifest(state, CourierLogistics.manifest(mount.getInventory())));
            mob.stopRiding();
            PortalTransit.clearCargo(mount);
            mount.discard();
        }
        // Every kind of villager is discarded, not only couriers.
        mob.discard();
        network.bodies.put(id, body.folded(true));
        MISSING.remove(id);
    }

    private static CourierState withManifest(CourierState s, Map<String, Integer> manifest) {
        // Copies every courier field except the manifest.
        return new CourierState(s.mount(), s.endpoint(), s.waypoint(), s.delivering(), s.destination(),
                manifest, s.retryAt(), s.servicing(), s.pickup());
    }

    /**
     * 언로드되는 순찰 주민이나 전령의 말을 그 자리에서 본체로 접는다 — 전령의 짐은 청구서로 남긴다.
     */
    static void unloaded(ServerLevel overworld, Entity entity) {
        // Only entities in the overworld are handled.
        if (!(entity.level() instanceof ServerLevel here) || here.dimension() != overworld.dimension()) return;
        DemonicNetwork network = DemonicNetwork.get(overworld);
        if (network.bodies.isEmpty()) return;
        String id = entity.getStringUUID();
        // The unloading entity is either a body itself or the donkey of a courier.
        String owner = network.bodies.containsKey(id) ? id : courierOf(network, id);
        if (owner == null) return;
        Body body = network.bodies.get(owner);
        // Folded bodies already have no live entity to read.
        if (body == null || body.folded()) return;
        // The rider is the entity itself when it owns the body; otherwise, for a donkey, it is the
        // first passenger.
        LivingEntity rider = owner.equals(id) && entity instanceof LivingEntity living ? living
                : entity.getFirstPassenger() instanceof LivingEntity passenger ? passenger : null;
        String key = routeOf(network, owner);
        if (rider != null && key != null) {
            // The last position is read before folding, so the body resumes where the entity
            // unloaded.
            body = observe(line(key, network.routeMap().get(key)), rider, body);
        }
        CourierState state = network.courierMap().get(owner);
        Entity mount = entity instanceof Donkey ? entity : entity.getVehicle();
        if (state != null && mount instanceof Donkey donkey && donkey.getStringUUID().equals(state.mount())) {
            network.saveCourier(owner, withManifest(state, CourierLogistics.manifest(donkey.getInventory())));
        }
        // The entity itself is not discarded here. If it later loads from disk, orphan discards it
        // because the body is folded.
        network.bodies.put(owner, body.folded(true));
        MISSING.remove(owner);
        network.markDirty();
    }

    /**
     * 디스크에서 올라온 주민·말이 본체와 겹치는지 본다 — 본체가 접혀 있거나 다른 실체가 이미 살아 있으면
     * 이 사본을 지우고 true. 본체 없이 순찰 명단에 있는 주민은 본체를 새로 단다.
     */
    static boolean orphan(ServerLevel overworld, Entity entity) {
        if (entity.level() != overworld) return false;
        DemonicNetwork network = DemonicNetwork.get(overworld);
        String id = entity.getStringUUID();
        String owner = network.bodies.containsKey(id) ? id : courierOf(network, id);
        // An entity not tied to any body is never discarded; a villager may instead be adopted.
        if (owner == null) {
            if (entity instanceof SectVillager mob) adopt(network, mob);
            return false;
        }
        Body body = network.bodies.get(owner);
        if (body == null) return false;
        // The live world is looked up by the same UUID.
        var live = overworld.getEntity(entity.getUUID());
        // The copy is kept only when the body is unfolded and no other entity with this UUID is
        // live. Otherwise its cargo is cleared and it is discarded.
        if (!body.folded() && (live == null || live == entity)) return false;
        PortalTransit.clearCargo(entity);
        entity.discard();
        return true;
    }

    /** 순찰 명단에 있지만 본체가 없는 주민에게 본체를 새로 단다 — 종류는 명단과 직업으로 정한다. */
    private static void adopt(DemonicNetwork network, SectVillager mob) {
        String id = mob.getStringUUID();
        String key = routeOf(network, id);
        if (key == null) return;
        // The kind follows this order: courier map first, then the escort set, then the martial
        // artist profession, with GUARD as the fallback.
        String kind = network.courierMap().containsKey(id) ? COURIER : network.escortSet().contains(id) ? ESCORT
                : mob.profession() == VillageProfession.MARTIAL_ARTIST ? MARTIAL : GUARD;
        Route line = line(key, network.routeMap().get(key));
        // A new body starts heading forward, unfolded, at the mob's projected place and current
        // health.
        network.bodies.put(id, new Body(kind, line.project(mob.getX() - 0.5, mob.getZ() - 0.5), 1, permille(mob), false));
        network.markDirty();
    }

    /** 이 주민이 순찰 중인 루트의 키 — 없으면 null. */
    private static String routeOf(DemonicNetwork network, String id) {
        for (var entry : network.routeMap().entrySet()) {
            // Returns the first route whose patrol lists the id.
            if (entry.getValue().patrol().contains(id)) return entry.getKey();
        }
        return null;
    }

    /** 말의 식별자로 그 말을 탄 전령의 키를 찾는다 — 없으면 null. */
    private static String courierOf(DemonicNetwork network, String mount) {
        for (var entry : network.courierMap().entrySet()) {
            // Returns the first courier whose recorded mount matches.
            if (entry.getValue().mount().equals(mount)) return entry.getKey();
        }
        return null;
    }

    /** 펼쳐진 본체를 전부 접는다 — 살아 있는 실체는 마지막 자리를 읽어 두고 지운다. */
    static void foldEvery(ServerLevel level) {
        DemonicNetwork network = DemonicNetwork.get(level);
        boolean any = false;
        for (var entry : new ArrayList<>(network.bodies.entrySet())) {
            if (entry.getValue().folded()) continue;
            UUID uuid = parse(entry.getKey());
            Entity entity = uuid == null ? null : level.getEntity(uuid);
            String key = routeOf(network, entry.getKey());
            // A living villager on a known route has its last place observed before it is folded
            // and discarded. Anything else is just marked folded.
            if (entity instanceof SectVillager mob && entity.isAlive() && key != null) {
                fold(network, entry.getKey(), mob, observe(line(key, network.routeMap().get(key)), mob, entry.getValue()));
            } else {
                network.bodies.put(entry.getKey(), entry.getValue().folded(true));
            }
            any = true;
        }
        if (any) network.markDirty();
    }

    /** 접힌 유령을 1초 민다 — 곡선 끝에서는 되튕긴다(왕복 순찰). 전령은 끝점으로, 경호는 전령을 따라간다. */
    static Body step(ServerLevel level, DemonicNetwork network, DemonicNetwork.Route route,
                     Route line, String id, Body body) {
        double length = line.length();
        CourierState state = network.courierMap().get(id);
        // A courier without a courier state falls through to the plain back-and-forth walk.
        if (COURIER.equals(body.kind()) && state != null) return courier(level, network, line, id, body, state);
        if (ESCORT.equals(body.kind())) {
            // 경호는 같은 루트에서 가장 가까운 전령의 자리를 쫓는다.
            Double lead = null;
            for (String other : route.patrol()) {
                Body b = network.bodies.get(other);
                if (b != null && network.courierMap().containsKey(other)
                        && (lead == null || Math.abs(b.progress() - body.progress())
                        < Math.abs(lead - body.progress()))) lead = b.progress();
            }
            if (lead != null) {
                double gap = lead - body.progress();
                // The step is clamped to ±3.2 blocks a second, twice PACE. A gap of 2 closes in
                // one step.
                double move = Math.clamp(gap, -PACE * 2, PACE * 2);   // 전령보다 빨라야 따라붙는다
                return body.at(body.progress() + move, Math.abs(move) > 0.3 ? (int) Math.signum(move) : body.direction());
            }
        }
        // A direction of 0 is treated as forward.
        int dir = body.direction() >= 0 ? 1 : -1;
        double next = body.progress() + dir * PACE;
        // Overshoot is reflected at the ends. With length 100, progress 99 and direction 1, the
        // next value is 100.6, which becomes 99.4 with direction -1. Going back, 0.5 with
        // direction -1 gives -1.1, which becomes 1.1 with direction 1. The max and min keep curves
        // shorter than PACE in range.
        if (next > length) { next = Math.max(0.0, 2 * length - next); dir = -1; }
        else if (next < 0.0) { next = Math.min(length, -next); dir = 1; }
        return body.at(next, dir);
    }

    /** 접힌 전령의 1초 — 끝점까지 가고, 닿으면 짐을 부두 접수분으로 넘기거나 때가 되면 반대쪽 끝으로 돌아선다. */
    private static Body courier(ServerLevel level, DemonicNetwork network, Route line, String id,
                                Body body, CourierState state) {
        double length = line.length();
        // Endpoint 0 means the start of the curve; any other value means its end.
        double finish = state.endpoint() == 0 ? 0.0 : length;
        double gap = finish - body.progress();
        // More than one block from the finish, the courier walks up to PACE toward it. For
        // example, with progress 50, finish 100 and GO, the next progress is 51.6 with direction
        // 1.
        if (Math.abs(gap) > 1.0) {
            double move = Math.clamp(gap, -PACE, PACE);
            int[] here = line.at(body.progress());
            int[] ahead = line.at(body.progress() + move);
            return switch (courierWay(level, here, ahead)) {
                case HOLD -> body;
                case FLEE -> {
                    // Fleeing steps 2 × PACE away from the finish, clamped onto the curve, and
                    // keeps the old direction.
                    double back = Math.clamp(body.progress() - Math.signum(gap) * PACE * 2, 0.0, length);
                    yield body.at(back, body.direction());
                }
                default -> body.at(body.progress() + move, (int) Math.signum(move));
            };
        }
        long now = level.getGameTime();
        // The waypoint index is 0 at the start end and Integer.MAX_VALUE at the far end.
        int lastIndex = state.endpoint() == 0 ? 0 : Integer.MAX_VALUE;
        // With cargo and a destination, the cargo is merged into pending under the destination's
        // key. The courier's cargo is emptied, servicing is set, and the next retry is 200 ticks
        // later.
        if (!state.manifest().isEmpty() && state.destination().isPresent()) {
            Map<String, Integer> stock = network.pending.computeIfAbsent(key(state.destination().get()), k -> new java.util.HashMap<>());
            state.manifest().forEach((item, count) -> stock.merge(item, count, Integer::sum));
            network.saveCourier(id, new CourierState(state.mount(), state.endpoint(), lastIndex, false,
                    Optional.empty(), Map.of(), now + 200L, true, Optional.empty()));
        } else if (state.manifest().isEmpty() && now >= state.retryAt()) {
            network.saveCourier(id, new CourierState(state.mount(), 1 - state.endpoint(), lastIndex, false,
                    Optional.empty(), Map.of(), now + 200L));
        }
        // Arriving snaps the body exactly onto the finish.
        return body.at(finish, body.direction());
    }

    /**
     * 접힌 본체를 곡선 위 자리에 실체로 세운다 — 전령이면 짐을 실은 말도 함께 세운다.
     */
    private static void embody(ServerLevel level, DemonicNetwork network, DemonicNetwork.Route route,
                               Route line, String id, Body body, int[] p) {
        UUID uuid = parse(id);
        if (uuid == null) return;
        // The surface height is searched from one block above the nearest waypoint.
        int y = Offscreen.surface(level, p[0], p[1], nearestWaypoint(route, line, body.progress()).getY() + 1);
        BlockPos at = new BlockPos(p[0], y, p[1]);
        boolean courier = COURIER.equals(body.kind());
        // Couriers use the villager type; every other kind uses the warrior type.
        SectVillager mob = (courier ? MurimVillages.VILLAGER : MurimVillages.WARRIOR).get()
                .create(level, EntitySpawnReason.EVENT);
        // If creation fails, the body stays folded and is retried on a later second.
        if (mob == null) return;
        mob.setUUID(uuid);   // 유령과 실체의 동일성은 이 키 하나다
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        mob.setSect(DivineCult.SECT);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        mob.setProfession(courier ? VillageProfession.COURIER
                : MARTIAL.equals(body.kind()) ? VillageProfession.MARTIAL_ARTIST : VillageProfession.SOLDIER);
        if (!courier) {
            // Martial bodies get realm level 4; the others get 2.
            com.syrobex.murimcraft.world.MobCultivation.apply(mob, new com.syrobex.murimcraft.world.MobRealm(MARTIAL.equals(body.kind()) ? 4 : 2, false));
        }
        // Health is restored from thousandths with a floor of 1. For example, 350 of a 40 maximum
        // gives 14.
        mob.setHealth(Math.max(1.0F, mob.getMaxHealth() * body.health() / 1000.0F));
        CourierState state = courier ? network.courierMap().get(id) : null;
        Donkey mount = null;
        if (state != null) {
            UUID mountId = parse(state.mount());
            // Any live entity still holding the mount's UUID is removed first, so the new donkey
            // can take that UUID.
            Entity stale = mountId == null ? null : level.getEntity(mountId);
            if (stale != null) {
                PortalTransit.clearCargo(stale);
                stale.discard();
            }
            mount = EntityTypes.DONKEY.create(level, EntitySpawnReason.EVENT);
            // If the donkey cannot be created, nothing is spawned and the body stays folded.
            if (mount == null) return;
            if (mountId != null) mount.setUUID(mountId);
            mount.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
            mount.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
            mount.setAge(0);
            mount.setTamed(true);
            mount.getSlot(499).set(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHEST));
            mount.setPersistenceRequired();
            mount.setItemSlot(net.minecraft.world.entity.EquipmentSlot.SADDLE,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SADDLE));
            // Cargo is put back into the donkey's inventory from the saved manifest.
            fill(mount.getInventory(), state.manifest());
        }
        // The donkey is added first. If that fails, the villager is never added.
        if (mount != null && !level.addFreshEntity(mount)) return;
        // If the villager cannot be added, the donkey already placed is cleared and discarded, so
        // no riderless mount remains.
        if (!level.addFreshEntity(mob)) {
            if (mount != null) {
                PortalTransit.clearCargo(mount);
                mount.discard();
            }
            return;
        }
        if (mount != null) {
            mob.startRiding(mount, true, true);
            int index = waypointToward(route, line, body.progress(), state.endpoint());
            // there is true only when the target is the end waypoint and the body lies within one
            // block of that end of the curve.
            boolean there = index == (state.endpoint() == 0 ? 0 : route.waypoints().size() - 1)
                    && Math.abs(body.progress() - (state.endpoint() == 0 ? 0.0 : line.length())) <= 1.0;
            network.saveCourier(id, new CourierState(state.mount(), state.endpoint(), index,
                    state.delivering(), state.destination(), state.manifest(), state.retryAt(),
                    there || state.servicing(), state.pickup()));
        }
        // The body is marked unfolded only after the spawn succeeded.
        network.bodies.put(id, body.folded(false));
        MISSING.remove(id);
    }

    /**
     * Distances are squared in x and z as doubles to avoid int overflow. The first waypoint wins
     * on ties, and usable guarantees the list is not empty.
     */
    private static BlockPos nearestWaypoint(DemonicNetwork.Route route, Route line, double progress) {
        int[] p = line.at(progress);
        BlockPos best = route.waypoints().getFirst();
        double d = Double.MAX_VALUE;
        for (BlockPos w : route.waypoints()) {
            double dd = (double) (w.getX() - p[0]) * (w.getX() - p[0]) + (double) (w.getZ() - p[1]) * (w.getZ() - p[1]);
            if (dd < d) { d = dd; best = w; }
        }
        return best;
    }

    /** 접힌 전령이 향할 웨이포인트 인덱스 — 향하는 끝 쪽으로 아직 지나지 않은 첫 웨이포인트다. */
    private static int waypointToward(DemonicNetwork.Route route, Route line, double progress, int endpoint) {
        List<BlockPos> w = route.waypoints();
        for (int k = 0; k < w.size(); k++) {
            // Scans from the end opposite the target. The first waypoint whose projection is still
            // ahead, within 0.5 blocks, is chosen. With waypoints projecting at 0, 40 and 80 and
            // progress 50, endpoint 0 returns 1 (40 ≤ 50.5) and endpoint 1 returns 2 (80 ≥ 49.5).
            int i = endpoint == 0 ? w.size() - 1 - k : k;
            double at = line.project(w.get(i).getX(), w.get(i).getZ());
            if (endpoint == 0 ? at <= progress + 0.5 : at >= progress - 0.5) return i;
        }
        return endpoint == 0 ? 0 : w.size() - 1;
    }

    /** 접수분을 부두 컨테이너에 넣는다 — 들어간 양만큼 빼고, 컨테이너를 못 연 부두는 다음 초에. */
    private static boolean flush(ServerLevel level, DemonicNetwork network) {
        boolean changed = false;
        for (var entry : new ArrayList<>(network.pending.entrySet())) {
            BlockPos pos = parsePos(entry.getKey());
            // Keys that do not parse, unloaded chunks and non-container blocks keep their stock
            // for a later second.
            if (pos == null || !level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof Container container)) continue;
            Map<String, Integer> left = new LinkedHashMap<>();
            entry.getValue().forEach((item, count) -> {
                // insert returns 0 for names missing from the registry, so those entries leave
                // pending as if fully placed.
                int rest = insert(container, item, count);
                if (rest > 0) left.put(item, rest);
            });
            // The method reports a change only when something actually moved.
            if (!left.equals(entry.getValue())) changed = true;
            if (left.isEmpty()) network.pending.remove(entry.getKey());
            else network.pending.put(entry.getKey(), left);
        }
        return changed;
    }

    /** 중심 반경 안 부두들에 쌓인 접수분의 식량 가치 합. */
    static int pendingFood(Map<String, Map<String, Integer>> pending, net.minecraft.core.BlockPos center, int radius) {
        int total = 0;
        for (var entry : pending.entrySet()) {
            BlockPos pos = parsePos(entry.getKey());
            // The dock's own y is put into the center, so only horizontal distance is compared.
            // With a radius of 32, a dock 20 blocks east and 30 north is about 36 blocks away and
            // is skipped.
            if (pos == null || pos.distSqr(new net.minecraft.core.BlockPos(center.getX(), pos.getY(), center.getZ()))
                    > (double) radius * radius) continue;
            total += foodValue(entry.getValue());
        }
        return total;
    }

    /** 접수분의 식량 가치 합 — 레지스트리 밖의 이름은 건너뛴다. */
    static int foodValue(Map<String, Integer> goods) {
        int total = 0;
        for (var item : goods.entrySet()) {
            Identifier id = Identifier.tryParse(item.getKey());
            if (id == null) continue;
            java.util.Optional<Item> type = BuiltInRegistries.ITEM.getOptional(id);
            // Entries whose item is missing from the registry add nothing.
            if (type.isPresent()) total += GranaryStocks.value(new ItemStack(type.get(), item.getValue()), 4);
        }
        return total;
    }

    /** 컨테이너에 넣고 못 넣은 나머지를 돌려준다(같은 아이템 스택에만 쌓는다). 알 수 없는 아이템은 0. */
    static int insert(Container container, String item, int count) {
        Identifier id = Identifier.tryParse(item);
        java.util.Optional<Item> type = id == null ? java.util.Optional.empty()
                : BuiltInRegistries.ITEM.getOptional(id);
        if (type.isEmpty()) return 0;
        ItemStack sample = new ItemStack(type.get());
        int left = count;
        for (int slot = 0; slot < container.getContainerSize() && left > 0; slot++) {
            ItemStack existing = container.getItem(slot);
            // Slots that refuse the item, or that hold a different item or components, are
            // skipped.
            if (!container.canPlaceItem(slot, sample)) continue;
            if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, sample)) continue;
            // Space is limited by both the item's and the container's maximum stack size. A stack
            // of 60 under a limit of 64 takes 4 more.
            int space = Math.min(sample.getMaxStackSize(), container.getMaxStackSize()) - existing.getCount();
            int put = Math.min(space, left);
            if (put <= 0) continue;
            if (existing.isEmpty()) container.setItem(slot, sample.copyWithCount(put));
            else existing.grow(put);
            left -= put;
        }
        // setChanged is called only when something went in.
        if (left != count) container.setChanged();
        return left;
    }

    private static void fill(net.minecraft.world.Container inv, Map<String, Integer> cargo) {
        // Anything that does not fit in the donkey's inventory is not kept.
        cargo.forEach((item, count) -> insert(inv, item, count));
    }

    private static BlockPos parsePos(String key) {
        // Accepts only three integer parts separated by |; anything else gives null.
        String[] parts = key.split("\\|");
        if (parts.length != 3) return null;
        try {
            return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static UUID parse(String id) {
        // Strings that are not UUIDs give null instead of throwing.
        try { return UUID.fromString(id); } catch (IllegalArgumentException e) { return null; }
    }
}
