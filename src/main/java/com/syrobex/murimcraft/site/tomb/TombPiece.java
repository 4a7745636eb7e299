package com.syrobex.murimcraft.site.tomb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;

/**
 * One tomb, built in code: a grass-covered mound over a stone-brick chamber, reached by
 * a short brick passage, with a {@link TombCoffinBlock coffin} at its centre.
 */
public final class TombPiece extends ScatteredFeaturePiece {
    public static final int SIZE = 13;
    public static final int HEIGHT = 8;
    public static final int CENTRE = 6;
    /** The coffin: centre of the chamber, one block above the floor. */
    public static final int COFFIN_X = 6, COFFIN_Y = 1, COFFIN_Z = 6;

    /** The chamber's footprint: x and z both within [SHELL_MIN, SHELL_MAX]. */
    private static final int SHELL_MIN = 4, SHELL_MAX = 8;

    public TombPiece(int x, int y, int z, Direction orientation) {
        super(MurimTombs.TOMB_PIECE.get(), x, y, z, SIZE, HEIGHT, SIZE, orientation);
    }

    public TombPiece(CompoundTag tag) {
        super(MurimTombs.TOMB_PIECE.get(), tag);
    }

    public BlockPos coffinPos() {
        return getWorldPos(COFFIN_X, COFFIN_Y, COFFIN_Z).immutable();
    }

    /** World position of a local coordinate. */
    public BlockPos at(int x, int y, int z) {
        return getWorldPos(x, y, z).immutable();
    }

