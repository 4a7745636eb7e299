/*
 * Runs the villagers who walk the streets of walled and open cities: patrol squads, post guards,
 * street crowds with pickpockets, and night-market vendors. Every 20 ticks it finds the city each
 * overworld player stands in, adds cities whose State still holds bodies, and calls step once per
 * city. A State is keyed by City.key and maps each spawned villager's UUID to its Body, while
 * OWNER maps the same UUIDs back to their State. spawn fills both maps and forget empties both.
 * step drops vanished bodies, sounds the bell or drum, updates gates, then runs watch, crowds,
 * vendors and the night law check in that order, and discards the State once it has no players and
 * no bodies. Deaths are written to a loss ledger so later refills spawn fewer bodies.
 */
package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.crime.Crimes;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityDistrict;
import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.network.CourierCrowd;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * 도시 안에서 실제로 걷는 주민 — 순찰조·초소 경비·인파·야시장 상인과 야간 단속.
 * <p>도시마다 살림(State) 하나가 있고, 몸은 SectVillager다.
 */
public final class DistrictLife {

    /** 이 모듈이 낳은 몸의 영속 데이터 표식 — 고아 판정이 쓴다. */
    public static final String TAG = "murimcraft.district_life";

    /**
     * 한 도시.
     *
     * @param jurisdiction 법 관할({@link Jurisdictions#ALLIANCE}나 문파 경로)
     */
    public record City(String key, CityPlanner.Layout layout,
                       int originX, int originZ, int floor, String jurisdiction) {

        /**
         * The key is just the origin, e.g. origin (512, -256) gives "512,-256", so anything built
         * at the same origin shares one State.
         */
        public static City of(CityPlanner.Layout l, int ox, int oz, int floor, String jur) {
            return new City(ox + "," + oz, l, ox, oz, floor, jur);
        }

        public Identifier sect() {
            // Builds murimcraft:<jurisdiction>. spawn stamps this id on each body as its sect, and
            // resident uses it to look up the ruling faction.
            return Identifier.fromNamespaceAndPath("murimcraft", jurisdiction);
        }
    }

    /**
     * 사람들 놈의 역할.
     * <p>PATROL·POST는 법이고, CROWD·VENDOR는 장이다.
     */
    public enum Kind { PATROL, POST, CROWD, VENDOR }

    /**
     * 한 몸의 심부름.
     * <p>{@code home}이 있으면 퇴장 중이라 그곳까지 걸어간 뒤 접힌다.
     *
     * @param ref 길 id(PATROL)·초소 번호(POST)·좌판 번호(VENDOR)
     * @param shift 근무조(PATROL·POST) 또는 날(CROWD·VENDOR)
     * @param district CROWD·VENDOR가 선 구
     */
    record Body(Kind kind, int ref, int slot, long shift, @Nullable CityDistrict district,
                @Nullable BlockPos home, long until) {
        /**
         * A body counts as leaving exactly when home is set, and leave is the only place shown
         * that sets it. watch, crowds and vendors skip leaving bodies, and only leavers handles
         * them.
         */
        boolean leaving() { return home != null; }
        Body leave(BlockPos to, long by) {
            // Keeps kind, ref, slot, shift and district, so a body that dies while walking out is
            // still booked against its own route, post or district.
            return new Body(kind, ref, slot, shift, district, to, by);
        }
    }

    /** 몸 하나 이상이 걷는 도시의 살림. */
    static final class State {
        /**
         * Replaced on every step with the freshly built City, so a changed jurisdiction or layout
         * takes effect at once.
         */
        City city;
        /**
         * MIN_VALUE means the city has never been stepped. signal then reports NONE, so no bell or
         * drum fires just because a player walked into the city.
         */
        long last = Long.MIN_VALUE;
        /**
         * Set to 4 by a drum signal and reduced by one on each step, giving four drum beats about
         * 20 ticks apart.
         */
        int beats;                                                  // 북 신호가 남긴 박
        /**
         * Insertion order is spawn order. watch makes the first matching live body the patrol
         * leader, so the earliest surviving member leads.
         */
        final Map<UUID, Body> bodies = new LinkedHashMap<>();
        /**
         * Owned by WardGates.apply, which receives this map on every step. It lives exactly as
         * long as the State.
         */
        final Map<Long, Boolean> gates = new HashMap<>();           // WardGates가 쓰는 성문 상태
        /**
         * A value is overwritten on the next charge, and nothing here removes entries. They vanish
         * only with the whole State.
         */
        final Map<String, Long> charged = new HashMap<>();          // 플레이어|죄목 → 마지막으로 기소한 날
        /**
         * Flipped before each crowd spawn attempt, so doorways and the space behind the player
         * take turns as the first choice.
         */
        boolean flip;                                               // 문간/등 뒤 스폰 번갈아

        State(City city) { this.city = city; }
    }

    /**
     * Keyed by City.key. An entry is created by step and removed by step or clear once it is
     * empty, or cleared by foldAll.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    /**
     * Reverse index of every State.bodies. Looking up a UUID here first lets death events, kind
     * and HoldGoal find the body without scanning all cities.
     */
    private static final Map<UUID, State> OWNER = new HashMap<>();      // 그 몸을 맡은 살림
    /**
     * Written at the end of each step, so it holds the cost of the most recent city stepped, not
     * the whole tick.
     */
    private static long lastStepMicros;

    /** 구별 인파의 직업 표. */
    private static final java.util.Map<CityDistrict, VillageProfession[]> TRADES =
            new java.util.EnumMap<>(CityDistrict.class);
    static {
        var B = VillageProfession.BAKER;
        var F = VillageProfession.FARMER;
        var W = VillageProfession.WEAVER;
        var Q = VillageProfession.PORTER;
        var T = VillageProfession.TAVERN_KEEPER;
        TRADES.put(CityDistrict.SLUM, new VillageProfession[]{
                VillageProfession.BEGGAR, Q, B});
        TRADES.put(CityDistrict.MARKET, new VillageProfession[]{
                F, W, B, Q});
        TRADES.put(CityDistrict.CRAFT, new VillageProfession[]{
                VillageProfession.BLACKSMITH, VillageProfession.CARPENTER, W, B});
        TRADES.put(CityDistrict.TEMPLE, new VillageProfession[]{
                VillageProfession.HERBALIST, VillageProfession.PHYSICIAN, B});
        TRADES.put(CityDistrict.NOBLE, new VillageProfession[]{
                VillageProfession.BANKER, VillageProfession.COURIER, T});
        TRADES.put(CityDistrict.ENTERTAINMENT, new VillageProfession[]{
                VillageProfession.BREWER, T});
        TRADES.put(CityDistrict.CARAVANSERAI, new VillageProfession[]{
                Q, VillageProfession.COURIER, T});
        TRADES.put(CityDistrict.CANAL, new VillageProfession[]{
                VillageProfession.FISHERMAN, Q, B});
        TRADES.put(CityDistrict.ACADEMY, new VillageProfession[]{
                VillageProfession.COURIER, VillageProfession.HERBALIST, T});
        TRADES.put(CityDistrict.GARRISON, new VillageProfession[]{
                VillageProfession.BLACKSMITH, Q, T});
    }
    /**
     * Used for a null district and for any district that has no row in TRADES.
     */
    private static final VillageProfession[] FALLBACK = {VillageProfession.BAKER,
            VillageProfession.FARMER, VillageProfession.WEAVER, VillageProfession.BUTCHER};

