package com.syrobex.murimcraft.onboarding;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hidden.HiddenSect;
import com.syrobex.murimcraft.hidden.HiddenSectRumours;
import com.syrobex.murimcraft.hidden.HiddenSects;
import com.syrobex.murimcraft.hierarchy.SectLeaving;
import com.syrobex.murimcraft.tang.TangGate;
import com.syrobex.murimcraft.tang.TangSeats;
import com.syrobex.murimcraft.village.locate.CultSites;
import com.syrobex.murimcraft.village.seat.SeatPlan;
import com.syrobex.murimcraft.village.seat.SectHill;
import com.syrobex.murimcraft.village.seat.SectMountain;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jspecify.annotations.Nullable;

/** The sects a player can join: their kind, alignment, colour, and where each one stands. */
public final class Paths {
    private Paths() {}

    public enum Kind { TANG, SEAT, CULT, HIDDEN }

    /** One doorway: its id, kind, alignment, display colour and an optional follow-up after joining. */
    public record Path(String id, Kind kind, String align, int colour, Optional<Identifier> afterJoin) {
        public Identifier sect() {
            return Identifier.fromNamespaceAndPath("murimcraft", id);
        }

        public String key(String part) {
            return "murimcraft.path." + id + "." + part;
        }
    }

    /** The sect's gate and the spot where its leader stands. */
    public record Target(BlockPos gate, BlockPos leader) {}

    private static Path path(String id, Kind kind, String align, int colour) {
        return new Path(id, kind, align, colour, Optional.empty());
    }

    public static final List<Path> ALL = List.of(
            path("tang", Kind.TANG, "righteous", 0x5E8C3A),
            path("mount_hua", Kind.SEAT, "righteous", 0xD9708C),
            path("shaolin", Kind.SEAT, "righteous", 0xD9A441),
            path("wudang", Kind.SEAT, "righteous", 0x5A8FB8),
            path("namgung", Kind.SEAT, "righteous", 0x8FA8D9),
            path("emei", Kind.SEAT, "righteous", 0xC9B8E0),
            path("qingcheng", Kind.SEAT, "righteous", 0x4F9E78),
            path("kunlun", Kind.SEAT, "righteous", 0xBFE0F0),
            path("heavenly_demon", Kind.CULT, "demonic", 0xB0102A),
            path("spear_master", Kind.HIDDEN, "righteous", 0xA8865A),
            path("five_poisons", Kind.HIDDEN, "unorthodox", 0x7A9E2E),
            path("thunderbolt_hall", Kind.HIDDEN, "unorthodox", 0xE0C040),
            path("north_sea_ice_palace", Kind.HIDDEN, "outer", 0x9ED8F0),
            path("beast_palace", Kind.HIDDEN, "outer", 0xB87A3A),
            path("eastern_sea_palace", Kind.HIDDEN, "outer", 0x3A9EA8));

    /** Test hook that overrides where each path's point sits; a null answer falls back to the world. */
    public static volatile @Nullable Function<Path, @Nullable Target> testTargets;

    public static @Nullable Path of(String id) {
        for (Path p : ALL) if (p.id().equals(id)) return p;
        return null;
    }

    /** One doorway laid out for a player: the path, its point, and whether the gate is shut to them. */
    public record Offer(Path path, Target target, boolean closed) {}

    /**
     * The doorways laid out for a player from a starting spot. Hidden sects are listed only once that
     * player has <em>heard</em> of them; any path without a point in this world is left out.
     */
    public static List<Offer> offers(ServerPlayer player, BlockPos from) {
        // Paths are always resolved against the overworld, whatever dimension the player is
        // standing in.
        ServerLevel level = player.level().getServer().overworld();
        List<Offer> out = new ArrayList<>();
        for (Path p : ALL) {
            // A hidden sect the player has not yet heard of is skipped before its point is looked
            // up, so no rumour search runs for it.
            if (p.kind() == Kind.HIDDEN && !HiddenSects.state(player).heard(p.sect())) continue;
            Target t = target(level, p, from);
            if (t == null) continue;   // this world has none (e.g. structures disabled)
            // A shut gate is still offered, only marked closed, so the player can see the doorway
            // exists.
            out.add(new Offer(p, t, closed(player, p)));
        }
        return out;
    }

