package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.Murimcraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Softens the banks a road corridor cuts into. From each open edge of a planned
/// corridor, rays walk outward and grade the terrain standing above the deck into
/// a slope, up to [#REACH] columns out. Only the columns of the chunk being
/// generated are written.
public final class RoadCut {

    /// How far out from a corridor edge the slope runs, in columns.
    static final int REACH = 14;

    /// The tallest face that is shaped as a single step; a taller one gets a
    /// full slope.
    static final int MAX_FACE = 3;

    /// How far above the deck the height scan looks.
    private static final int SCAN = 40;

    private RoadCut() {}

    public interface Built { boolean at(int x, int z); }

    /// Softens the cut around every laid road whose plan reaches this chunk.
    static void apply(WorldGenLevel level, WorldRoads.Graph g, ChunkPos chunk) {
        try {
            List<WorldRoads.Road> near = new ArrayList<>();
            for (WorldRoads.Road road : g.laid()) {
                if (road.plannedOrNull() == null || !road.near(chunk, REACH)) continue;
                near.add(road);
            }
            if (near.isEmpty()) return;

            int minX = chunk.getMinBlockX();
            int minZ = chunk.getMinBlockZ();
            int maxX = chunk.getMaxBlockX();
            int maxZ = chunk.getMaxBlockZ();
            // Every column the plans put road in, over this chunk and two rings of
            // neighbours; the rays stop at these.
            Set<Long> columns = new HashSet<>();
            // Ground-level edge cells from this chunk and its direct neighbours
            // that lie within reach of this chunk.
            List<Edge> edges = new ArrayList<>();
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    ChunkPos c = new ChunkPos(chunk.x() + dx, chunk.z() + dz);
                    long key = ChunkPos.pack(c.x(), c.z());
                    // Edges come only from this chunk and its eight neighbours, but columns come
                    // from the wider ring so a ray cast from a neighbour still stops at road up to
                    // REACH out.
                    boolean close = Math.max(Math.abs(dx), Math.abs(dz)) <= 1;
                    for (WorldRoads.Road road : near) {
                        if (!road.crosses(c)) continue;
                        WorldRoads.Planned planned = road.plannedOrNull();
                        List<WorldRoads.Cell> cells = planned == null ? null : planned.byChunk().get(key);
                        if (cells == null) continue;
                        for (WorldRoads.Cell cell : cells) {
                            columns.add(RoadGeometry.pack(cell.x(), cell.z()));
                            // Only unbridged ground-level edge cells of kind 0 cast rays, and only
                            // when within REACH of this chunk, since a ray from farther out could
                            // never write here.
                            if (close && cell.edge() && cell.kind() == 0 && !cell.span()
                                    && reaches(cell.x(), cell.z(), minX, minZ, maxX, maxZ)) {
                                edges.add(new Edge(cell.x(), cell.y(), cell.z(), road.tier));
                            }
                        }
                    }
                }
            }