    /** 구의 인파 직업 — 표에 없으면 기본 표로. */
    public static VillageProfession[] crowd(CityDistrict district) {
        // Returns the shared table array itself. Callers only index into it, and writing into it
        // would change the table for every later spawn.
        return district == null ? FALLBACK : TRADES.getOrDefault(district, FALLBACK);
    }

    /**
     * All state is static, so no instance is ever made.
     */
    private DistrictLife() {}

    /**
     * Fetched from LifeRules.get() on each call, so a rules reload is picked up without
     * restarting.
     */
    public static LifeRules.Hours hours() { return LifeRules.get().hours(); }

    /** 플레이어가 선 도시 — 도시면서 관할 법이 매인 곳만. */
    public static @Nullable City city(ServerLevel level, int x, int z) {
        // A player is in a city only if CityIndex has a site at this block.
        CityIndex.Hit hit = CityIndex.at(level, x, z);
        if (hit == null) return null;
        CityLayout.Plan plan = hit.site().plan();
        // Jurisdiction is read at a fixed offset of 208 blocks on both axes from the plan origin,
        // not at the player's own block. A city whose offset point has no law is ignored entirely.
        String law = Jurisdictions.at(level, plan.originX() + 208,
                plan.originZ() + 208);
        if (law == null) return null;
        return City.of(hit.layout(), plan.originX(), plan.originZ(), plan.floor(), law);
    }

    public static boolean curfew(City c, long clock) {
        // Passes walled along, because CityHours decides curfew differently for walled and open
        // cities.
        return CityHours.curfew(hours(), c.layout().walled(), clock);
    }

    public static boolean nightMarket(City c, long clock) {
        return CityHours.nightMarket(hours(), c.layout().walled(), clock);
    }

    /** 주민 취급 — 관할 문파·맹 소속이거나 그 세력에서 존중 이상. */
    public static boolean resident(ServerPlayer p, City c) {
        // There are three ways to count as a resident. An alliance city accepts any alliance
        // hierarchy member of rank 0 or higher. A sect city accepts members of the sect whose path
        // equals the jurisdiction. Either kind also accepts anyone whose standing with the
        // matching faction is RESPECTED or higher.
        String j = c.jurisdiction();
        if (Jurisdictions.ALLIANCE.equals(j)) {
            if (AllianceRanks.hierarchy(p).isPresent() && AllianceRanks.rank(p) >= 0) return true;
        } else if (SectRanks.membership(p).filter(m -> m.hierarchy().sect().getPath().equals(j)).isPresent()) {
            return true;
        }
        // If no faction is registered for the city's sect, the standing test fails rather than
        // throwing.
        return Factions.ofSect(p.level().registryAccess(), c.sect())
                .map(f -> Factions.get(p).tier(f).compareTo(Standing.Tier.RESPECTED) >= 0)
                .orElse(false);
    }

    /** 이 도시의 지금 순찰 경로. */
    public static List<StreetRoutes.Route> routes(City c, long clock) {
        // Day and night routes differ, so this list depends on the clock.
        return StreetRoutes.of(c.layout(), LifeRules.get()).routes(CityHours.night(hours(), clock));
    }

    /** 이 도시의 초소. */
    public static List<StreetRoutes.Post> posts(City c) {
        return StreetRoutes.of(c.layout(), LifeRules.get()).posts();
    }

    /** 마지막 step에 걸린 시간(마이크로초). */
    public static long lastStepMicros() { return lastStepMicros; }

    /** 지금 맡은 몸의 수. */
    public static int bodies() { return OWNER.size(); }

    /** 한 도시에 든 놈의 역할별 수. */
    public static Map<Kind, Integer> census(String city) {
        // Kinds with no bodies are left out rather than reported as 0, and an unknown city key
        // gives an empty map.
        Map<Kind, Integer> out = new EnumMap<>(Kind.class);
        State s = STATES.get(city);
        if (s != null) for (Body b : s.bodies.values()) out.merge(b.kind(), 1, Integer::sum);
        return out;
    }

    /** 살아 있는 몸과 그 역할 — 진단용. */
    public static Map<Entity, Kind> live(ServerLevel level) {
        // Bodies whose entity isn't found in this level are only skipped here. The next step is
        // what forgets them.
        Map<Entity, Kind> out = new LinkedHashMap<>();
        for (State s : STATES.values())
            for (var e : s.bodies.entrySet()) {
                Entity v = level.getEntity(e.getKey());
                if (v != null && v.isAlive()) out.put(v, e.getValue().kind());
            }
        return out;
    }

    /** 이 놈이 이 모듈의 것이면 그 역할, 아니면 {@code null}. */
    public static @Nullable Kind kind(Entity e) {
        // Goes through OWNER first, so an entity that merely carries TAG but is not tracked
        // returns null.
        State s = OWNER.get(e.getUUID());
        Body b = s == null ? null : s.bodies.get(e.getUUID());
        return b == null ? null : b.kind();
    }

    /** 한 도시의 놈을 모조리 접고 그 수를 돌려준다. */
    public static int clear(ServerLevel level, String city) {
        // Removes the State first so a concurrent tick can't step it again. The key set is copied
        // because forget deletes from the same map during the loop.
        State s = STATES.remove(city);
        if (s == null) return 0;
        int n = 0;
        for (UUID id : List.copyOf(s.bodies.keySet())) {
            Entity e = level.getEntity(id);
            forget(id);
            // Counts only entities still present in the level. Bodies that were already gone are
            // forgotten but not counted.
            if (e != null) { e.discard(); n++; }
        }
        return n;
    }

