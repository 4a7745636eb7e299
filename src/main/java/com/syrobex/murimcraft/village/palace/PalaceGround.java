package com.syrobex.murimcraft.village.palace;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One ground pass of the cult palace, shaped straight from its {@link PalaceLayout.Plan}:
 * <ol start="0">
 *   <li>the platform, filled up to the floor and cleared above it;</li>
 *   <li>the platform's paving (this pass also tells {@link PalaceZone} where the palace is);</li>
 *   <li>the stair, row by row in half blocks;</li>
 *   <li>the court at the stair's foot;</li>
 *   <li>the raised inner floor;</li>
 *   <li>the last pass, run after the modules: headroom cleared over the stair and the court.</li>
 * </ol>
 */
public final class PalaceGround extends StructurePiece {

    /** How far the platform's fill reaches below its floor. */
    private static final int FILL = 40;
    /** Headroom cleared over the floors. */
    private static final int HEAD = 24;

    /**
     * Pass number, 0 to 5 as listed above; any other value makes postProcess place nothing.
     */
    private final int kind;
    private final int centreX;
    private final int centreZ;
    private final int rotation;
    private final int floor;
    private final int foot;
    private final int[] tops;

    public PalaceGround(int kind, PalaceLayout.Plan plan) {
        // The box is fixed when the piece is made and covers every pass, so each pass writes only
        // inside the same area.
        super(PalacePieces.GROUND.get(), 0, box(plan.centreX(), plan.centreZ(), plan.rotation(), plan.floor(), plan.foot()));
        this.kind = kind;
        this.centreX = plan.centreX();
        this.centreZ = plan.centreZ();
        this.rotation = plan.rotation();
        this.floor = plan.floor();
        this.foot = plan.foot();
        this.tops = plan.tops();
    }

    public PalaceGround(CompoundTag tag) {
        super(PalacePieces.GROUND.get(), tag);
        // Missing keys fall back to defaults, so an incomplete tag still loads a usable piece.
        this.kind = tag.getIntOr("Kind", 0);
        this.centreX = tag.getIntOr("CentreX", 0);
        this.centreZ = tag.getIntOr("CentreZ", 0);
        this.rotation = tag.getIntOr("Rotation", 0);
        this.floor = tag.getIntOr("Floor", 100);
        // With no saved foot, the foot sits MIN_RISE below the floor, and that rise is what
        // rebuilds the stair rows below.
        this.foot = tag.getIntOr("Foot", floor - PalaceLayout.MIN_RISE);
        // The stair rows follow from the floor and the foot alone, so they are not saved.
        this.tops = PalaceLayout.tops(floor, floor - foot);
    }

    public int kind() {
        return kind;
    }

    public int centreX() {
        return centreX;
    }

    public int centreZ() {
        return centreZ;
    }

    public int rotation() {
        return rotation;
    }

    public int floor() {
        return floor;
    }