            // The built ground of settled nodes near here, which the rays must not
            // cut into.
            List<WorldRoads.Node> settled = WorldRoads.builtNear(g, minX, minZ, maxX, maxZ);
            // With no settled node near the chunk, every column counts as open ground and the
            // per-column lookup is skipped.
            Built built = settled.isEmpty() ? (x, z) -> false : (x, z) -> WorldRoads.builtGround(settled, x, z);
            for (Edge edge : edges) soften(level, edge, columns, minX, minZ, maxX, maxZ, built);
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("World roads: softening the cut at {} failed", chunk, e);
        }
    }

    /// The same softening for a given list of planned cells that all share one
    /// tier.
    static void soften(WorldGenLevel level, List<WorldRoads.Cell> cells, RoadTier tier,
                       int minX, int minZ, int maxX, int maxZ, Built built) {
        Set<Long> columns = new HashSet<>();
        for (WorldRoads.Cell cell : cells) columns.add(RoadGeometry.pack(cell.x(), cell.z()));
        for (WorldRoads.Cell cell : cells) {
            // Unlike apply, no kind, span or reach filter is used here; every edge cell in the
            // list casts rays.
            if (!cell.edge()) continue;
            soften(level, new Edge(cell.x(), cell.y(), cell.z(), tier), columns, minX, minZ, maxX, maxZ, built);
        }
    }

    private record Edge(int x, int y, int z, RoadTier tier) {}

    /// Casts rays out from one edge cell: straight out on each side with no road
    /// next to it, and diagonally at corners where both adjacent sides are open.
    private static void soften(WorldGenLevel level, Edge edge, Set<Long> columns,
                               int minX, int minZ, int maxX, int maxZ, Built built) {
        boolean[] open = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // A side counts as open when the neighbouring column holds no planned road cell.
            open[i] = !columns.contains(RoadGeometry.pack(edge.x + CARDINAL[i][0], edge.z + CARDINAL[i][1]));
        }
        // Straight out wherever that side is open; a diagonal only where both
        // sides around that corner are.
        for (int i = 0; i < 4; i++) {
            if (open[i]) ray(level, edge, CARDINAL[i][0], CARDINAL[i][1], columns, minX, minZ, maxX, maxZ, built);
        }
        // Diagonals need both flanking sides open, so an inside corner of the corridor never casts
        // one.
        if (open[0] && open[2]) ray(level, edge, 1, 1, columns, minX, minZ, maxX, maxZ, built);
        if (open[0] && open[3]) ray(level, edge, 1, -1, columns, minX, minZ, maxX, maxZ, built);
        if (open[1] && open[2]) ray(level, edge, -1, 1, columns, minX, minZ, maxX, maxZ, built);
        if (open[1] && open[3]) ray(level, edge, -1, -1, columns, minX, minZ, maxX, maxZ, built);
    }

    private static final int[][] CARDINAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private static void ray(WorldGenLevel level, Edge edge, int dx, int dz,
                            Set<Long> columns, int minX, int minZ, int maxX, int maxZ, Built built) {
        int deckY = edge.y;
        int x1 = edge.x + dx;
        int z1 = edge.z + dz;
        // Nothing to do where the first column is road or built ground.
        if (columns.contains(RoadGeometry.pack(x1, z1)) || built.at(x1, z1)) return;
        int face = heightAbove(level, x1, z1, deckY);
        // A face over MAX_FACE, or a kerb standing beside the deck, gets the full slope; a face of
        // 1 to 3 with no kerb is shaped as one step.
        boolean cut = face > MAX_FACE || kerbAt(level, x1, z1, deckY, edge.tier);
        if (!cut) {
            // A low face is shaped in place as a single step.
            if (face > 0 && x1 >= minX && x1 <= maxX && z1 >= minZ && z1 <= maxZ) {
                shape(level, x1, z1, deckY, face, face, false, edge.tier);
            }
            return;
        }
        int prev = 0;
        for (int d = 1; d <= REACH; d++) {
            int wx = edge.x + dx * d;
            int wz = edge.z + dz * d;
            if (columns.contains(RoadGeometry.pack(wx, wz)) || built.at(wx, wz)) break;
            // Jitter takes 0 or 1 off the distance, so rise runs near one per column: at d = 5 it
            // is 4 or 5, never below 1.
            int rise = Math.max(1, d - jitter(wx, wz));
            // The first column beside the deck is kept at least two high.
            if (d == 1) rise = Math.max(rise, 2);
            // The slope never drops going outward and climbs at most two a column.
            rise = Math.max(rise, prev);
            // Rise lies between prev and prev + 2, so with jitter at d = 3 giving 2 after prev =
            // 2, rise stays 2.
            rise = Math.min(rise, prev == 0 ? rise : prev + 2);
            prev = rise;
            // The slope is still followed outside the chunk so prev stays the same whichever chunk
            // writes the column; only the write is skipped.
            if (wx < minX || wx > maxX || wz < minZ || wz > maxZ) continue;
            int natural = heightAbove(level, wx, wz, deckY);
            if (natural > 0) shape(level, wx, wz, deckY, natural, rise, d == 1, edge.tier);
        }
    }

    /// Whether the block one above the deck is the tier's kerb block. Only the
    /// stone tiers have kerbs.
    private static boolean kerbAt(WorldGenLevel level, int x, int z, int deckY, RoadTier tier) {
        if (!stoneKerb(tier)) return false;
        try {
            BlockPos p = new BlockPos(x, deckY + 1, z);
            return level.getBlockState(p).equals(kerbBlock(level, tier, p));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /// Cuts one column down to `deckY + min(natural, rise)`: clears terrain,
    /// logs, leaves and replaceable blocks above that height, then re-skins the
    /// top three blocks of cut stone. A column with a built block resting on its
    /// natural surface is left alone.
    private static void shape(WorldGenLevel level, int x, int z, int deckY, int natural, int rise,
                              boolean kerb, RoadTier tier) {
        int keep = Math.min(natural, rise);
        // When a built block sits right on the natural surface, cutting would undermine it, so the
        // column is left whole.
        if (natural > keep && built(level.getBlockState(new BlockPos(x, deckY + natural + 1, z)))) {
            return;
        }
        BlockPos sample = new BlockPos(x, deckY + natural, z);
        // The skin is sampled before clearing, since clearing removes the surface block it is read
        // from.
        BlockState skin = skin(level, sample, level.getBlockState(sample));
        if (natural > keep) {
            // Clears up to twelve blocks above the natural surface.
            int top = Math.min(level.getMaxY() - 1, deckY + natural + 12);
            // Clearing starts one above the kept height and stops at the first fluid or other
            // solid block.
            for (int y = deckY + keep + 1; y <= top; y++) {
                BlockPos p = new BlockPos(x, y, z);
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                if (s.getFluidState().isEmpty() && (s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
                        || s.canBeReplaced() || terrain(s))) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    continue;
                }
                break; // a fluid or any other block ends the clearing
            }
        }
        // Beside the deck on a tall face, a stone tier walls the lowest blocks
        // with its kerb block.
        int wall = kerb && natural > MAX_FACE && stoneKerb(tier) ? Math.min(2, keep) : 0;
        // Only the top three kept blocks, and never the deck level itself, are rewritten.
        for (int y = deckY + keep; y >= deckY + 1 && y > deckY + keep - 3; y--) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = level.getBlockState(p);
            // Kerb replaces terrain only; other blocks in the wall band keep their place.
            if (y <= deckY + wall) {
                if (terrain(s)) level.setBlock(p, kerbBlock(level, tier, p), 2);
            } else if (cutStone(s)) {
                boolean cap = y == deckY + keep;
                // The top block takes the surface skin, the ones below it what
                // lies under that skin.
                level.setBlock(p, cap ? skin : under(skin), 2);
            }
        }
    }

    /// How many blocks of natural terrain stand above the deck in this column,
    /// scanning up to [#SCAN] blocks. Air, a non-terrain block, or a replaceable
    /// block on top of the terrain ends the scan; an unreadable block returns
    /// what was measured so far.
    private static int heightAbove(WorldGenLevel level, int x, int z, int deckY) {
        int top = deckY;
        int max = Math.min(level.getMaxY() - 1, deckY + SCAN);
        // A deck at or below the world's floor has nothing above it to measure.
        if (deckY <= level.getMinY()) return 0;
        for (int y = deckY + 1; y <= max; y++) {
            BlockState s;
            try { s = level.getBlockState(new BlockPos(x, y, z)); }
            catch (RuntimeException e) {
                break;
            }
            // Solid, fluid or air blocks are tested as terrain; replaceable blocks such as plants
            // are skipped until terrain has been found, after which they end the scan.
            if (!s.canBeReplaced() || !s.getFluidState().isEmpty() || s.isAir()) {
                // A fluid, which is not terrain, ends the scan here.
                if (s.isAir() || !terrain(s)) break;
                top = y;
            } else {
                if (top > deckY) break;
            }
        }
        return top - deckY;
    }

    /// A solid, dry block that is neither terrain nor part of a tree — something
    /// placed there.
    private static boolean built(BlockState s) {
        return !s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()
                && !terrain(s) && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES);
    }

    /// Natural solid ground that is not leaves and not road deck material.
    private static boolean terrain(BlockState s) {
        return WorldRoads.natural(s) && !s.isAir() && s.getFluidState().isEmpty()
                && !s.canBeReplaced() && !s.is(BlockTags.LEAVES) && !RoadStyles.deckMaterial(s);
    }

    /// The stone the cut re-skins.
    private static boolean cutStone(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    /// The tier's surface block at this position.
    private static BlockState kerbBlock(WorldGenLevel level, RoadTier tier, BlockPos p) {
        return RoadStyles.of(level.registryAccess()).at(level.getSeed(), p.getX(), p.getZ(), tier)
                .surface(true, p);
    }

    private static boolean stoneKerb(RoadTier tier) {
        return tier == RoadTier.STONE || tier == RoadTier.GRAND;
    }

    /// The block a cut column is finished with: the existing cover, or one picked
    /// by the biome.
    private static BlockState skin(WorldGenLevel level, BlockPos pos, BlockState top) {
        BlockState cover = cover(top);
        if (cover != null) return cover;
        // A biome with no key gives an empty path and falls through to grass.
        String path = level.getBiome(pos).unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        if (path.contains("snow") || path.contains("frozen") || path.contains("ice")
                || path.equals("grove") || path.contains("peak")) return Blocks.SNOW_BLOCK.defaultBlockState();
        if (path.contains("desert")) return Blocks.SAND.defaultBlockState();
        if (path.contains("badlands")) return Blocks.RED_SAND.defaultBlockState();
        if (path.contains("beach") || path.equals("stony_shore")) return Blocks.GRAVEL.defaultBlockState();
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    /// The cover block for a surface block: the block itself for soils, sands
    /// and the like, a snow block for snow layers and powder snow, or null when
    /// the block is no cover.
    private static BlockState cover(BlockState top) {
        if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.PODZOL) || top.is(Blocks.MYCELIUM)
                || top.is(Blocks.DIRT) || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.ROOTED_DIRT)
                || top.is(Blocks.GRAVEL) || top.is(Blocks.SAND) || top.is(Blocks.RED_SAND)
                || top.is(Blocks.MUD) || top.is(Blocks.MOSS_BLOCK) || top.is(Blocks.SNOW_BLOCK)
                || top.is(Blocks.CLAY)) return top;
        if (top.is(Blocks.SNOW) || top.is(Blocks.POWDER_SNOW)) return Blocks.SNOW_BLOCK.defaultBlockState();
        return null;
    }

    /// The block beneath a skin: dirt under grass, podzol and mycelium, the skin
    /// itself otherwise.
    private static BlockState under(BlockState skin) {
        if (skin.is(Blocks.GRASS_BLOCK) || skin.is(Blocks.PODZOL) || skin.is(Blocks.MYCELIUM)) {
            return Blocks.DIRT.defaultBlockState();
        }
        return skin;
    }

    /// A per-column variation so a corridor does not rise in the same shape all
    /// the way round.
    private static int jitter(int x, int z) {
        int h = x * 73428767 ^ z * 912931;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        // Only the lowest bit is kept, so the result is 0 or 1.
        return h & 1;
    }

    /// Whether a column lies within [#REACH] of this chunk's bounds.
    private static boolean reaches(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        // Distance to the box is 0 inside it and counted per axis outside it, so corners use the
        // larger axis gap.
        int dx = x < minX ? minX - x : (x > maxX ? x - maxX : 0);
        int dz = z < minZ ? minZ - z : (z > maxZ ? z - maxZ : 0);
        return Math.max(dx, dz) <= REACH;
    }
}
