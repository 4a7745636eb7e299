/*
 * Builds a fixed demo scene of wild herbs in a server level and gives the camera shots that frame
 * it. stage clears the field volume first, then builds each species plot in index order and
 * finally lays the bracket field and the close-ups. Each plot clears its own footprint, lays
 * habitat ground from ground(), adds scenery through canopy, tree or direct block writes, and
 * places herbs through patch and plant. POSES is derived from the same position constants, so the
 * shots line up with where stage puts blocks. Every block write goes through set.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.alchemy.WildHerbBlock;
import com.syrobex.murimcraft.alchemy.WildHerbs;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The dev rig that stages every wild herb: one 9x9 plot per species stepping along
 * the row, each with habitat ground and scenery, plus a field showing every species
 * at brackets 1 to 4 and two close-up spots for ginseng and snow lotus.
 *
 * <p>Staging is a fixed block script, so re-staging the rig gives the same scene.
 */
public final class HerbCapture {

    private HerbCapture() {}

    public static final String ID = "herbs_wild";

    /** One camera shot. */
    public record Pose(double x, double eye, double z, float yaw, float pitch) {}

    /**
     * SPECIES and SHOWN are parallel by index: plot i shows SPECIES[i] at bracket SHOWN[i]. Its x
     * position is FIRST_PLOT_X + i * PLOT_STEP and its shot is POSES[3 + i]. SHOWN must be at
     * least as long as SPECIES, or stage throws on the lookup.
     */
    private static final String[] SPECIES = {
        "spirit_grass", "plum_blossom", "wild_ginseng", "lingzhi",
        "snow_lotus", "he_shou_wu", "cordyceps", "fire_spirit_fruit",
    };
    /** The growth bracket each plot shows. */
    private static final int[] SHOWN = {2, 2, 4, 3, 4, 3, 3, 4};

    private static final int PLOT_Z = -30;
    /**
     * Plots are nine blocks wide but step by eight, so neighbours share one edge column. For
     * example, plot 0 spans x -7..1 and plot 1 spans x 1..9; the later plot's clear and ground win
     * on that column.
     */
    private static final int PLOT_STEP = 8;
    private static final int FIRST_PLOT_X = -3;
    private static final int GRID_X = -26;
    private static final int GRID_Z = -40;
    private static final int CLOSE_Z = -33;
    private static final int GINSENG_X = -20;
    private static final int LOTUS_X = -11;

    /**
     * Built once at class load. SPECIES is declared above, so it is already set when poses() runs.
     */
    public static final Pose[] POSES = poses();

    /**
     * Layout: index 0 is the field, 1 and 2 are the close-ups, and 3 + i is plot i, for 11 shots
     * in all. For example, plot 2 gets x = -3 + 16 + 0.5 = 13.5 and z = -30 + 4.8 = -25.2.
     */
    private static Pose[] poses() {
        Pose[] p = new Pose[3 + SPECIES.length];
        // Yaw 180 faces negative z, so from z -35 this shot looks toward the field rows at z -40
        // to -46, pitched down 30.
        p[0] = new Pose(GRID_X + 0.5, 4.6, -35, 180, 30);  // the field
        p[1] = new Pose(GINSENG_X + 1.5, 1.4, -30.6, 180, 10);  // ginseng close-up
        p[2] = new Pose(LOTUS_X + 1.5, 1.4, -30.6, 180, 10);    // snow lotus close-up
        for (int i = 0; i < SPECIES.length; i++) {
            // Index 4 is tied to snow_lotus's position in SPECIES; reordering SPECIES moves the
            // raised shot to the wrong plot.
            boolean lotus = i == 4;
            // The lotus plot sits on a raised ledge, so its shot is higher and looks up
            p[3 + i] = new Pose(FIRST_PLOT_X + i * PLOT_STEP + 0.5, lotus ? 3.4 : 2.6,
                    PLOT_Z + (lotus ? 3.6 : 4.8), 180, lotus ? -22 : 20);
        }
        return p;
    }

    public static Pose pose(int frame) {
        // Out-of-range frames clamp instead of throwing: frame -1 gives pose 0, and frame 99 gives
        // pose 10.
        return POSES[Math.min(Math.max(frame, 0), POSES.length - 1)];
    }

    /**
     * floor is the y of the herb layer; ground blocks go at floor - 1. The first clear spans y
     * floor to floor + 8 only, and leaves the ground layer as it was.
     */
    static void stage(ServerLevel level, int floor) {
        // Clear the field and close-up volume first
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = -35; x <= -5; x++)
            for (int z = -48; z <= -31; z++)
                for (int y = 0; y <= 8; y++) set(level, x, floor + y, z, air);

        // Plots are built after the clear and in index order, so a shared edge column ends up as
        // the higher-index plot built it.
        for (int i = 0; i < SPECIES.length; i++) plot(level, floor, i, SPECIES[i], SHOWN[i]);

