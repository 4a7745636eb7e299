package com.syrobex.murimcraft.village;

import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.palace.PalaceReach;
import com.syrobex.murimcraft.village.palace.SeatApproach;
import com.syrobex.murimcraft.village.seat.SeatPlan;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Cancels natural {@link Enemy} spawns inside settlements: the approach to
 * the cult seat, the fixed cities, the sect seats, indexed cities, and any
 * chunk that references a village or one of the mod's own structures.
 */
public final class SettlementSpawns {
    /**
     * Only these reasons count as natural; spawner, egg, command and other spawns pass through
     * untouched.
     */
    static final Set<EntitySpawnReason> NATURAL = EnumSet.of(
            EntitySpawnReason.NATURAL,
            EntitySpawnReason.CHUNK_GENERATION,
            EntitySpawnReason.PATROL
    );

    private SettlementSpawns() {}

    public static void register() {
        // HIGH priority runs this before default-priority listeners, so they see the spawn already
        // cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SettlementSpawns::onSpawn);
    }

    private static void onSpawn(FinalizeSpawnEvent e) {
        // Non-enemies and non-natural reasons return before any lookup, keeping the common path
        // cheap.
        if (!(e.getEntity() instanceof Enemy) || !NATURAL.contains(e.getSpawnType())) return;
        ServerLevel level = e.getLevel().getLevel();
        // BlockPos.containing floors the spawn's double coordinates, so a spawn at -0.5 maps to
        // block -1, not 0.
        if (inside(level, BlockPos.containing(e.getX(), e.getY(), e.getZ()))) {
            e.setSpawnCancelled(true);
        }
    }

    /** Inside a build footprint or a settlement's chunk territory. */
    public static boolean inside(ServerLevel level, BlockPos pos) {
        // The cult seat's approach, checked only close to the seat.
        if (level.dimension() == Level.OVERWORLD && nearSeat(level, pos)) {
            // The palace plan may be absent; a null plan skips the approach test instead of
            // failing.
            PalaceLayout.Plan p = PalaceReach.plan(level);
            // The half-block offset tests the block centre, and 8.0 is the margin passed to the
            // approach test.
            if (p != null && SeatApproach.of(p).inside(pos.getX() + 0.5, pos.getZ() + 0.5, 8.0)) {
                return true;
            }
        }
        // Kaifeng is tested in every dimension, unlike the Tang city and sect seats below.
        if (KaifengLayout.inCity(level.getSeed(), pos.getX(), pos.getZ())) return true;
        if (level.dimension() == Level.OVERWORLD) {
            if (TangCity.inCity(level.getSeed(), pos.getX(), pos.getZ())) return true;
            if (inSeat(level, pos.getX(), pos.getZ())) return true;
        }
        // Own settlements by coordinates, answered without any loaded chunk.
        if (CityIndex.inside(level, pos.getX(), pos.getZ())) return true;

        // getChunkNow never loads or generates; an unloaded chunk answers false rather than
        // stalling the spawn.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return false;
        Set<Structure> settlements = settlements(level);
        // A reference map entry can hold an empty set, so only non-empty references count as a
        // settlement.
        for (var e : chunk.getAllReferences().entrySet()) {
            if (!e.getValue().isEmpty() && settlements.contains(e.getKey())) return true;
        }
        return false;
    }

    /** Largest ground reach of any sect seat plan. */
    private static final int SEAT_REACH = seatReach();

    /**
     * Computed once at class load, so plan reaches are fixed for the JVM's lifetime.
     */
    private static int seatReach() {
        int r = 0;
        for (int i = 0; i < SectSeatSites.SECTS.size(); i++)
            r = Math.max(r, SeatPlan.of(i).groundReach());
        return r;
    }

    /** Whether {@code (x,z)} lies on the grounds of a sect seat. Nothing is
     *  held when structures are disabled for the world. */
    static boolean inSeat(ServerLevel level, int x, int z) {
        // Structures off means no seats exist, so nothing is held.
        if (!level.getServer().getWorldGenSettings().options().generateStructures()) return false;
        long seed = level.getSeed();
        int[][] sites = SectSeatSites.positions(seed);
        for (int i = 0; i < sites.length; i++) {
            int dx = x - sites[i][0];
            int dz = z - sites[i][1];
            // The square reach test rejects far sites before the costlier per-plan holds check.
            if (Math.abs(dx) > SEAT_REACH || Math.abs(dz) > SEAT_REACH) continue;
            // Site index i must match plan index i; holds takes offsets relative to the site.
            if (SeatPlan.of(i).holds(dx, dz)) return true;
        }
        return false;
    }

    /** Cheap square gate of 684 blocks around the cult seat target. */
    private static boolean nearSeat(ServerLevel level, BlockPos pos) {
        // 684 is a fixed half-width: only positions within 684 blocks on both axes pay for the
        // palace plan lookup.
        int reach = 684;
        long seed = level.getSeed();
        return Math.abs(pos.getX() - CultSeat.targetX(seed)) <= reach
                && Math.abs(pos.getZ() - CultSeat.targetZ(seed)) <= reach;
    }

    /**
     * Weak keys let an unloaded level's set be dropped; the map is not thread-safe, hence the
     * lock.
     */
    private static final Map<ServerLevel, Set<Structure>> SETTLEMENTS = new WeakHashMap<>();

    private static Set<Structure> settlements(ServerLevel level) {
        synchronized (SETTLEMENTS) {
            return SETTLEMENTS.computeIfAbsent(level, l -> {
                var registry = l.registryAccess().lookupOrThrow(Registries.STRUCTURE);
                // Identity set: structures are compared as the registry's own instances.
                Set<Structure> out = Collections.newSetFromMap(new IdentityHashMap<>());
                registry.listElements().forEach(h -> {
                    Identifier id = h.key().identifier();
                    boolean ours = id.getNamespace().equals("murimcraft")
                            // The bandit camp does not count as a settlement.
                            && !id.getPath().equals("bandit_camp");
                    // Any structure tagged as a village counts, whatever its namespace.
                    if (ours || h.is(StructureTags.VILLAGE)) {
                        out.add(h.value());
                    }
                });
                return out;
            });
        }
    }
}