    /**
     * Whether the gate is shut to this player: the sect refuses a rejoin, the tang gate is shut, or a
     * hidden sect is missing or the player is at least friendly with a faction it refuses.
     */
    static boolean closed(ServerPlayer player, Path p) {
        // A non-null refusal from SectLeaving shuts the gate for every kind of path, checked
        // before any kind-specific rule.
        if (SectLeaving.refusal(player, p.sect()) != null) return true;
        if (p.kind() == Kind.TANG && TangGate.shuts(player.level(), p.sect())) return true;
        if (p.kind() == Kind.HIDDEN) {
            // A hidden sect with no registry entry counts as shut rather than open.
            HiddenSect h = HiddenSects.of(player.level().registryAccess(), p.sect()).orElse(null);
            if (h == null) return true;
            for (Identifier f : h.refuse())
                if (Factions.attitude(player, f).compareTo(Standing.Attitude.FRIENDLY) >= 0) return true;
        }
        return false;
    }

    /**
     * Where {@code p} stands, seen {@code from} the player's position – or {@code null} where none is
     * found in this world or the lookup fails.
     */
    public static @Nullable Target target(ServerLevel level, Path p, BlockPos from) {
        // The hook is read once into a local, so a concurrent reset to null cannot be seen between
        // the check and the call.
        Function<Path, Target> hook = testTargets;
        // A hook answer of null falls through to the real world lookup instead of hiding the path.
        if (hook != null) { Target t = hook.apply(p); if (t != null) return t; }
        try {
            return switch (p.kind()) {
                // The gate is the place of the last entry in TangSeats.PEOPLE; an empty PEOPLE
                // list throws here and the catch turns it into null.
                case TANG -> new Target(
                        TangSeats.place(level, TangSeats.PEOPLE.get(TangSeats.PEOPLE.size() - 1)),
                        TangSeats.headPlace(level));
                case SEAT -> seat(level, p.id());
                case CULT -> cult(level, from);
                case HIDDEN -> hidden(level, p, from);
            };
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("First quest: no join point for {}", p.id(), e);
            return null;
        }
    }

    /** The gate is just past the mountain's stair foot; the leader stands in the main hall. */
    private static @Nullable Target seat(ServerLevel level, String sect) {
        // Sect seats exist only where structures generate, so with generation off there is nothing
        // to point at.
        if (!level.getServer().getWorldGenSettings().options().generateStructures()) return null;
        int index = SectSeatSites.index(sect);
        int[][] levels = SectMountain.levels(level.getSeed(), level.getChunkSource().randomState());
        // An unknown sect id (index below zero) or missing mountain levels both mean no seat in
        // this world.
        if (index < 0 || levels == null) return null;
        int[] c = SectSeatSites.positions(level.getSeed())[index];
        // levels[index] holds the floor height first and the base height second.
        int floor = levels[index][0], base = levels[index][1];
        // The gate stands one block above the base, two blocks south of the stair foot offset
        // along z.
        BlockPos gate = new BlockPos(c[0], base + 1, c[1] + SectHill.stairFoot(index, floor, base) + 2);
        SeatPlan.Module hall = SeatPlan.of(index).module("main_hall");
        // Without a main hall module the leader stands at the seat centre one block above the
        // floor; otherwise at the hall's horizontal centre, e.g. x 10 and sx 8 put it at c[0] +
        // 14.
        BlockPos leader = hall == null ? new BlockPos(c[0], floor + 1, c[1])
                : new BlockPos(c[0] + hall.x() + hall.sx() / 2, floor + hall.y() + 1, c[1] + hall.z() + hall.sz() / 2);
        return new Target(gate, leader);
    }