    public static void register() {
        DistrictTalk.register();
        // Registers with the offscreen framework so bodies can be folded all at once, forgotten
        // when their chunk unloads, and recognised as orphans when they reappear.
        Offscreen.register(new OffscreenSystem() {
            @Override public String id() { return "district_life"; }

            // Discards every tracked body found in the overworld, then wipes both maps and the
            // pickpocket marks. Bodies in unloaded chunks are dropped from tracking without being
            // discarded.
            @Override public void foldAll(MinecraftServer server) {
                for (State s : STATES.values())
                    for (UUID id : s.bodies.keySet()) {
                        Entity e = server.overworld().getEntity(id);
                        if (e != null) e.discard();
                    }
                STATES.clear();
                OWNER.clear();
                Pickpockets.clear();
            }

            @Override public void onUnloaded(MinecraftServer server, Entity entity) {
                // An unloaded body is forgotten but not discarded. If it loads again from disk,
                // the orphan test below picks it up.
                forget(entity.getUUID());
            }

            // STATES and OWNER live only in memory, so a tagged body read back from disk no longer
            // has a Body and nothing here would drive it.
            @Override public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
                // 디스크에서 읽힌, 이 모듈 표식이 붙은 몸만 고아다.
                return fromDisk && entity.getPersistentData().contains(TAG);
            }
        });

