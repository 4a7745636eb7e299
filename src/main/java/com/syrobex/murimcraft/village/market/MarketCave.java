package com.syrobex.murimcraft.village.market;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Structure piece that carves the market cavern, its stairwell shaft and
 * surface platform, and places the decor.
 */
public final class MarketCave extends StructurePiece {
    /** 3x3 ring around the shaft cell, going clockwise from north-west. */
    static final int[][] RING = MarketLayout.RING;

    public static final int LANTERN_HEIGHT = 6;

    private final MarketLayout layout;
    /** Decor placements, built lazily and not saved with the piece. */
    private volatile List<Decor> decor;

    public MarketCave(MarketLayout layout) {
        super(MarketPieces.CAVE.get(), 0, box(layout));
        this.layout = layout;
    }

    public MarketCave(CompoundTag tag) {
        super(MarketPieces.CAVE.get(), tag);
        int[] c = tag.getIntArray("MChambers").orElse(new int[0]);
        int[] t = tag.getIntArray("MTunnels").orElse(new int[0]);
        List<int[]> chambers = new ArrayList<>();
        List<int[]> tunnels = new ArrayList<>();
        // Chambers are saved as flat runs of five ints and tunnels as runs of four; a trailing
        // partial run is dropped instead of read past the array end.
        for (int i = 0; i + 4 < c.length; i += 5)
            chambers.add(new int[]{c[i], c[i + 1], c[i + 2], c[i + 3], c[i + 4]});
        for (int i = 0; i + 3 < t.length; i += 4)
            tunnels.add(new int[]{t[i], t[i + 1], t[i + 2], t[i + 3]});
        // Missing keys fall back to fixed defaults, so a tag with no market data still loads as a
        // layout with a shaft at the origin and no chambers.
        this.layout = new MarketLayout(
                tag.getIntOr("MShaftX", 0), tag.getIntOr("MShaftZ", 0),
                tag.getIntOr("MSurface", 64), tag.getIntOr("MFloor", 30),
                List.copyOf(chambers), List.copyOf(tunnels));
    }

    public MarketLayout layout() {
        return layout;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("MShaftX", layout.shaftX());
        tag.putInt("MShaftZ", layout.shaftZ());
        tag.putInt("MSurface", layout.surface());
        tag.putInt("MFloor", layout.floor());
        // Flattening loses the record boundaries; the loader must split chambers into fives and
        // tunnels into fours in the same order.
        tag.putIntArray("MChambers", layout.chambers().stream().flatMapToInt(Arrays::stream).toArray());
        tag.putIntArray("MTunnels", layout.tunnels().stream().flatMapToInt(Arrays::stream).toArray());
    }

