package com.syrobex.murimcraft.village.city.fronts;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.tang.TangClan;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Embodies city fronts near players: branch tenders and hideout keepers are
 * spawned by the door, a template's own residents are sorted once, and every
 * body is discarded again once no player is near it.
 */
public final class FrontLife {
    private FrontLife() {}

    /** Persistent-data key on a spawned body: {@code frontKey|kind|owner} (owner = sect id or role). */
    public static final String TAG = "murimcraft.front";
    /** Persistent-data key on a template merchant adopted as a hideout's keeper (value = front key). */
    public static final String KEEPER = "murimcraft.front_keeper";
    /** City role given to a branch's first body. */
    public static final String STEWARD = "branch_steward";

    /** Deaths per front key for one day: {@code [day, count]}. They lower that day's head count. */
    private static final Map<String, long[]> LOSSES = new HashMap<>();

    /** Fronts whose template residents have already been sorted. */
    private static final Set<String> SORTED = new HashSet<>();

    /** Fronts whose template merchant was adopted as keeper; they spawn no bodies. */
    private static final java.util.Set<String> ADOPTED = new java.util.HashSet<>();
    /** Spawned bodies per front key. */
    private static final Map<String, List<UUID>> LIVE = new HashMap<>();

    /** Spawned body → its spot index within its front. */
    private static final Map<UUID, Integer> INDEX = new HashMap<>();

    /** Spawned body → its front key. */
    private static final Map<UUID, String> OWNER = new HashMap<>();

