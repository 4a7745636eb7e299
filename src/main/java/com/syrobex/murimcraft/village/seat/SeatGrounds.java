package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.village.PaletteProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Decorates the ground of chunks around a sect seat's mountain: the stairway
 * up to the gate, paved courts with their walls and trees, terraced fields
 * on the slopes, and the rock faces of the hillside.
 */
public final class SeatGrounds {

    private SeatGrounds() {}

    /** How far past the terrace end trees are kept off the ring around a seat. */
    static final int TREE_CLEAR = 14;
    /** Half-width of the lane south of the centre kept free of trees and planks. */
    static final int STAIR_CLEAR = 13;
    /** How far past the stair foot the lane stays free of trees. */
    static final int FOOT_CLEAR = 16;
    /** At or above this height the terraces get no water channels. */
    static final int CHANNEL_TOP = 160;

    /** The blocks one seat paints with, resolved from the seat's own processor list. */
    private record Palette(BlockState wall, BlockState coping, BlockState plinth, BlockState plinthStair,
            BlockState plinthWall, BlockState banner, BlockState lantern, BlockState inlay, BlockState roof) {
    }

    /** One seat being decorated: its seed, index, plan, levels and palette. */
    private record Seat(long seed, int index, SeatPlan plan, int floor, int base, Palette pal) {

        SeatPlan.Profile p() {
            return plan.profile();
        }

        /** The hillside's rise above the floor at this column. */
        int hillLift(int dx, int dz) {
            // Subtracting 0.5 before the floor rounds the hill height to the nearest block, so a
            // hill of 72.4 gives 71 and 72.6 gives 72, before the floor is taken off.
            return (int) Math.floor(SectHill.hill(seed, index, p(), floor, base, dx, dz) - 0.5) - floor;
        }

        /** The ground's rise above the floor: the planned lift where there is one, else the hillside's. */
        int ground(int dx, int dz) {
            int h = hillLift(dx, dz);
            int l = plan.lift(dx, dz, h);
            // Integer.MIN_VALUE from lift means the column has no planned ground, so the bare
            // hillside height stands.
            return l == Integer.MIN_VALUE ? h : l;
        }
    }