    /**
     * How high the heaped earth rises at a column, in blocks: full height over the
     * chamber, then falling off linearly with distance from the centre to natural ground.
     */
    static int mound(int x, int z) {
        // The chamber footprint always gets full height 5, so the mound covers the brick shell;
        // its top course is at y 4.
        if (x >= SHELL_MIN && x <= SHELL_MAX && z >= SHELL_MIN && z <= SHELL_MAX) {
            return 5;
        }
        double d = Math.sqrt((x - CENTRE) * (x - CENTRE) + (z - CENTRE) * (z - CENTRE));
        // Outside the chamber, height falls by 1.3 per block beyond radius 2.5: at the corner
        // (0,0) d is about 8.49, giving round(5 - 5.99 * 1.3) = -3, clamped to 0.
        return Math.max(0, (int) Math.round(5.0 - (d - 2.5) * 1.3));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState air = Blocks.CAVE_AIR.defaultBlockState();

        // clear everything above the ground layer first
        generateAirBox(level, chunkBB, 0, 1, 0, 12, 7, 12);

        // a gentle hill: flat over the chamber, falling away to natural ground on every side.
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                // the approach to the entrance is paved with brick; the rest is grass
                boolean way = x >= 5 && x <= 7 && z <= 3;
                placeBlock(level, way ? brick(random) : grass, x, 0, z, chunkBB);
                // Dirt fills downward from y -1 under every column, so the mound never floats over
                // a cave or a drop.
                fillColumnDown(level, dirt, x, -1, z, chunkBB);   // ground has a thickness
                int h = mound(x, z);
                for (int y = 1; y < h; y++) {
                    placeBlock(level, dirt, x, y, z, chunkBB);
                }
                if (h > 0) {
                    placeBlock(level, grass, x, h, z, chunkBB);      // the turf cap
                }
            }
        }

        // the chamber shell as a solid brick block, hollowed out below.
        for (int x = SHELL_MIN; x <= SHELL_MAX; x++) {
            for (int z = SHELL_MIN; z <= SHELL_MAX; z++) {
                for (int y = 0; y <= 4; y++) {
                    // Solid brick from y 0 to 4 is carved out afterwards by the floor and interior
                    // boxes, leaving walls and a roof one block thick.
                    placeBlock(level, brick(random), x, y, z, chunkBB);
                }
            }
        }
        // the chamber floor under the coffin
        generateBox(level, chunkBB, 5, 0, 5, 7, 0, 7,
                Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.POLISHED_ANDESITE.defaultBlockState(), false);
        // the chamber interior
        generateBox(level, chunkBB, 5, 1, 5, 7, 3, 7, air, air, false);

        // the one way in: a walled passage leading to the chamber.
        for (int z = 1; z <= 4; z++) {
            for (int y = 1; y <= 3; y++) {
                // The passage walls run up to z 4 and meet the chamber wall at x 5 and x 7; z 4 is
                // the doorway through it.
                placeBlock(level, brick(random), 5, y, z, chunkBB);   // west wall
                placeBlock(level, brick(random), 7, y, z, chunkBB);   // east wall
            }
            placeBlock(level, bricks, 6, 3, z, chunkBB);   // lintel
            // Air at x 6, y 1 to 2 along z 1 to 4 opens a two-high way through the mound and the
            // chamber wall into the interior.
            placeBlock(level, air, 6, 1, z, chunkBB);      // the open passage
            placeBlock(level, air, 6, 2, z, chunkBB);
        }
        // the entrance framed in chiselled stone.
        BlockState chiseled = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        for (int y = 1; y <= 3; y++) {
            placeBlock(level, chiseled, 5, y, 1, chunkBB);   // west jamb
            placeBlock(level, chiseled, 7, y, 1, chunkBB);   // east jamb
        }
        placeBlock(level, chiseled, 6, 3, 1, chunkBB);   // the keystone

        // a lantern on a wall post either side of the entrance.
        for (int x : new int[]{3, 9}) {
            placeBlock(level, Blocks.STONE_BRICK_WALL.defaultBlockState(), x, 1, 1, chunkBB);
            placeBlock(level, Blocks.LANTERN.defaultBlockState(), x, 2, 1, chunkBB);
        }
        // lit white candles beside the coffin.
        BlockState candles = Blocks.DYED_CANDLE.white().defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3)
                .setValue(CandleBlock.LIT, true);
        placeBlock(level, candles, 5, 1, 7, chunkBB);
        placeBlock(level, candles, 7, 1, 7, chunkBB);
        placeBlock(level, Blocks.COBWEB.defaultBlockState(), 5, 3, 5, chunkBB);
        placeBlock(level, Blocks.COBWEB.defaultBlockState(), 7, 3, 7, chunkBB);
        placeBlock(level, Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), 6, 3, 6, chunkBB);
        // an empty pot and a dead bush in a pot.
        placeBlock(level, Blocks.FLOWER_POT.defaultBlockState(), 5, 1, 5, chunkBB);
        placeBlock(level, Blocks.POTTED_DEAD_BUSH.defaultBlockState(), 7, 1, 5, chunkBB);

        // the coffin, facing south; placed last so no decor lands on it.
        placeBlock(level, MurimTombs.COFFIN.get().defaultBlockState()
                .setValue(TombCoffinBlock.FACING, Direction.SOUTH),
                COFFIN_X, COFFIN_Y, COFFIN_Z, chunkBB);

        // attach the loot table to the coffin; it is rolled when the coffin is first opened.
        BlockPos at = coffinPos();
        // The loot table is only attached in the chunk pass whose bounds contain the coffin, and
        // never over a claimed coffin or an already-set table, so re-running postProcess does not
        // re-arm a looted tomb.
        if (chunkBB.isInside(at) && level.getBlockEntity(at) instanceof TombCoffin coffin
                && !coffin.claimed() && coffin.lootTable() == null) {
            coffin.setLootTable(MurimTombs.CULTIVATOR_LOOT);
        }
    }

    private static BlockState brick(RandomSource random) {
        // About 20% mossy, 12% cracked and 68% plain stone bricks.
        float r = random.nextFloat();
        return r < 0.2F ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                : r < 0.32F ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                : Blocks.STONE_BRICKS.defaultBlockState();
    }
}