    public static void register() {
        Offscreen.register(new OffscreenSystem() {
            @Override public String id() { return "city_fronts"; }
            @Override public void foldAll(MinecraftServer server) {
                for (UUID id : OWNER.keySet()) {
                    Entity e = server.overworld().getEntity(id);
                    if (e != null) e.discard();
                }
                LIVE.clear(); OWNER.clear(); SORTED.clear(); ADOPTED.clear(); INDEX.clear();
            }
            @Override public void onUnloaded(MinecraftServer server, Entity entity) { forget(entity.getUUID()); }
            @Override public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
                return fromDisk && entity.getPersistentData().contains(TAG);
            }
        });
        // Count a death against its front for the day, whoever caused it.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            String key = OWNER.get(e.getEntity().getUUID());
            if (key == null) return;
            // A day is 24000 game ticks; a count from an earlier day is reset before this death is
            // added.
            long day = e.getEntity().level().getGameTime() / 24_000L;
            long[] l = LOSSES.computeIfAbsent(key, k -> new long[] {day, 0});
            if (l[0] != day) { l[0] = day; l[1] = 0; }
            l[1]++;
            forget(e.getEntity().getUUID());
        });
        // Once a second.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs on tick 13 of every 20, about once a second.
            if (e.getServer().getTickCount() % 20 == 13) tick(e.getServer().overworld());
        });
    }

    /** The front key this entity belongs to, or null for anyone else. */
    @Nullable public static String front(Entity e) {
        CompoundTag data = e.getPersistentData();
        String k = data.getStringOr(KEEPER, "");
        if (!k.isEmpty()) return k;
        String t = data.getStringOr(TAG, "");
        int bar = t.indexOf('|');
        return bar < 0 ? null : t.substring(0, bar);
    }

    public static boolean keeper(Entity e) {
        return !e.getPersistentData().getStringOr(KEEPER, "").isEmpty()
                || e.getPersistentData().getStringOr(TAG, "").contains("|hideout|");
    }

    public static boolean branch(Entity e) {
        return e.getPersistentData().getStringOr(TAG, "").contains("|branch|");
    }

    // ---- embodiment ----

    static void tick(ServerLevel level) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty() || !CityFronts.cities(level)) {
            // Nobody to see them: fold whatever is still standing.
            if (!OWNER.isEmpty()) foldFar(level, List.of());
            return;
        }
        // Each front once, however many players are near it.
        Map<String, CityFronts.Front> wanted = new HashMap<>();
        for (ServerPlayer p : players)
            for (CityFronts.Front f : CityFronts.near(level, p.getBlockX(), p.getBlockZ(), 64))
                wanted.putIfAbsent(f.key(), f);
        for (CityFronts.Front f : wanted.values()) embody(level, f);
        // Fronts are embodied at 64 but folded only past 80, so a body near the edge does not
        // flicker in and out.
        foldFar(level, players);
    }

    /** Forgets and discards every body farther than 80 blocks from all players. */
    private static void foldFar(ServerLevel level, List<ServerPlayer> players) {
        final int out = 80;
        for (UUID id : new ArrayList<>(OWNER.keySet())) {
            Entity e = level.getEntity(id);
            // An entity no longer in the level is only forgotten; there is nothing to discard.
            if (e == null) { forget(id); continue; }
            boolean near = false;
            for (ServerPlayer p : players) {
                // Compared squared: 80 blocks is 6400.
                if (p.distanceToSqr(e) <= (double) out * out) { near = true; break; }
            }
            if (!near) { forget(id); e.discard(); }
        }
    }

    /** Drops a body from the bookkeeping without touching the entity. */
    private static void forget(UUID id) {
        String key = OWNER.remove(id);
        INDEX.remove(id);
        if (key == null) return;
        List<UUID> list = LIVE.get(key);
        if (list != null) { list.remove(id); if (list.isEmpty()) LIVE.remove(key); }
    }

    static void embody(ServerLevel level, CityFronts.Front f) {
        if (!Offscreen.embodiable(level, f.centreX(), f.centreZ())) return;
        // A template's own residents are sorted once; if its merchant became the
        // keeper, the front spawns nobody.
        if (f.floor() != Integer.MIN_VALUE && !SORTED.contains(f.key())
                && sortTemplateResidents(level, f)) ADOPTED.add(f.key());
        if (ADOPTED.contains(f.key())) return;
        int have = LIVE.getOrDefault(f.key(), List.of()).size();
        // Today's deaths lower the head count; it is back to full the next day.
        long day = level.getGameTime() / 24_000L;
        long[] l = LOSSES.get(f.key());
        // Only deaths from the current day count; yesterday's losses are ignored, so the front
        // refills.
        int dead = l != null && l[0] == day ? (int) l[1] : 0;
        int want = f.people() - dead;
        if (have >= want) return;
        List<BlockPos> spots = spots(level, f);
        // Bodies fill the free indices, lowest first, so body i keeps its spot and its seeded
        // facing and realm; fewer spots than people caps the count.
        Set<Integer> taken = new HashSet<>();
        for (UUID id : LIVE.getOrDefault(f.key(), List.of())) taken.add(INDEX.get(id));
        for (int i = 0; have < want && i < spots.size(); i++) {
            if (taken.contains(i)) continue;
            SectVillager mob = stand(level, f, i, spots.get(i));
            // One failed spawn stops this pass; the next tick tries again.
            if (mob == null) return;
            LIVE.computeIfAbsent(f.key(), k -> new ArrayList<>()).add(mob.getUUID());
            OWNER.put(mob.getUUID(), f.key());
            INDEX.put(mob.getUUID(), i);
            have++;
        }
    }

    /** Sorts the untagged, unnamed residents inside the building: a hideout adopts its
     *  first merchant as keeper, a branch discards everyone who is not a keeper.
     *  Returns whether a keeper was adopted. */
    private static boolean sortTemplateResidents(ServerLevel level, CityFronts.Front f) {
        // Marked sorted first, so even a failing sort never runs twice until a fold clears the
        // set.
        SORTED.add(f.key()); // once, whatever the outcome
        // The box reaches 6 below and 14 above the floor, and max edges get +1 to cover the whole
        // last block.
        AABB box = new AABB(f.box()[0], f.floor() - 6, f.box()[1], f.box()[2] + 1, f.floor() + 14, f.box()[3] + 1);
        boolean adopted = false;
        for (var v : level.getEntitiesOfClass(SectVillager.class, box, candidate ->
                candidate.getPersistentData().getStringOr(TAG, "").isEmpty() && !candidate.hasCustomName())) {
            if (f.kind() == CityFronts.Kind.HIDEOUT) {
                if (!adopted && v.profession() == VillageProfession.MERCHANT) {
                    v.getPersistentData().putString(KEEPER, f.key());
                    adopted = true;
                }
            } else if (v.getPersistentData().getStringOr(KEEPER, "").isEmpty()) v.discard();
        }
        return adopted;
    }

    /** Spawns body {@code i} of a front at {@code at}, or returns null if it could not. */
    @Nullable
    private static SectVillager stand(ServerLevel level, CityFronts.Front f, int i, BlockPos at) {
        boolean branch = f.kind() == CityFronts.Kind.BRANCH;
        SectVillager mob = (SectVillager) ((EntityType<?>) (branch ? MurimVillages.WARRIOR : MurimVillages.VILLAGER)
                .get()).create(level, EntitySpawnReason.EVENT);
        if (mob == null) return null;
        // Facing derives from the seed, so the same body faces the same way each time.
        long h = CityFronts.mix(level.getSeed(), f.key().hashCode(), i);
        // Yaw is floorMod of the hash by 360, always 0..359 degrees.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, (float) Math.floorMod(h, 360), 0);
        if (branch && f.sect() != null) mob.setSect(f.sect());
        // A hideout belongs to the Tang clan in the Tang city, to the alliance elsewhere.
        if (!branch) mob.setSect("tang".equals(f.city())
                ? TangClan.SECT
                : MurimAlliance.ID);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        if (branch) {
            mob.setProfession(VillageProfession.MARTIAL_ARTIST);
            // The first body is the steward at the top realm; the rest draw a realm from the rules.
            if (i == 0) mob.setCityRole(STEWARD); else mob.setRank("");
            FrontRules.Branch rules = FrontRules.get().branch();
            int lo = rules.realm().get(0), hi = Math.max(lo, rules.realm().get(1));
            MobCultivation.apply(mob, new MobRealm(
                    i == 0 ? hi : lo + Math.floorMod(h >>> 9, hi - lo + 1), false));
        } else {
            mob.setProfession(VillageProfession.MERCHANT);
            mob.setRank("");
            mob.setCityRole(f.role()); // the job they came to do
        }
        // The tag is key|kind|owner; front() reads up to the first bar, and keeper and branch
        // match the |kind| segment.
        mob.getPersistentData().putString(TAG, f.key() + "|" + (branch ? "branch" : "hideout")
                + "|" + (branch ? f.sect() : f.role()));
        // Branch bodies keep a wider leash than keepers.
        mob.setHomeTo(at, branch ? 6 : 2);
        // A refused add returns null before any bookkeeping, so no UUID is tracked for a body that
        // never entered the world.
        if (!level.addFreshEntity(mob)) return null;
        return mob;
    }

    // ---- where they stand: a row in front of the door, found on the ground ----

    static List<BlockPos> spots(ServerLevel level, CityFronts.Front f) {
        int[] b = f.box();
        // Cells around the building, one and two blocks out, door side first.
        List<int[]> ring = new ArrayList<>();
        // With no door the ring starts from the south side.
        Direction first = f.door() != null ? f.door() : Direction.SOUTH;
        for (Direction d : new Direction[] {first, first.getClockWise(), first.getCounterClockWise(), first.getOpposite()})
            for (int out = 1; out <= 2; out++) side(ring, b, d, out);
        int floor = f.floor();
        if (floor == Integer.MIN_VALUE) {
            // Floor unknown: take the lowest ground among the first cells, reading
            // only loaded chunks.
            int min = Integer.MAX_VALUE;
            // Only the first twelve ring cells, the door side, decide the floor; unloaded ones are
            // skipped.
            for (int i = 0; i < Math.min(ring.size(), 12); i++) {
                int[] c = ring.get(i);
                if (Offscreen.loaded(level, c[0], c[1]))
                    min = Math.min(min, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c[0], c[1]));
            }
            if (min == Integer.MAX_VALUE) return List.of(); // ground we cannot read is ground we cannot embody on
            floor = min;
        }
        List<BlockPos> out = new ArrayList<>();
        for (int[] c : ring) {
            int y = standY(level, c[0], c[1], floor);
            if (y != Integer.MIN_VALUE) out.add(new BlockPos(c[0], y, c[1]));
            // At most six spots.
            if (out.size() >= 6) break;
        }
        return out;
    }

    /** Facade cells at {@code out} blocks off side {@code d}, from the middle outward. */
    private static void side(List<int[]> ring, int[] b, Direction d, int out) {
        // A north or south face runs along X, so its cells vary in X at a fixed Z.
        boolean alongX = d.getAxis() == Direction.Axis.Z; // the face runs east-west
        int lo = alongX ? b[0] : b[1], hi = alongX ? b[2] : b[3];
        int mid = (lo + hi) / 2;
        int fixed = switch (d) {
            case SOUTH -> b[3] + out; case NORTH -> b[1] - out;
            case EAST -> b[2] + out; default -> b[0] - out;
        };
        // Every other cell, alternating sides of the middle.
        for (int k = 0; k <= (hi - lo) / 2 + 1; k += 2)
            for (int s : k == 0 ? new int[] {0} : new int[] {k, -k}) {
                int t = mid + s;
                if (t < lo || t > hi) continue;
                ring.add(alongX ? new int[] {t, fixed} : new int[] {fixed, t});
            }
    }

    /** A standable height within 3 blocks of {@code floor} here, else {@code MIN_VALUE}. */
    static int standY(ServerLevel level, int x, int z, int floor) {
        // Never read unloaded ground.
        if (!Offscreen.loaded(level, x, z)) return Integer.MIN_VALUE;
        // Checks the floor first, then one up and one down, out to three, preferring the closest
        // height.
        for (int d = 0; d <= 3; d++) for (int sign : d == 0 ? new int[] {0} : new int[] {1, -1}) {
            int y = floor + sign * d;
            BlockPos below = new BlockPos(x, y - 1, z);
            BlockState s = level.getBlockState(below);
            if (s.isAir() || !s.getFluidState().isEmpty()) continue;
            if (s.getCollisionShape(level, below).isEmpty()) continue; // a carpet is not a floor
            // Two clear blocks above solid ground are needed, the body's full height.
            if (clear(level, x, y, z) && clear(level, x, y + 1, z)) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static boolean clear(ServerLevel level, int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z);
        BlockState s = level.getBlockState(at);
        // Blocks with no collision, such as flowers, count as clear; fluids never do.
        return s.getFluidState().isEmpty() && s.getCollisionShape(level, at).isEmpty();
    }

    /** Number of tracked bodies for a front key. */
    public static int live(String key) {
        return LIVE.getOrDefault(key, List.of()).size();
    }
}