    // --- the cult: the nearest demonic village this seed ---------------------------------------

    /**
     * The seed's demonic village sites, found once per seed on a background thread and cached by seed.
     */
    private static final Map<Long, CompletableFuture<List<ChunkPos>>> CULT = new ConcurrentHashMap<>();

    private static final ResourceKey<Structure> CULT_VILLAGE = ResourceKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("murimcraft", "demonic_village"));

    public static CompletableFuture<List<ChunkPos>> cultSites(ServerLevel level) {
        long seed = level.getSeed();
        // computeIfAbsent makes one scan per seed; a failed or empty result stays cached for that
        // seed too.
        return CULT.computeIfAbsent(seed, s -> {
            Holder.Reference<Structure> holder = level.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE).get(CULT_VILLAGE).orElse(null);
            // A missing demonic village structure caches an empty list, so cult() finds no site.
            if (holder == null) return CompletableFuture.completedFuture(List.of());
            ServerChunkCache source = level.getChunkSource();
            List<StructurePlacement> placements = source.getGeneratorState()
                    .getPlacementsForStructure(holder);
            // The scan handles exactly one placement; zero or several yield an empty list.
            if (placements.size() != 1) return CompletableFuture.completedFuture(List.of());
            ChunkGeneratorStructureState state = source.getGeneratorState();
            ChunkGenerator gen = source.getGenerator();
            RandomState random = source.randomState();   // read on the server thread, used on the other
            // The scan runs on the background executor with a stop check that never asks it to
            // stop.
            return CompletableFuture.supplyAsync(() -> CultSites.placed(holder, placements.getFirst(),
                    state, gen, random, s, CultSites.centerX(s), CultSites.centerZ(s),
                    CultSites.radius(), () -> false), Util.backgroundExecutor());
        });
    }

    /** The seed's nearest demonic village. Null while the scan runs, or where none is built. */
    private static @Nullable Target cult(ServerLevel level, BlockPos from) {
        if (!level.getServer().getWorldGenSettings().options().generateStructures()) return null;
        CompletableFuture<List<ChunkPos>> job = cultSites(level);
        // This never waits on the scan: until it has finished, or if it failed, the cult has no
        // point and later calls try again.
        if (!job.isDone() || job.isCompletedExceptionally()) return null;
        List<ChunkPos> sites = job.join();
        ChunkPos best = null;
        double bestD = Double.MAX_VALUE;
        for (ChunkPos c : sites) {
            // Distance is horizontal only, measured from chunk middles; ties keep the first site
            // found.
            double d = Math.hypot(c.getMiddleBlockX() - from.getX(), c.getMiddleBlockZ() - from.getZ());
            if (d < bestD) { bestD = d; best = c; }
        }
        if (best == null) return null;
        // The village point takes the player's own Y, as the scan yields only chunk positions.
        BlockPos at = new BlockPos(best.getMiddleBlockX(), from.getY(), best.getMiddleBlockZ());
        return new Target(at, at);   // gate and leader share the village's centre
    }

    // --- the hidden sects: found through their rumours ------------------------------------------

    /** Where a hidden sect stands: the site its rumours point to from {@code from}. */
    private static @Nullable Target hidden(ServerLevel level, Path p, BlockPos from) {
        HiddenSect h = HiddenSects.of(level.registryAccess(), p.sect()).orElse(null);
        if (h == null) return null;
        return HiddenSectRumours.point(level, h, from)
                .map(ptr -> new Target(ptr.site(), ptr.site()))
                .orElse(null);
    }

    /** Whether the player already belongs to a sect, read from their persisted attachment. */
    public static boolean inSect(Player player) {
        // True whenever any sect is stored, whatever its kind.
        return MurimAttachments.get(player).sect().isPresent();
    }
}
