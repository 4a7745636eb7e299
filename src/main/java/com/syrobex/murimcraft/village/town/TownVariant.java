/*
 * Makes deterministic per-town choices from hashes of the town's home position or centre: wall
 * style, template swaps among slots 4 to 7, street plan, which lane slots are paved, and weighted
 * block picks for paving, lanes and verges. Separate bit ranges of one hash drive different
 * choices (from bit 8 the wall, from bit 20 the templates, from bit 33 the streets), so these vary
 * largely independently.
 */
package com.syrobex.murimcraft.village.town;

import com.syrobex.murimcraft.village.city.CityPlanner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Per-town variation: wall style, template shuffling, street plans and paving blocks. */
public final class TownVariant {
    public enum Wall { PALISADE, RAMMED_EARTH, GREY_BRICK }

    private TownVariant() {}

    public static long hash(BlockPos home) {
        return CityPlanner.mix(118389265L, home.getX(), home.getZ());
    }

    /**
     * Quarter 1 favours rammed earth, 2 palisade, anything else (including -1) grey brick. Rolls 0
     * to 5 keep it; 6 to 9 step one or two styles on by the roll's low bit. Grey brick (ordinal 2)
     * with roll 7 gives (2 + 1 + 1) % 3 = 1, rammed earth.
     */
    public static Wall wall(BlockPos home, int quarter, boolean cold) {
        if (cold) return Wall.PALISADE;
        Wall regional = switch (quarter) { case 1 -> Wall.RAMMED_EARTH; case 2 -> Wall.PALISADE; default -> Wall.GREY_BRICK; };
        int roll = Math.floorMod(hash(home) >>> 8, 10);
        if (roll < 6) return regional;
        return Wall.values()[(regional.ordinal() + 1 + (roll & 1)) % Wall.values().length];
    }