    /** The platform, the stair and the foot court, turned into the world. */
    private static BoundingBox box(int cx, int cz, int rotation, int floor, int foot) {
        // The palace runs from the platform's back edge to the front of the court at the stair's
        // foot, and is HALF wide to each side.
        int[][] corners = {{-PalaceLayout.HALF, -PalaceLayout.HALF},
                {PalaceLayout.HALF, -PalaceLayout.HALF},
                {-PalaceLayout.HALF, PalaceLayout.COURT_Z + PalaceLayout.COURT_D},
                {PalaceLayout.HALF, PalaceLayout.COURT_Z + PalaceLayout.COURT_D}};
        // Turned corners may land in any order, so the box is built from their minimum and
        // maximum.
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int[] c : corners) {
            int x = cx + PalaceLayout.dx(c[0], c[1], rotation);
            int z = cz + PalaceLayout.dz(c[0], c[1], rotation);
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, x);
            z0 = Math.min(z0, z);
            z1 = Math.max(z1, z);
        }
        // The bottom is FILL under the lower of foot and floor, deep enough for every fill. The
        // top clears HEAD over the raised inner floor.
        return new BoundingBox(x0, Math.min(foot, floor) - FILL, z0, x1,
                floor + PalaceLayout.INNER_RISE + HEAD, z1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Kind", kind);
        tag.putInt("CentreX", centreX);
        tag.putInt("CentreZ", centreZ);
        tag.putInt("Rotation", rotation);
        tag.putInt("Floor", floor);
        tag.putInt("Foot", foot);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        // The inverse quarter turn carries world offsets back into the palace's local frame.
        int inv = (4 - (rotation & 3)) & 3;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only columns inside both the chunk's clip and the piece's box are touched, so each chunk
        // writes just its own share.
        for (int x = Math.max(clip.minX(), boundingBox.minX()); x <= Math.min(clip.maxX(), boundingBox.maxX()); x++) {
            for (int z = Math.max(clip.minZ(), boundingBox.minZ()); z <= Math.min(clip.maxZ(), boundingBox.maxZ()); z++) {
                int lx = PalaceLayout.dx(x - centreX, z - centreZ, inv);
                int lz = PalaceLayout.dz(x - centreX, z - centreZ, inv);
                column(level, p, x, z, lx, lz);
            }
        }
    }

    private void column(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int lx, int lz) {
        boolean platform = Math.abs(lx) <= PalaceLayout.HALF && Math.abs(lz) <= PalaceLayout.HALF;
        int t = lz - PalaceLayout.STAIR_Z;
        boolean stair = t >= 0 && t < PalaceLayout.RUN && Math.abs(lx) <= PalaceLayout.WIDTH / 2;
        boolean court = lz >= PalaceLayout.COURT_Z && lz < PalaceLayout.COURT_Z + PalaceLayout.COURT_D
                && Math.abs(lx) <= PalaceLayout.COURT_W / 2;
        int[] in = PalaceLayout.INNER;
        boolean inner = lx >= in[0] && lx <= in[2] && lz >= in[1] && lz <= in[3];
        // Each pass runs as its own piece, so a later pass overwrites what an earlier one put in
        // the same column.
        switch (kind) {
            case 0 -> {
                if (!platform) return;
                fill(level, p, x, z, floor - FILL, floor - 1, Blocks.STONE.defaultBlockState());
                fill(level, p, x, z, floor, floor + HEAD, Blocks.AIR.defaultBlockState());
            }
            case 1 -> {
                if (!platform) return;
                // The outermost ring of the platform is brick and the rest is andesite.
                boolean edge = Math.abs(lx) == PalaceLayout.HALF || Math.abs(lz) == PalaceLayout.HALF;
                set(level, p, x, floor - 1, z, edge ? Blocks.STONE_BRICKS.defaultBlockState()
                        : Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
            case 2 -> {
                if (!stair) return;
                // Tops are in half blocks, one block over the stair's surface.
                int top = tops[t] - 2;
                // Example: tops[t] = 205 gives top 203 and y 101 with a slab at 101. tops[t] = 204
                // gives y 101 with air at 101, so the surface is the full brick at 100.
                int y = Math.floorDiv(top, 2);
                fill(level, p, x, z, y - FILL, y - 1, Blocks.STONE_BRICKS.defaultBlockState());
                boolean half = Math.floorMod(top, 2) == 1;
                set(level, p, x, y, z, half ? Blocks.STONE_BRICK_SLAB.defaultBlockState()
                        : Blocks.AIR.defaultBlockState());
                fill(level, p, x, z, y + 1, y + HEAD, Blocks.AIR.defaultBlockState());
            }
            case 3 -> {
                if (!court) return;
                // The court is solid under its brick paving at foot - 1, so people walk at foot.
                fill(level, p, x, z, foot - FILL, foot - 2, Blocks.STONE.defaultBlockState());
                set(level, p, x, foot - 1, z, Blocks.STONE_BRICKS.defaultBlockState());
                fill(level, p, x, z, foot, foot + HEAD, Blocks.AIR.defaultBlockState());
            }
            case 4 -> {
                if (!inner) return;
                int top = floor + PalaceLayout.INNER_RISE;
                // Stone runs from the floor up to top - 2 and is capped with andesite. When
                // INNER_RISE is 1, only the cap is placed, at the floor itself.
                fill(level, p, x, z, floor, top - 2, Blocks.STONE.defaultBlockState());
                set(level, p, x, top - 1, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
            case 5 -> {
                // Only air the modules left empty is kept clear: nothing built is removed here.
                if (stair) {
                    // Same surface as pass 2, plus one: the first block a walker stands in. Four
                    // blocks of headroom are checked.
                    int y = Math.floorDiv(tops[t] - 2, 2) + 1;
                    clearLoose(level, p, x, z, y, y + 3);
                } else if (court) {
                    clearLoose(level, p, x, z, foot, foot + 3);
                }
            }
            default -> {
            }
        }
    }

    private static void fill(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int y0, int y1,
                             BlockState state) {
        // The lower bound is clamped to the level's bottom, so deep fills near the floor of the
        // world do not go out of range.
        for (int y = Math.max(y0, level.getMinY()); y <= y1; y++) set(level, p, x, y, z, state);
    }

    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, BlockState state) {
        // Flag 2 sends the change to clients without neighbour updates.
        level.setBlock(p.set(x, y, z), state, 2);
    }

    /** Clears plants, snow and loose earth that grew back over a walkway. */
    private static void clearLoose(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            // Only replaceable states are cleared, so solid blocks placed by the modules stay.
            if (s.canBeReplaced()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
        }
    }
}
