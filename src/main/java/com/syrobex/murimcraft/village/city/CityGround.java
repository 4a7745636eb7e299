package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * A ground piece of a city. RAMP pieces build the road leading out through the Ongseong gate:
 * the paved deck with lanterns, an arch over it, the flanking wall arc and the court behind it.
 * Any kind is repainted in its city style when that is not the default.
 */
public final class CityGround extends StructurePiece implements PieceBeardifierModifier {

    // Piece kinds, saved as CKind.
    public static final int HUB = 0, BAND = 1, RAMP = 2, SKIRT = 3;

    public static final int HEIGHT = 30;
    public static final int DEPTH = 64;         // how far below the floor the box and fills reach

    public static final int CITY_SKY = 64;

    public static final int WALL_SKY = 14;
    public static final int SKY = 64;
    public static final int CROWN = 10;
    public static final int PIECE_HALO = 8;
    public static final int SHAPE_REACH = 12;

    private final int kind, originX, originZ, x, z, w, d, floor, side, bend;
    /** RAMP: the deck surface height per row, in half blocks; odd values lay a slab. */
    private final int[] tops, lots;
    /** Style painted over the piece; CULT is the default and is not saved. */
    private CityStyle style = CityStyle.CULT;

    public CityGround(int kind, int originX, int originZ, int x, int z, int w, int d,
                      int floor, int side, int bend, int[] tops, int[] lots) {
        // Ramps reach RAMP_HEIGHT above the floor and other kinds CITY_SKY; the box also reaches
        // DEPTH below, so fills and supports stay inside it.
        super(CityPieces.GROUND.get(), 0, box(originX, originZ, x, z, w, d, floor,
                kind == RAMP ? RAMP_HEIGHT : CITY_SKY));
        this.kind = kind;
        this.originX = originX;
        this.originZ = originZ;
        this.x = x; this.z = z; this.w = w; this.d = d;
        this.floor = floor;
        this.side = side; this.bend = bend;
        this.tops = tops.clone();
        this.lots = lots.clone();
    }

    /**
     * The whole box is handed to the beardifier with no terrain adjustment, so the piece shapes
     * the ground itself.
     */
    @Override public BoundingBox getBeardifierBox() { return boundingBox; }
    @Override public TerrainAdjustment getTerrainAdjustment() { return TerrainAdjustment.NONE; }
    @Override public int getGroundLevelDelta() { return 0; }

    // Box height above the floor for ramps.
    public static final int RAMP_HEIGHT = 64;

    public CityGround(CompoundTag tag) {
        super(CityPieces.GROUND.get(), tag);
        // Missing tags fall back to a BAND piece of size 1 at floor 64 with empty row arrays, so
        // an old or partial tag still loads.
        kind = tag.getIntOr("CKind", BAND);
        originX = tag.getIntOr("COX", 0);
        originZ = tag.getIntOr("COZ", 0);
        x = tag.getIntOr("CX", 0);
        z = tag.getIntOr("CZ", 0);
        w = tag.getIntOr("CW", 1);
        d = tag.getIntOr("CD", 1);
        floor = tag.getIntOr("CFloor", 64);
        side = tag.getIntOr("CA", 0);
        bend = tag.getIntOr("CB", 0);
        // With an empty tops array a ramp loop runs zero rows and places nothing.
        tops = tag.getIntArray("CTops").orElse(new int[0]);
        lots = tag.getIntArray("CLots").orElse(new int[0]);
        style = CityStyle.byName(tag.getStringOr("CStyle", "cult"));
    }

    /** Sets the style painted over this piece. */
    public CityGround style(CityStyle s) { style = s; return this; }