    static BoundingBox box(MarketLayout l) {
        int[] b = l.bounds();
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        BoundingBox b = getBoundingBox();
        // Only the overlap of the piece box and this chunk's clip box is touched, so each chunk
        // writes its own slice of the structure.
        int x0 = Math.max(b.minX(), clip.minX()), x1 = Math.min(b.maxX(), clip.maxX());
        int z0 = Math.max(b.minZ(), clip.minZ()), z1 = Math.min(b.maxZ(), clip.maxZ());
        int y0 = Math.max(b.minY(), clip.minY()), y1 = Math.min(b.maxY(), clip.maxY());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int dx = x - layout.shaftX(), dz = z - layout.shaftZ();
                boolean shaft = Math.abs(dx) <= 2 && Math.abs(dz) <= 2;
                boolean platform = Math.abs(dx) <= 4 && Math.abs(dz) <= 4;
                // Skip columns that are neither near the cavern nor under the platform.
                boolean near = layout.openness(x, layout.floor() + 1, z, 2.0) > 1.0;
                if (!near && !platform) continue;
                // A few floor columns get a cobweb at the top of the open space.
                int web = !near || !layout.floorAt(x, z) || MarketLayout.noise(x, 7, z) >= 0.03
                        ? Integer.MIN_VALUE : ceiling(x, z);
                for (int y = y0; y <= y1; y++) {
                    p.set(x, y, z);
                    BlockState s;
                    // The shaft takes precedence over the platform, and the platform over the
                    // cavern; the platform reaches LANTERN_HEIGHT below the surface so the deck's
                    // underfill sits inside the shaft footprint's ring.
                    s = shaft && y > layout.floor() && y <= layout.surface()
                            ? shaft(x, y, z, dx, dz)
                            : platform && y >= layout.surface() - LANTERN_HEIGHT
                                    ? platform(level, p, x, y, z, dx, dz)
                                    : cave(level, p, x, y, z);
                    if (y == web) s = Blocks.COBWEB.defaultBlockState();
                    // A null state means leave the existing block; flag 2 sends the change to
                    // clients without block updates.
                    if (s != null) level.setBlock(p, s, 2);
                }
            }
        }
        for (Decor d : decor()) {
            // Decor is filtered against both boxes, so an item outside the piece box is never
            // placed even if it falls in this chunk.
            if (clip.isInside(d.x, d.y, d.z) && b.isInside(d.x, d.y, d.z))
                level.setBlock(p.set(d.x, d.y, d.z), d.state, 2);
        }
    }

    /** Cavern cells: paving on the floor, air inside, and a rock skin around the open space. */
    private BlockState cave(WorldGenLevel level, BlockPos p, int x, int y, int z) {
        // Paving and its blackstone bed are checked before openness, because floor-level cells are
        // never open.
        if (y == layout.floor() && layout.floorAt(x, z)) return paving(x, z);
        if (y == layout.floor() - 1 && layout.floorAt(x, z)) return Blocks.BLACKSTONE.defaultBlockState();
        if (layout.open(x, y, z)) return Blocks.CAVE_AIR.defaultBlockState();
        if (!layout.skin(x, y, z)) return null;
        BlockState here = level.getBlockState(p);
        double n = MarketLayout.noise(x, y, z);
        // Solid rock in the skin gets rare flecks and patches of basalt or blackstone;
        // air, fluids and replaceable blocks are sealed with blackstone.
        if (!here.isAir() && here.getFluidState().isEmpty() && !here.canBeReplaced()) {
            if (n < 0.02) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
            if (n < 0.03) return Blocks.GILDED_BLACKSTONE.defaultBlockState();
            if (MarketLayout.smooth(x, y, z, 5) < 0.72) {
                return MarketLayout.noise(x, y + 1, z) < 0.25
                        ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
            }
            return null;
        }
        return Blocks.BLACKSTONE.defaultBlockState();
    }

    /** Worn blackstone paving; the hall's mid-line gets red nether bricks with a shroomlight every fourth block. */
    BlockState paving(int x, int z) {
        int[] h = layout.hall();
        // The hall runs along x when its x radius is the larger; on a tie x is chosen.
        boolean alongX = h[2] >= h[3];
        int off = alongX ? Math.abs(z - h[1]) : Math.abs(x - h[0]);
        double e = Math.pow((double) (x - h[0]) / h[2], 2) + Math.pow((double) (z - h[1]) / h[3], 2);
        // The red strip is three blocks wide on the mid-line, and only inside the hall ellipse, so
        // side lobes and tunnels get plain paving.
        if (off <= 1 && e < 1.0) {
            int along = alongX ? x - h[0] : z - h[1];
            // floorMod keeps the every-fourth spacing steady across the hall centre, where along
            // turns negative.
            return off == 0 && Math.floorMod(along, 4) == 0
                    ? Blocks.SHROOMLIGHT.defaultBlockState()
                    : Blocks.RED_NETHER_BRICKS.defaultBlockState();
        }
        double n = MarketLayout.noise(x, layout.floor(), z);
        return n < 0.15 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                : n < 0.3 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }

    // ------------------------------------------------------------------
    // Stairwell
    // ------------------------------------------------------------------
    /** Brick walls, open where the cavern meets them near the floor; a basalt
     * core with a spiral of stairs in the ring around it. */
    private BlockState shaft(int x, int y, int z, int dx, int dz) {
        boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
        if (wall) {
            // Let the cavern break through the wall near the floor.
            if (y <= layout.floor() + 5 && layout.open(x, y, z)) return Blocks.CAVE_AIR.defaultBlockState();
            if (y == layout.surface()) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            return MarketLayout.noise(x, y, z) < 0.12
                    ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        if (dx == 0 && dz == 0) return Blocks.POLISHED_BASALT.defaultBlockState();
        // d counts down from the surface, so each step lower moves one cell clockwise round RING
        // and the eight-cell cycle repeats every eight blocks.
        int d = layout.surface() - y;
        int[] cell = RING[Math.floorMod(d, RING.length)];
        if (cell[0] != dx || cell[1] != dz) return Blocks.CAVE_AIR.defaultBlockState();
        int[] up = RING[Math.floorMod(d - 1, RING.length)];
        // The stair faces the cell one block higher, so climbing means walking towards where the
        // facing points.
        return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, facing(up[0] - dx, up[1] - dz));
    }

    static Direction facing(int dx, int dz) {
        // Only the sign is used, so a zero offset on both axes falls through to NORTH.
        return dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST
                : dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ------------------------------------------------------------------
    // Surface platform
    // ------------------------------------------------------------------
    /** Brick deck at the surface, blackstone filling gaps below it, and air
     * cleared up to nine blocks above. Solid terrain below the deck is kept. */
    private BlockState platform(WorldGenLevel level, BlockPos p, int x, int y, int z, int dx, int dz) {
        int surface = layout.surface();
        if (y == surface) {
            return MarketLayout.noise(x, y, z) < 0.15
                    ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        if (y < surface) {
            BlockState here = level.getBlockState(p);
            // Below the deck only gaps are filled; solid terrain returns null and is kept.
            return here.isAir() || !here.getFluidState().isEmpty() || here.canBeReplaced()
                    ? Blocks.BLACKSTONE.defaultBlockState() : null;
        }
        // Above nine blocks over the deck nothing is changed, which bounds the clearing inside the
        // box's surface + 10 top.
        return y <= surface + 9 ? Blocks.AIR.defaultBlockState() : null;
    }

    // ------------------------------------------------------------------
    // Adornment
    // ------------------------------------------------------------------
    record Decor(int x, int y, int z, BlockState state) {}

    List<Decor> decor() {
        // Reading the field once into a local means a racing thread sees either null or a complete
        // list; two threads may both build, giving equal lists.
        List<Decor> d = decor;
        if (d == null) decor = d = buildDecor();
        return d;
    }

    /** Arch over the shaft mouth, torches down the stairwell, hanging lanterns,
     * hall stalls and side-lobe campfires. */
    private List<Decor> buildDecor() {
        List<Decor> out = new ArrayList<>();
        int sx = layout.shaftX(), sz = layout.shaftZ();
        int s = layout.surface(), f = layout.floor();
        // Arch over the shaft: two pillars topped with skulls, a red brick beam
        // and crimson planks, with soul lanterns hanging on chains.
        int w = 4;
        for (int side : new int[]{-w, w}) {
            for (int y = s + 1; y <= s + 6; y++)
                out.add(new Decor(sx + side, y, sz, Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
            out.add(new Decor(sx + side, s + 8, sz, Blocks.WITHER_SKELETON_SKULL.defaultBlockState()));
        }
        for (int x = -w - 1; x <= w + 1; x++)
            out.add(new Decor(sx + x, s + 7, sz, Blocks.RED_NETHER_BRICKS.defaultBlockState()));
        for (int x = -w + 1; x <= w - 1; x++) {
            out.add(new Decor(sx + x, s + 6, sz, Blocks.CRIMSON_PLANKS.defaultBlockState()));
        }
        for (int x : new int[]{-2, 2}) {
            out.add(new Decor(sx + x, s + 5, sz, Blocks.IRON_CHAIN.defaultBlockState()));
            out.add(new Decor(sx + x, s + 4, sz, Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true)));
        }
        // Lantern posts on the four platform corners.
        for (int[] c : new int[][]{{-w, -w}, {w, -w}, {-w, w}, {w, w}}) {
            // None of these corners has a zero z, so this never skips.
            if (c[1] == 0) continue;
            out.add(new Decor(sx + c[0], s + 1, sz + c[1], Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()));
            out.add(new Decor(sx + c[0], s + 2, sz + c[1], Blocks.SOUL_LANTERN.defaultBlockState()));
        }
        // Lantern above the centre of the shaft.
        out.add(new Decor(sx, s + 1, sz, Blocks.SOUL_LANTERN.defaultBlockState()));
        // Soul torches every six blocks down the stairwell, on the ring's side cells.
        for (int y = s - 3; y > f + 5; y -= 6) {
            int d = s - y;
            // Adding 4 puts the torch on the opposite side of the ring from the stair at that
            // height, e.g. d = 3 gives j = 7.
            int j = Math.floorMod(d % RING.length + 4, RING.length);
            // Even indices are RING corners; moving to the next odd index puts the torch on a side
            // cell, which has a wall behind it.
            if (j % 2 == 0) j = (j + 1) % RING.length;
            int[] cell = RING[j];
            out.add(new Decor(sx + cell[0], y, sz + cell[1], Blocks.SOUL_WALL_TORCH.defaultBlockState()
                    .setValue(WallTorchBlock.FACING, facing(-cell[0], -cell[1]))));
        }
        // Hanging lanterns on a 6-block grid wherever the ceiling is at least
        // five blocks above the floor.
        int[] b = layout.bounds();
        // Starts are aligned to multiples of 6, so lantern columns line up the same way across
        // every chunk, e.g. b[0] = -13 starts at -18.
        for (int x = b[0] - Math.floorMod(b[0], 6); x <= b[3]; x += 6) for (int z = b[2] - Math.floorMod(b[2], 6); z <= b[5]; z += 6) {
            if (!layout.floorAt(x, z)) continue;
            int top = ceiling(x, z);
            // Ceilings under five blocks get no lantern so it does not hang into head height.
            if (top - f < 5) continue;
            // The lantern hangs no lower than six above the floor and always one below the
            // ceiling, with chain filling the gap.
            int lamp = Math.min(top - 1, f + LANTERN_HEIGHT);
            for (int y = top; y > lamp; y--)
                out.add(new Decor(x, y, z, Blocks.IRON_CHAIN.defaultBlockState()));
            out.add(new Decor(x, lamp, z, Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true)));
        }
        // Market stalls every six blocks along both long sides of the hall:
        // a barrel with candles beside a slab with a lantern, and a carpet in front.
        int[] h = layout.hall();
        boolean alongX = h[2] >= h[3];
        int len = alongX ? h[2] : h[3], wide = alongX ? h[3] : h[2];
        for (int sideSign : new int[]{-1, 1}) {
            for (int a = -len + 5; a <= len - 5; a += 6) {
                // Stalls sit a bit past half the short radius from the mid-line, never closer than
                // three, which keeps them off the red strip.
                int off = sideSign * Math.max(3, (int) (wide * 0.55));
                int x = alongX ? h[0] + a : h[0] + off;
                int z = alongX ? h[1] + off : h[1] + a;
                int cx = alongX ? x + 1 : x, cz = alongX ? z : z + 1;
                if (!layout.floorAt(x, z) || !layout.floorAt(cx, cz)) continue;
                out.add(new Decor(x, f + 1, z, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP)));
                out.add(new Decor(x, f + 2, z, Blocks.DYED_CANDLE.red().defaultBlockState()
                        .setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true)));
                out.add(new Decor(cx, f + 1, cz, Blocks.CRIMSON_SLAB.defaultBlockState()));
                out.add(new Decor(cx, f + 2, cz, Blocks.LANTERN.defaultBlockState()));
                // Carpet on the hall's mid-line side of each stall, alternating red and black.
                int fx = alongX ? x : x - sideSign, fz = alongX ? z - sideSign : z;
                // a / 6 truncates towards zero, so the colour pattern can repeat across the hall
                // centre rather than alternate strictly.
                if (layout.floorAt(fx, fz)) out.add(new Decor(fx, f + 1, fz,
                        (a / 6 & 1) == 0 ? Blocks.CARPET.red().defaultBlockState() : Blocks.CARPET.black().defaultBlockState()));
            }
        }
        // Side lobes: a soul campfire ringed by crimson stair seats, and stacked barrels to one side.
        for (int i = 1; i < layout.chambers().size(); i++) {
            int[] c = layout.chambers().get(i);
            if (!layout.floorAt(c[0], c[1])) continue;
            out.add(new Decor(c[0], f + 1, c[1], Blocks.SOUL_CAMPFIRE.defaultBlockState()));
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int x = c[0] + d.getStepX() * 2, z = c[1] + d.getStepZ() * 2;
                if (layout.floorAt(x, z))
                    out.add(new Decor(x, f + 1, z, Blocks.CRIMSON_STAIRS.defaultBlockState()
                            .setValue(StairBlock.FACING, d)));
            }
            // Barrels go two blocks inside the chamber's x radius, east of the centre.
            int bx = c[0] + c[2] - 2, bz = c[1];
            if (layout.floorAt(bx, bz)) {
                out.add(new Decor(bx, f + 1, bz, Blocks.BARREL.defaultBlockState()));
                out.add(new Decor(bx, f + 2, bz, Blocks.BARREL.defaultBlockState()));
            }
        }
        return List.copyOf(out);
    }

    /** Highest open cell above the floor in this column, at most 23 blocks above the floor. */
    int ceiling(int x, int z) {
        int y = layout.floor() + 1;
        while (y < layout.floor() + 24 && layout.open(x, y + 1, z)) y++;
        return y;
    }
}
