/*
 * Builds a row of herb showcase beds in a server level and supplies fixed camera poses that frame
 * them. stage() first clears a block stripe. It then lays seven plots eight blocks apart along x,
 * each a 9 by 9 ground bed plus scenery chosen by species, and finally a stone alcove and a second
 * grotto to the east. Herbs are placed through plant(), which resolves the species under the
 * murimcraft namespace and sets the block's BRACKET value, and every block write goes through
 * set(). POSES is computed once during class initialisation, and pose() clamps the frame index
 * into it.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.alchemy.WildHerbBlock;
import com.syrobex.murimcraft.alchemy.WildHerbs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

/**
 * The herb bed showcase plot: seven prepared beds, one per herb, a stone alcove with a row
 * of purple spirit herbs at each bracket, and a second grotto with a row of stone milk. Each
 * herb has a bed tuned to its look — snow ginseng under a spruce roof on snowy podzol, water
 * lotus in the pond, bellflower and mugwort beside their trees, blood bodhi under the crimson
 * caps, stone milk on the grotto ledge.
 */
public final class HerbBedsCapture {

    public static final String ID = "herbs_wave2";

    /**
     * The order fixes each species' plot index and so its x: stone_milk at index 6 gets centre -3
     * + 6 * 8 = 45. It also fixes which pose frame shows that species.
     */
    private static final String[] SPECIES = {
            "purple_spirit_herb", "snow_ginseng", "water_lotus",
            "bellflower_root", "mugwort", "blood_bodhi", "stone_milk"};

    /**
     * PLOT_Z is the shared z centre of every bed, and the beds span it plus or minus 4, from z -34
     * to -26.
     */
    private static final int PLOT_Z = -30, PLOT_STEP = 8, FIRST_PLOT_X = -3;

    private static final int LADDER_Z = -21, LADDER_X = 50;
    // centre of the second grotto
    private static final int CAVE2_X = 54;

    /**
     * Must stay declared after SPECIES, because poses() reads that array during static
     * initialisation and would see null if the two were swapped.
     */
    public static final HerbCapture.Pose[] POSES = poses();

    private HerbBedsCapture() {
    }

    private static HerbCapture.Pose[] poses() {
        // Nine slots: one per plot in SPECIES order, then the second grotto's mouth and the alcove
        // row.
        HerbCapture.Pose[] p = new HerbCapture.Pose[9];
        for (int i = 0; i < 7; i++) {
            float pitch = switch (SPECIES[i]) {
                case "stone_milk" -> -12;
                case "water_lotus" -> 38;
                default -> 20;
            };
            // water_lotus gets the highest eye and the steepest pitch, stone_milk sits lower with
            // a negative pitch, and every other species uses 2.6 and 20.
            double eye = SPECIES[i].equals("water_lotus") ? 3.4
                    : SPECIES[i].equals("stone_milk") ? 2.2 : 2.6;
            // The 0.5 centres x on the plot's block column: water_lotus at index 2 gives -3 + 16 +
            // 0.5 = 13.5. A z of -25.2 lies just south of the beds, which end at z -26.
            p[i] = new HerbCapture.Pose(FIRST_PLOT_X + i * PLOT_STEP + 0.5, eye, -25.2, 180, pitch);
        }
        // 54.5 is the centre column of the grotto built on CAVE2_X, whose open side faces south.
        p[7] = new HerbCapture.Pose(CAVE2_X + 0.5, 1.2, -25.2, 180, -10);   // grotto mouth
        // z -17.8 stands south of the alcove floor, which covers z -23 to -20.
        p[8] = new HerbCapture.Pose(CAVE2_X + 0.5, 1.5, -17.8, 180, 12);    // the alcove's bracket row
        return p;
    }

    public static HerbCapture.Pose pose(int frame) {
        // Out-of-range frames are clamped rather than rejected: -3 gives pose 0 and 20 gives pose
        // 8.
        return POSES[Math.min(Math.max(frame, 0), POSES.length - 1)];
    }

    // =====================================================================================
    // stage(): clear the stripe, then the plots, the alcove and the second grotto
    // =====================================================================================