        // The field: one column per species, one row per bracket 1 to 4
        for (int s = 0; s < SPECIES.length; s++)
            for (int row = 0; row < 4; row++) {
                // Columns are two apart and rows two apart. For example, s = 0 at row 0 lands at
                // (-33, -40), and s = 7 at row 3 lands at (-19, -46); both fall inside the cleared
                // volume.
                int x = GRID_X - 7 + s * 2, z = GRID_Z - row * 2;
                set(level, x, floor - 1, z, Blocks.GRASS_BLOCK.defaultBlockState());
                plant(level, x, floor, z, SPECIES[s], row + 1);
            }

        // Close-ups: ginseng and snow lotus, each in two brackets
        plant(level, GINSENG_X, floor, CLOSE_Z, "wild_ginseng", 1);
        // Bracket 5 goes beyond the field's 1 to 4. It must be a value WildHerbBlock.BRACKET
        // allows, or setValue throws.
        plant(level, GINSENG_X + 3, floor, CLOSE_Z, "wild_ginseng", 5);
        set(level, LOTUS_X, floor - 1, CLOSE_Z, Blocks.SNOW_BLOCK.defaultBlockState());
        set(level, LOTUS_X + 3, floor - 1, CLOSE_Z, Blocks.SNOW_BLOCK.defaultBlockState());
        plant(level, LOTUS_X, floor, CLOSE_Z, "snow_lotus", 3);
        plant(level, LOTUS_X + 3, floor, CLOSE_Z, "snow_lotus", 5);
    }

    // Builds one species' plot: a cleared volume, habitat ground, scenery and the herbs.
    private static void plot(ServerLevel level, int floor, int i, String species, int bracket) {
        int cx = FIRST_PLOT_X + i * PLOT_STEP;

        BlockState air = Blocks.AIR.defaultBlockState();
        // The clear reaches y 12 rather than 8 because canopies reach floor + 6 and the lotus
        // ledge plants at floor + 6.
        for (int x = cx - 4; x <= cx + 4; x++) {
            for (int z = -34; z <= -26; z++) {
                for (int y = 0; y <= 12; y++) set(level, x, floor + y, z, air);
                set(level, x, floor - 1, z, ground(species, x - cx, z - PLOT_Z));
            }
        }

        // A species with no case here gets only its cleared footprint and default grass ground.
        switch (species) {
            case "spirit_grass", "plum_blossom" -> {
                if (species.equals("plum_blossom"))
                    tree(level, floor, cx - 3, -32, Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES, 4, 2);
                // Six flowers at x cx-3 to cx+2, cycling z -27, -28, -29 and alternating dandelion
                // and poppy.
                for (int k = 0; k < 6; k++)
                    set(level, cx - 3 + k, floor, -27 - (k % 3),
                            (k % 2 == 0 ? Blocks.DANDELION : Blocks.POPPY).defaultBlockState());
                patch(level, floor, cx, PLOT_Z, species, bracket, 4);
            }
            case "wild_ginseng" -> {
                canopy(level, floor, cx, PLOT_Z, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
                patch(level, floor, cx, PLOT_Z, species, bracket, 3);
                // An extra, younger ginseng at bracket 2, whatever SHOWN holds.
                plant(level, cx + 2, floor, -29, species, 2);
            }
            case "lingzhi" -> {
                canopy(level, floor, cx, PLOT_Z, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES);
                set(level, cx - 2, floor, -28, Blocks.RED_MUSHROOM.defaultBlockState());
                patch(level, floor, cx, PLOT_Z, species, bracket, 2);
            }
            case "he_shou_wu" -> {
                canopy(level, floor, cx, PLOT_Z, Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES);
                set(level, cx + 2, floor, -27, Blocks.FERN.defaultBlockState());
                patch(level, floor, cx, PLOT_Z, species, bracket, 3);
            }
            case "snow_lotus" -> {
                // A raised stone ledge capped with snow; the lotuses grow on top of it
                for (int x = cx - 4; x <= cx + 4; x++)
                    for (int z = -34; z <= -30; z++)
                        for (int y = 0; y <= 5; y++)
                            set(level, x, floor + y, z, (y == 5 ? Blocks.SNOW_BLOCK
                                    : y > 3 ? Blocks.STONE : Blocks.ANDESITE).defaultBlockState());
                // The ledge's snow top is at floor + 5, so the herbs sit at floor + 6 on the
                // ledge's front rows z -30 and -31.
                plant(level, cx - 1, floor + 6, -30, species, bracket);
                plant(level, cx + 1, floor + 6, -30, species, bracket);
                // One bracket younger, floored at 1: bracket 4 gives 3, and bracket 1 stays 1.
                plant(level, cx, floor + 6, -31, species, Math.max(1, bracket - 1));
            }
            case "cordyceps" -> {
                set(level, cx - 3, floor, -32, Blocks.STONE.defaultBlockState());
                set(level, cx - 3, floor + 1, -32, Blocks.STONE.defaultBlockState());
                set(level, cx + 3, floor, -31, Blocks.COBBLESTONE.defaultBlockState());
                for (int k = 0; k < 5; k++)
                    set(level, cx - 2 + k, floor, -27 - (k % 2), Blocks.SHORT_GRASS.defaultBlockState());
                patch(level, floor, cx, PLOT_Z, species, bracket, 3);
            }
            case "fire_spirit_fruit" -> {
                // Lava channel along the back of the plot
                for (int x = cx - 2; x <= cx + 2; x++) {
                    set(level, x, floor - 1, -32, Blocks.LAVA.defaultBlockState());
                    set(level, x, floor - 1, -33, Blocks.LAVA.defaultBlockState());
                }
                set(level, cx - 3, floor, -30, Blocks.BASALT.defaultBlockState());
                set(level, cx + 3, floor, -29, Blocks.BASALT.defaultBlockState());
                // The cluster is centred at z -29, in front of the lava, which replaced the ground
                // at z -32 and -33.
                patch(level, floor, cx, -29, species, bracket, 3);
            }
            default -> { }
        }
    }

    /** The host ground of one plot: its habitat, with a sparse second tone. */
    private static BlockState ground(String species, int dx, int dz) {
        // dx and dz are offsets from the plot centre, each in -4..4. For example, (0,0) gives 0
        // and (1,1) gives 10, both alt, while (1,0) gives 7. Java's signed % still yields 0 only
        // for multiples of 5, so negative offsets behave the same.
        boolean alt = (dx * 7 + dz * 3) % 5 == 0;   // sparse, deterministic pattern
        return switch (species) {
            case "wild_ginseng", "lingzhi" ->
                    (alt ? Blocks.COARSE_DIRT : Blocks.PODZOL).defaultBlockState();
            case "he_shou_wu" ->
                    (alt ? Blocks.ROOTED_DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
            case "snow_lotus" -> Blocks.SNOW_BLOCK.defaultBlockState();
            case "cordyceps" ->
                    (alt ? Blocks.STONE : Blocks.GRASS_BLOCK).defaultBlockState();
            case "fire_spirit_fruit" ->
                    (alt ? Blocks.MAGMA_BLOCK : Blocks.NETHERRACK).defaultBlockState();
            default -> Blocks.GRASS_BLOCK.defaultBlockState();
        };
    }

    /** Plants up to n herbs in a fixed cluster around (cx, cz). */
    private static void patch(ServerLevel level, int floor, int cx, int cz,
                              String species, int bracket, int n) {
        // Fixed offsets from the centre, so n above 5 still plants five herbs and n of 0 or less
        // plants none.
        int[][] at = {{0, 0}, {1, 1}, {-1, 1}, {2, -1}, {-2, 0}};
        for (int k = 0; k < n && k < at.length; k++)
            plant(level, cx + at[k][0], floor, cz + at[k][1], species, bracket);
    }

    private static void plant(ServerLevel level, int x, int y, int z, String species, int bracket) {
        // The id is namespaced murimcraft. If WildHerbs has no such species, nothing is placed and
        // no error is raised.
        WildHerbs.of(Identifier.fromNamespaceAndPath("murimcraft", species)).ifPresent(s ->
                set(level, x, y, z, s.block().get().defaultBlockState()
                        .setValue(WildHerbBlock.BRACKET, bracket)));
    }

    private static void canopy(ServerLevel level, int floor, int cx, int cz, Block log, Block leaves) {
        // A hidden light source under the canopy
        set(level, cx, floor + 3, cz + 2, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 9));
        for (int x = cx - 4; x <= cx + 4; x++)
            for (int z = cz - 4; z <= cz + 4; z++) {
                // Skipping the four cells where both offsets are 4 gives 77 leaves in the 9x9
                // layer.
                if (Math.abs(x - cx) == 4 && Math.abs(z - cz) == 4) continue;   // corner chamfer
                set(level, x, floor + 5, z, leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                // A checkerboard second layer over the inner 5x5. Java's -1 % 2 is -1, so odd
                // negative sums are skipped too.
                if (Math.abs(x - cx) < 3 && Math.abs(z - cz) < 3 && ((x + z) % 2 == 0))
                    set(level, x, floor + 6, z, leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
            }
        // Trunks run y 0 to 4 so their tops meet the leaf layer at floor + 5.
        for (int y = 0; y <= 4; y++) {   // two trunk columns at the back corners
            set(level, cx - 4, floor + y, cz - 3, log.defaultBlockState());
            set(level, cx + 4, floor + y, cz - 3, log.defaultBlockState());
        }
    }

    private static void tree(ServerLevel level, int floor, int x, int z, Block log, Block leaves,
                             int height, int radius) {
        for (int y = 0; y < height; y++) set(level, x, floor + y, z, log.defaultBlockState());
        // A tapering crown over the top log layer. With height 4 and radius 2, dy 3 allows
        // |dx|+|dz| up to 3, dy 4 up to 2 and dy 5 up to 1, and the trunk cells below height are
        // skipped.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int dy = height - 1; dy <= height + 1; dy++)
                    if (Math.abs(dx) + Math.abs(dz) + (dy - height + 1) <= radius + 1
                            && !(dx == 0 && dz == 0 && dy < height))
                        set(level, x + dx, floor + dy, z + dz,
                                leaves.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        // UPDATE_CLIENTS sends each change to clients but omits the neighbour-update flag, so
        // placing a block here does not notify the blocks around it.
        level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
    }
}