    private static BoundingBox box(int ox, int oz, int x, int z, int w, int d, int floor, int coverage) {
        return new BoundingBox(ox + x, floor - DEPTH, oz + z, ox + x + w - 1, floor + coverage,
                oz + z + d - 1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CKind", kind);
        tag.putInt("COX", originX);
        tag.putInt("COZ", originZ);
        tag.putInt("CX", x);
        tag.putInt("CZ", z);
        tag.putInt("CW", w);
        tag.putInt("CD", d);
        tag.putInt("CFloor", floor);
        tag.putInt("CA", side);
        tag.putInt("CB", bend);
        tag.putIntArray("CTops", tops);
        tag.putIntArray("CLots", lots);
        // The default style is not written, and loading falls back to "cult" when the key is
        // absent.
        if (style != CityStyle.CULT) tag.putString("CStyle", style.key());
    }

    /** Blocks a fill may overwrite: air, fluids, replaceable plants, leaves, logs, spawners and
     *  pointed dripstone. */
    static boolean replaceable(BlockState s) {
        return s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()
                || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                || s.is(Blocks.SPAWNER) || s.is(Blocks.POINTED_DRIPSTONE);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunkPos, BlockPos pivot) {
        // The ramp is built before the repaint so the repaint sees its blocks.
        if (kind == RAMP) ramp(level, clip);
        // The style repaint runs last, over the part of the piece inside this chunk.
        if (style != CityStyle.CULT) {
            var opaque = CityStyle.overlap(boundingBox, clip);
            if (opaque != null) style.repaint(level, opaque, originX + 208, originZ + 208);
        }
    }

    /** A lantern post standing on the block at {@code g}: blackstone base, chiselled stone,
     *  lantern and a slab cap. */
    static void stoneLantern(WorldGenLevel level, int cx, int g, int cz) {
        level.setBlock(new BlockPos(cx, g + 1, cz), Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(cx, g + 2, cz), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(cx, g + 3, cz), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(cx, g + 4, cz), Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Fills the column below {@code top} with blackstone while it stays replaceable, at most
     *  {@link #DEPTH} blocks deep. */
    private void fillDown(WorldGenLevel level, int cx, int top, int cz, boolean wall) {
        for (int y = top - 1; y > top - 1 - DEPTH; y--) {
            var p = new BlockPos(cx, y, cz);
            // The fill stops at the first solid block or just above the world minimum, so it never
            // replaces existing masonry or terrain.
            if (y <= level.getMinY() || !replaceable(level.getBlockState(p))) break;
            level.setBlock(p, (wall ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.BLACKSTONE).defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Cave and nether growth that clearing removes along with the terrain. */
    static boolean needleJunk(BlockState s) {
        return s.is(Blocks.CAVE_VINES) || s.is(Blocks.CAVE_VINES_PLANT)
                || s.is(Blocks.AZALEA) || s.is(Blocks.FLOWERING_AZALEA)
                || s.is(Blocks.SPORE_BLOSSOM)
                || s.is(Blocks.BIG_DRIPLEAF) || s.is(Blocks.BIG_DRIPLEAF_STEM)
                || s.is(Blocks.VINE)
                || s.is(Blocks.TWISTING_VINES) || s.is(Blocks.WEEPING_VINES)
                || s.is(Blocks.TWISTING_VINES_PLANT) || s.is(Blocks.WEEPING_VINES_PLANT)
                || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.NETHERRACK)
                || s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN);
    }

    /** Builds the ramp: a 9-wide road in the middle of a 21-wide band, with the wall arc and the
     *  court beside it over the first rows and an arch over the road. */
    private void ramp(WorldGenLevel level, BoundingBox clip) {
        int span = 21;
        // road0 = (21 - 9) / 2 = 6 and road1 = 14, centring the 9 road lanes in the 21-wide band.
        int road0 = (span - 9) / 2;
        int road1 = road0 + 9 - 1;
        // The wall and court cover at most the first 10 rows; with fewer rows they shrink with the
        // ramp.
        int depth = Math.min(10, tops.length);
        // The arch stands three rows before the end of the wall and court, or on row 0 for very
        // short ramps.
        int archT = Math.max(0, depth - 3);
        for (int t = 0; t < tops.length; t++) {
            for (int s = 0; s < span; s++) {
                int across = CityLayout.ongseongX() + s;
                int rx, rz;
                // Row t runs outward from the side the ramp leaves by.
                switch (side) {
                    case 0 -> { rx = across; rz = z + t; }
                    case 1 -> { rx = x + w - 1 - t; rz = across; }
                    case 2 -> { rx = x + t; rz = across; }
                    default -> { rx = across; rz = z + d - 1 - t; }
                }
                int wx = originX + rx;
                int wz = originZ + rz;
                // Only columns inside this chunk's clip are built, because the piece is generated
                // one chunk at a time.
                if (!clip.isInside(new BlockPos(wx, clip.minY(), wz))) continue;
                boolean road = s >= road0 && s <= road1;
                if (road) {
                    // The arch row gets no lantern so the post does not stand under the arch.
                    int g = placeRoad(level, wx, wz, t, s == road0 || s == road1, t != archT);
                    if (t == archT) placeArch(level, wx, g, wz, s - road0);
                } else if (t < depth && ongseongWall(s, t, depth)) {
                    placeFlank(level, wx, wz, s, t);
                } else if (t < depth && ongseongCourt(s, t, depth)) {
                    placeCourt(level, wx, wz, s, t);
                }
            }
        }
    }

    private int placeRoad(WorldGenLevel level, int wx, int wz, int t, boolean edge, boolean torchable) {
        int h = tops[t];
        boolean stepped = (h & 1) == 1;
        // tops is in half blocks: h = 13 gives a bottom slab at g = 6, and h = 12 a full block at
        // g = 5, so both have their top surface at 6.5 or 6.
        int g = stepped ? (h - 1) / 2 : h / 2 - 1;          // odd height: slab at g, even: full block
        // Red nether brick on the curbs, polished blackstone between.
        BlockState deck = stepped
                ? (edge ? Blocks.RED_NETHER_BRICK_SLAB : Blocks.POLISHED_BLACKSTONE_SLAB).defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.BOTTOM)
                : (edge ? Blocks.RED_NETHER_BRICKS : Blocks.POLISHED_BLACKSTONE_BRICKS).defaultBlockState();
        // Support below the deck while the column is replaceable.
        for (int y = g - 1; y > g - DEPTH; y--) {
            var p = new BlockPos(wx, y, wz);
            if (y <= level.getMinY() || !replaceable(level.getBlockState(p))) break;
            level.setBlock(p, (edge ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.BLACKSTONE).defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(new BlockPos(wx, g, wz), deck, Block.UPDATE_CLIENTS);
        // Clear the air above the deck, at least six blocks up.
        int top = Math.max(g + 6, Math.min(floor + RAMP_HEIGHT, level.getMaxY()));
        for (int y = g + 1; y <= top; y++) {
            var p = new BlockPos(wx, y, wz);
            if (!level.getBlockState(p).isAir())
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // A lantern on each curb every eight rows.
        if (torchable && edge && t % 8 == 3) {
            stoneLantern(level, wx, g, wz);
        }
        return g;
    }

    /** One lane of the arch over the road: deepslate bricks from the lower neighbour's rise up to
     *  this lane's, with a gold keystone over the middle lane. */
    private void placeArch(WorldGenLevel level, int wx, int g, int wz, int lane) {
        int[] rise = {4, 5, 6, 6, 7, 6, 6, 5, 4};
        if (lane < 0 || lane >= rise.length) return;
        int brow = rise[lane];
        // Each lane starts at the lower of its neighbours' rises, so the bricks join without gaps
        // between steps.
        if (lane > 0) brow = Math.min(brow, rise[lane - 1]);
        if (lane + 1 < rise.length) brow = Math.min(brow, rise[lane + 1]);
        var lintel = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        for (int dy = brow; dy <= rise[lane]; dy++) {
            var p = new BlockPos(wx, g + dy, wz);
            boolean crown = dy == rise[lane];
            // Only the top block of the middle lane, rise 7, is gold.
            level.setBlock(p, crown && lane == 4 ? Blocks.GOLD_BLOCK.defaultBlockState() : lintel,
                    Block.UPDATE_CLIENTS);
        }
        // The outer lanes get one more block below, so the arch springs from the curbs.
        if (lane == 0 || lane == 8) {
            level.setBlock(new BlockPos(wx, g + rise[lane] - 1, wz), lintel, Block.UPDATE_CLIENTS);
        }
    }

    /** The wall arc around the court, plus the piers beside the road near the end of the arc. */
    private static boolean ongseongWall(int s, int t, int depth) {
        double dx = s - 10.0;
        // Distance is measured from lane 10 and one row behind row 0, so the arc bulges outward
        // from the wall line.
        double dist = Math.hypot(dx, t + 1.0);
        // The arc is a ring 7.0 to 9.7 blocks from that centre; the court is the space inside 7.0.
        boolean arc = dist >= 7.0 && dist <= 9.7;
        // The piers stand on lanes 4, 5, 15 and 16 over the last four rows of the wall section,
        // flanking the road lanes 6 to 14.
        boolean pier = (s == 4 || s == 5 || s == 15 || s == 16) && t >= Math.max(0, depth - 4);
        return arc || pier;
    }

    /** The court inside the wall arc. */
    private static boolean ongseongCourt(int s, int t, int depth) {
        double dx = s - 10.0;
        // Row 0 is never court, so the court starts one row out from the wall line.
        return t > 0 && t < depth && Math.hypot(dx, t + 1.0) < 7.0;
    }

    /** A wall column: stair footing, deepslate body, blackstone course and a battlement top, with
     *  banners on the merlons of lanes 5 and 15. */
    private void placeFlank(WorldGenLevel level, int wx, int wz, int s, int t) {
        fillDown(level, wx, floor, wz, true);
        // The stair footing faces outward for each ramp side, matching the row direction chosen in
        // ramp.
        Direction out = side == 0 ? Direction.SOUTH : side == 1 ? Direction.WEST : side == 2 ? Direction.EAST : Direction.NORTH;
        for (int y = 0; y < 7; y++) {
            BlockState body = y < 2
                    ? Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                            .setValue(StairBlock.FACING, out).setValue(StairBlock.HALF, Half.BOTTOM)
                    : ((s * 7 + y + t) % 11 == 0 ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS)
                            .defaultBlockState();
            level.setBlock(new BlockPos(wx, floor + y, wz), body, Block.UPDATE_CLIENTS);
        }
        level.setBlock(new BlockPos(wx, floor + 7, wz), Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Every third cell along the diagonal s + t is a slab crenel between merlons.
        boolean merlon = (s + t) % 3 != 2;
        level.setBlock(new BlockPos(wx, floor + 8, wz),
                merlon ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                        : Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM),
                Block.UPDATE_CLIENTS);
        if ((s == 5 || s == 15) && merlon) {
            level.setBlock(new BlockPos(wx, floor + 9, wz),
                    (s == 5 ? (Block) Blocks.BANNER.black() : (Block) Blocks.BANNER.red()).defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        } else if (merlon) {
            level.setBlock(new BlockPos(wx, floor + 9, wz),
                    (s + t) % 3 == 0 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                            : Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Everything above the battlement is cleared of terrain so hills do not bury the wall top.
        clearHill(level, wx, floor + 10, wz);
    }

    /** A court cell: blackstone floor, guardians beside the entrance and a few lanterns. */
    private void placeCourt(WorldGenLevel level, int wx, int wz, int s, int t) {
        fillDown(level, wx, floor, wz, false);
        level.setBlock(new BlockPos(wx, floor, wz), Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        clearHill(level, wx, floor + 1, wz);
        // The two guardians stand on row 1 at lanes 5 and 15, just outside the road edges.
        if ((s == 5 || s == 15) && t == 1) {
            guardian(level, wx, floor, wz);
        } else if (t % 4 == 2 && s % 6 == 4) {
            stoneLantern(level, wx, floor, wz);
        }
    }

    /** A guardian statue standing on {@code y}, its stair head facing inward. */
    private void guardian(WorldGenLevel level, int wx, int y, int wz) {
        Direction out = side == 0 ? Direction.SOUTH : side == 1 ? Direction.WEST : side == 2 ? Direction.EAST : Direction.NORTH;
        level.setBlock(new BlockPos(wx, y + 1, wz), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(wx, y + 2, wz), Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(wx, y + 3, wz),
                Blocks.BLACKSTONE_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, out.getOpposite()).setValue(StairBlock.HALF, Half.BOTTOM),
                Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(wx, y + 4, wz), Blocks.GILDED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    private void clearHill(WorldGenLevel level, int wx, int fromY, int wz) {
        // The default clearing limit is 64 above the floor, matching RAMP_HEIGHT.
        clearHill(level, wx, fromY, wz, floor + RAMP_HEIGHT);
    }

    /** Removes terrain and cave growth from {@code fromY} up to {@code limit}. */
    private static void clearHill(WorldGenLevel level, int wx, int fromY, int wz, int limit) {
        for (int y = fromY; y <= Math.min(limit, level.getMaxY()); y++) {
            var p = new BlockPos(wx, y, wz);
            BlockState state = level.getBlockState(p);
            // Only terrain and cave growth are removed, so blocks this piece or others already
            // placed survive.
            if (!state.isAir() && (terrain(state) || needleJunk(state))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static boolean hill(BlockState s) {
        return s.is(Blocks.STONE) || s.is(Blocks.DEEPSLATE) || s.is(Blocks.TUFF) || s.is(Blocks.DIRT)
                || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.ROOTED_DIRT)
                || s.is(Blocks.PODZOL) || s.is(Blocks.GRAVEL) || s.is(Blocks.SAND) || s.is(Blocks.SNOW)
                || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.WATER) || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN)
                || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.CALCITE) || s.is(Blocks.ANDESITE) || s.is(Blocks.DIORITE)
                || s.is(Blocks.GRANITE) || s.is(Blocks.COBBLESTONE) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                || s.is(BlockTags.FLOWERS);
    }

    /** Natural terrain blocks: soil, stone, ores, ice, dripstone and surface plants. */
    public static boolean terrain(BlockState s) {
        return hill(s) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockItemTags.COAL_ORES.block())
                || s.is(BlockTags.IRON_ORES) || s.is(BlockTags.COPPER_ORES) || s.is(BlockTags.GOLD_ORES)
                || s.is(BlockItemTags.REDSTONE_ORES.block()) || s.is(BlockItemTags.LAPIS_ORES.block())
                || s.is(BlockItemTags.DIAMOND_ORES.block()) || s.is(BlockItemTags.EMERALD_ORES.block())
                || s.is(Blocks.BLUE_ICE) || s.is(Blocks.FROSTED_ICE) || s.is(Blocks.DRIPSTONE_BLOCK)
                || s.is(Blocks.POINTED_DRIPSTONE) || s.is(Blocks.CLAY) || s.is(Blocks.MUD) || s.is(Blocks.MOSS_CARPET);
    }

    /** Step index of row {@code rz} counted back from {@code lastRow}, or -1 outside the
     *  {@code drop} rows of the stair. */
    static int stairRow(int rz, int lastRow, int drop) {
        int k = lastRow - rz;
        // For lastRow 20 and drop 3, rows 20, 19 and 18 give steps 0, 1 and 2, and every other row
        // gives -1.
        return drop > 0 && k >= 0 && k < drop ? k : -1;
    }
}