    static void stage(ServerLevel level, int floor) {
        BlockState air = Blocks.AIR.defaultBlockState();

        // stripe
        for (int x = -9; x <= 62; x++) {
            // The stripe must enclose everything built later. x -9 to 62 covers the first bed from
            // -7 to the alcove at 59, z -38 to -15 reaches the grotto backs at -35, and y floor -
            // 4 to floor + 12 covers the pond bottom at floor - 3 and the caps at floor + 6.
            // Clearing first also wipes an earlier staging, so a rerun starts from air.
            for (int z = -38; z <= -15; z++) {
                for (int y = -4; y <= 12; y++) {
                    set(level, x, floor + y, z, air);
                }
            }
        }

        // seven plots
        for (int i = 0; i < SPECIES.length; i++) {
            plot(level, floor, i, SPECIES[i]);
        }

        // a stone alcove with one purple spirit herb per bracket
        for (int x = 49; x <= 59; x++) {
            // The alcove floor refills the air the clearing left at floor - 1. Here x + z runs
            // from 26 to 39, so every fourth diagonal is andesite.
            for (int z = -23; z <= -20; z++) {
                set(level, x, floor - 1, z, ((x + z) % 4 == 0 ? Blocks.ANDESITE : Blocks.STONE).defaultBlockState());
            }
        }
        for (int b = 1; b <= 4; b++) {
            // The extra (b - 1) / 2 widens the gap after the second herb, so x comes out 51, 53,
            // 56 and 58 for brackets 1 to 4.
            plant(level, 51 + (b - 1) * 2 + (b - 1) / 2, floor, -21, "purple_spirit_herb", b);
        }

        // a second grotto with one stone milk per bracket
        cave(level, floor, CAVE2_X, -31, 6, 4);
        for (int b = 1; b <= 4; b++) {
            // These sit at floor + 3 with air below. Each one lands directly under a stalactite
            // tip that cave() put at floor + 4 in the same column, at x 51, 53, 55 and 57.
            plant(level, 51 + (b - 1) * 2, floor + 3, -31, "stone_milk", b);
        }
    }