        // 20틱에 한 번 걷는다.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs on ticks whose count leaves remainder 7 mod 20, e.g. 7, 27, 47, which is once a
            // second and offset from work done on tick 0.
            if (e.getServer().getTickCount() % 20 != 7) return;
            tick(e.getServer().overworld());
        });
        // 죽은 몸은 손실 장부에 적어 다음 보충에서 뺀다.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Only server-side deaths are counted, and only for bodies this module still tracks.
            if (!(e.getEntity().level() instanceof ServerLevel level)) return;
            State s = OWNER.get(e.getEntity().getUUID());
            Body b = s == null ? null : s.bodies.get(e.getEntity().getUUID());
            if (b == null) return;
            DistrictLosses losses = DistrictLosses.get(level.getServer());
            switch (b.kind()) {
                // Patrol losses are booked per route id and shift. The ledger then lowers that
                // squad's size until the shift changes.
                case PATROL -> losses.watchman(s.city.key(), b.ref(), b.shift());
                // Post losses go into the same watchman ledger under postKey, so post 0 and route
                // 0 never share a count.
                case POST -> losses.watchman(s.city.key(), postKey(b.ref()), b.shift());
                // Crowd and vendor losses are booked per district key and per day (their shift
                // holds the day). A vendor with no district is booked under "".
                default -> losses.passerBy(s.city.key(), b.district() == null ? "" : b.district().key(), b.shift());
            }
            // Forgotten after booking, because the lookup above needs OWNER and bodies intact.
            forget(e.getEntity().getUUID());
        });
        Pickpockets.register();
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> DistrictCommand.register(e.getDispatcher()));
    }

    /** 초소의 손실 장부 키 — 순찰로 id와 겹치지 않게 음수로. */
    static int postKey(int post) { return -1 - post; }

    /**
     * Groups players by city, so each city is stepped once per pass however many players stand in
     * it.
     */
    private static void tick(ServerLevel level) {
        Map<String, City> cities = new LinkedHashMap<>();
        Map<String, List<ServerPlayer>> in = new HashMap<>();
        for (ServerPlayer p : level.players()) {
            City c = city(level, p.getBlockX(), p.getBlockZ());
            if (c == null) continue;
            cities.putIfAbsent(c.key(), c);
            in.computeIfAbsent(c.key(), k -> new ArrayList<>()).add(p);
        }
        // 놈만 남은 도시도 돈다 — 아무도 안 보는 길에서 조가 바뀌고 놈이 접힌다.
        for (State s : List.copyOf(STATES.values())) cities.putIfAbsent(s.city.key(), s.city);
        long clock = level.getOverworldClockTime();
        for (City c : cities.values()) step(level, c, in.getOrDefault(c.key(), List.of()), clock);
    }

    /** 한 도시의 한 걸음. */
    public static void step(ServerLevel level, City c, List<ServerPlayer> players, long clock) {
        long t0 = TickTimings.open();
        LifeRules r = LifeRules.get();
        // A State is created lazily the first time a city is stepped, whether a player or leftover
        // bodies brought it here.
        State s = STATES.computeIfAbsent(c.key(), k -> new State(c));
        s.city = c;
        long now = level.getGameTime();

        // 살아 있는 몸만 추리고, 사라진 것은 잊는다.
        Map<UUID, SectVillager> live = new LinkedHashMap<>();
        for (UUID id : List.copyOf(s.bodies.keySet())) {
            if (level.getEntity(id) instanceof SectVillager v && v.isAlive()) live.put(id, v);
            else forget(id);
        }

        // The signal runs before s.last is updated below, so it compares the previous step's clock
        // with the current one.
        signal(s, r, players, clock);
        // Gates get the same curfew flag that nightCharges uses, so gate state and curfew charges
        // follow one clock.
        WardGates.apply(level, c, players, CityHours.curfew(r.hours(), c.layout().walled(), clock), s.gates);

        StreetRoutes.Plan plan = StreetRoutes.of(c.layout(), r);
        DistrictLosses losses = DistrictLosses.get(level.getServer());
        // Shift is computed once and passed down, so watch compares every patrol and post body
        // against the same value within a step.
        long shift = CityHours.shift(r.hours(), clock);
        boolean night = CityHours.night(r.hours(), clock);

        watch(level, s, r, plan, players, live, losses, shift, clock, now);
        crowds(level, s, r, players, live, losses, night, clock, now);
        vendors(level, s, r, players, live, clock, now);
        // True for one 20-tick window in every 100 game ticks, e.g. game times 0–19 and 100–119.
        // With one step every 20 ticks, laws run on about one step in five.
        if (now / 20 % 5 == 0) laws(s, r, players, clock);
        // Stored only after signal has used the old value.
        s.last = clock;

        // A State is kept while any player is present or any body remains, even a leaving one.
        if (players.isEmpty() && s.bodies.isEmpty()) STATES.remove(c.key());
        // TickTimings.open is treated as a nanoTime reading here, and dividing by 1000 gives
        // microseconds.
        lastStepMicros = (System.nanoTime() - t0) / 1000L;
        TickTimings.close(Section.CITIES, t0);
    }

    /** 통금 종과 파루 북. */
    private static void signal(State s, LifeRules r, List<ServerPlayer> players, long clock) {
        // The bell is announced to players in the city with a sound and a message in the action
        // bar. The drum sets four beats that play over the following steps.
        CityHours.Signal sig = s.last == Long.MIN_VALUE ? CityHours.Signal.NONE
                : CityHours.signal(r.hours(), s.last, clock);
        boolean walled = s.city.layout().walled();
        if (sig == CityHours.Signal.BELL) {
            sound(players, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BELL_BLOCK), 1f, 0.6f);
            for (ServerPlayer p : players)
                p.sendSystemMessage(Component.translatable("murimcraft.city.bell"), true);
        } else if (sig == CityHours.Signal.DRUM) {
            // Because the beat check follows in the same call, the first beat sounds now: beats
            // goes 4→3 here, then 3→2, 2→1 and 1→0 on the next steps, four beats in all.
            s.beats = 4;
            for (ServerPlayer p : players)
                p.sendSystemMessage(Component.translatable(walled
                        ? "murimcraft.city.drum.walled" : "murimcraft.city.drum.open"), true);
        }
        if (s.beats > 0) {
            s.beats--;
            sound(players, SoundEvents.NOTE_BLOCK_BASEDRUM, 1f, 0.5f);
        }
    }

    private static void sound(List<ServerPlayer> players, Holder<SoundEvent> sound, float vol, float pitch) {
        // Sent as a packet to each player in the city, 12 blocks above their head, so only players
        // inside the city hear it and it seems to come from overhead.
        for (ServerPlayer p : players)
            p.connection.send(new ClientboundSoundPacket(sound, SoundSource.AMBIENT,
                    p.getX(), p.getY() + 12.0, p.getZ(), vol, pitch, p.getRandom().nextLong()));
    }

    /** 순찰조와 초소 경비. */
    private static void watch(ServerLevel level, State s, LifeRules r, StreetRoutes.Plan plan,
                              List<ServerPlayer> players, Map<UUID, SectVillager> live,
                              DistrictLosses losses, long shift, long clock, long now) {
        City c = s.city;
        LifeRules.Patrol pr = r.patrol();
        boolean night = CityHours.night(r.hours(), clock);
        // Squad position along the route is a pure function of time into the shift. For example,
        // if intoShift gives 400 and speed is 0.05, the point sits 20 blocks along the route, so a
        // respawned squad picks up where it would have been.
        double dist = CityHours.intoShift(r.hours(), clock) * pr.speed();

        for (StreetRoutes.Route route : plan.routes(night)) {
            // route.at returns city-local coordinates, which are floored and then shifted by the
            // origin into world blocks.
            double[] at = route.at(dist);
            int wx = c.originX() + (int) Math.floor(at[0]);
            int wz = c.originZ() + (int) Math.floor(at[1]);
            SectVillager lead = null;
            List<SectVillager> group = new ArrayList<>();
            // Only non-leaving patrol bodies of this route and the current shift join the group.
            // Old-shift members are handled by the walk-out pass below.
            for (var e : live.entrySet()) {
                Body b = s.bodies.get(e.getKey());
                if (b == null || b.kind() != Kind.PATROL || b.leaving()
                        || b.ref() != route.id() || b.shift() != shift) continue;
                group.add(e.getValue());
                if (lead == null) lead = e.getValue();
            }
            int ax = lead == null ? wx : lead.getBlockX();
            int az = lead == null ? wz : lead.getBlockZ();
            // An absent squad is spawned only within the embody radius. An existing squad is kept
            // until no player is within the separate Offscreen.out radius, measured from the
            // leader rather than the route point.
            if (!near(players, ax, az, lead == null ? pr.embody() : Offscreen.out(pr.embody()))) {
                for (SectVillager v : group) fold(v);            // 멀면 조 전체를 접는다
                continue;
            }
            if (lead == null) {
                // Refill happens only when no member of the squad is left. For example, with
                // nightSize 4 and 1 recorded death this shift, 3 spawn in a two-wide block:
                // (wx,wz), (wx+1,wz), (wx,wz+1). A negative want spawns none.
                int want = (night ? pr.nightSize() : pr.size()) - losses.watchDead(c.key(), route.id(), shift);
                for (int i = 0; i < want; i++)
                    spawn(level, s, MurimVillages.WARRIOR.get(), VillageProfession.SOLDIER,
                            wx + i % 2, wz + i / 2,
                            new Body(Kind.PATROL, route.id(), i, shift, null, null, 0L));
            } else {
                // 우두머리가 경로를 앞서 걷고, 나머지는 그를 따른다.
                double[] ahead = route.at(dist + 6.0);
                // The leader is aimed 6 blocks further along the route, so it keeps moving ahead
                // of the time-based point instead of stopping on it.
                walk(lead, c, c.originX() + (int) Math.floor(ahead[0]),
                        c.originZ() + (int) Math.floor(ahead[1]), 0.55);
                // Followers move faster than the leader (0.65 against 0.55) and only once more
                // than 3 blocks behind, so they catch up without crowding.
                for (SectVillager v : group)
                    if (v != lead && v.distanceTo(lead) > 3.0f)
                        walk(v, c, lead.getBlockX(), lead.getBlockZ(), 0.65);
            }
        }

        // 초소 — 경비가 정한 자리를 지킨다.
        int postIn = pr.embody() / 2;
        for (StreetRoutes.Post post : plan.posts()) {
            int wx = c.originX() + post.x(), wz = c.originZ() + post.z();
            List<SectVillager> guards = new ArrayList<>();
            for (var e : live.entrySet()) {
                Body b = s.bodies.get(e.getKey());
                if (b != null && b.kind() == Kind.POST && !b.leaving()
                        && b.ref() == post.id() && b.shift() == shift) guards.add(e.getValue());
            }
            // The same two-radius rule as patrols, measured from the post itself.
            if (!near(players, wx, wz, guards.isEmpty() ? postIn : Offscreen.out(postIn))) {
                for (SectVillager v : guards) fold(v);
                continue;
            }
            if (guards.isEmpty()) {
                // Guards are set in a row along x, (wx, wz), (wx+1, wz) and so on, minus this
                // shift's recorded post deaths.
                int want = r.posts().guards() - losses.watchDead(c.key(), postKey(post.id()), shift);
                for (int i = 0; i < want; i++)
                    spawn(level, s, MurimVillages.WARRIOR.get(), VillageProfession.SOLDIER,
                            wx + i, wz, new Body(Kind.POST, post.id(), i, shift, null, null, 0L));
            } else {
                // Guards are only sent back when more than 4 blocks from the post, which leaves
                // room to react and mill about without constant new orders.
                for (SectVillager v : guards)
                    if (Math.hypot(v.getX() - wx, v.getZ() - wz) > 4.0) walk(v, c, wx, wz, 0.5);
            }
        }

        // 교대가 지난 조·초소 — 다른 시간대 같은 경로의 첫 점이나 가까운 문으로 걸어 빠진다.
        for (var e : live.entrySet()) {
            // Picks every non-leaving patrol or post body from an earlier shift and sends it
            // toward an exit point.
            Body b = s.bodies.get(e.getKey());
            if (b == null || (b.kind() != Kind.PATROL && b.kind() != Kind.POST)
                    || b.shift() == shift || b.leaving()) continue;
            StreetRoutes.Point start = null;
            if (b.kind() == Kind.PATROL)
                for (var rt : plan.routes(!night)) if (rt.id() == b.ref()) start = rt.points().getFirst();
            BlockPos home = start != null
                    ? new BlockPos(c.originX() + start.x(), c.floor() + 1, c.originZ() + start.z())
                    : door(c, e.getValue().getBlockX(), e.getValue().getBlockZ());
            // If no door is within 32 blocks, home is the body's own spot, so leavers folds it on
            // the next check.
            if (home == null) home = e.getValue().blockPosition();
            // Guards get twice the crowd's leave time to walk out.
            s.bodies.put(e.getKey(), b.leave(home, now + r.crowd().leaveAfter() * 2));
        }
        leavers(s, players, live, now, Offscreen.out(r.patrol().embody()),
                EnumSet.of(Kind.PATROL, Kind.POST));
    }

    /** 인파와 소매치기 — 목표 밀도를 향해 문간이나 등 뒤에서 들이고, 넘치면 내보낸다. */
    private static void crowds(ServerLevel level, State s, LifeRules r, List<ServerPlayer> players,
                               Map<UUID, SectVillager> live, DistrictLosses losses, boolean night,
                               long clock, long now) {
        City c = s.city;
        LifeRules.Crowd cr = r.crowd();
        long day = CityHours.day(r.hours(), clock);
        // The city count and the count across all cities feed the perCity and total caps, and both
        // include only non-leaving crowd bodies.
        int city = 0, total = 0;
        for (Body b : s.bodies.values()) if (b.kind() == Kind.CROWD && !b.leaving()) city++;
        for (State o : STATES.values())
            for (Body b : o.bodies.values()) if (b.kind() == Kind.CROWD && !b.leaving()) total++;
        int spawned = 0;

        for (ServerPlayer p : players) {
            StreetRoutes.Point pt = new StreetRoutes.Point(p.getBlockX() - c.originX(),
                    p.getBlockZ() - c.originZ());
            // A player on the market square always gets MARKET density. Elsewhere the district is
            // taken within 32 blocks, and none means no crowd is managed around that player.
            CityDistrict d = StreetRoutes.onSquare(c.layout(), pt, cr.square())
                    ? CityDistrict.MARKET
                    : StreetRoutes.districtAround(c.layout(), pt, 32);
            if (d == null) continue;
            // Target density minus today's crowd deaths in that district, never below 0. For
            // example, a density of 6 with 2 dead gives 4.
            int want = Math.max(0, cr.density(d, night, !c.layout().walled())
                    - losses.crowdDead(c.key(), d.key(), day));

            // A body within radius of two players is counted for both, so overlapping players
            // don't double the crowd.
            List<UUID> here = new ArrayList<>();
            for (var e : live.entrySet()) {
                Body b = s.bodies.get(e.getKey());
                if (b != null && b.kind() == Kind.CROWD && !b.leaving()
                        && within(p, e.getValue().getX(), e.getValue().getZ(), cr.radius()))
                    here.add(e.getKey());
            }
            // here follows spawn order, so the most recently spawned bodies beyond want are the
            // ones sent to a door.
            for (int i = want; i < here.size(); i++) {
                SectVillager v = live.get(here.get(i));
                BlockPos door = door(c, v.getBlockX(), v.getBlockZ());
                s.bodies.put(here.get(i), s.bodies.get(here.get(i))
                        .leave(door == null ? v.blockPosition() : door, now + cr.leaveAfter()));
            }
            // Spawning stops at the first cap reached: want, spawnsPerStep for the whole step
            // across all players, the per-city cap, or the global total. spawned counts attempts,
            // so failed spawns still use up the step's budget.
            for (int n = here.size(); n < want && spawned < cr.spawnsPerStep()
                    && city < cr.perCity() && total < cr.total(); n++) {
                s.flip = !s.flip;
                BlockPos at = s.flip ? doorSpot(level, c, players, p, cr) : behind(level, c, players, p, cr);
                // If the preferred spot type finds nothing, the other is tried. If both fail, this
                // player gets no more spawns this step.
                if (at == null) at = s.flip ? behind(level, c, players, p, cr) : doorSpot(level, c, players, p, cr);
                if (at == null) break;
                CityDistrict here2 = StreetRoutes.districtNear(c.layout(),
                        new StreetRoutes.Point(at.getX() - c.originX(), at.getZ() - c.originZ()));
                // The trade table follows the district at the spawn spot, falling back to the
                // player's district. A body stepping from a doorway into a neighbouring district
                // therefore fits where it appears.
                CityDistrict of = here2 == null ? d : here2;
                VillageProfession[] trades = crowd(of);
                SectVillager v = spawn(level, s, MurimVillages.VILLAGER.get(),
                        trades[level.getRandom().nextInt(trades.length)],
                        at.getX(), at.getZ(), new Body(Kind.CROWD, -1, 0, day, of, null, 0L));
                spawned++;
                if (v != null) {
                    city++;
                    total++;
                    // Only market and slum bodies can be marked, each with probability share.
                    if (of == CityDistrict.MARKET || of == CityDistrict.SLUM)
                        if (level.getRandom().nextDouble() < r.pickpocket().share()) Pickpockets.mark(v);
                }
            }
        }

        // 남은 인파 — 멀면 접고, 소매치기는 제 일을 하고, 나머지는 배회한다.
        for (var e : live.entrySet()) {
            Body b = s.bodies.get(e.getKey());
            if (b == null || b.kind() != Kind.CROWD || b.leaving()) continue;
            SectVillager v = e.getValue();
            // Crowds use the fold radius from any player, not from the player that spawned them.
            if (!near(players, v.getBlockX(), v.getBlockZ(), cr.fold())) { fold(v); continue; }
            if (Pickpockets.isThief(v)) {
                // Pickpockets.tick returning false means the thief is done, and the body is folded
                // rather than returned to the crowd.
                if (!Pickpockets.tick(v, players, now)) fold(v);   // 일이 끝난 소매치기는 접는다
                continue;
            }
            // Only idle walkers stroll, and only one in three on each step, so the crowd doesn't
            // move in lockstep.
            if (v.getNavigation().isDone() && v.getRandom().nextInt(3) == 0) stroll(v, c, players);
        }
        leavers(s, players, live, now, cr.fold(), EnumSet.of(Kind.CROWD));
    }

    /** 야시장 상인 — 장이 선 동안 좌판 자리에 서고, 파장하면 문으로 돌아간다. */
    private static void vendors(ServerLevel level, State s, LifeRules r, List<ServerPlayer> players,
                                Map<UUID, SectVillager> live, long clock, long now) {
        City c = s.city;
        // Once the market closes, every non-leaving vendor is turned into a leaver toward its
        // nearest door, so closing happens on the first step after the hours end.
        boolean open = CityHours.nightMarket(r.hours(), c.layout().walled(), clock);
        int count = 0;
        Map<Integer, SectVillager> at = new HashMap<>();
        for (var e : live.entrySet()) {
            Body b = s.bodies.get(e.getKey());
            if (b == null || b.kind() != Kind.VENDOR || b.leaving()) continue;
            if (!open) {
                BlockPos door = door(c, e.getValue().getBlockX(), e.getValue().getBlockZ());
                s.bodies.put(e.getKey(), b.leave(door == null ? e.getValue().blockPosition() : door,
                        now + r.crowd().leaveAfter()));
                continue;
            }
            if (!near(players, e.getValue().getBlockX(), e.getValue().getBlockZ(), r.crowd().fold())) {
                fold(e.getValue());
                continue;
            }
            // Occupied stand indices are tracked so the fill loop below won't spawn a second
            // vendor on the same stand.
            at.put(b.ref(), e.getValue());
            count++;
        }
        if (open) {
            List<int[]> stands = StreetRoutes.stands(c.layout());
            // Stands are filled in index order until r.vendors() is reached, and only those within
            // crowd radius of some player.
            for (int i = 0; i < stands.size() && count < r.vendors(); i++) {
                if (at.containsKey(i)) continue;
                int wx = c.originX() + stands.get(i)[0], wz = c.originZ() + stands.get(i)[1];
                if (!near(players, wx, wz, r.crowd().radius())) continue;
                CityDistrict d = StreetRoutes.districtNear(c.layout(),
                        new StreetRoutes.Point(wx - c.originX(), wz - c.originZ()));
                // The shift field holds the day, matching how a vendor's death is booked in the
                // loss ledger.
                Body body = new Body(Kind.VENDOR, i, 0, CityHours.day(r.hours(), clock), d, null, 0L);
                // 보일 자리 — 멀면 그 자리에 그냥 서고, 가까우면 근처 문에서 걸어와
                // "가게를 열러 나오는" 모습이 된다(맨땅에 뿅 생기지 않게).
                if (!near(players, wx, wz, r.crowd().spawnMin())) {
                    if (spawn(level, s, MurimVillages.VILLAGER.get(), VillageProfession.MERCHANT,
                            wx, wz, body) != null) count++;
                } else {
                    BlockPos door = door(c, wx, wz);
                    if (door != null && !near(players, door.getX(), door.getZ(), r.crowd().doorMin())) {
                        SectVillager v = spawn(level, s, MurimVillages.VILLAGER.get(),
                                VillageProfession.MERCHANT, door.getX(), door.getZ(), body);
                        if (v != null) { walk(v, c, wx, wz, 0.5); count++; }
                    }
                }
            }
            for (var e : at.entrySet()) {
                // st is null when the stored index is past the end of the stands list, and such
                // vendors are left in place.
                int[] st = e.getKey() < stands.size() ? stands.get(e.getKey()) : null;
                SectVillager v = e.getValue();
                // An idle vendor more than 1.5 blocks from the centre of its stand is walked back,
                // so vendors nudged aside return to their post.
                if (st != null && v.getNavigation().isDone()
                        && Math.hypot(v.getX() - (c.originX() + st[0] + 0.5),
                        v.getZ() - (c.originZ() + st[1] + 0.5)) > 1.5)
                    walk(v, c, c.originX() + st[0], c.originZ() + st[1], 0.5);
            }
        }
        leavers(s, players, live, now, r.crowd().fold(), EnumSet.of(Kind.VENDOR));
    }

    /**
     * 퇴장하는 몸 — 목적지로 걸어가고, 닿거나 시한이 지나거나 플레이어에게서
     * 멀어지면 접힌다.
     */
    private static void leavers(State s, List<ServerPlayer> players, Map<UUID, SectVillager> live,
                                long now, int fold, EnumSet<Kind> kinds) {
        for (var e : live.entrySet()) {
            Body b = s.bodies.get(e.getKey());
            if (b == null || !b.leaving() || !kinds.contains(b.kind())) continue;
            SectVillager v = e.getValue();
            BlockPos h = b.home();
            // There are three fold triggers. The time limit has passed, the body is within 2.5
            // blocks horizontally of home, or no player is within the fold radius. So a body
            // walking away out of sight is folded as soon as it leaves the radius.
            if (now > b.until() || Math.hypot(v.getX() - h.getX(), v.getZ() - h.getZ()) < 2.5
                    || !near(players, v.getBlockX(), v.getBlockZ(), fold)) {
                fold(v);
                continue;
            }
            // The walk is re-issued only when navigation is idle, which restarts stalled paths
            // without replacing a path still in progress.
            if (v.getNavigation().isDone()) walk(v, s.city, h.getX(), h.getZ(), 0.55);
        }
    }

    /** 밤의 단속 — 걸린 죄목마다 하루 한 번 기소한다. */
    private static void laws(State s, LifeRules r, List<ServerPlayer> players, long clock) {
        // Nothing is charged in daytime. Both the curfew and trespass rules only apply at night.
        if (!CityHours.night(r.hours(), clock)) return;
        long day = CityHours.day(r.hours(), clock);
        for (ServerPlayer p : players)
            for (String crime : nightCharges(s.city, r, p, clock))
                charge(s, p, crime, day);
    }

    /**
     * 밤에 플레이어가 걸린 죄목.
     * <p>통금이면 통금 구역의 외지인(주민도 투숙객도 아님), 그리고 들어서면 안 되는
     * 필지에 선 경우의 침입.
     */
    public static List<String> nightCharges(City c, LifeRules r, ServerPlayer p, long clock) {
        if (!CityHours.night(r.hours(), clock)) return List.of();
        // Coordinates are converted to city-local ones, because the layout lookups use positions
        // relative to the origin.
        int rx = p.getBlockX() - c.originX(), rz = p.getBlockZ() - c.originZ();
        int lot = c.layout().lotAt(rx, rz);
        // A lot counts only when the player is inside one and the layout cell there equals 10.
        // Otherwise there is no trespass test.
        CityPlanner.Lot onLot = lot >= 0 && c.layout().at(rx, rz) == 10
                ? c.layout().lots().get(lot) : null;
        List<String> out = new ArrayList<>(2);
        // Curfew is charged only when it is curfew time, the district is curfew ground, and the
        // player is neither a resident nor a lodger for the lot they stand on.
        if (CityHours.curfew(r.hours(), c.layout().walled(), clock)
                && CityHours.curfewGround(c.layout().districtAt(rx, rz))
                && !resident(p, c) && !Lodgers.lodger(p, c, lot, clock))
            out.add(r.curfewCrime());
        // Trespass is checked separately from curfew, so one night check can return both charges.
        if (onLot != null && CityHours.trespassLot(onLot.district(), Lodgers.inn(onLot)))
            out.add(r.trespassCrime());
        return out;
    }

    /** 같은 죄목은 하루 한 번만 기소한다 — 목격되지 않았으면 다음에 다시 시도한다. */
    private static void charge(State s, ServerPlayer p, String crime, long day) {
        // Deduplicated per player and crime within this city's State. The same player can still be
        // charged again in another city on the same day.
        String key = p.getStringUUID() + "|" + crime;
        Long done = s.charged.get(key);
        if (done != null && done == day) return;
        // Only an UNSEEN outcome leaves the record unchanged. For example, if day 12 is already
        // recorded, the next check on day 12 returns early, while day 13 commits again.
        if (Crimes.commit(p, p.blockPosition(), crime, 0, null) != Crimes.Outcome.UNSEEN)
            s.charged.put(key, day);
    }

    private static @Nullable SectVillager spawn(ServerLevel level, State s, EntityType<SectVillager> type,
                                                VillageProfession job, int x, int z, Body body) {
        // Each check before creation can refuse the spawn by returning null: an area that can't be
        // embodied, no standing spot, or a crowded courier spawn in a Divine Cult city.
        if (!Offscreen.embodiable(level, x, z)) return null;
        int y = stand(level, x, z, s.city.floor());
        if (y == Integer.MIN_VALUE) return null;
        BlockPos at = new BlockPos(x, y, z);
        if (job == VillageProfession.COURIER && DivineCult.SECT.equals(s.city.sect())
                && CourierCrowd.crowded(level, at)) return null;     // 신교 도시의 전령은 붐비면 거른다
        SectVillager mob = type.create(level, EntitySpawnReason.EVENT);
        if (mob == null) return null;
        // Placed at the block centre with a random yaw, so spawned groups don't all face the same
        // way.
        mob.snapTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        mob.setSect(s.city.sect());
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        // The profession is set after finalizeSpawn, so the chosen job is what the body ends up
        // with.
        mob.setProfession(job);
        mob.clearHome();                                            // 집을 두지 않는다
        // The tag holds the city key and kind, e.g. "512,-256|crowd". The orphan test only checks
        // that it exists.
        mob.getPersistentData().putString(TAG, s.city.key() + "|" + body.kind().name().toLowerCase(Locale.ROOT));
        // HoldGoal stops the villager's own wandering, so movement comes only from the walk orders
        // here.
        mob.goalSelector.addGoal(4, new HoldGoal(mob));
        // Both maps are filled only after the entity is in the world, so a failed add leaves no
        // entry to clean up.
        if (!level.addFreshEntity(mob)) return null;
        s.bodies.put(mob.getUUID(), body);
        OWNER.put(mob.getUUID(), s);
        return mob;
    }

    /**
     * Forgets before discarding, so no map still points at a removed entity.
     */
    private static void fold(SectVillager v) { forget(v.getUUID()); v.discard(); }

    /** 이 모듈이 지금 맡고 있는 몸인가. */
    public static boolean embodied(UUID id) { return OWNER.containsKey(id); }

    private static void forget(UUID id) {
        // OWNER gives the State, so removing the body needs no scan across cities. The pickpocket
        // mark is cleared too, whatever the kind.
        State s = OWNER.remove(id);
        if (s != null) s.bodies.remove(id);
        Pickpockets.forget(id);
    }

    /** 싸울 대상이 없고 땅이 로드됐으면 그 자리로 걷게 한다. */
    private static void walk(SectVillager v, City c, int x, int z, double speed) {
        // Does nothing while the villager has a target or the destination chunk isn't loaded,
        // leaving combat and unloaded ground alone.
        if (v.getTarget() != null
                || !Offscreen.loaded((ServerLevel) v.level(), x, z)) return;
        int y = stand((ServerLevel) v.level(), x, z, c.floor());
        // With no standing spot found, the villager's own y is used, so a move order is still
        // given.
        v.getNavigation().moveTo(x + 0.5, y == Integer.MIN_VALUE ? v.getY() : y, z + 0.5, speed);
    }

    /**
     * 포장된 곳을 어슬렁거린다.
     * <p>가장 가까운 플레이어가 24칸보다 멀면 그쪽으로 12칸 당긴 곳 근처를 고른다.
     */
    private static void stroll(SectVillager v, City c, List<ServerPlayer> players) {
        // Finds the nearest player by squared distance. nd stays squared and is compared with 24²
        // below.
        ServerPlayer near = null;
        double nd = Double.MAX_VALUE;
        for (ServerPlayer p : players) if (v.distanceToSqr(p) < nd) { nd = v.distanceToSqr(p); near = p; }
        int cx = v.getBlockX(), cz = v.getBlockZ();
        // If the nearest player is more than 24 blocks away, the centre moves 12 blocks toward
        // them. For example, at 40 blocks f = 0.3, which moves the centre 12 blocks along the
        // line.
        if (near != null && nd > 24.0 * 24.0) {
            double f = 12.0 / Math.sqrt(nd);
            cx = (int) Math.floor(v.getX() + (near.getX() - v.getX()) * f);
            cz = (int) Math.floor(v.getZ() + (near.getZ() - v.getZ()) * f);
        }
        for (int i = 0; i < 6; i++) {
            // A villager with no pull searches ±16 blocks around itself, and a pulled one ±8
            // around the shifted centre.
            int span = cx == v.getBlockX() && cz == v.getBlockZ() ? 16 : 8;
            int x = cx + v.getRandom().nextInt(span * 2 + 1) - span;
            int z = cz + v.getRandom().nextInt(span * 2 + 1) - span;
            // Up to six random tries, keeping only paved cells. If none is paved the villager
            // stays idle until a later step.
            if (!StreetRoutes.paved(c.layout().at(x - c.originX(), z - c.originZ()))) continue;
            walk(v, c, x, z, 0.45);
            return;
        }
    }

    private static boolean within(ServerPlayer p, double x, double z, int radius) {
        double dx = p.getX() - x, dz = p.getZ() - z;
        // Horizontal distance only, and the boundary is inclusive.
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    private static boolean near(List<ServerPlayer> players, int x, int z, int radius) {
        double r2 = (double) radius * radius;
        for (ServerPlayer p : players) {
            double dx = p.getX() - x, dz = p.getZ() - z;
            // Returns true as soon as any player is within range, so an empty list always gives
            // false.
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    /** 한 필지의 문 — 길로 향한 벽 한가운데께, 한 칸 밖. */
    private static BlockPos doorOf(City c, CityPlanner.Lot l) {
        // front 1 puts the door one block west of the lot (x - 1), and front 3 just past the east
        // edge (x + w). On the other axis the door sits at the lot's middle.
        int x = switch (l.front()) {
            case 1 -> l.x() - 1;
            case 3 -> l.x() + l.w();
            default -> l.x() + l.w() / 2;
        };
        int z = switch (l.front()) {
            // front 0 puts the door just past the south edge (z + d), and front 2 one block north
            // (z - 1). For example, a lot at x=10, w=6, z=20, d=4 with front 0 gives local (13,
            // 24). Any other front value leaves that axis at the lot's middle.
            case 0 -> l.z() + l.d();
            case 2 -> l.z() - 1;
            default -> l.z() + l.d() / 2;
        };
        return new BlockPos(c.originX() + x, c.floor() + 1, c.originZ() + z);
    }

    /** (x,z)에서 32칸 안의 가장 가까운 문, 없으면 {@code null}. */
    private static @Nullable BlockPos door(City c, int x, int z) {
        BlockPos best = null;
        // The strict comparison means a door exactly 32 blocks away is not found. Every lot is
        // scanned on each call.
        double bd = 32.0 * 32.0;
        for (CityPlanner.Lot l : c.layout().lots()) {
            BlockPos d = doorOf(c, l);
            double dd = (double) (d.getX() - x) * (d.getX() - x)
                    + (double) (d.getZ() - z) * (d.getZ() - z);
            if (dd < bd) { bd = dd; best = d; }
        }
        return best;
    }

    /** 반경 안, 플레이어들과 떨어진 포장 문간 — 대개 바라보는 쪽에서 고른다. */
    private static @Nullable BlockPos doorSpot(ServerLevel level, City c, List<ServerPlayer> players,
                                               ServerPlayer p, LifeRules.Crowd cr) {
        Vec3 look = p.getLookAngle();
        List<BlockPos> ahead = new ArrayList<>(), any = new ArrayList<>();
        for (CityPlanner.Lot l : c.layout().lots()) {
            BlockPos d = doorOf(c, l);
            // A door qualifies only if it is within crowd radius of the player, not within doorMin
            // of any player, and on a paved cell.
            if (!within(p, d.getX() + 0.5, d.getZ() + 0.5, cr.radius())) continue;
            if (near(players, d.getX(), d.getZ(), cr.doorMin())) continue;
            if (!StreetRoutes.paved(c.layout().at(d.getX() - c.originX(), d.getZ() - c.originZ()))) continue;
            any.add(d);
            // A positive horizontal dot product with the look vector means the door lies in front
            // of the player.
            if ((d.getX() - p.getX()) * look.x + (d.getZ() - p.getZ()) * look.z > 0) ahead.add(d);
        }
        // Doors in front are used three times in four when any exist. Otherwise a door is picked
        // from all qualifying ones.
        List<BlockPos> from = !ahead.isEmpty() && level.getRandom().nextInt(4) != 0 ? ahead : any;
        return from.isEmpty() ? null : from.get(level.getRandom().nextInt(from.size()));
    }

    /** 등 뒤 반경 안의 포장 자리, 플레이어들과 떨어진 곳 — 거기서 걸어온다. */
    private static @Nullable BlockPos behind(ServerLevel level, City c, List<ServerPlayer> players,
                                             ServerPlayer p, LifeRules.Crowd cr) {
        double yaw = Math.toRadians(p.getYRot());
        // Minecraft's horizontal facing is (-sin yaw, cos yaw), so (sin, -cos) points straight
        // behind the player.
        double bx = Math.sin(yaw), bz = -Math.cos(yaw);       // 눈 방향의 반대
        for (int i = 0; i < 8; i++) {
            // The distance runs from spawnMin up to one less than radius. For example, spawnMin 16
            // and radius 32 give 16–31. Max(1, …) keeps nextInt valid when radius is no more than
            // spawnMin.
            double dist = cr.spawnMin() + level.getRandom().nextInt(Math.max(1, cr.radius() - cr.spawnMin()));
            // The sideways offset is up to half the distance to either side, which spreads spawns
            // across a cone behind the player.
            double side = (level.getRandom().nextDouble() - 0.5) * dist;
            int x = (int) Math.floor(p.getX() + bx * dist - bz * side);
            int z = (int) Math.floor(p.getZ() + bz * dist + bx * side);
            if (!spot(c, players, p, x, z, cr)) continue;
            // The y is only a placeholder. spawn finds the real standing height with stand.
            return new BlockPos(x, c.floor() + 1, z);
        }
        return null;
    }

    private static boolean spot(City c, List<ServerPlayer> players, ServerPlayer p, int x, int z,
                                LifeRules.Crowd cr) {
        // A spot must be paved, within radius of this player, and more than spawnMin from every
        // player.
        if (!StreetRoutes.paved(c.layout().at(x - c.originX(), z - c.originZ()))) return false;
        if (!within(p, x + 0.5, z + 0.5, cr.radius())) return false;
        return !near(players, x, z, cr.spawnMin());
    }

    /** (x,z)에 설 자리(단단한 바닥 위로 두 칸이 빈 곳)의 y, 없으면 MIN_VALUE. */
    static int stand(ServerLevel level, int x, int z, int floor) {
        // An unloaded column reports no spot rather than loading the chunk.
        if (!Offscreen.loaded(level, x, z)) return Integer.MIN_VALUE;
        // Heights are tried outward from floor, upward first at each distance: for floor 64, that
        // is 64, 65, 63, 66, 62 and so on, 33 heights in all within ±16.
        for (int d = 0; d <= 16; d++)
            for (int sign : d == 0 ? new int[]{0} : new int[]{1, -1}) {
                int y = floor + sign * d;
                BlockState below = level.getBlockState(new BlockPos(x, y - 1, z));
                // The block below must be solid: not air, not fluid and with a collision shape.
                if (below.isAir() || !below.getFluidState().isEmpty()
                        || below.getCollisionShape(level, new BlockPos(x, y - 1, z)).isEmpty()) continue;
                // Two clear blocks are needed so a villager fits standing up.
                if (clear(level, x, y, z) && clear(level, x, y + 1, z)) return y;
            }
        return Integer.MIN_VALUE;
    }

    private static boolean clear(ServerLevel level, int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z);
        BlockState s = level.getBlockState(at);
        // Clear means no fluid and no collision shape, so plants and other non-colliding blocks
        // count as clear.
        return s.getFluidState().isEmpty() && s.getCollisionShape(level, at).isEmpty();
    }

    /** 맡은 몸의 이동 슬롯을 차지해, 싸울 대상이 없는 동안 다른 이동 목표를 막는다. */
    static final class HoldGoal extends Goal {
        private final SectVillager mob;
        /**
         * Takes the MOVE flag at priority 4 and does nothing while running, so other move goals
         * are held off and only navigation orders from walk move the body. Goal's default continue
         * test re-checks canUse, so the slot is released when a target appears or the body is no
         * longer in OWNER.
         */
        HoldGoal(SectVillager mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE)); }
        @Override public boolean canUse() { return mob.getTarget() == null && OWNER.containsKey(mob.getUUID()); }
    }

}