    public static void decorate(WorldGenLevel level, ChunkAccess chunk) {
        ServerLevel server = level.getLevel();
        if (server.dimension() != Level.OVERWORLD) return;
        long seed = server.getSeed();
        int cx = chunk.getPos().getMiddleBlockX();
        int cz = chunk.getPos().getMiddleBlockZ();
        // Only a seat within 452 blocks of the chunk's middle is decorated; a negative index means
        // none is that close.
        int i = SectSeatSites.near(seed, cx, cz, 452);
        if (i < 0) return;
        // Checked after the site lookup, so the structure-set scan only runs for chunks near a
        // seat.
        if (!seatsIn(server)) return;

        int[][] levels = SectMountain.levels(seed, server.getChunkSource().randomState());
        // Without computed levels there is no floor or base to build on, so the chunk is left
        // alone.
        if (levels == null) return;
        int[] centre = SectSeatSites.positions(seed)[i];
        int floor = levels[i][0];
        int base = levels[i][1];
        Seat s = new Seat(seed, i, SeatPlan.of(i), floor, base,
                palette(server, SectSeatSites.SECTS.get(i)));
        int foot = SectHill.stairFoot(i, floor, base);
        int end = s.p().terraceEnd();
        boolean granite = granite(i);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Every column of the chunk is visited once; writes that would reach into a neighbour's
        // columns are dropped by set and air.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx;
            int z = z0 + lz;
            int dx = x - centre[0];
            int dz = z - centre[1];
            double t = SectHill.beyond(s.p(), dx, dz);
            // The stairway owns its lane down to one block past its foot.
            if (SectHill.onStair(i, dx, dz) && t > -2 && dz <= foot + 1) {
                stair(chunk, at, x, z, dx, dz, s);
                continue;
            }
            int hill = s.hillLift(dx, dz);
            int lift = s.plan().lift(dx, dz, hill);
            if (lift != Integer.MIN_VALUE) {
                SeatPlan.Feature f = s.plan().feature(dx, dz, hill);
                // Mount columns are sealed and dried but never paved, so the mount's own surface
                // is kept.
                if (f != null && f.kind() == SeatPlan.Kind.MOUNT) {
                    seal(chunk, at, x, z, floor + lift - 1, s);
                    dry(chunk, at, x, z, floor + lift, s);
                    if (faced(i)) face(chunk, at, x, z, dx, dz, floor + lift, s);
                    continue;
                } else if (f != null && f.rock(lift)) {
                    seal(chunk, at, x, z, floor + lift - 1, s);
                    flank(chunk, at, x, z, dx, dz, floor + lift, f.sheer(lift) || f.clip(), s);
                    continue;
                } else {
                    court(chunk, at, x, z, dx, dz, lift, f, s);
                }
            } else if ((t = SectHill.past(seed, i, s.p(), dx, dz)) > 0
                    && t <= end
                    && SectHill.fields(seed, i, s.p(), dx, dz)) {
                // Terraced fields on the slope past the seat.
                seal(chunk, at, x, z, floor + hill - 2, s);
                // The seal stops two below the hill surface because the terrace writes its own
                // dirt one below its top.
                terrace(chunk, at, x, z, dx, dz, t, s);
            } else if (SectHill.beyond(s.p(), dx, dz) > 0) {
                // Bare hillside outside the seat's footprint.
                seal(chunk, at, x, z, floor + hill - 1, s);
                dry(chunk, at, x, z, floor + hill, s);
                if (granite || faced(i)) face(chunk, at, x, z, dx, dz, floor + hill, s);
            }
            // Granite seats get pines and plank walks on the slope beyond the fields.
            if (granite && t > 0 && (t > end || !SectHill.fields(seed, i, s.p(), dx, dz))) {
                pines(chunk, at, x, z, dx, dz, s);
                planks(chunk, at, x, z, dx, dz, s);
            }
        }
    }

    /**
     * Drains fluid from the column above the surface, unless the column is
     * covered, and then thaws the surface.
     */
    private static void dry(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z, int top, Seat s) {
        // Columns within three of the base, or outside the chunk, are left as they are.
        if (top < s.base() + 3 || !inChunk(chunk, x, z)) return;
        // Two solid blocks above the surface mean the column is covered, and its fluid and ice are
        // not touched.
        if (buried(chunk, at, x, top + 1, z) && buried(chunk, at, x, top + 2, z)) return;
        // Only fluid in the sixteen blocks above the surface is removed.
        for (int y = top + 1; y <= top + 16; y++) {
            at.set(x, y, z);
            if (!chunk.getFluidState(at).isEmpty()) chunk.setBlockState(at, Blocks.AIR.defaultBlockState());
        }
        thaw(chunk, at, x, z, top, s);
    }

    /**
     * Turns surface ice into snow blocks; on the lush seat the snow is
     * replaced by grass and dirt instead.
     */
    private static void thaw(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z, int top, Seat s) {
        // Frost seats keep their ice, and the granite seat gets no thaw at all.
        if (s.plan().garden() == SeatPlan.Garden.FROST || granite(s.index())) return;
        // Unfaced seats only swap ice for snow blocks in the top three blocks, and never grow
        // grass.
        if (!faced(s.index())) {
            for (int y = top - 2; y <= top; y++) {
                at.set(x, y, z);
                BlockState st = chunk.getBlockState(at);
                if (st.is(Blocks.PACKED_ICE) || st.is(Blocks.ICE) || st.is(Blocks.BLUE_ICE)) {
                    chunk.setBlockState(at, Blocks.SNOW_BLOCK.defaultBlockState());
                }
            }
            return;
        }
        boolean lush = lush(s.index());
        // Find the first non-air block from a little above the surface.
        int y = top + 4;
        // The search goes down at most ten blocks; if all are air, y ends at top - 6 and the loop
        // below reads from there.
        while (y > top - 6) {
            at.set(x, y, z);
            if (!chunk.getBlockState(at).isAir()) break;
            y--;
        }
        boolean first = true;
        // At most five blocks are rewritten, and the first block that is neither snow nor ice
        // stops the pass.
        for (int k = 0; k < 5; k++, y--) {
            at.set(x, y, z);
            BlockState st = chunk.getBlockState(at);
            // A snow layer is not counted as the surface: on the lush seat it is removed, and the
            // grass goes on the block beneath.
            if (st.is(Blocks.SNOW)) {
                if (lush) chunk.setBlockState(at, Blocks.AIR.defaultBlockState());
                continue;
            }
            boolean ice = st.is(Blocks.PACKED_ICE) || st.is(Blocks.ICE) || st.is(Blocks.BLUE_ICE);
            boolean snow = st.is(Blocks.SNOW_BLOCK) || st.is(Blocks.POWDER_SNOW);
            if (!ice && !snow) return;
            // Only the topmost rewritten block becomes grass, and those below become dirt.
            if (lush) chunk.setBlockState(at, (first ? Blocks.GRASS_BLOCK : Blocks.DIRT)
                    .defaultBlockState());
            else if (ice) chunk.setBlockState(at, Blocks.SNOW_BLOCK.defaultBlockState());
            first = false;
        }
    }

    /** Whether the seat's cold ground is turned to grass rather than snow. */
    static boolean lush(int index) {
        return index == SectSeatSites.index("qingcheng");
    }

    /** Fills fluid in the column from just above the base up to {@code top} with rock. */
    private static void seal(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z, int top, Seat s) {
        // A column whose top is within one of the base is left unsealed; sealing starts two above
        // the base.
        if (top <= s.base() + 1 || !inChunk(chunk, x, z)) return;
        // The namgung seat keeps its water.
        if (s.plan().sect().equals("namgung")) return;
        // A null rock picks the pale mix per block for the granite seat.
        BlockState rock = granite(s.index()) ? null : Blocks.STONE.defaultBlockState();
        for (int y = s.base() + 2; y <= top; y++) {
            at.set(x, y, z);
            if (!chunk.getFluidState(at).isEmpty()) chunk.setBlockState(at, rock != null
                    ? rock : paleRock(s.seed(), x, y, z));
        }
    }

    /** Whether the seat's rock is the pale granite mix. */
    static boolean granite(int index) {
        return index == SectSeatSites.index("mount_hua");
    }

    /** Whether the seat's exposed slopes are faced with rock. */
    static boolean faced(int index) {
        return index != SectSeatSites.index("namgung");
    }

    /** Whether the block is solid ground; columns outside the chunk count as buried. */
    private static boolean buried(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int y, int z) {
        // Counting outside columns as buried makes the callers skip work they could not write
        // anyway.
        if (!inChunk(chunk, x, z)) return true;
        at.set(x, y, z);
        BlockState st = chunk.getBlockState(at);
        return st.is(BlockTags.BASE_STONE_OVERWORLD) || st.is(BlockTags.DIRT)
                || st.is(BlockTags.SAND) || st.is(Blocks.GRAVEL) || st.is(Blocks.SNOW_BLOCK)
                || st.is(Blocks.CLAY) || st.is(Blocks.CALCITE) || st.is(Blocks.PACKED_ICE);
    }

    /** Whether a tree must not be placed at this origin because of a sect seat. */
    public static boolean keepsTreeOff(WorldGenLevel level, BlockPos origin) {
        // Only runs during world generation on a region, so a tree placed anywhere else is never
        // blocked.
        if (!(level instanceof WorldGenRegion)) return false;
        ServerLevel server = level.getLevel();
        if (server.dimension() != Level.OVERWORLD) return false;
        long seed = server.getSeed();
        int i = SectSeatSites.near(seed, origin.getX(), origin.getZ(), 440);
        if (i < 0) return false;
        int[] c = SectSeatSites.positions(seed)[i];
        int dx = origin.getX() - c[0];
        int dz = origin.getZ() - c[1];
        SeatPlan plan = SeatPlan.of(i);
        SeatPlan.Profile p = plan.profile();
        // Trees are kept off everything up to TREE_CLEAR past the last terrace, measured with
        // beyond.
        boolean ring = SectHill.beyond(p, dx, dz) <= p.terraceEnd() + TREE_CLEAR;
        boolean lane = Math.abs(dx) <= STAIR_CLEAR && dz > 0;
        int box = SectHill.held(i);
        // The cheap distance tests run before the structure-set scan and the level lookup.
        if (!ring && !lane && (Math.abs(dx) > box || Math.abs(dz) > box)) return false;
        if (!seatsIn(server)) return false;
        if (ring) return true;
        int[][] levels = SectMountain.levels(seed, server.getChunkSource().randomState());
        if (levels == null) return false;
        // In the southern lane, trees stay off down to FOOT_CLEAR blocks past the stair foot.
        if (lane && dz <= SectHill.stairFoot(i, levels[i][0], levels[i][1]) + FOOT_CLEAR) return true;
        // Sample around the origin: any open planned ground keeps the tree off.
        for (int ox = -6; ox <= 6; ox += 6) for (int oz = -6; oz <= 6; oz += 6) {
            int lx = dx + ox, lz = dz + oz;
            // Same rounding as Seat.hillLift, repeated here because there is no Seat to call.
            int hill = (int) Math.floor(SectHill.hill(seed, i, p, levels[i][0], levels[i][1], lx, lz) - 0.5) - levels[i][0];
            int l = plan.lift(lx, lz, hill);
            if (l == Integer.MIN_VALUE) continue;
            SeatPlan.Feature f = plan.feature(lx, lz, hill);
            // Open ground here means planned ground with no feature, or a feature that is neither
            // rock at this lift nor a mount.
            if (f == null || !f.rock(l) && f.kind() != SeatPlan.Kind.MOUNT) return true;
        }
        return false;
    }

    /** Whether a lake must not be placed at this origin because of a sect seat's mountain. */
    public static boolean keepsLakeOff(WorldGenLevel level, BlockPos origin) {
        if (!(level instanceof WorldGenRegion)) return false;
        ServerLevel server = level.getLevel();
        if (server.dimension() != Level.OVERWORLD) return false;
        long seed = server.getSeed();
        int i = SectSeatSites.near(seed, origin.getX(), origin.getZ(), 448);
        if (i < 0 || SectSeatSites.SECTS.get(i).equals("namgung") || !seatsIn(server)) return false;
        int[][] levels = SectMountain.levels(seed, server.getChunkSource().randomState());
        if (levels == null) return false;
        int[] c = SectSeatSites.positions(seed)[i];
        int floor = levels[i][0];
        int base = levels[i][1];
        // A lake whose origin is more than four blocks below the base is allowed.
        if (origin.getY() + 4 < base) return false;
        double d = Math.hypot(origin.getX() - c[0], origin.getZ() - c[1]);
        // The lake is kept off if it is within 8 blocks of either the mountain's radius or the
        // held box's half-size.
        return d <= SectHill.mountainRadius(i, floor, base) + 8 || d <= SectHill.held(i) + 8;
    }

    /** Whether the level's generator can place sect seats at all. */
    static boolean seatsIn(ServerLevel level) {
        return level.getChunkSource().getGeneratorState().possibleStructureSets().stream()
                .anyMatch(s -> s.value().placement() instanceof SectSeatPlacement);
    }

    /**
     * SIDES and FACES share an index order: north, east, south, west, so SIDES[k] is the step
     * toward FACES[k].
     */
    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private static final Direction[] FACES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** Pines are placed on their own grid of this cell size. */
    static final int PINE_CELL = 11;

    /** Open ground inside the seat: pools, paving, steps, plinth edges, walls and trees. */
    private static void court(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, int lift, SeatPlan.Feature f, Seat s) {
        // Columns that SeatPlan.at assigns something to are skipped.
        if (s.plan().at(dx, dz) != null) return;
        int floor = s.floor();
        int top = floor + lift;
        // Thirty blocks above the court are cleared, so terrain does not hang over the paving.
        clear(chunk, at, x, z, top + 1, top + 30);
        if (f != null && f.kind() == SeatPlan.Kind.POOL) {
            set(chunk, at, x, top - 2, z, Blocks.CLAY.defaultBlockState());
            set(chunk, at, x, top - 1, z, Blocks.WATER.defaultBlockState());
            set(chunk, at, x, top, z, Blocks.WATER.defaultBlockState());
            // About one pool block in nine gets a lily pad, chosen by the hash.
            if (Math.floorMod(hash(s.seed(), dx, dz), 9) == 0) {
                set(chunk, at, x, top + 1, z, Blocks.LILY_PAD.defaultBlockState());
            }
            return;
        }
        // Lowest neighbour, and the side whose neighbour is one higher.
        int low = Integer.MAX_VALUE;
        Direction up = null;
        for (int k = 0; k < 4; k++) {
            int n = s.ground(dx + SIDES[k][0], dz + SIDES[k][1]);
            low = Math.min(low, n);
            // If more than one neighbour is one higher, the last one found, in SIDES order, sets
            // the stair's facing.
            if (n == lift + 1) up = FACES[k];
        }
        boolean steps = f != null && f.kind() == SeatPlan.Kind.STEPS;
        // A drop of two or more to any neighbour makes this an edge column, which is faced and
        // gets a parapet.
        boolean edge = low <= lift - 2;
        if (edge) {
            // A fall of more than ten blocks is faced with rock, otherwise with plinth.
            boolean cliff = lift - low > 10;
            // Facing is limited to 40 blocks below the court, so a lift of 50 over a low of 0 is
            // faced only from lift 10 up.
            for (int y = floor + Math.max(low, lift - 40) + 1; y < top; y++) {
                set(chunk, at, x, y, z, cliff
                        ? rock(s.seed(), dx, y, dz) : s.pal().plinth());
            }
        } else {
            set(chunk, at, x, top - 1, z, Blocks.STONE_BRICKS.defaultBlockState());
        }
        // A step column faces the higher neighbour; with none higher it is a plain plinth block.
        if (steps && up != null) {
            set(chunk, at, x, top, z, s.pal().plinthStair().setValue(StairBlock.FACING, up));
        } else {
            set(chunk, at, x, top, z, steps ? s.pal().plinth() : paving(s, dx, dz));
        }
        SeatPlan.Wall w = s.plan().wall(dx, dz);
        // Wall columns return here, so they never get a parapet, snow or trees.
        if (w != null) {
            wall(chunk, at, x, z, dx, dz, top, w, s);
            return;
        }
        if (edge) {
            // Parapet along the edge, with an occasional lantern post.
            boolean post = Math.floorMod(hash(s.seed(), dx, dz), 13) == 0;
            set(chunk, at, x, top + 1, z, post ? s.pal().plinth() : s.pal().plinthWall());
            if (post) set(chunk, at, x, top + 2, z, Blocks.LANTERN.defaultBlockState());
            return;
        }
        // About two in three snow-paved columns get a one-layer snow cover, but the five columns
        // either side of the centre line stay bare.
        if (s.plan().paving() == SeatPlan.Paving.SNOW && !steps && Math.abs(dx) > 4
                && Math.floorMod(hash(s.seed(), dx, dz), 3) != 0) {
            set(chunk, at, x, top + 1, z, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1));
        }
        if (!steps) trees(chunk, at, x, z, dx, dz, top, s);
    }

    /**
     * A rock feature column: exposed sheer faces are re-dressed in the seat's
     * rock, and frost seats get a snow cap where the drop is small.
     */
    private static void flank(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, int top, boolean sheer, Seat s) {
        // Covered columns are left alone, as are columns that are not sheer.
        if (buried(chunk, at, x, top + 1, z) && buried(chunk, at, x, top + 2, z)) return;
        if (!sheer) return;
        clear(chunk, at, x, z, top + 1, top + 12);
        boolean pale = granite(s.index());
        boolean frost = s.plan().garden() == SeatPlan.Garden.FROST;
        for (int y = top - 5; y <= top; y++) {
            at.set(x, y, z);
            // Only solid, dry blocks are replaced; air and water in the six-block band stay.
            if (!chunk.getBlockState(at).isAir() && chunk.getFluidState(at).isEmpty()) {
                set(chunk, at, x, y, z, pale ? paleRock(s.seed(), x, y, z)
                        : frost ? iceRock(s.seed(), x, y, z)
                        : rock(s.seed(), dx, y, dz));
            }
        }
        if (frost) {
            int low = Integer.MAX_VALUE;
            for (int[] o : SIDES) low = Math.min(low, s.ground(dx + o[0], dz + o[1]) + s.floor());
            // A snow cap goes on only where the lowest neighbour is at most two below, so steep
            // faces stay bare rock.
            if (top - low <= 2) {
                set(chunk, at, x, top, z, Blocks.SNOW_BLOCK.defaultBlockState());
            }
        }
    }

    /** Rock mix for frost seats, with scattered patches of packed ice. */
    private static BlockState iceRock(long seed, int x, int y, int z) {
        // Patches are 2 by 2 columns, and about one in 41 of them is packed ice.
        if (Math.floorMod(hash(seed ^ 0x1CE5L, Math.floorDiv(x, 2),
                Math.floorDiv(z, 2)), 41) == 0) {
            return Blocks.PACKED_ICE.defaultBlockState();
        }
        // x cells are multiplied by 31 and mixed with 5-block bands of y, so the mix changes in
        // vertical steps.
        return switch (Math.floorMod(hash(seed ^ 0x1CE6L,
                Math.floorDiv(x, 2) * 31 + Math.floorDiv(y, 5),
                Math.floorDiv(z, 2)), 12)) {
            case 0 -> Blocks.CALCITE.defaultBlockState();
            case 1, 2 -> Blocks.TUFF.defaultBlockState();
            case 3, 4, 5 -> Blocks.ANDESITE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /**
     * Re-dresses an exposed slope column in the seat's rock where it stands
     * at least two blocks above its lowest neighbour, and clears replaceable
     * cover above it.
     */
    private static void face(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, int top, Seat s) {
        if (buried(chunk, at, x, top + 1, z) && buried(chunk, at, x, top + 2, z)) return;
        at.set(x, top, z);
        // A surface that is air or fluid is not faced.
        if (chunk.getBlockState(at).isAir() || !chunk.getFluidState(at).isEmpty()) return;
        int low = Integer.MAX_VALUE;
        for (int[] o : SIDES) low = Math.min(low, s.ground(dx + o[0], dz + o[1]) + s.floor());
        // Columns less than two above their lowest neighbour are treated as flat and keep their
        // cover.
        if (top - low < 2) return;
        for (int y = top - 5; y <= top; y++) {
            at.set(x, y, z);
            BlockState st = chunk.getBlockState(at);
            if (!st.isAir() && chunk.getFluidState(at).isEmpty()) {
                chunk.setBlockState(at, granite(s.index()) ? paleRock(s.seed(), x, y, z)
                        : s.plan().garden() == SeatPlan.Garden.FROST ? iceRock(s.seed(), x, y, z)
                        : rock(s.seed(), dx, y, dz));
            }
        }
        at.set(x, top + 1, z);
        BlockState over = chunk.getBlockState(at);
        // Replaceable cover such as grass is cleared from above the faced rock, but leaves are
        // kept.
        if (!over.isAir() && !(over.getBlock() instanceof LeavesBlock) && over.canBeReplaced()) {
            chunk.setBlockState(at, Blocks.AIR.defaultBlockState());
        }
    }

    /** Pale rock mix: calcite and diorite veins in 2x2 patches with scattered andesite and granite. */
    static BlockState paleRock(long seed, int x, int y, int z) {
        // A per-column offset from 0 to 6 staggers the 7-block vein bands, so the layers are not
        // level across the face.
        long vein = hash(seed ^ 0x4A5AL, Math.floorDiv(x, 2) * 31
                + Math.floorDiv(y + Math.floorMod(hash(seed, x >> 1, z >> 1), 7), 7),
                Math.floorDiv(z, 2));
        long blob = hash(seed ^ 0x5EEDL, x * 7 + y * 131, z);
        // The andesite check comes first; a value passing both tests is andesite.
        if (Math.floorMod(blob, 17) == 0) return Blocks.ANDESITE.defaultBlockState();
        if (Math.floorMod(blob, 41) == 1) return Blocks.GRANITE.defaultBlockState();
        return switch (Math.floorMod(vein, 9)) {
            case 0, 1, 2 -> Blocks.CALCITE.defaultBlockState();
            case 3, 4 -> Blocks.DIORITE.defaultBlockState();
            case 5 -> Blocks.POLISHED_DIORITE.defaultBlockState();
            case 6 -> Blocks.SMOOTH_STONE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /** Leaning spruces on the hillside outside the seat, one possible tree per pine cell. */
    private static void pines(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, Seat s) {
        final int r = 3; // reach of a crown from its trunk
        // Each cell's crown can reach r + 1 blocks, counting the lean, so only cells within that
        // range of the column are checked.
        for (int cx = Math.floorDiv(dx - r - 1, SeatGrounds.PINE_CELL);
                cx <= Math.floorDiv(dx + r + 1, SeatGrounds.PINE_CELL); cx++) {
            for (int cz = Math.floorDiv(dz - r - 1, SeatGrounds.PINE_CELL);
                    cz <= Math.floorDiv(dz + r + 1, SeatGrounds.PINE_CELL); cz++) {
                long h = hash(s.seed() ^ 0x9177L, cx, cz);
                // Two cells in three hold a pine.
                if ((h >>> 50) % 3 == 0) continue;
                int tx = cx * SeatGrounds.PINE_CELL + Math.floorMod(h, SeatGrounds.PINE_CELL);
                int tz = cz * SeatGrounds.PINE_CELL + Math.floorMod(h >>> 20, SeatGrounds.PINE_CELL);
                // The crown leans one block off the trunk in a rolled direction.
                int lean = Math.floorMod(h >>> 30, 4);
                int lx = lean == 0 ? 1 : lean == 1 ? -1 : 0;
                int lz = lean == 2 ? 1 : lean == 3 ? -1 : 0;
                int stem = 3 + Math.floorMod(h >>> 36, 3); // trunk height above the ground
                int ox = dx - tx, oz = dz - tz;
                // The crown's centre is the trunk shifted by the lean, so reach is measured from
                // that point.
                if (Math.abs(ox - lx) > r || Math.abs(oz - lz) > r) continue; // the tree never enters this column
                // No trees near the terraces, on planned ground, on the stair or in its lane.
                if (SectHill.beyond(s.p(), tx, tz) <= s.p().terraceEnd() + 8) continue;
                if (s.plan().lift(tx, tz, s.hillLift(tx, tz)) != Integer.MIN_VALUE) continue;
                if (SectHill.onStair(s.index(), tx, tz)) continue;
                // A lane 11 blocks either side of the centre line south of the seat stays free of
                // pines.
                if (Math.abs(tx) <= 11 && tz > 0) continue;
                int g = s.hillLift(tx, tz);
                // Pines are kept off ground within four of the base.
                if (s.floor() + g <= s.base() + 4) continue;
                // Only on a ledge: every neighbour within one block of the trunk's level.
                boolean ledge = true;
                for (int[] o : SIDES) {
                    if (Math.abs(s.hillLift(tx + o[0], tz + o[1]) - g) > 1) { ledge = false; break; }
                }
                if (!ledge) continue;
                int base = s.floor() + g;
                // Only the trunk's own column gets the lower logs; the top log moves with the
                // lean.
                if (ox == 0 && oz == 0) for (int y = 1; y <= stem - 1; y++)
                    air(chunk, at, x, base + y, z, Blocks.SPRUCE_LOG.defaultBlockState());
                // The top log sits under the leaning crown.
                if (ox == lx && oz == lz) air(chunk, at, x, base + stem, z,
                        Blocks.SPRUCE_LOG.defaultBlockState());
                int cxo = ox - lx, czo = oz - lz;
                int d2 = cxo * cxo + czo * czo; // squared distance from the crown's centre
                BlockState leaf = leaves(Blocks.SPRUCE_LEAVES);
                // The crown layer is a 5 by 5 area without its corners and its centre, and about
                // one block in five is left out.
                if (d2 <= 8 && d2 > 0 && (Math.abs(cxo) != 2 || Math.abs(czo) != 2)) {
                    if (Math.floorMod(hash(h, cxo, czo), 5) != 0)
                        air(chunk, at, x, base + stem, z, leaf);
                }
                // A small cap of up to nine blocks sits one above the crown layer.
                if (d2 <= 2) air(chunk, at, x, base + stem + 1, z, leaf);
                // Leaves below the crown's rim hang from about a third of its outer ring.
                if (d2 >= 5 && d2 <= 9 && Math.floorMod(hash(h, czo, cxo), 3) == 0)
                    air(chunk, at, x, base + stem - 1, z, leaf);
            }
        }
    }

    /** Places the state only into air inside this chunk. */
    private static void air(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int y, int z, BlockState state) {
        // Writes are limited to this chunk's air, so an overlapping tree never replaces a block
        // that is already there.
        if (!inChunk(chunk, x, z)) return;
        at.set(x, y, z);
        if (chunk.getBlockState(at).isAir()) chunk.setBlockState(at, state);
    }

    /**
     * Plank walks along two seed-rolled bearings from the seat: a slab shelf
     * cut into the slope, fenced on the outer side where the ground falls
     * away, otherwise now and then hung with a chain.
     */
    private static void planks(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, Seat s) {
        double angle = Math.atan2(dz, dx);
        long h = hash(s.seed() ^ 0x91A7L, s.index(), 0);
        boolean arc = false;
        for (int k = 0; k < 2; k++) {
            // Each 16-bit slice of the hash gives a bearing from -π to π; slice 0 is walk one,
            // slice 1 walk two.
            double a0 = ((h >>> (16 * k)) & 0xFFFF) / 65536.0 * 2.0 * Math.PI - Math.PI;
            // IEEEremainder wraps the angle difference into -π to π, so a walk near ±π still
            // matches on both sides.
            double da = Math.abs(Math.IEEEremainder(angle - a0, Math.PI * 2.0));
            // A column within about 0.45 radians of either bearing is on a walk.
            if (da < 0.45) arc = true;
        }
        // The stair lane south of the centre stays clear of walks.
        if (!arc || (dz > 0 && Math.abs(dx) <= STAIR_CLEAR)) return;
        int g = s.hillLift(dx, dz);
        // Walks keep at least eight blocks above the base.
        if (s.floor() + g <= s.base() + 8) return;
        // Probe two blocks towards the centre and one and a half outward.
        double d = Math.hypot(dx, dz);
        int ix = (int) Math.round(dx - dx / d * 2);
        int iz = (int) Math.round(dz - dz / d * 2);
        int inner = s.hillLift(ix, iz);
        // A walk needs at least four blocks of rise two blocks further in, so it is cut into a
        // bank.
        if (inner - g < 4) return;
        int ox = (int) Math.round(dx + dx / d * 1.5);
        int oz = (int) Math.round(dz + dz / d * 1.5);
        // A fence goes on only where the ground further out drops more than six below the inner
        // probe.
        boolean outer = s.hillLift(ox, oz) < inner - 6
                && s.hillLift((int) Math.round(dx - dx / d), (int) Math.round(dz - dz / d)) < inner;
        // The shelf sits two below the inner ground level, cut into the bank.
        int y = s.floor() + inner - 2;
        at.set(x, y, z);
        // Placement needs an air block at shelf height and no solid block two above it.
        if (!inChunk(chunk, x, z) || !chunk.getBlockState(at).isAir()
                || buried(chunk, at, x, y + 2, z)) return;
        air(chunk, at, x, y, z,
                Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        if (outer) {
            air(chunk, at, x, y + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
        } else {
            if (Math.floorMod(hash(h, dx, dz), 6) == 0)
                air(chunk, at, x, y - 1, z, Blocks.IRON_CHAIN.defaultBlockState());
        }
    }

    /** Ordinary hillside rock mix. */
    private static BlockState rock(long seed, int dx, int y, int z) {
        // The relative x is mixed with y so the pattern changes from block to block up a face.
        return switch (Math.floorMod(hash(seed ^ 0xC11FL, dx * 31 + y, z), 12)) {
            case 0, 1, 2 -> Blocks.ANDESITE.defaultBlockState();
            case 3, 4 -> Blocks.TUFF.defaultBlockState();
            case 5 -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case 6 -> Blocks.COBBLESTONE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    private static BlockState paving(Seat s, int dx, int dz) {
        // The approach south of the centre: smooth stone edged with inlay.
        if (Math.abs(dx) <= 4 && dz > 0) {
            return Math.abs(dx) == 4 ? s.pal().inlay() : Blocks.SMOOTH_STONE.defaultBlockState();
        }
        // An 8-block grid: inlay at crossings, a border block along the lines.
        boolean bx = Math.floorMod(dx, 8) == 0;
        boolean bz = Math.floorMod(dz, 8) == 0;
        long h = hash(s.seed(), dx, dz);
        return switch (s.plan().paving()) {
            case BRICK -> bx && bz ? s.pal().inlay()
                    : !bx && !bz ? block("murimcraft:courtyard_brick", Blocks.STONE_BRICKS).defaultBlockState()
                    : Blocks.POLISHED_ANDESITE.defaultBlockState();
            case FLAGS -> bx && bz ? s.pal().inlay()
                    : !bx && !bz ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : block("murimcraft:courtyard_brick", Blocks.STONE_BRICKS).defaultBlockState();
            case SNOW -> bx && bz ? s.pal().inlay()
                    : !bx && !bz ? Blocks.POLISHED_DIORITE.defaultBlockState() : Blocks.CALCITE.defaultBlockState();
            // Mossy paving has no inlay crossings; the grid lines are plain stone bricks.
            case MOSSY -> !bx && !bz ? switch (Math.floorMod(h, 5)) {
                        case 0 -> Blocks.MOSS_BLOCK.defaultBlockState();
                        case 1, 2 -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
                        default -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                    }
                    : Blocks.STONE_BRICKS.defaultBlockState();
        };
    }

    /**
     * One column of seat wall: plinth courses, body, a coping cap facing out
     * or in, lanterns on towers and banners on the outer face.
     */
    private static void wall(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, int top, SeatPlan.Wall w, Seat s) {
        boolean tower = w.tower(dx, dz, 4);
        // Tower columns rise five blocks above the wall's height.
        int h = w.h() + (tower ? 5 : 0);
        BlockState body = w.red()
                ? block("minecraft:red_terracotta", Blocks.TERRACOTTA).defaultBlockState() : s.pal().wall();
        set(chunk, at, x, top, z, s.pal().plinth());
        // The lowest two courses, top and top + 1, are plinth; body runs from the second course up
        // to h - 1.
        for (int y = 1; y < h; y++) {
            set(chunk, at, x, top + y, z, y == 1 ? s.pal().plinth() : body);
        }
        int[] o = w.outward(dx, dz);
        Direction out = o[0] != 0 ? (o[0] > 0 ? Direction.EAST : Direction.WEST)
                              : (o[1] > 0 ? Direction.SOUTH : Direction.NORTH);
        // A column with no wall beyond it on the outer side is the outer face, and its coping
        // faces inward.
        boolean outer = !w.at(dx + o[0], dz + o[1]);
        boolean inner = !w.at(dx - o[0], dz - o[1]);
        // A column in the wall's middle, with wall on both sides, gets the roof block.
        BlockState cap = outer ? s.pal().coping().setValue(StairBlock.FACING, out.getOpposite())
                              : inner ? s.pal().coping().setValue(StairBlock.FACING, out) : s.pal().roof();
        set(chunk, at, x, top + h, z, cap);
        // Lanterns go on the inner face of towers, about every third column.
        if (tower && inner && Math.floorMod(dx + dz, 3) == 0) {
            set(chunk, at, x, top + h - 2, z, s.pal().lantern());
        }
        int along = o[0] != 0 ? dz : dx;
        // Banners go every 16 blocks along the outer face, and only if the palette's banner takes
        // a horizontal facing.
        if (outer && Math.floorMod(along, 16) == 8 && s.pal().banner() != null
                && s.pal().banner().hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            int bx = x + out.getStepX(), bz = z + out.getStepZ();
            // A banner falling in the next chunk is dropped.
            if (inChunk(chunk, bx, bz)) {
                set(chunk, at, bx, top + h - 2, bz, s.pal().banner()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, out));
            }
        }
    }

    /** Places the parts of any grove trees reaching this column, one tree per grove cell. */
    private static void trees(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, int top, Seat s) {
        int g = s.plan().grove();
        final int r = 3; // reach of a crown from its trunk
        // Trunks sit at least one block inside their cell, so only cells within r of the column
        // are checked.
        for (int cx = Math.floorDiv(dx - r, g); cx <= Math.floorDiv(dx + r, g); cx++) {
            for (int cz = Math.floorDiv(dz - r, g); cz <= Math.floorDiv(dz + r, g); cz++) {
                long h = hash(s.seed() ^ 0x7EE5L, cx, cz);
                // Trunks are kept off a cell's outer rows; for a grove of 2 or less the jitter is
                // zero.
                int jx = (int) Math.floorMod(h, (long) Math.max(1, g - 2));
                int jz = (int) Math.floorMod(h >>> 20, (long) Math.max(1, g - 2));
                // A grove of 10 gives trunk offsets from 1 to 8 within each cell.
                int tx = cx * g + 1 + jx;
                int tz = cz * g + 1 + jz;
                if (Math.abs(tx - dx) > r || Math.abs(tz - dz) > r) continue; // the tree never enters this column
                int ground = rooted(s, tx, tz);
                if (ground == Integer.MIN_VALUE) continue;
                place(chunk, at, x, z, dx - tx, dz - tz, s.floor() + ground, h, s);
            }
        }
    }

    /**
     * The lift a grove tree stands on at this trunk position, or
     * {@code Integer.MIN_VALUE} where no tree may stand: near the centre
     * line, off planned ground, on pools, steps, mounts or rock, near
     * modules or walls, or on uneven ground.
     */
    private static int rooted(Seat s, int tx, int tz) {
        SeatPlan plan = s.plan();
        // The 15 columns around the centre line are kept bare.
        if (Math.abs(tx) <= 7) return Integer.MIN_VALUE;
        int hill = s.hillLift(tx, tz);
        int lift = plan.lift(tx, tz, hill);
        if (lift == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        SeatPlan.Feature f = plan.feature(tx, tz, hill);
        if (f != null && (f.kind() == SeatPlan.Kind.POOL || f.kind() == SeatPlan.Kind.STEPS
                || f.kind() == SeatPlan.Kind.MOUNT || f.rock(lift))) return Integer.MIN_VALUE;
        for (SeatPlan.Module m : plan.modules()) {
            if (m.near(tx, tz, 3)) return Integer.MIN_VALUE;
        }
        // Nine samples 3 blocks apart must be level and free of walls, so a crown of reach 3 never
        // hangs over a step or a wall.
        for (int ox = -3; ox <= 3; ox += 3) for (int oz = -3; oz <= 3; oz += 3) {
            if (plan.wall(tx + ox, tz + oz) != null) return Integer.MIN_VALUE;
            if (s.ground(tx + ox, tz + oz) != lift) return Integer.MIN_VALUE;
        }
        return lift;
    }

    /**
     * Places the part of one grove tree that falls in this column, shaped by
     * the seat's garden kind; {@code ox}/{@code oz} is the column's offset
     * from the trunk.
     */
    private static void place(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int ox, int oz, int base, long h, Seat s) {
        int ax = Math.abs(ox), az = Math.abs(oz);
        int d2 = ox * ox + oz * oz;
        boolean trunk = ox == 0 && oz == 0;
        // size from 0 to 2 adds to each tree's trunk height.
        int size = Math.floorMod(h >>> 40, 3);
        BlockState soil = switch (s.plan().garden()) {
            case FROST -> Blocks.SNOW_BLOCK.defaultBlockState();
            case PINE, CYPRESS -> Blocks.PODZOL.defaultBlockState();
            case BAMBOO -> Blocks.MOSS_BLOCK.defaultBlockState();
            default -> Blocks.GRASS_BLOCK.defaultBlockState();
        };
        switch (s.plan().garden()) {
            case PINE, FROST -> {
                // A spruce: tall trunk under stepped rings of leaves.
                int stem = 6 + size;
                // The soil under the trunk and its eight neighbours takes the garden's ground
                // block.
                if (ax <= 1 && az <= 1) set(chunk, at, x, base, z, soil);
                BlockState leaf = leaves(Blocks.SPRUCE_LEAVES);
                if (trunk) for (int y = 1; y <= stem; y++)
                    set(chunk, at, x, base + y, z, Blocks.SPRUCE_LOG.defaultBlockState());
                boolean snow = s.plan().garden() == SeatPlan.Garden.FROST;
                // {height offset, radius} of each leaf ring.
                int[][] rings = {{2, 2}, {3, 1}, {4, 2}, {5, 1}, {6, 1}};
                int topLeaf = -1;
                for (int[] ring : rings) {
                    int y = stem - 6 + ring[0], rr = ring[1];
                    // Rings below y 2 are left out, and radius-2 rings lose their corners.
                    if (y < 2 || ax > rr || az > rr || (ax == rr && az == rr && rr > 1)) continue;
                    if (trunk && y <= stem) continue; // the trunk stands here
                    set(chunk, at, x, base + y, z, leaf);
                    topLeaf = Math.max(topLeaf, y);
                }
                if (trunk) { set(chunk, at, x, base + stem + 1, z, leaf); topLeaf = stem + 1; }
                // Frost trees carry a snow layer on their highest leaves.
                if (snow && topLeaf > 0) {
                    set(chunk, at, x, base + topLeaf + 1, z,
                            Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1));
                }
            }
            case CYPRESS -> {
                int stem = 5 + size;
                if (ax <= 1 && az <= 1) set(chunk, at, x, base, z, soil);
                BlockState leaf = leaves(Blocks.DARK_OAK_LEAVES);
                if (trunk) for (int y = 1; y <= stem; y++)
                    set(chunk, at, x, base + y, z, Blocks.DARK_OAK_LOG.defaultBlockState());
                // Cuts the corners of the radius-3 disc, giving a rounded crown with no leaf over
                // the trunk.
                if (d2 <= 9 && (ax != 3 || az < 2) && (az != 3 || ax < 2) && !trunk)
                    set(chunk, at, x, base + stem, z, leaf);
                if (d2 <= 5 && (ax != 2 || az != 2)) set(chunk, at, x, base + stem + 1, z, leaf);
                if (d2 <= 1) set(chunk, at, x, base + stem + 2, z, leaf);
            }
            case PLUM, BLOSSOM -> {
                // Plum: dark oak trunk with cherry leaves; blossom: birch with flowering azalea.
                boolean plum = s.plan().garden() == SeatPlan.Garden.PLUM;
                BlockState log = plum ? Blocks.DARK_OAK_LOG.defaultBlockState()
                        : Blocks.BIRCH_LOG.defaultBlockState();
                BlockState leaf = leaves(plum ? Blocks.CHERRY_LEAVES : Blocks.FLOWERING_AZALEA_LEAVES);
                int stem = 3 + size;
                if (ax <= 1 && az <= 1) set(chunk, at, x, base, z, soil);
                if (trunk) for (int y = 1; y <= stem; y++) set(chunk, at, x, base + y, z, log);
                if (d2 <= 5 && (ax != 2 || az != 2) && !trunk) set(chunk, at, x, base + stem, z, leaf);
                if (d2 <= 2) set(chunk, at, x, base + stem + 1, z, leaf);
                // Fallen petals scattered under the plum's crown.
                if (plum && d2 >= 4 && d2 <= 8 && Math.floorMod(hash(h, ox, oz), 4) == 0)
                    set(chunk, at, x, base + 1, z, Blocks.PINK_PETALS.defaultBlockState());
            }
            case WILLOW -> {
                int stem = 4 + size;
                if (ax <= 1 && az <= 1) set(chunk, at, x, base, z, soil);
                if (trunk) for (int y = 1; y <= stem; y++)
                    set(chunk, at, x, base + y, z, Blocks.OAK_LOG.defaultBlockState());
                BlockState leaf = leaves(Blocks.OAK_LEAVES);
                if (d2 <= 10 && !trunk) set(chunk, at, x, base + stem, z, leaf);
                if (d2 <= 4) set(chunk, at, x, base + stem + 1, z, leaf);
                // Hanging leaves below the crown's rim.
                if (d2 >= 7 && d2 <= 10 && Math.floorMod(hash(h, ox, oz), 2) == 0) {
                    set(chunk, at, x, base + stem - 1, z, leaf);
                    if (Math.floorMod(hash(h, oz, ox), 2) == 0)
                        set(chunk, at, x, base + stem - 2, z, leaf);
                }
            }
            case BAMBOO -> {
                // A clump of stalks: the centre always, two in three of the rest.
                if (d2 > 5 || (Math.floorMod(hash(h, ox, oz), 3) == 0 && !trunk)) return;
                set(chunk, at, x, base, z, soil);
                // Stalks are 6 to 12 blocks tall, with large leaves on the top two and small on
                // the one below.
                int tall = 6 + (int) Math.floorMod(hash(h, oz, ox), 7L);
                for (int y = 1; y <= tall; y++) {
                    BambooLeaves leaves = y >= tall - 1 ? BambooLeaves.LARGE
                            : y == tall - 2 ? BambooLeaves.SMALL : BambooLeaves.NONE;
                    set(chunk, at, x, base + y, z, Blocks.BAMBOO.defaultBlockState()
                            .setValue(BambooStalkBlock.AGE, 1).setValue(BambooStalkBlock.LEAVES, leaves));
                }
            }
        }
    }

    /** The block's default state, made persistent where it has that property. */
    private static BlockState leaves(Block b) {
        BlockState s = b.defaultBlockState();
        // Persistent leaves do not decay when they are far from logs.
        return s.hasProperty(LeavesBlock.PERSISTENT) ? s.setValue(LeavesBlock.PERSISTENT, true) : s;
    }

    /**
     * One column of the stairway up to the gate: the step is filled down to
     * solid ground, and the edge columns carry a parapet with lanterns on
     * landings.
     */
    private static void stair(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, Seat s) {
        int floor = s.floor();
        int base = s.base();
        int i = s.index();
        int top = SectHill.stairTop(i, floor, base, dz);
        // The step one block to the north decides whether this one is a stair or a landing.
        int above = SectHill.stairTop(i, floor, base, dz - 1);
        clear(chunk, at, x, z, top + 1, top + 10);
        // Fill under the step down to the first solid block.
        int y = top - 1;
        // Filling stops after 48 blocks, so a stair over a deep void hangs.
        for (int n = 0; n < 48; n++) {
            at.set(x, y, z);
            if (!chunk.getBlockState(at).isAir() && chunk.getFluidState(at).isEmpty()) break;
            chunk.setBlockState(at, s.pal().plinth());
            y--;
        }
        // Seal fluid just outside the edge columns.
        boolean edge = Math.abs(dx) == 5;
        if (edge) {
            int nx = x + Integer.signum(dx);
            if (inChunk(chunk, nx, z)) {
                for (int y1 = top - 1; y1 <= top + 3; y1++) {
                    at.set(nx, y1, z);
                    if (!chunk.getFluidState(at).isEmpty()) chunk.setBlockState(at, s.pal().plinth());
                }
            }
        }
        BlockState step = above > top
                ? s.pal().plinthStair().setValue(StairBlock.FACING, Direction.NORTH) : s.pal().plinth();
        if (edge) {
            set(chunk, at, x, top, z, s.pal().plinth());
            // Lanterns stand only on landings past az, every five blocks where dz mod 5 is 2.
            boolean rail = above == top && dz > s.p().az() && Math.floorMod(dz, 5) == 2;
            set(chunk, at, x, top + 1, z, rail ? s.pal().plinth() : s.pal().plinthWall());
            if (rail) {
                set(chunk, at, x, top + 2, z, Blocks.LANTERN.defaultBlockState());
            }
        } else {
            set(chunk, at, x, top, z, step);
        }
    }

    /**
     * One column of the terraced fields: brick lips where the terrace drops,
     * a path along the inner side, and otherwise farmland with crops, cut by
     * water channels where it is not cold.
     */
    private static void terrace(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z,
            int dx, int dz, double t, Seat s) {
        SeatPlan.Profile p = s.p();
        int step = SectHill.terraceStep(s.seed(), s.index(), p, dx, dz, t);
        // Each step down the slope lowers the ground by terraceH blocks.
        int top = s.floor() - p.terraceH() * step;
        clear(chunk, at, x, z, top + 1, top + 20);
        boolean lip = false;
        boolean inner = false;
        int drop = 1;
        if (s.plan().warp() <= 0) {
            // Probes 1.2 blocks outward and inward find the lip before the drop and the path at
            // the inner side.
            lip = Math.ceil((t + 1.2) / p.terraceW()) != step;
            inner = Math.ceil((t - 1.2) / p.terraceW()) != step;
        } else {
            // Warped terraces compare with the neighbours' terrace steps.
            for (int[] o : SIDES) {
                double tn = SectHill.past(s.seed(), s.index(), p, dx + o[0], dz + o[1]);
                // Neighbours inside the seat count as step 0, and those past the last terrace as
                // one more than the last.
                int n = tn <= 0 ? 0 : tn > p.terraceEnd() ? p.terraces() + 1
                        : SectHill.terraceStep(s.seed(), s.index(), p, dx + o[0], dz + o[1], tn);
                // The drop is capped at the last terrace, so the lip never goes deeper than the
                // lowest field.
                if (n > step) { lip = true; drop = Math.max(drop, Math.min(n, p.terraces()) - step); }
                else if (n < step) inner = true;
            }
        }
        set(chunk, at, x, top - 1, z, Blocks.DIRT.defaultBlockState());
        if (lip) {
            set(chunk, at, x, top, z, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            // The brick face goes down to the next terrace's level.
            for (int y = top - 1; y > top - p.terraceH() * drop; y--) {
                set(chunk, at, x, y, z, Blocks.STONE_BRICKS.defaultBlockState());
            }
        } else if (inner) {
            set(chunk, at, x, top, z, Blocks.DIRT_PATH.defaultBlockState());
        } else {
            long h = hash(s.seed(), x, z);
            double d = Math.hypot(dx, dz);
            int channel = s.plan().garden() == SeatPlan.Garden.WILLOW ? 4 : 9;
            // Columns within 14 of the centre line south of the seat get no channels.
            boolean byStair = dz > 0 && Math.abs(dx) <= 14;
            boolean cold = top >= CHANNEL_TOP || s.plan().garden() == SeatPlan.Garden.FROST
                    || chunk.getNoiseBiome(x >> 2, top >> 2, z >> 2).value()
                            .coldEnoughToSnow(at.set(x, top, z), 63);
            // Water channels run along spiral lines around the seat.
            if (!byStair && !cold && Math.floorMod(Math.round(Math.atan2(dz, dx) * d), channel) == 0) {
                set(chunk, at, x, top, z, Blocks.WATER.defaultBlockState());
                return;
            }
            set(chunk, at, x, top, z, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
            Block crop = switch (s.plan().garden()) {
                case FROST -> step % 2 == 0 ? Blocks.POTATOES : Blocks.WHEAT;
                case WILLOW -> step % 3 == 2 ? Blocks.CARROTS : Blocks.WHEAT;
                default -> switch (step % 4) {
                    case 0 -> Blocks.CARROTS;
                    case 1 -> Blocks.WHEAT;
                    case 2 -> Blocks.POTATOES;
                    default -> Blocks.BEETROOTS;
                };
            };
            BlockState plant = crop.defaultBlockState();
            if (crop instanceof CropBlock c) {
                // Crops grow to at least age 4; for wheat with max age 7, ages 4 to 7 are
                // possible, then capped at 7.
                plant = c.getStateForAge(Math.min(c.getMaxAge(), 4 + (int) Math.floorMod(h, c.getMaxAge() - 2L)));
            }
            set(chunk, at, x, top + 1, z, plant);
        }
    }

    /** Mixes a seed and two coordinates into a 64-bit hash. */
    private static long hash(long seed, int x, int z) {
        // Odd 64-bit multipliers spread each coordinate across all bits; the shifts and multiply
        // then mix high bits back down so floorMod on small moduli stays even.
        long h = seed ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        return h;
    }

    private static void clear(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int z, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            at.set(x, y, z);
            if (!chunk.getBlockState(at).isAir()) chunk.setBlockState(at, Blocks.AIR.defaultBlockState());
        }
    }

    private static void set(ChunkAccess chunk, BlockPos.MutableBlockPos at, int x, int y, int z, BlockState state) {
        // Every write is limited to the chunk being decorated.
        if (!inChunk(chunk, x, z)) return; // only this chunk's columns are written
        at.set(x, y, z);
        chunk.setBlockState(at, state);
    }

    private static boolean inChunk(ChunkAccess chunk, int x, int z) {
        // A block's chunk coordinate is its block coordinate shifted right by four, which is right
        // for negative values too.
        return (x >> 4 == chunk.getPos().x()) && (z >> 4 == chunk.getPos().z());
    }

    private static Block block(String id, Block fallback) {
        // An unknown id gives the fallback block.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).orElse(fallback);
    }

    // ────────────────────────────────────────────────── palettes

    private static final Map<String, Palette> PALETTES = new ConcurrentHashMap<>();

    /**
     * The seat's palette, read from the block replacements of the sect's own
     * processor list, so the grounds match the seat's masonry.
     */
    private static Palette palette(ServerLevel level, String sect) {
        // Palettes are cached per sect, so the registry is read only on the first call for each
        // sect.
        return PALETTES.computeIfAbsent(sect, s -> {
            Map<Identifier, Identifier> map = new HashMap<>();
            level.registryAccess().lookupOrThrow(Registries.PROCESSOR_LIST)
                    .get(ResourceKey.create(Registries.PROCESSOR_LIST,
                            Identifier.fromNamespaceAndPath("murimcraft", "seat/" + s)))
                    .ifPresent(list -> list.value().list().forEach(p -> {
                        // Only PaletteProcessor replacements are collected; other processors in
                        // the list are ignored.
                        if (p instanceof PaletteProcessor pp) map.putAll(pp.blocks());
                    }));
            Function<String, Block> of = id -> {
                Identifier to = map.get(Identifier.parse(id));
                // Blocks with no replacement keep their own id, and an unregistered result falls
                // back to stone bricks.
                return block(to != null ? to.toString() : id, Blocks.STONE_BRICKS);
            };
            BlockState coping = of.apply("minecraft:purpur_stairs").defaultBlockState();
            // A mapped coping that is not a stair is replaced, since wall reads its FACING.
            if (!coping.hasProperty(StairBlock.FACING)) coping = Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState();
            BlockState plinthStair = of.apply("minecraft:end_stone_brick_stairs").defaultBlockState();
            if (!plinthStair.hasProperty(StairBlock.FACING)) plinthStair = Blocks.STONE_BRICK_STAIRS.defaultBlockState();
            Block banner = of.apply("minecraft:magenta_wall_banner");
            return new Palette(
                    of.apply("minecraft:light_gray_glazed_terracotta").defaultBlockState(),
                    coping,
                    of.apply("minecraft:end_stone_bricks").defaultBlockState(),
                    plinthStair,
                    of.apply("minecraft:end_stone_brick_wall").defaultBlockState(),
                    banner.defaultBlockState(),
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                    of.apply("minecraft:magenta_terracotta").defaultBlockState(),
                    of.apply("minecraft:purpur_block").defaultBlockState());
        });
    }
}