    private static void plot(ServerLevel level, int floor, int i, String species) {
        // For example, i = 0 gives cx = -3, so the bed runs from x -7 to 1.
        int cx = FIRST_PLOT_X + i * PLOT_STEP;
        // ground bed for the species' habitat
        for (int x = cx - 4; x <= cx + 4; x++) {
            // The bed is laid at floor - 1, the level that herbs and scenery placed at floor stand
            // on; ground() receives offsets from the plot centre.
            for (int z = -34; z <= -26; z++) {
                set(level, x, floor - 1, z, ground(species, x - cx, z - PLOT_Z));
            }
        }
        // Scenery runs after the bed, so anything it places at floor - 1 replaces bed blocks. A
        // species without a case keeps only its bed.
        switch (species) {
            case "purple_spirit_herb" -> {
                // a stone back wall of uneven height
                for (int x = cx - 4; x <= cx + 4; x++) {
                    for (int z = -34; z <= -32; z++) {
                        // z + 38 runs from 4 to 6 across the wall's three rows, so h is always 1
                        // to 3; at x = cx and z = -34 it is 1 + 4 % 3 = 2.
                        int h = 1 + (Math.abs(x - cx) + (z + 4 - PLOT_Z + 4)) % 3;
                        for (int y = 0; y < h; y++) {
                            set(level, x, floor + y, z, ((x + z + y) % 3 == 0 ? Blocks.ANDESITE : Blocks.STONE).defaultBlockState());
                        }
                    }
                }
                set(level, cx + 3, floor, -29, Blocks.COBBLESTONE.defaultBlockState());
                patch(level, floor, cx, PLOT_Z, species, 4, 4);
            }
            case "snow_ginseng" -> {
                // a spruce leaf roof on two logs over the herb; snow layers in front
                canopy(level, floor, cx, PLOT_Z, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
                // The snow layers zigzag over z -27, -28 and -29. At k = 2 and k = 5 they land on
                // (cx - 1, -29) and (cx + 2, -29), and herbs placed afterward replace them there.
                for (int k = 0; k < 7; k++) {
                    set(level, cx - 3 + k, floor, -27 - (k % 3), Blocks.SNOW.defaultBlockState());
                }
                patch(level, floor, cx, PLOT_Z, species, 4, 3);
                plant(level, cx + 2, floor, -29, species, 2);
            }
            // The pond replaces the bed's centre with water and places its own herbs, so this case
            // makes no patch() call.
            case "water_lotus" -> pond(level, floor, cx);
            case "bellflower_root" -> {
                // A birch trunk five high stands in the north-west part of the bed with a radius 2
                // crown; mugwort mirrors this with acacia at cx + 3.
                tree(level, floor, cx - 3, -32, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 5, 2);
                for (int k = 0; k < 7; k++) {
                    set(level, cx - 3 + k, floor, -27 - (k % 3),
                            (k % 2 == 0 ? Blocks.OXEYE_DAISY : Blocks.CORNFLOWER).defaultBlockState());
                }
                // Five herbs at bracket 2; the one at (cx - 1, -29) replaces the daisy placed at k
                // = 2.
                patch(level, floor, cx, PLOT_Z, species, 2, 5);
            }
            case "mugwort" -> {
                tree(level, floor, cx + 3, -32, Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES, 4, 2);
                // The grass alternates between z -27 and -28 only.
                for (int k = 0; k < 7; k++) {
                    set(level, cx - 3 + k, floor, -27 - (k % 2), Blocks.SHORT_GRASS.defaultBlockState());
                }
                patch(level, floor, cx, PLOT_Z, species, 2, 5);
            }
            case "blood_bodhi" -> {
                // twin crimson stems under wart caps 6 up, each lit by a shroomlight
                for (int y = 0; y <= 5; y++) {
                    set(level, cx - 3, floor + y, -32, Blocks.CRIMSON_STEM.defaultBlockState());
                    set(level, cx + 3, floor + y, -31, Blocks.CRIMSON_STEM.defaultBlockState());
                }
                // Each cap is 5 by 5 at floor + 6, directly above the stems' tops at floor + 5.
                // The first shroomlight sits right over its stem, and the second sits one block
                // east of its stem.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        set(level, cx - 3 + dx, floor + 6, -32 + dz,
                                (dx == 0 && dz == 0 ? Blocks.SHROOMLIGHT : Blocks.NETHER_WART_BLOCK).defaultBlockState());
                        set(level, cx + 3 + dx, floor + 6, -31 + dz,
                                (dx == 1 && dz == 0 ? Blocks.SHROOMLIGHT : Blocks.NETHER_WART_BLOCK).defaultBlockState());
                    }
                }
                // The crimson roots zigzag from cx - 2 to cx + 3 across z -27 to -29.
                for (int k = 0; k < 6; k++) {
                    set(level, cx - 2 + k, floor, -27 - (k % 3), Blocks.CRIMSON_ROOTS.defaultBlockState());
                }
                patch(level, floor, cx, PLOT_Z, species, 4, 3);
            }
            case "stone_milk" -> {
                // Width 8 makes cave() put the side walls at cx ± 5, which is x 40 and 50 for this
                // plot. The second grotto's west wall, at 54 - 3 - 1 = 50, is the same column.
                cave(level, floor, cx, -31, 8, 4);
                for (int k = 0; k < 4; k++) {
                    // The plants sit under the four stalactites that cave() hung at cx - 3, cx -
                    // 1, cx + 1 and cx + 3; their brackets come out 3, 2, 1 and 4.
                    plant(level, cx - 3 + 2 * k, floor + 3, -31, species, k == 3 ? 4 : 3 - (k % 3));
                }
                // a stalagmite tip on the grotto floor
                set(level, cx, floor, -29, Blocks.POINTED_DRIPSTONE.defaultBlockState()
                        .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP)
                        .setValue(PointedDripstoneBlock.THICKNESS, SpeleothemThickness.TIP));
            }
            default -> {
            }
        }
    }

    private static BlockState ground(String species, int dx, int dz) {
        // Java's % keeps the sign, but testing against 0 still picks every multiple of 5: the
        // centre (0, 0) and the offset (1, 1) are alternates, while (1, 0) is not. Bellflower
        // falls to the default grass.
        boolean alt = (dx * 7 + dz * 3) % 5 == 0;
        return switch (species) {
            case "purple_spirit_herb" -> (alt ? Blocks.GRAVEL : Blocks.STONE).defaultBlockState();
            case "snow_ginseng" -> (alt ? Blocks.SNOW_BLOCK : Blocks.PODZOL).defaultBlockState();
            case "water_lotus" -> Blocks.GRASS_BLOCK.defaultBlockState();
            case "blood_bodhi" -> (alt ? Blocks.NETHERRACK : Blocks.CRIMSON_NYLIUM).defaultBlockState();
            case "stone_milk" -> (alt ? Blocks.DRIPSTONE_BLOCK : Blocks.STONE).defaultBlockState();
            case "mugwort" -> (alt ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
            default -> Blocks.GRASS_BLOCK.defaultBlockState();
        };
    }

    /**
     * Digs a 7 by 7 pond centred on the plot. Dirt goes at floor - 3, clay lies under a 5 by 5
     * sheet of water one block deep at floor - 1, and a dirt-and-grass rim fills the cells where
     * either offset reaches 3.
     */
    private static void pond(ServerLevel level, int floor, int cx) {
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = -33; z <= -27; z++) {
                boolean rim = Math.abs(x - cx) == 3 || Math.abs(z - PLOT_Z) == 3;
                set(level, x, floor - 3, z, Blocks.DIRT.defaultBlockState());
                set(level, x, floor - 2, z, rim ? Blocks.DIRT.defaultBlockState() : Blocks.CLAY.defaultBlockState());
                if (rim) {
                    set(level, x, floor - 1, z, Blocks.GRASS_BLOCK.defaultBlockState());
                } else {
                    set(level, x, floor - 1, z, Blocks.WATER.defaultBlockState());
                }
            }
        }
        // lotus beds and a stand of sugar cane on the west bank
        int[][] at = {{0, 0}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int k = 0; k < at.length; k++) {
            // The centre lotus gets bracket 4, the two southern diagonals get bracket 3 and the
            // two northern diagonals get bracket 2.
            plant(level, cx + at[k][0], floor, PLOT_Z + at[k][1], "water_lotus", k == 0 ? 4 : (k < 3 ? 3 : 2));
        }
        set(level, cx - 1, floor, -30, Blocks.LILY_PAD.defaultBlockState());
        set(level, cx + 2, floor, -28, Blocks.LILY_PAD.defaultBlockState());
        // The cane stands two blocks tall on the rim grass at (cx - 3, -32), and y = 2 above it is
        // forced to air.
        for (int y = 0; y < 3; y++) {
            set(level, cx - 3, floor + y, -32, y < 2 ? Blocks.SUGAR_CANE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
    }

    /** A small grotto open to the south, with stalactites and two lights inside. */
    private static void cave(ServerLevel level, int floor, int cx, int z, int width, int deep) {
        // Integer division: width 6 gives half = 3, so the walls sit at cx ± 4 and the interior
        // columns run from cx - 3 to cx + 3.
        int half = width / 2;
        for (int x = cx - half - 1; x <= cx + half + 1; x++) {
            // z runs from the back wall at z - deep to two past z. No wall is built on the z + 2
            // side, which leaves the grotto open to the south.
            for (int zz = z - deep; zz <= z + 2; zz++) {
                boolean side = x == cx - half - 1 || x == cx + half + 1;
                boolean back = zz == z - deep;
                for (int y = 0; y <= 5; y++) {
                    // Interior cells below the roof are left untouched, which after stage()'s
                    // clearing means air.
                    if (side || back || y == 5) {
                        set(level, x, floor + y, zz, (y == 5 ? Blocks.DRIPSTONE_BLOCK : Blocks.STONE).defaultBlockState());
                    }
                }
                set(level, x, floor - 1, zz, Blocks.STONE.defaultBlockState());
            }
        }
        // hanging stalactites along the ceiling, and lighting that lets the preview read it
        BlockState tip = Blocks.POINTED_DRIPSTONE.defaultBlockState()
                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN)
                .setValue(PointedDripstoneBlock.THICKNESS, SpeleothemThickness.TIP);
        // Tip spacing ignores width: there are always four tips, from cx - 3 to cx + 3, each
        // hanging one block under the dripstone roof at floor + 5.
        for (int x = cx - 3; x <= cx + 3; x += 2) {
            set(level, x, floor + 4, z, tip);
        }
        set(level, cx, floor + 3, z + 2, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 9));
        set(level, cx, floor + 3, z - 3, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 7));
    }

    /**
     * Draws from five fixed offsets around (cx, cz) in order; the at.length check caps any n above
     * 5.
     */
    private static void patch(ServerLevel level, int floor, int cx, int cz, String species, int bracket, int n) {
        int[][] at = {{0, 0}, {1, 1}, {-1, 1}, {2, -1}, {-2, 0}};
        for (int k = 0; k < n && k < at.length; k++) {
            plant(level, cx + at[k][0], floor, cz + at[k][1], species, bracket);
        }
    }

    private static void plant(ServerLevel level, int x, int y, int z, String species, int bracket) {
        // A species that WildHerbs.of does not resolve places nothing. The brackets used in this
        // file run from 1 to 4, and setValue rejects any value the BRACKET property does not
        // allow.
        WildHerbs.of(Identifier.fromNamespaceAndPath("murimcraft", species)).ifPresent(s ->
                set(level, x, y, z, s.block().get().defaultBlockState().setValue(WildHerbBlock.BRACKET, bracket)));
    }

    /**
     * Builds a leaf roof at floor + 5 over a 9 by 9 square with its four corners cut, and a
     * checkered second layer above the inner 5 by 5. Two logs at cx ± 4, reaching floor + 4, hold
     * it up, and a level 9 light sits under it at cz + 2.
     */
    private static void canopy(ServerLevel level, int floor, int cx, int cz, Block log, Block leaves) {
        set(level, cx, floor + 3, cz + 2, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 9));
        // The leaves are set PERSISTENT so they do not decay, even where no log is near.
        for (int x = cx - 4; x <= cx + 4; x++) {
            for (int z = cz - 4; z <= cz + 4; z++) {
                if (Math.abs(x - cx) == 4 && Math.abs(z - cz) == 4) {
                    continue;
                }
                set(level, x, floor + 5, z, leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                if (Math.abs(x - cx) < 3 && Math.abs(z - cz) < 3 && (x + z) % 2 == 0) {
                    set(level, x, floor + 6, z, leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                }
            }
        }
        for (int y = 0; y <= 4; y++) {
            set(level, cx - 4, floor + y, cz - 3, log.defaultBlockState());
            set(level, cx + 4, floor + y, cz - 3, log.defaultBlockState());
        }
    }

    /**
     * The trunk fills floor to floor + height - 1. The crown spans three layers from the top log
     * up, shrinking by one per layer: with height 5 and radius 2, the layers at floor + 4, 5 and 6
     * take the cells whose |dx| + |dz| is at most 3, 2 and 1.
     */
    private static void tree(ServerLevel level, int floor, int x, int z, Block log, Block leaves, int height, int radius) {
        for (int y = 0; y < height; y++) {
            set(level, x, floor + y, z, log.defaultBlockState());
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = height - 1; dy <= height + 1; dy++) {
                    if (Math.abs(dx) + Math.abs(dz) + (dy - height + 1) > radius + 1) {
                        continue;
                    }
                    // The only trunk cell in range is the top log at dy = height - 1, and this
                    // check keeps leaves from replacing it.
                    if (dx == 0 && dz == 0 && dy < height) {
                        continue;
                    }
                    set(level, x + dx, floor + dy, z + dz, leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                }
            }
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // UPDATE_CLIENTS sends the change to clients without the neighbour-update flag, so placing
        // a block does not notify its neighbours.
        level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
    }
}
