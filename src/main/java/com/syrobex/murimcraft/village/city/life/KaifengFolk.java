package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.KaifengLots;
import com.syrobex.murimcraft.village.city.KaifengOuter;
import com.syrobex.murimcraft.village.city.KaifengRooms;
import com.syrobex.murimcraft.village.city.KaifengTerrain;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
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
 * The people of the simulated quarters, given bodies near players.
 *
 * <p>A body that nothing answers for is {@link Offscreen offscreen footprint}: it folds away and
 * its slot stays. Bodies are budgeted per player and per city besides.
 */
public final class KaifengFolk {

    /**
     * Marks a body as belonging to this system; the value is "cityKey|slotKey", and any tagged
     * body loaded from disk is treated as an orphan.
     */
    public static final String TAG = "murimcraft.kaifeng_folk";
    /**
     * Radius in blocks within which a slot near a player may be given a body; slots further out
     * but inside Offscreen.out(EMBODY) are only kept, not spawned.
     */
    public static final int EMBODY = 64;
    /**
     * Most bodies spawned on behalf of one player in a single step; counted per candidate, so
     * slots already standing still use up the allowance.
     */
    public static final int CAP = 36;
    /**
     * Hard ceiling on bodies per city; spawning stops once the map of bodies reaches it.
     */
    public static final int CITY_CAP = 120;
    /** The most infill rooms of one lot that each send a resident into the street. */
    private static final int RESIDENTS_PER_LOT = 3;

    private KaifengFolk() {
    }

    public enum Role {
        /** Sleeps in an infill room; out of its door by day, home by night. */
        RESIDENT,
        /** Keeps a public lot by day. */
        KEEPER,
        /** Stands at a roadside stall pitch. */
        TRADER
    }

    /**
     * One standing place. A resident has a room (home) and a stool (day); a trader's home is its
     * pitch. {@code alt} is a second stool to stop a crowd stacking on one point.
     */
    record Slot(String key, Role role, VillageProfession trade,
                int dayX, int dayZ, int altX, int altZ, int homeX, int homeZ) {
    }

    /**
     * One population per city, keyed by "originX,originZ"; lives only in memory, so a restart
     * starts empty.
     */
    private static final Map<String, State> STATES = new HashMap<>();

    /**
     * bodies and owner are inverse maps (slot key to UUID and back) and must be changed together,
     * which forget() and spawn() do.
     */
    private static final class State {
        final Map<String, UUID> bodies = new HashMap<>();
        final Map<UUID, String> owner = new HashMap<>();
        /**
         * Slot key to the day number on which its body died; cleared of other days at the start of
         * each step.
         */
        final Map<String, Long> down = new HashMap<>();
        /** The slots of the last step, read by the census. */
        Map<String, Slot> slots = new HashMap<>();
        /**
         * Long.MIN_VALUE until the first step, so a death before then stamps a day no step will
         * match.
         */
        long day = Long.MIN_VALUE;
    }

