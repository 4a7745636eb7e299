package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityDistrict;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.TangCity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Townsfolk of the Tang city's wards. They are spawned at their homes only
 * while a player is near a ward and discarded again once no player is.
 */
public final class TangFolk {
    public static final String TAG = "murimcraft.tang_folk";

    /** Distance in blocks from a ward's centre within which its folk are spawned. */
    public static final int EMBODY = 64;

    /* Bounds on how many homes of a ward get a resident. */
    public static final int MIN = 3;
    public static final int MAX = 9;

    /** At night only every fourth slot stays out. */
    static final int NIGHT_EVERY = 4;

    /** How long a resident keeps the same standing spot, in game ticks. */
    static final int DRIFT_TICKS = 1200;

    /** The door cell of a row house and the run of its frontage. */
    public record Home(int doorX, int doorZ, boolean alongX, int run0, int run1) {}

    /** Homes per ward, memoized per plan. */
    private static final Map<TangCity.Plan, Map<Long, List<Home>>> HOMES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /** Spawned folk per ward key, and the ward key of each spawned villager. */
    private static final Map<String, State> STATES = new HashMap<>();
    private static final Map<UUID, String> OWNER = new HashMap<>();

    /** The clock of the last step, used to date deaths, whose event carries no clock. */
    private static long lastClock;

    /** City key in the loss ledger. */
    static final String CITY = "tang";

    /** One ward's spawned villagers, each with its slot in the ward's homes. */
    private static final class State {
        final Map<UUID, Integer> bodies = new HashMap<>();
    }

    private TangFolk() {}

    /** A ward's homes, memoized per plan. */
    public static List<Home> homes(TangCity.Plan plan, int wi, int wj) {
        // The plan map is keyed by identity, so an equal but distinct plan is indexed anew rather
        // than sharing an entry.
        Map<Long, List<Home>> byWard = HOMES.computeIfAbsent(plan, TangFolk::index);
        return byWard.getOrDefault(wardKey(wi, wj), List.of());
    }