    /** Slots 4 to 7 swap their templates among themselves per town; other slots keep their own. */
    public static String template(BlockPos home, int slot) {
        String own = TownLayout.SLOTS.get(slot).name();
        if (slot < 4 || slot > 7) return own;
        // A Fisher-Yates shuffle of the four slots, consuming 3 hash bits per step; slot s then
        // takes the template of order[s - 4].
        int[] order = {4, 5, 6, 7};
        long h = hash(home) >>> 20;
        for (int i = 3; i > 0; i--) {
            int j = (int) Math.floorMod(h, i + 1L); h >>>= 3;
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        return TownLayout.SLOTS.get(order[slot - 4]).name();
    }

    public static boolean perimeter(int slot) {
        // Slots 11, 14 and 15 to 20.
        return slot == 11 || slot == 14 || (slot >= 15 && slot <= 20);
    }

    /** Picks one of the layout grids for a town centre. */
    public static int grid(int x, int z) {
        // floorMod keeps the index within TownLayout.GRIDS for any coordinates.
        return (int) Math.floorMod(CityPlanner.mix(451029L, x, z) >>> 11, (long) TownLayout.GRIDS.size());
    }

    /** Street patterns, chosen per town by {@link #streets}. */
    public enum Streets { TWIN, L_WEST, L_EAST, BEND_WEST, BEND_EAST }

    public static Streets streets(BlockPos home) {
        // Rolls 0 and 1 give TWIN, 2 to 5 the other four patterns, so TWIN has odds 2/6 and each
        // other pattern 1/6.
        int roll = Math.floorMod(hash(home) >>> 33, 6);
        return roll < 2 ? Streets.TWIN : Streets.values()[roll - 1];
    }

    public static boolean paved(Streets plan, int slot, int x) {
        // Slots outside 11 to 20 are always paved. TWIN paves the non-perimeter slots 12 and 13;
        // an L paves 12 and three side slots; a bend paves 12, one side slot and part of slot 11,
        // e.g. x 60 under BEND_WEST.
        if (slot < 11 || slot > 20) return true;
        boolean west = plan == Streets.L_WEST || plan == Streets.BEND_WEST;
        return switch (plan) {
            case TWIN -> !perimeter(slot);
            case L_WEST, L_EAST -> slot == 12 || slot == (west ? 15 : 18)
                    || slot == (west ? 16 : 19) || slot == (west ? 17 : 20);
            case BEND_WEST, BEND_EAST -> slot == 12 || slot == (west ? 15 : 18)
                    || (slot == 11 && (west ? x <= 62 : x >= 58));
        };
    }

    /**
     * Weighted choice: with weights 50, 25, 25 and r = 60, subtracting 50 leaves 10, which goes
     * negative at the second weight, so the second block wins.
     */
    private static Block pick(long h, Block[] blocks, int[] weights) {
        int total = 0; for (int weight : weights) total += weight;
        int r = (int) Math.floorMod(h, (long) total);
        for (int i = 0; i < blocks.length; i++) { r -= weights[i]; if (r < 0) return blocks[i]; }
        return blocks[0];
    }

    /**
     * Each wall style has its own weighted palette of slabs or full blocks, chosen by the slab
     * flag.
     */
    public static BlockState pave(Wall wall, boolean slab, long h) {
        return switch (wall) {
            case PALISADE -> slab
                    ? pick(h, new Block[]{
                        Blocks.COBBLESTONE_SLAB, Blocks.MOSSY_COBBLESTONE_SLAB, Blocks.STONE_SLAB}, new int[]{50, 25, 25}).defaultBlockState()
                    : pick(h, new Block[]{
                        Blocks.DIRT_PATH, Blocks.COARSE_DIRT, Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.PACKED_MUD}, new int[]{30, 20, 20, 15, 15}).defaultBlockState();
            case RAMMED_EARTH -> slab
                    ? pick(h, new Block[]{
                        Blocks.MUD_BRICK_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.GRANITE_SLAB}, new int[]{65, 25, 10}).defaultBlockState()
                    : pick(h, new Block[]{
                        Blocks.PACKED_MUD, Blocks.MUD_BRICKS, Blocks.COARSE_DIRT, Blocks.STONE_BRICKS, Blocks.GRANITE}, new int[]{40, 25, 10, 15, 10}).defaultBlockState();
            case GREY_BRICK -> slab
                    ? pick(h, new Block[]{
                        Blocks.STONE_BRICK_SLAB, Blocks.MOSSY_STONE_BRICK_SLAB, Blocks.ANDESITE_SLAB,
                        Blocks.SMOOTH_STONE_SLAB}, new int[]{60, 15, 15, 10}).defaultBlockState()
                    : pick(h, new Block[]{
                        Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS,
                        Blocks.POLISHED_ANDESITE, Blocks.ANDESITE}, new int[]{50, 15, 10, 15, 10}).defaultBlockState();
        };
    }

    /** Surface for a lane block: a wall-specific slab, or a weighted pick of loose paving. */
    public static BlockState lane(Wall wall, boolean slab, long h) {
        // Slab lanes use one fixed slab per wall style; full-block lanes draw from one palette
        // whatever the wall.
        if (slab) return switch (wall) {
            case PALISADE -> Blocks.COBBLESTONE_SLAB.defaultBlockState();
            case RAMMED_EARTH -> Blocks.MUD_BRICK_SLAB.defaultBlockState();
            case GREY_BRICK -> Blocks.STONE_BRICK_SLAB.defaultBlockState();
        };
        return pick(h, new Block[]{
                Blocks.DIRT_PATH, Blocks.COARSE_DIRT, Blocks.PACKED_MUD, Blocks.GRAVEL}, new int[]{55, 20, 15, 10}).defaultBlockState();
    }

    public static BlockState verge(long h) {
        // Out of 100: 34 short grass, 6 fern, 3 dandelion, 2 poppy, 2 oxeye daisy, and the other
        // 53 leave air.
        int r = Math.floorMod(h, 100);
        if (r < 34) return Blocks.SHORT_GRASS.defaultBlockState();
        if (r < 40) return Blocks.FERN.defaultBlockState();
        if (r < 43) return Blocks.DANDELION.defaultBlockState();
        if (r < 45) return Blocks.POPPY.defaultBlockState();
        if (r < 47) return Blocks.OXEYE_DAISY.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }
}
