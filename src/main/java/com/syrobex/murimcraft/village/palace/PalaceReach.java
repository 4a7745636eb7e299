package com.syrobex.murimcraft.village.palace;

import com.syrobex.murimcraft.village.CultSeat;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Draws the palace's pieces into chunks past vanilla's structure reach, so the parts of the palace
 * beyond it aren't cut off at that edge.
 */
public final class PalaceReach {
    private PalaceReach() {}

    /** Chunk distance from the seat that vanilla draws on its own. */
    static final int VANILLA_REACH = 8;

    /** Chunk distance from the seat out to which this pass draws. */
    static final int REACH = 16;

    private record Pieces(ChunkPos seat, List<StructurePiece> pieces, BlockPos pivot, PalaceLayout.Plan plan) {}
    // One entry per level, null where it has no palace. WeakHashMap lets a closed level's entry go.
    private static final Map<ServerLevel, Pieces> PIECES = new WeakHashMap<>();

    /** The plan of the palace in this level, or null when it has none. */
    public static PalaceLayout.Plan plan(ServerLevel level) {
        Pieces p = pieces(level);
        return p == null ? null : p.plan();
    }
    public static void build(WorldGenLevel level, ChunkAccess chunk,
                             StructureManager structures) {
        ServerLevel server = level.getLevel();
        // Palaces are drawn only in the overworld.
        if (server.dimension() != Level.OVERWORLD) return;

        // Only chunks within a fixed band around the seat's target position are considered.
        ChunkPos c = chunk.getPos();
        long seed = server.getSeed();
        // A cheap reject before touching the cache: chunks more than 114 chunks from the target on
        // either axis leave at once.
        if (Math.abs(c.x() - (CultSeat.targetX(seed) >> 4)) > 114
            || Math.abs(c.z() - (CultSeat.targetZ(seed) >> 4)) > 114) return;

        Pieces p = pieces(server);
        if (p == null) return;

        // Inside this is vanilla's, beyond this is nobody's.
        int d = Math.max(Math.abs(c.x() - p.seat().x()), Math.abs(c.z() - p.seat().z()));
        // Chunks up to 8 are left to vanilla and chunks past 16 are skipped, so no chunk is drawn
        // twice.
        if (d <= VANILLA_REACH || d > REACH) return;

        BoundingBox area = new BoundingBox(c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
            c.getMaxBlockX(), level.getMaxY(), c.getMaxBlockZ());
        // Seeded per chunk the way vanilla seeds structure placement.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0));
        // Matching vanilla's seeding lets a piece draw the same way whichever pass runs it.
        random.setLargeFeatureSeed(server.getSeed(), c.x(), c.z());

        for (StructurePiece piece : p.pieces())
            if (piece.getBoundingBox().intersects(area))
                piece.postProcess(level, structures, server.getChunkSource().getGenerator(),
                    random, area, c, p.pivot());
    }

    private static Pieces pieces(ServerLevel level) {
        // Only the cache is accessed under the lock; the pieces are built outside it.
        synchronized (PIECES) {
            // containsKey, not a null check, since a stored null records that the level has no
            // palace.
            if (PIECES.containsKey(level)) return PIECES.get(level);
        }

        // Only worlds whose structure sets include the cult seat get a palace.
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Pieces out = null;
        // Two threads may both build the pieces on a miss; the last put wins.
        if (state.possibleStructureSets().stream()
                .anyMatch(s -> s.value().placement() instanceof CultSeat)) {
            ChunkPos seat = CultSeat.find(state);
            if (seat != null) {
                PalaceLayout.Plan plan = PalaceStructure.planFor(level.getSeed(), seat,
                    level.getChunkSource().getGenerator(), level.getChunkSource().randomState(), level);
                List<StructurePiece> list = PalaceStructure.pieces(plan,
                    level.getServer().getStructureTemplateManager());
                // Pivot at the first piece's centre, on its lowest level.
                BoundingBox first = list.get(0).getBoundingBox();
                out = new Pieces(seat, list, new BlockPos(first.getCenter().getX(),
                    first.minY(), first.getCenter().getZ()), plan);
            }
        }
        synchronized (PIECES) {
            PIECES.put(level, out);
        }
        return out;
    }
}