    private static Map<Long, List<Home>> index(TangCity.Plan plan) {
        Map<Long, List<TangCity.RowHouse>> houses = new HashMap<>();
        for (TangCity.RowHouse r : plan.rows()) {
            // Court houses are left out, so a ward made only of courts has no homes.
            if (!r.court()) houses.computeIfAbsent(wardKey(r.wi(), r.wj()),
                    k -> new ArrayList<>()).add(r);
        }
        Map<Long, List<Home>> out = new HashMap<>();
        for (var e : houses.entrySet()) {
            List<TangCity.RowHouse> list = e.getValue();
            TangCity.RowHouse first = list.get(0);
            TangCity.Ward ward = plan.ward(first.wi(), first.wj());
            // Wards without a plan entry and garden wards never get residents, even when they hold
            // row houses.
            if (ward == null || ward == TangCity.Ward.GARDEN) continue;
            int share = switch (ward) {
                case MARKET -> 40;
                case LEISURE -> 35;
                default -> 30;
            };
            // The count is a share of the ward's houses held between MIN and MAX, but never above
            // the number of houses; e.g. 12 market houses give 12*40/100 = 4, while 5 houses give
            // 1, raised to 3.
            int n = Math.min(list.size(), Math.clamp(list.size() * share / 100, MIN, MAX));
            /* The houses are picked along a stride coprime to the count, so the
             * chosen homes spread across the ward instead of bunching in one row. */
            long h = CityPlanner.mix(plan.centreX() ^ 0x7a6f01cL, first.wi(), first.wj());
            int size = list.size();
            int start = (int) Math.floorMod(h, (long) size);
            // The stride is raised until coprime with the count, so k*stride mod size visits n
            // distinct houses with no repeat; with 10 houses a stride of 4 becomes 7.
            int stride = 1 + (int) Math.floorMod(h >>> 20, (long) size);
            while (gcd(stride, size) != 1) stride++;
            ArrayList<Home> homes = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                // The product is taken as long so a large stride times k cannot overflow before
                // the modulo.
                homes.add(home(list.get((int) ((start + (long) k * stride) % size))));
            }
            out.put(e.getKey(), List.copyOf(homes));
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /** The door cell just outside the house's front, and the run of its frontage. */
    static Home home(TangCity.RowHouse r) {
        boolean alongX = r.front() == 0 || r.front() == 2;
        int x = switch (r.front()) {
            case 1 -> r.x0() - 1;
            case 3 -> r.x1() + 1;
            default -> (r.x0() + r.x1()) / 2;
        };
        int z = switch (r.front()) {
            case 0 -> r.z1() + 1;
            case 2 -> r.z0() - 1;
            default -> (r.z0() + r.z1()) / 2;
        };
        return new Home(x, z, alongX, alongX ? r.x0() : r.z0(), alongX ? r.x1() : r.z1());
    }

    /** Where slot {@code slot} stands now: a spot along the frontage, fixed for
     *  each {@link #DRIFT_TICKS} period and derived only from slot and clock. */
    public static int[] stand(Home home, int slot, long clock) {
        // Dividing the clock by DRIFT_TICKS keeps the spot fixed within each 1200-tick period;
        // floorDiv keeps a negative clock in its own period instead of rounding towards zero.
        long h = CityPlanner.mix(Math.floorDiv(clock, DRIFT_TICKS) * 31L + slot,
                home.doorX(), home.doorZ());
        // The spot is a cell of the frontage run, run0 to run1 inclusive, so a run of a single
        // cell always yields that cell.
        int along = home.run0() + (int) Math.floorMod(h, (long) (home.run1() - home.run0() + 1));
        return home.alongX() ? new int[] {along, home.doorZ()} : new int[] {home.doorX(), along};
    }

    /** Whether a slot is out: always by day, every {@link #NIGHT_EVERY}th at night. */
    public static boolean out(int slot, boolean night) {
        // At night only slots 0, 4, 8 and so on stay out; every other slot is folded by the next
        // step.
        return !night || slot % NIGHT_EVERY == 0;
    }

    /** The trades a ward's folk are given, taken from the matching district's crowd. */
    static VillageProfession[] trades(TangCity.Ward ward) {
        // Wards other than market, leisure and craft pass null to the crowd lookup.
        return DistrictLife.crowd(switch (ward) {
            case MARKET -> CityDistrict.MARKET;
            case LEISURE -> CityDistrict.ENTERTAINMENT;
            case CRAFT -> CityDistrict.CRAFT;
            default -> null;
        });
    }

    static long wardKey(int wi, int wj) {
        // The low word is masked so a negative wj does not sign-extend over wi's bits; e.g. wi 1
        // and wj -1 give 0x1_FFFFFFFF.
        return ((long) wi << 32) ^ (wj & 0xffffffffL);
    }

    public static void register() {
        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() {
                return "tang_folk";
            }

            @Override
            public void foldAll(MinecraftServer server) {
                for (State s : STATES.values()) for (UUID id : s.bodies.keySet()) {
                    Entity e = server.overworld().getEntity(id);
                    if (e != null) e.discard();
                }
                STATES.clear();
                OWNER.clear();
            }

            @Override
            public void onUnloaded(MinecraftServer server, Entity entity) {
                forget(entity.getUUID());
            }

            @Override
            public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
                return fromDisk && entity.getPersistentData().contains(TAG);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once a second, on tick 13 of each 20.
            if (e.getServer().getTickCount() % 20 != 13) return;
            tick(e.getServer().overworld());
        });
        /* A resident's death is recorded as a loss for its ward on the day of the last step. */
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Only deaths of villagers still mapped to a ward are counted; a folded or discarded
            // villager has already been removed from OWNER.
            if (!(e.getEntity().level() instanceof ServerLevel level)) return;
            String key = OWNER.get(e.getEntity().getUUID());
            if (key == null) return;
            forget(e.getEntity().getUUID());
            // The death event has no clock, so the day comes from the clock saved by the last
            // step.
            DistrictLosses.get(level.getServer()).passerBy(CITY, key,
                    CityHours.day(LifeRules.get().hours(), lastClock));
        });
    }

    /** Number of spawned folk in all wards. */
    public static int bodies() {
        return OWNER.size();
    }

    /** Number of spawned folk in one ward. */
    public static int bodies(int wi, int wj) {
        // State keys are the text "wi,wj", unlike the numeric keys of the homes index.
        var s = STATES.get(wi + "," + wj);
        return s == null ? 0 : s.bodies.size();
    }

    private static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return;
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            if (!STATES.isEmpty()) clear(level);
            return;
        }

        TangCity.Plan plan = TangCity.of(level.getSeed());
        // The city's half-size plus the fold distance bounds whether any player is near the city
        // at all; beyond it every ward is cleared.
        int reach = plan.half() + Offscreen.out(EMBODY);
        boolean any = false;
        for (ServerPlayer p : players) {
            if (Math.max(Math.abs(p.getBlockX() - plan.centreX()),
                    Math.abs(p.getBlockZ() - plan.centreZ())) <= reach) {
                any = true;
            }
        }
        if (!any) {
            if (!STATES.isEmpty()) clear(level);
            return;
        }

        step(level, plan, players, level.getOverworldClockTime());
    }

    /** One pass: folds wards no player is near, steers or folds spawned folk,
     *  and spawns missing folk in wards a player is close to. */
    public static void step(ServerLevel level, TangCity.Plan plan, List<ServerPlayer> players, long clock) {
        lastClock = clock;
        LifeRules.Hours hours = LifeRules.get().hours();
        boolean night = CityHours.night(hours, clock);
        long day = CityHours.day(hours, clock);

        int fold = Offscreen.out(EMBODY);

        /* Wards whose centre lies within fold range of any player. */
        LinkedHashSet<String> near = new LinkedHashSet<>();
        for (ServerPlayer p : players) {
            int wi = TangCity.wardOf(p.getBlockX() - plan.centreX());
            int wj = TangCity.wardOf(p.getBlockZ() - plan.centreZ());
            // The ward search spans enough 64-block wards around the player's own to cover the
            // full fold radius.
            int span = fold / 64 + 1;
            for (int a = wi - span; a <= wi + span; a++) for (int b = wj - span; b <= wj + span; b++) {
                double d = dist(p, plan.centreX() + a * 64,
                        plan.centreZ() + b * 64);
                if (d <= fold) near.add(a + "," + b);
            }
        }

        // Keys are copied first because wards are removed from STATES while iterating.
        for (String key : List.copyOf(STATES.keySet())) if (!near.contains(key)) {
            for (UUID id : List.copyOf(STATES.remove(key).bodies.keySet())) fold(level, id);
        }

        DistrictLosses losses = DistrictLosses.get(level.getServer());
        for (String key : near) {
            int comma = key.indexOf(',');
            int wi = Integer.parseInt(key.substring(0, comma));
            int wj = Integer.parseInt(key.substring(comma + 1));

            List<Home> homes = homes(plan, wi, wj);
            if (homes.isEmpty()) continue;
            TangCity.Ward ward = plan.ward(wi, wj);
            int mx = plan.centreX() + wi * 64;
            int mz = plan.centreZ() + wj * 64;
            /* Only wards within EMBODY of a player get new folk; the others in
             * range just keep the ones they have. */
            boolean embody = false;
            for (ServerPlayer p : players) {
                if (dist(p, mx, mz) <= EMBODY) embody = true;
            }

            State state = STATES.computeIfAbsent(key, k -> new State());
            /* Dead residents take the highest slots out of the ward. */
            int alive = homes.size() - losses.crowdDead(CITY, key, day);
            boolean[] live = new boolean[homes.size()];
            for (var e : List.copyOf(state.bodies.entrySet())) {
                int slot = e.getValue();
                // A villager that is gone or dead is only forgotten; no loss is recorded here.
                if (!(level.getEntity(e.getKey()) instanceof SectVillager v) || !v.isAlive()) {
                    forget(e.getKey());
                    continue;
                }
                if (!out(slot, night) || slot >= alive) {
                    fold(level, e.getKey());
                    continue;
                }
                live[slot] = true;
                int[] at = stand(homes.get(slot), slot, clock);
                // The villager is steered only when its standing spot is loaded and has a
                // standable height, and only once its current path is done.
                if (!Offscreen.loaded(level, at[0], at[1])) continue;
                int y = DistrictLife.stand(level, at[0], at[1],
                        Offscreen.ground(level, at[0], at[1], v.getBlockY()));
                if (y == Integer.MIN_VALUE) continue;
                if (v.getNavigation().isDone()) {
                    v.getNavigation().moveTo(at[0] + 0.5, y, at[1] + 0.5, 0.6);
                }
            }
            if (!embody) continue;
            VillageProfession[] trades = trades(ward);
            // Missing slots are spawned only in wards within EMBODY; wards only within fold range
            // keep their folk but gain none.
            for (int slot = 0; slot < Math.min(alive, homes.size()); slot++) if (!live[slot] && out(slot, night)) {
                int[] at = stand(homes.get(slot), slot, clock);
                spawn(level, state, key, slot, at[0], at[1], trades[slot % trades.length]);
            }
        }
    }

    private static void spawn(ServerLevel level, State state, String key, int slot, int x, int z,
            VillageProfession trade) {
        if (!Offscreen.embodiable(level, x, z)) return;
        int y = DistrictLife.stand(level, x, z, Offscreen.ground(level, x, z, level.getSeaLevel()));
        if (y == Integer.MIN_VALUE) return;
        SectVillager mob = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (mob == null) return;
        BlockPos at = new BlockPos(x, y, z);
        mob.snapTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        mob.setSect(TangClan.SECT);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        mob.setProfession(trade);
        /* Cleared after finalizeSpawn, which may have assigned a home. */
        mob.clearHome();
        // The tag records ward key and slot, and its presence marks the entity as an orphan when
        // it is loaded from disk.
        mob.getPersistentData().putString(TAG, key + "|" + slot);
        mob.goalSelector.addGoal(4, new Hold(mob));
        // The villager is recorded only after it was added, so a failed add leaves no entry to
        // fold.
        if (!level.addFreshEntity(mob)) return;
        state.bodies.put(mob.getUUID(), slot);
        OWNER.put(mob.getUUID(), key);
    }

    /** Discards every spawned resident and forgets all wards. */
    public static void clear(ServerLevel level) {
        for (State s : STATES.values()) for (UUID id : List.copyOf(s.bodies.keySet())) {
            Entity e = level.getEntity(id);
            if (e != null) e.discard();
        }
        STATES.clear();
        OWNER.clear();
    }

    private static double dist(ServerPlayer player, int x, int z) {
        double dx = player.getX() - x;
        double dz = player.getZ() - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void fold(ServerLevel level, UUID id) {
        // Forgetting first keeps the ward maps consistent even when the entity is no longer
        // present in the level.
        forget(id);
        Entity entity = level.getEntity(id);
        if (entity != null) entity.discard();
    }

    private static void forget(UUID id) {
        String key = OWNER.remove(id);
        if (key == null) return;
        State state = STATES.get(key);
        if (state != null) state.bodies.remove(id);
    }

    /** Claims the move flag while the villager belongs to this system and has
     *  no target, keeping lower-priority movement goals from running. */
    private static final class Hold extends Goal {
        private final SectVillager mob;

        Hold(SectVillager mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // The goal lets go as soon as the villager has a target or is forgotten, so combat and
            // normal movement resume.
            return mob.getTarget() == null && OWNER.containsKey(mob.getUUID());
        }
    }
}