    public static void register() {
        // Offscreen folds and orphan-checks these bodies alongside the other offscreen systems.
        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() {
                return "kaifeng_folk";
            }

            @Override
            public void foldAll(MinecraftServer server) {
                // Discards every body in every city and drops all state, so nothing survives into
                // the saved world.
                for (State state : STATES.values()) {
                    for (UUID id : state.bodies.values()) {
                        Entity e = server.overworld().getEntity(id);
                        if (e != null) {
                            e.discard();
                        }
                    }
                }
                STATES.clear();
            }

            @Override
            public void onUnloaded(MinecraftServer server, Entity entity) {
                for (State state : STATES.values()) {
                    // An unloaded body is only forgotten, not discarded; its slot becomes free to
                    // spawn again on a later step.
                    forget(state, entity.getUUID());
                }
            }

            @Override
            public boolean orphan(MinecraftServer server,
                                  Entity entity, boolean fromDisk) {
                // A tagged body read back from disk belongs to no live slot.
                return fromDisk && entity.getPersistentData().contains(TAG);
            }
        });

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once a second, offset to tick 13 of each 20, presumably to spread work across
            // ticks.
            if (e.getServer().getTickCount() % 20 == 13) {
                tick(e.getServer().overworld());
            }
        });

        // Any living death is checked against every city's owners; non-townsfolk find no key and
        // are skipped.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            Level world = e.getEntity().level();
            if (!(world instanceof ServerLevel level)) {
                return;
            }
            UUID id = e.getEntity().getUUID();
            for (State state : STATES.values()) {
                String key = state.owner.get(id);
                if (key == null) {
                    continue;
                }
                // A slain body's slot stays empty for the rest of the day.
                state.down.put(key, state.day);
                forget(state, id);
            }
        });
    }

    private static void tick(ServerLevel level) {
        long seed = level.getSeed();
        int ox = KaifengLayout.originX(seed);
        int oz = KaifengLayout.originZ(seed);

        List<ServerPlayer> in = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) {
                continue;
            }
            if (KaifengLayout.inCity(seed, p.getBlockX(), p.getBlockZ())) {
                in.add(p);
            }
        }
        String key = ox + "," + oz;
        // With no non-spectator player inside the city the whole population is discarded and its
        // state removed.
        if (in.isEmpty()) {
            if (STATES.containsKey(key)) {
                clear(level, key);
            }
            return;
        }
        // Always passes the overworld clock; a state is only built once a player is inside the
        // city.
        step(level, ox, oz, KaifengTerrain.floor(level), in, level.getOverworldClockTime());
    }

    /**
     * One pass. Each body decides where it *should* be, then is satisfied toward that place or
     * folded once.
     */
    public static void step(ServerLevel level, int ox, int oz, int floor,
                            List<ServerPlayer> players, long clock) {
        String cityKey = ox + "," + oz;
        State state = STATES.computeIfAbsent(cityKey, k -> new State());

        LifeRules.Hours hours = LifeRules.get().hours();
        boolean night = CityHours.night(hours, clock);
        long day = CityHours.day(hours, clock);

        // Slots that fell on an earlier day may be embodied again.
        state.down.values().removeIf(stamp -> stamp != day);
        state.day = day;

        // The keep radius, larger than EMBODY by whatever Offscreen.out adds, so bodies do not
        // flicker at the edge.
        int out = Offscreen.out(EMBODY);
        Set<String> keep = new HashSet<>();
        Map<String, Slot> seen = new HashMap<>();
        List<Object[]> candidates = new ArrayList<>();
        Map<ServerPlayer, Integer> perPlayer = new HashMap<>();

        // Pass one: which slots matter at all, and which are near enough to embody.
        for (ServerPlayer player : players) {
            int lx = player.getBlockX() - ox;
            int lz = player.getBlockZ() - oz;
            // A slot near several players is listed once per player; seen keeps its first copy,
            // candidates hold one entry per player.
            for (Slot s : near(lx, lz, out)) {
                seen.putIfAbsent(s.key(), s);
                int[] at = anchor(s, night);
                // Distance is measured to the anchor (day stool or home), not to a body's current
                // spot.
                double d = Math.hypot(at[0] - lx, at[1] - lz);
                if (d > out) {
                    continue;
                }
                keep.add(s.key());
                if (d <= EMBODY) {
                    candidates.add(new Object[]{s, d, player});
                }
            }
        }

        // Pass two: keep, walk, or fold what is already standing.
        for (var entry : List.copyOf(state.bodies.entrySet())) {
            Entity e = level.getEntity(entry.getValue());
            if (!(e instanceof SectVillager v) || !v.isAlive()) {
                forget(state, entry.getValue());
                continue;
            }
            Slot s = seen.get(entry.getKey());
            if (s == null || !keep.contains(entry.getKey())) {
                fold(level, state, entry.getValue());
                continue;
            }
            int[] target = target(s, night, clock);
            int wx = ox + target[0];
            int wz = oz + target[1];
            double dx = (v.getX() - (wx + 0.5));
            double dz = (v.getZ() - (wz + 0.5));
            // Within 1.5 blocks of the target centre counts as arrived (1.5² = 2.25).
            boolean there = dx * dx + dz * dz < 2.25;
            if (night && s.role() == Role.KEEPER && there) {
                // A keeper who has reached his door at night goes home.
                fold(level, state, entry.getValue());
                continue;
            }
            if (!there && v.getNavigation().isDone()
                    && Offscreen.loaded(level, wx, wz)) {
                // Repath only once the last leg is done.
                int y = DistrictLife.stand(level, wx, wz, guess(floor, target[0], target[1]));
                // Integer.MIN_VALUE from stand() means no standing spot was found; the body then
                // waits for the next step.
                if (y != Integer.MIN_VALUE) {
                    v.getNavigation().moveTo(wx + 0.5, y, wz + 0.5, 0.55D);
                }
            }

        }

        // Pass three: embody blocks outward. Nearest per player, capped per city.
        state.slots = seen;
        // Nearest first, so the caps cut off the furthest slots.
        candidates.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        for (Object[] c : candidates) {
            if (state.bodies.size() >= CITY_CAP) {
                break;
            }
            Slot s = (Slot) c[0];
            ServerPlayer player = (ServerPlayer) c[2];
            // Fallen slots stay empty until the next day.
            if (state.down.containsKey(s.key())) {
                continue;
            }
            if (night && s.role() == Role.KEEPER) {
                continue;
            }
            // Counted before the duplicate check, so a slot already standing still uses up one of
            // the player's CAP places.
            int n = perPlayer.merge(player, 1, Integer::sum);
            if (state.bodies.containsKey(s.key()) || n > CAP) {
                continue;
            }
            // A body spawned at night appears at home; by day at whichever stool is current.
            int[] at = night ? new int[]{s.homeX(), s.homeZ()} : target(s, false, clock);
            spawn(level, state, cityKey, s, ox + at[0], oz + at[1], guess(floor, at[0], at[1]));
        }
    }

    /** Where a body stands when nobody is looking. */
    private static int[] anchor(Slot s, boolean night) {
        return night ? new int[]{s.homeX(), s.homeZ()} : new int[]{s.dayX(), s.dayZ()};
    }

    /**
     * Night: home. Day: the stool and its alternative take turns every 600 ticks, offset per slot.
     */
    private static int[] target(Slot s, boolean night, long clock) {
        if (night) {
            return new int[]{s.homeX(), s.homeZ()};
        }
        // Each slot's phase is shifted by its hash, so neighbours do not all switch stools at
        // once. Example: hash offset 100 and clock 500 give phase 1, so the alt stool is used.
        long phase = Math.floorDiv(clock + Math.floorMod(s.key().hashCode(), 600), 600);
        return Math.floorMod(phase, 2) == 0
                ? new int[]{s.dayX(), s.dayZ()} : new int[]{s.altX(), s.altZ()};
    }

    private static int guess(int floor, int lx, int lz) {
        // A first guess at standing height; stand() overrules it.
        return floor + 1 + KaifengOuter.hill(lx, lz);
    }

    // ---------------- the seats

    /**
     * Every standing place near a point, in square-local coordinates.
     *
     * <p>Enumerated from {@link KaifengLots}, which already knows which buildings are infill and
     * which are public.
     */
    static List<Slot> near(int lx, int lz, int r) {
        // Coordinates are local to the city origin; callers add ox and oz to get world blocks.
        List<Slot> out = new ArrayList<>();

        // Residents and keepers, lot by lot on a 24-block grid.
        int pitch = 24;
        // floorDiv keeps negative local coordinates in the right cell; lx=-1 with pitch 24 gives
        // cell -1.
        int gx0 = Math.floorDiv(lx - r, pitch);
        int gx1 = Math.floorDiv(lx + r, pitch);
        int gz0 = Math.floorDiv(lz - r, pitch);
        int gz1 = Math.floorDiv(lz + r, pitch);
        for (int gx = gx0; gx <= gx1; gx++) {
            for (int gz = gz0; gz <= gz1; gz++) {
                lot(out, gx, gz);
            }
        }

        // Traders: two pitches a stall, at a quarter and three quarters of its depth.
        for (int n = 0; n < KaifengLots.STALLS.size(); n++) {
            KaifengLots.Plot p = KaifengLots.STALLS.get(n);
            // Stalls are filtered loosely by their corner, with 20 blocks of slack, and not by
            // exact distance.
            if (Math.abs(p.x0() - lx) > r + 20 || Math.abs(p.z0() - lz) > r + 20) {
                continue;
            }
            for (int k = 0; k < 2; k++) {
                // With depth 8, the pitches fall at 2 and 6, and the alt stools at 4 and 4.
                int along = k == 0 ? p.d() / 4 : 3 * p.d() / 4;
                int[] stall = door(p, along);
                int[] alt = door(p, along + (k == 0 ? 2 : -2));
                out.add(new Slot("s" + n + "." + k, Role.TRADER,
                        VillageProfession.MERCHANT,
                        stall[0], stall[1], alt[0], alt[1], stall[0], stall[1]));
            }
        }
        return out;
    }

    /** Walk one lot and write its seats: residents of its first infill rooms and one keeper. */
    static void lot(List<Slot> out, int gx, int gz) {
        KaifengLots.Plan plan = KaifengLots.plan(gx, gz);
        // Unbuilt and ruined lots have no seats.
        if (!plan.built() || plan.ruin()) {
            return;
        }
        for (int n = 0; n < Math.min(RESIDENTS_PER_LOT, plan.infill().size()); n++) {
            int[] box = plan.infill().get(n);
            // A room faces across its long axis; a "high" room opens on the lot's far edge.
            boolean alongX = box[2] - box[0] >= box[3] - box[1];
            boolean high = alongX ? box[3] == plan.z1() : box[2] == plan.x1();
            int across = alongX ? box[3] - box[1] + 1 : box[2] - box[0] + 1;
            int len = alongX ? box[2] - box[0] + 1 : box[3] - box[1] + 1;
            int half = len / 2;
            // Home lies one block inside the room's wall, door just outside it, alt two blocks
            // further out; which side depends on high.
            int[] home = local(box, alongX, high ? across - 2 : 1, half);
            int[] door = local(box, alongX, high ? across : -1, half);
            // A second stool further out and to one side, so tenants do not stack on one block.
            int[] alt = local(box, alongX, high ? across + 2 : -3,
                    half + (Math.floorMod(gx + gz + n, 2) == 0 ? 2 : -2));
            out.add(new Slot(gx + "," + gz + ".r" + n, Role.RESIDENT,
                    trade(KaifengRooms.kind(box), gx + gz + n),
                    door[0], door[1], alt[0], alt[1], home[0], home[1]));
        }

        // A public lot's keeper: one per lot, beside its door.
        if (!plan.plots().isEmpty()) {
            // Only the first public plot of a lot gets a keeper.
            KaifengLots.Plot p = plan.plots().getFirst();
            boolean ns = p.door() == Direction.NORTH || p.door() == Direction.SOUTH;
            int[] door = door(p, (ns ? p.w() : p.d()) / 2);
            int[] spot = door(p, (ns ? p.w() : p.d()) / 2 + 2);
            // A keeper's day stool is two blocks past the door; the door doubles as alt and home,
            // so at night he walks to it and is folded.
            out.add(new Slot(gx + "," + gz + ".k", Role.KEEPER, keeper(p.template()),
                    spot[0], spot[1], door[0], door[1], door[0], door[1]));
        }
    }

    /** The block just outside a plot's door side, `along` blocks from its corner. */
    private static int[] door(KaifengLots.Plot p, int along) {
        return switch (p.door()) {
            case NORTH -> new int[]{p.x0() + along, p.z0() - 1};
            case SOUTH -> new int[]{p.x0() + along, p.z0() + p.d()};
            case EAST -> new int[]{p.x0() + p.w(), p.z0() + along};
            // WEST and any other direction land on the west side.
            default -> new int[]{p.x0() - 1, p.z0() + along};
        };
    }

    /** A position `u` across and `v` along a room's long axis. */
    private static int[] local(int[] box, boolean alongX, int u, int v) {
        return alongX ? new int[]{box[0] + v, box[1] + u} : new int[]{box[0] + u, box[1] + v};
    }

    /** What a room's resident does for a living, from the room's kind. */
    private static VillageProfession trade(KaifengRooms.Kind kind, int h) {
        return switch (kind) {
            case SHOP -> VillageProfession.MERCHANT;
            case TEAHOUSE, INN -> VillageProfession.TAVERN_KEEPER;
            case FORGE -> VillageProfession.BLACKSMITH;
            case WORKSHOP -> Math.floorMod(h, 2) == 0
                    ? VillageProfession.CARPENTER : VillageProfession.WEAVER;
            case SHRINE -> VillageProfession.HERBALIST;
            case POOR -> VillageProfession.BEGGAR;
            case HOME -> switch (Math.floorMod(h, 4)) {
                case 0 -> VillageProfession.PORTER;
                case 1 -> VillageProfession.WEAVER;
                case 2 -> VillageProfession.BAKER;
                default -> VillageProfession.FARMER;
            };
        };
    }

    /** The trade of a public lot's keeper, from its template path. */
    private static VillageProfession keeper(String template) {
        // Drops everything up to the first '/'; a template without one is matched whole.
        String path = template.substring(template.indexOf('/') + 1);
        if (path.startsWith("market") || path.startsWith("caravanserai")) {
            return VillageProfession.MERCHANT;
        }
        if (path.startsWith("craft")) {
            return VillageProfession.CARPENTER;
        }
        if (path.startsWith("entertainment")) {
            return VillageProfession.TAVERN_KEEPER;
        }
        if (path.startsWith("temple") || path.startsWith("academy")) {
            return VillageProfession.HERBALIST;
        }
        if (path.startsWith("canal")) {
            return VillageProfession.FISHERMAN;
        }
        return path.startsWith("slum") ? VillageProfession.BEGGAR : VillageProfession.PORTER;
    }

    // ---------------- the body

    private static void spawn(ServerLevel level, State state, String cityKey,
                              Slot s, int x, int z, int guess) {
        // Spawning is skipped quietly when the spot cannot hold a body or has no stand height; the
        // slot is tried again next step.
        if (!Offscreen.embodiable(level, x, z)) {
            return;
        }
        int y = DistrictLife.stand(level, x, z, guess);
        if (y == Integer.MIN_VALUE) {
            return;
        }
        SectVillager mob = MurimVillages.VILLAGER.get().create(level,
                EntitySpawnReason.EVENT);
        if (mob == null) {
            return;
        }
        BlockPos at = new BlockPos(x, y, z);
        // Position is set before finalizeSpawn so spawn setup sees the final location.
        mob.snapTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        mob.setSect(Identifier.fromNamespaceAndPath("murimcraft", "righteous"));
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
        mob.setProfession(s.trade());
        // Their movement comes from their slot, not from a home ward.
        mob.clearHome();
        mob.getPersistentData().putString(TAG, cityKey + "|" + s.key());
        // The goal holds the state it was made with; once the slot is forgotten canUse fails and
        // the villager's own movement goals resume.
        mob.goalSelector.addGoal(4, new Hold(mob, state));
        // Bookkeeping only after a successful add, so a refused entity leaves no owner entry.
        if (!level.addFreshEntity(mob)) {
            return;
        }
        state.bodies.put(s.key(), mob.getUUID());
        state.owner.put(mob.getUUID(), s.key());
    }

    /**
     * Forget first so the map no longer points at a body being discarded.
     */
    private static void fold(ServerLevel level, State state, UUID id) {
        forget(state, id);
        Entity e = level.getEntity(id);
        if (e != null) {
            e.discard();
        }
    }

    private static void forget(State state, UUID id) {
        String key = state.owner.remove(id);
        if (key != null) {
            state.bodies.remove(key);
        }
    }

    /** Forget a population and discard its bodies. */
    public static void clear(ServerLevel level, String cityKey) {
        State state = STATES.remove(cityKey);
        if (state == null) {
            return;
        }
        // A copy is iterated, though the state is already detached from STATES.
        for (UUID id : List.copyOf(state.bodies.values())) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
    }

    /** Is this slot currently embodied. */
    public static boolean standing(String cityKey, String slot) {
        State state = STATES.get(cityKey);
        return state != null && state.bodies.containsKey(slot);
    }

    public static Map<Role, Integer> census(String cityKey) {
        Map<Role, Integer> out = new EnumMap<>(Role.class);
        State state = STATES.get(cityKey);
        if (state == null) {
            return out;
        }
        for (String key : state.bodies.keySet()) {
            // Slots come from the last step; a body whose slot was not seen then is not counted.
            Slot s = state.slots.get(key);
            if (s != null) {
                out.merge(s.role(), 1, Integer::sum);
            }
        }
        return out;
    }

    /**
     * Holds the MOVE flag for an owned townsperson with no target, so other movement goals stay
     * idle while the slot steers the body.
     */
    private static final class Hold extends Goal {
        private final SectVillager mob;
        private final State state;

        Hold(SectVillager mob, State state) {
            this.mob = mob;
            this.state = state;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Stands down while the villager has a target, so combat movement takes over.
            return mob.getTarget() == null && state.owner.containsKey(mob.getUUID());
        }
    }

}
