package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.library.LibraryShelves;
import com.syrobex.murimcraft.library.TechniqueBookshelfBlock;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * A sect's walled surface court on three terraces: the main hall to the north, the middle
 * court, and the gate court to the south, each paved at its own floor height.
 */
public final class HiddenCourtPiece extends StructurePiece {

    // The court rectangle in piece-local offsets; COURT_Z and GATE_Z are where the middle and
    // gate terraces begin.
    public static final int WEST = -19, EAST = 19, NORTH = -27, SOUTH = 23, COURT_Z = -8, GATE_Z = 9;
    public static final int STEP = 2;
    // MARGIN: how far the bank reaches past the footprint; DEPTH: deepest foundation;
    // CLEAR: air cleared above the floor; FLIGHT: half-width of the stairs between terraces.
    static final int MARGIN = 8, DEPTH = 14, CLEAR = 26, FLIGHT = 2;
    // Where the sect's people stand, as offsets from their terrace's floor.
    public static final BlockPos MASTER_SPOT = new BlockPos(0, 0, COURT_Z - 3);
    public static final BlockPos ELDER_WEST = new BlockPos(-3, 0, COURT_Z - 3);
    public static final BlockPos ELDER_EAST = new BlockPos(3, 0, COURT_Z - 3);
    public static final BlockPos GATE_WEST = new BlockPos(-4, 0, GATE_Z + 7);
    public static final BlockPos GATE_EAST = new BlockPos(4, 0, GATE_Z + 7);
    // The main hall's footprint on the north terrace.
    static final int HALL_X0 = -9, HALL_X1 = 9;
    static final int HALL_Z0 = COURT_Z - 15, HALL_Z1 = COURT_Z - 5;

    public static final BlockPos ROOF_EAVE = new BlockPos(0, 7, COURT_Z - 3);
    // Technique bookshelf spots against the hall's back wall
    public static final int[][] SHELVES = shelfSpots();
    public static final BlockPos LANTERN = new BlockPos(5, 1, NORTH + 11);
    /** The poison court's brewing corner */
    public static final BlockPos BREWING = new BlockPos(10, 0, -2);
    /** The lightning rod above the thunder court */
    public static final BlockPos ROD = new BlockPos(-10, 4, 0);
    /** A decorated pot in the thunder court */
    public static final BlockPos JAR = new BlockPos(-12, 0, -3);
    /** Where the poison court's beasts are placed */
    public static final BlockPos TOAD_A = new BlockPos(-13, 0, -3);
    public static final BlockPos TOAD_B = new BlockPos(-12, 0, 3);

    /** Which sect's court is built, deciding its materials and yard layout. */
    public enum Style {
        ICE, BEAST, POISON, THUNDER;

        /** Whether the sect also places elders and a second gate disciple */
        boolean palace() { return this == ICE || this == BEAST; }

        PalaceFabric.Mat mat() {
            return switch (this) {
                case ICE -> PalaceFabric.ICE;
                case BEAST -> PalaceFabric.BEAST;
                case POISON -> PalaceFabric.POISON;
                case THUNDER -> PalaceFabric.THUNDER;
            };
        }
    }

    private final String sect;
    private final Style style;
    private final int cx, cz;
    /** The floor Y at each terrace: {north hall, court, gate}. */
    private final int[] floors;

    /** The style for a sect id, or null if the sect has no hidden court */
    public static Style style(String sect) {
        return switch (sect) {
            case "north_sea_ice_palace" -> Style.ICE;
            case "beast_palace" -> Style.BEAST;
            case "five_poisons" -> Style.POISON;
            case "thunderbolt_hall" -> Style.THUNDER;
            default -> null;
        };
    }

    public HiddenCourtPiece(String sect, int cx, int cz, int[] floors) {
        // The bounding box is computed from the floors before they are copied, so the box and the
        // stored floors always agree.
        super(HiddenWorldgen.COURT.get(), 0, box(cx, cz, floors));
        this.sect = sect;
        // Only the four known sect ids are accepted here; any other id fails at once instead of
        // producing a court with no style.
        this.style = Objects.requireNonNull(style(sect), sect);
        this.cx = cx;
        this.cz = cz;
        // Copied so that later changes to the caller's array cannot shift the terraces after the
        // box is fixed.
        this.floors = floors.clone();
    }

    public HiddenCourtPiece(CompoundTag tag) {
        super(HiddenWorldgen.COURT.get(), tag);
        // When reading saved data, missing or unknown values fall back to defaults instead of
        // failing, so an old or partial tag still loads as an ice court.
        this.sect = tag.getStringOr("Sect", "north_sea_ice_palace");
        Style s = style(sect);
        this.style = s == null ? Style.ICE : s;
        this.cx = tag.getIntOr("CX", 0);
        this.cz = tag.getIntOr("CZ", 0);
        // The hall and gate floors default to the court floor, which gives a flat court with no
        // flights when those keys are absent.
        int court = tag.getIntOr("F1", 64);
        this.floors = new int[] {
            tag.getIntOr("F0", court), court, tag.getIntOr("F2", court)};
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putString("Sect", sect);
        tag.putInt("CX", cx);
        tag.putInt("CZ", cz);
        tag.putInt("F0", floors[0]);
        tag.putInt("F1", floors[1]);
        tag.putInt("F2", floors[2]);
    }

    /** The footprint plus margin, from just under the lowest floor to well above the highest */
    private static BoundingBox box(int cx, int cz, int[] floors) {
        int lo = Math.min(floors[0], Math.min(floors[1], floors[2]));
        int hi = Math.max(floors[0], Math.max(floors[1], floors[2]));
        // The top reaches CLEAR plus FLIGHT * MARGIN above the highest floor, which leaves
        // headroom over the cleared air for roofs and lamps.
        return new BoundingBox(cx + WEST - MARGIN, lo - 1, cz + NORTH - MARGIN,
            cx + EAST + MARGIN, hi + CLEAR + FLIGHT * MARGIN, cz + SOUTH + MARGIN);
    }

    /**
     * Each terrace takes the median ground height under it. The court stays above sea level,
     * and the hall and gate terraces are held within STEP blocks of the court.
     */
    public static int[] floors(int seaLevel, IntBinaryOperator height) {
        // The court floor is set first because the hall and gate floors are clamped to it; it
        // never goes below seaLevel + STEP.
        int court = Math.max(seaLevel + STEP, median(height, COURT_Z, GATE_Z - 1));
        // Clamping to court ± STEP keeps every flight of stairs at most STEP blocks high, so the
        // flight code never builds more than STEP steps.
        int hall = clamp(median(height, NORTH, COURT_Z - 1), court - STEP, court + STEP);
        int gate = clamp(median(height, GATE_Z, SOUTH), court - STEP, court + STEP);
        return new int[] {hall, court, gate};
    }

    /** The median of a 3x3 sample between zLo and zHi, so a single outlier does not set the floor */
    private static int median(IntBinaryOperator height, int zLo, int zHi) {
        int[] ys = new int[9];
        int n = 0;
        for (int i = 0; i < 3; i++) for (int k = 0; k < 3; k++) {
            // Samples x at -16, 0 and 16, and z at zLo+1, the midpoint and zHi-1; for the court
            // span COURT_Z..GATE_Z-1 (-8..8) that is z -7, 0 and 7.
            ys[n++] = height.applyAsInt(-16 + i * 32 / 2, zLo + 1 + k * (zHi - zLo - 2) / 2);
        }
        Arrays.sort(ys);
        // With nine samples sorted, index 4 is the median, so up to four extreme columns cannot
        // move the result.
        return ys[ys.length / 2];
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Which terrace a z-coordinate stands on: 0 hall, 1 court, 2 gate */
    static int terrace(int z) {
        // Rows below COURT_Z belong to the hall, rows from COURT_Z to GATE_Z - 1 to the court, and
        // rows from GATE_Z on to the gate; this has to match the spans sampled in floors().
        return z < COURT_Z ? 0 : z < GATE_Z ? 1 : 2;
    }

    public int floor(int terrace) {
        return floors[terrace];
    }

    public int centreX() {
        return cx;
    }

    public int centreZ() {
        return cz;
    }

    public String sect() {
        return sect;
    }

    /** A layout offset turned into a world position on the given terrace */
    public BlockPos at(int terrace, BlockPos spot) {
        return new BlockPos(cx + spot.getX(), floors[terrace] + spot.getY(), cz + spot.getZ());
    }

    private boolean ice() {
        return style == Style.ICE;
    }

    public Style style() {
        return style;
    }

    /** Room for fourteen books: two rows of seven along the hall's back wall */
    private static int[][] shelfSpots() {
        int[][] spots = new int[14][];
        int n = 0;
        for (int y = 1; y <= 2; y++) {
            for (int x = -3; x <= 3; x++) spots[n++] = new int[] {x, y, HALL_Z0 + 1};
        }
        return spots;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        PalaceFabric.Mat m = style.mat();
        PalaceFabric.Writer[] w = new PalaceFabric.Writer[3];
        for (int t = 0; t < 3; t++) w[t] = new PalaceFabric.Writer(level, clip, cx, floors[t], cz);

        // The work range is cut to the clip box, so each chunk only touches its own columns; when
        // the clip misses the area the method returns with nothing placed.
        int x0 = Math.max(WEST - MARGIN, clip.minX() - cx);
        int x1 = Math.min(EAST + MARGIN, clip.maxX() - cx);
        int z0 = Math.max(NORTH - MARGIN, clip.minZ() - cz);
        int z1 = Math.min(SOUTH + MARGIN, clip.maxZ() - cz);
        if (x0 > x1 || z0 > z1) return;
        // Inside the footprint the ground is levelled; around it a bank meets the terrain.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (x < WEST || x > EAST || z < NORTH || z > SOUTH) bank(level, p, x, z);
                else ground(level, p, m, x, z);
            }
        }
        // Terrain is shaped first, so that the stairs, walls and buildings placed afterwards are
        // not cleared away by the air written above each floor.
        flights(w, m);
        walls(w, m);
        hallTerrace(w[0], m);
        court(w[1], m);
        gateCourt(w[2], m);
        shelves(level, clip);
        w[0].set(LANTERN.getX(), LANTERN.getY(), LANTERN.getZ(), m.light());
        household(level, clip);
    }

    /** The top solid ground of a world column, skipping air, foliage, replaceable plants and fluids */
    static int natural(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        // The scan starts below WORLD_SURFACE and walks down past trees, plants and water; if it
        // finds nothing it returns the world's minimum Y.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int min = level.getMinY();
        for (; y > min; y--) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            if (!s.isAir() && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS) && !s.canBeReplaced()
                    && s.getFluidState().isEmpty()) return y;
        }
        return y;
    }

    /** Inside the footprint: foundation down to solid ground, the paving, and cleared air above */
    private void ground(WorldGenLevel level, BlockPos.MutableBlockPos p, PalaceFabric.Mat m, int x, int z) {
        int f = floors[terrace(z)];
        int wx = cx + x;
        int wz = cz + z;
        int g = natural(level, p, wx, wz);
        // Foundation starts two below the floor, under the paving row, and goes down until it
        // meets solid ground or DEPTH blocks, whichever comes first.
        for (int y = f - 2; y >= f - DEPTH && (y > g || !level.getBlockState(p.set(wx, y, wz)).isSolid()); y--)
            level.setBlock(p.set(wx, y, wz), m.foundation().defaultBlockState(), 2);
        // The central path runs from the hall's front to the gate
        boolean path = Math.abs(x) <= 1 && z > HALL_Z1;
        level.setBlock(p.set(wx, f - 1, wz), (path ? m.path() : m.floor()).defaultBlockState(), 2);
        for (int y = f; y <= f + CLEAR; y++)
            if (!level.getBlockState(p.set(wx, y, wz)).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
    }

    /**
     * Around the footprint the terrain is cut down or built up so it slopes away from the
     * terrace edge instead of ending in a cliff.
     */
    private void bank(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        // Distance to the nearest point of the footprint
        int nx = clamp(x, WEST, EAST);
        int nz = clamp(z, NORTH, SOUTH);
        // Chebyshev distance: a diagonal step off a corner counts as 1, so the bank around the
        // corners is square.
        int d = Math.max(Math.abs(x - nx), Math.abs(z - nz));
        // The bank follows the floor of the terrace it sits beside, so each terrace meets its own
        // slope.
        int edge = floors[terrace(nz)] - 1;       // turf to meet the terrace's own floor there
        int wx = cx + x;
        int wz = cz + z;
        int g = natural(level, p, wx, wz);
        // The allowed height difference grows with distance from the edge
        int up = edge + rise(d), down = edge - rise(d);
        BlockState top = (ice() ? Blocks.SNOW_BLOCK : style == Style.POISON
            ? Blocks.MOSS_BLOCK : Blocks.GRASS_BLOCK).defaultBlockState();
        BlockState soil = Blocks.DIRT.defaultBlockState();
        if (g > up) {
            // Ground too high: clear it down to the slope
            for (int y = up + 1; y <= g + CLEAR; y++)
                if (!level.getBlockState(p.set(wx, y, wz)).isAir()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(p.set(wx, up, wz), top, 2);
            if (ice()) level.setBlock(p.set(wx, up - 1, wz), Blocks.SNOW_BLOCK.defaultBlockState(), 2);
        } else if (g < down) {
            // Fill is stone except for the top three blocks under the turf, which are dirt.
            for (int y = g + 1; y < down; y++)
                level.setBlock(p.set(wx, y, wz), y < down - 3 ? Blocks.STONE.defaultBlockState() : soil, 2);
            level.setBlock(p.set(wx, down, wz), top, 2);
            // Ground filled up: clear foliage and plants left standing above it
            for (int y = down + 1; y <= down + CLEAR; y++) {
                BlockState s = level.getBlockState(p.set(wx, y, wz));
                // Only non-fluid, non-air replaceable blocks, leaves and logs are removed, so
                // water above filled ground is kept.
                if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.canBeReplaced()
                        && !s.isAir() && s.getFluidState().isEmpty()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /** Height allowed at distance d: one per block for the first three, then two per block */
    static int rise(int d) {
        // rise(3) = 3, rise(4) = 5, rise(8) = 13; the slope gets steeper away from the edge, so
        // MARGIN = 8 can absorb a height difference of up to 13.
        return d <= 3 ? d : 3 + 2 * (d - 3);
    }

    /** Stairs between neighbouring terraces whose floors differ */
    private void flights(PalaceFabric.Writer[] w, PalaceFabric.Mat m) {
        flight(w, m, 0, 1, COURT_Z);
        flight(w, m, 1, 2, GATE_Z);
    }

    private void flight(PalaceFabric.Writer[] w, PalaceFabric.Mat m, int north, int south, int row) {
        // A positive d means the north terrace is higher; the stairs are always built on the lower
        // terrace's writer, climbing toward the higher one.
        int d = floors[north] - floors[south];
        if (d == 0) return;
        boolean upNorth = d > 0;
        int lower = upNorth ? south : north;
        int upper = upNorth ? north : south;
        int steps = Math.abs(d);
        for (int k = 0; k < steps; k++) {
            // Going up northward, the stairs start at the boundary row and run south onto the
            // lower court; going up southward they run north from row - 1.
            int z = upNorth ? row + k : row - 1 - k;
            // The step closest to the upper terrace is the highest, at y = steps - 1; the blocks
            // beneath each step are filled with foundation.
            int y = steps - 1 - k;
            for (int x = -FLIGHT; x <= FLIGHT; x++) {
                for (int s = 0; s < y; s++) w[lower].set(x, s, z, m.foundation());
                w[lower].set(x, y, z, PalaceFabric.stair(m.roofStair(),
                    upNorth ? Direction.NORTH : Direction.SOUTH));
            }
            w[lower].set(-1 - FLIGHT, y, z, m.wall());
            w[lower].set(1 + FLIGHT, y, z, m.wall());
        }
        // A low railing along the upper terrace's edge, open where the stairs arrive
        int edge = upNorth ? row - 1 : row;
        for (int x = WEST + 1; x < EAST; x++)
            if (Math.abs(x) > FLIGHT) w[upper].set(x, 0, edge,
                Math.floorMod(x, 4) == 0 ? m.wall() : m.roofSlab());
    }

    /** The perimeter wall, capped with stairs, with lamps on the corners and an opening at the gate */
    private void walls(PalaceFabric.Writer[] w, PalaceFabric.Mat m) {
        for (int x = WEST; x <= EAST; x++) {
            for (int z = NORTH; z <= SOUTH; z++) {
                boolean rim = x == WEST || x == EAST || z == NORTH || z == SOUTH;
                // This leaves a gap of 13 blocks, x from -6 to 6, in the south wall, where the
                // gatehouse stands.
                if (!rim || z == SOUTH && Math.abs(x) <= 6) continue;  // The gate's mouth is a doorway
                // Each stretch of wall stands on its own terrace's floor
                PalaceFabric.Writer t = w[terrace(z)];
                for (int y = 0; y <= 2; y++) t.set(x, y, z, m.wall());
                Direction face = z == NORTH ? Direction.SOUTH : z == SOUTH ? Direction.NORTH
                    : x == WEST ? Direction.EAST : Direction.WEST;
                boolean corner = (x == WEST || x == EAST) && (z == NORTH || z == SOUTH);
                // Corners get a ridge block instead of a stair, because a stair at a corner has no
                // single side to face.
                t.set(x, 3, z, corner ? m.ridge().defaultBlockState() : PalaceFabric.stair(m.roofStair(), face));
                if (corner) t.set(x, 4, z, m.light());     // Corner lamps
            }
        }
    }

    /** The main hall with a side hall either way and two lamps before it */
    private void hallTerrace(PalaceFabric.Writer w, PalaceFabric.Mat m) {
        PalaceFabric.hall(w, m, HALL_X0, HALL_Z0, HALL_X1, HALL_Z1, true);
        // Side halls
        PalaceFabric.hall(w, m, -17, HALL_Z0 - 1, -HALL_X1 - 3, HALL_Z1 - 4, false);
        PalaceFabric.hall(w, m, HALL_X1 + 3, HALL_Z0 - 1, 17, HALL_Z1 - 4, false);
        for (int x : new int[] {-6, 6}) {
            w.set(x, 0, COURT_Z - 2, m.wall());
            w.set(x, 1, COURT_Z - 2, m.light());
        }
    }

    /**
     * The middle court's yard, by style: a frozen pond, a beast paddock, a poison pond or the
     * thunder ground.
     */
    private void court(PalaceFabric.Writer w, PalaceFabric.Mat m) {
        if (style == Style.POISON) {
            poisonCourt(w);
        } else if (style == Style.THUNDER) {
            thunderCourt(w);
        } else {
            if (ice()) {
                // A frozen pond, two ice spikes and posts of packed ice
                for (int x = -15; x <= -6; x++) for (int z = -5; z <= 5; z++) {
                    boolean shore = x == -15 || x == -6 || z == -5 || z == 5;
                    w.set(x, -1, z, shore ? Blocks.PACKED_ICE : Blocks.ICE);
                    if (!shore) w.set(x, -2, z, Blocks.BLUE_ICE);
                }
                spike(w, -13, -3, 4, Blocks.PACKED_ICE);
                spike(w, -8, 3, 3, Blocks.BLUE_ICE);
                for (int[] post : new int[][] {{9, -3}, {13, -3}, {9, 3}, {13, 3}, {11, 0}}) {
                    for (int y = 0; y <= 2; y++) {
                        w.set(post[0], y, post[1], y == 2 ? Blocks.BLUE_ICE : Blocks.PACKED_ICE);
                    }
                }
            } else {
                // Paddock & pasture
                Block fence = Blocks.JUNGLE_FENCE;
                for (int x = -15; x <= -6; x++) for (int z = -5; z <= 5; z++) {
                    boolean rim = x == -15 || x == -6 || z == -5 || z == 5;
                    w.set(x, -1, z, rim ? Blocks.MOSSY_STONE_BRICKS
                        : (x + z) % 3 == 0 ? Blocks.ROOTED_DIRT : Blocks.COARSE_DIRT);
                    // The middle three blocks of the east fence are left empty because the gates
                    // placed after the loop fill them.
                    if (rim && !(x == -6 && Math.abs(z) <= 1)) {
                        w.set(x, 0, z, fenceState(fence, x, z));   // Gates fill the gap below
                    }
                }
                w.set(-6, 0, -1, Blocks.JUNGLE_FENCE_GATE);
                w.set(-6, 0, 0, Blocks.JUNGLE_FENCE_GATE);
                w.set(-6, 0, 1, Blocks.JUNGLE_FENCE_GATE);
                w.set(-13, 0, -3, Blocks.HAY_BLOCK);
                w.set(-13, 1, -3, Blocks.HAY_BLOCK);
                w.set(-12, 0, -3, Blocks.HAY_BLOCK);     // A pile of feed
                w.set(-8, 0, 3, Blocks.WATER_CAULDRON);
                for (int[] post : new int[][] {{9, -3}, {13, -3}, {9, 3}, {13, 3}, {11, 0}}) {
                    for (int y = 0; y <= 2; y++) {
                        w.set(post[0], y, post[1], y == 2 ? Blocks.STRIPPED_JUNGLE_LOG : Blocks.JUNGLE_LOG);
                    }
                }
            }
        }
        // Lamp posts either side of the path (the light block every style shares)
        BlockState hanging = m.light().defaultBlockState();
        for (int z : new int[] {-4, 4}) for (int x : new int[] {-3, 3}) {
            w.set(x, 0, z, m.wall());
            w.set(x, 1, z, m.post());
            w.set(x, 2, z, hanging);
        }
    }

    /**
     * The poison court: a fenced mud yard around a small pond with lily pads, a brewing corner
     * and a patch of ferns on podzol.
     */
    private void poisonCourt(PalaceFabric.Writer w) {
        for (int x = -15; x <= -6; x++) for (int z = -5; z <= 5; z++) {
            boolean rim = x == -15 || x == -6 || z == -5 || z == 5;
            boolean puddle = x >= -11 && x <= -9 && Math.abs(z) <= 1;
            w.set(x, -1, z, rim ? Blocks.MUD_BRICKS : puddle ? Blocks.WATER : Blocks.MUD);
            if (puddle && (x + z) % 2 == 0) w.set(x, 0, z, Blocks.LILY_PAD);
            // The poison yard's fence has a single gate, at z = 0, on its east side.
            if (rim && !(x == -6 && z == 0)) w.set(x, 0, z, fenceState(Blocks.JUNGLE_FENCE, x, z));
        }
        w.set(-6, 0, 0, Blocks.JUNGLE_FENCE_GATE);
        // Moss and fern in the yard's corners
        w.set(-14, 0, 4, Blocks.MOSS_CARPET);
        w.set(-7, 0, -4, Blocks.FERN);
        // The brewing corner
        w.set(BREWING.getX(), 0, BREWING.getZ(), Blocks.BREWING_STAND);
        w.set(BREWING.getX() + 1, 0, BREWING.getZ(), Blocks.CAULDRON);
        w.set(BREWING.getX() - 1, 0, BREWING.getZ(), Blocks.DECORATED_POT);
        w.set(BREWING.getX() + 2, 0, BREWING.getZ() - 1, Blocks.DECORATED_POT);
        // A patch of podzol with ferns
        for (int x = 9; x <= 13; x++) for (int z = 2; z <= 4; z++) {
            w.set(x, -1, z, Blocks.PODZOL);
            if ((x + z) % 2 == 0) w.set(x, 0, z, Blocks.FERN);
        }
    }

    /**
     * The thunder court: blackstone flagstones under a copper canopy on oxidized posts, a
     * lightning rod above it, storage, and rod-capped masts on a gravel patch.
     */
    private void thunderCourt(PalaceFabric.Writer w) {
        BlockState copper = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
        BlockState oxidized = Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState();
        BlockState rod = Blocks.LIGHTNING_ROD.waxed().unaffected().defaultBlockState();
        // Oxidized corner posts holding a chequered copper canopy over blackstone flagstones
        for (int x = -14; x <= -7; x++) for (int z = -4; z <= 4; z++) {
            w.set(x, -1, z, Blocks.POLISHED_BLACKSTONE_BRICKS);
            boolean post = (x == -14 || x == -7) && (z == -4 || z == 4);
            if (post) for (int y = 0; y <= 2; y++) w.set(x, y, z, oxidized);
            w.set(x, 3, z, (x + z) % 2 == 0 ? copper : oxidized);
        }
        // The lightning rod on top of the canopy
        w.set(ROD.getX(), ROD.getY(), ROD.getZ(), rod);
        // A row of barrels and pots
        for (int x = -13; x <= -8; x++) w.set(x, 0, -3, x % 2 == 0 ? Blocks.BARREL : Blocks.DECORATED_POT);
        w.set(JAR.getX(), JAR.getY(), JAR.getZ(), Blocks.DECORATED_POT);
        w.set(-13, 0, 3, Blocks.CAULDRON);
        w.set(-10, 2, 0, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        // A gravel patch with masts at its corners
        for (int x = 9; x <= 13; x++) for (int z = -3; z <= 3; z++) w.set(x, -1, z, Blocks.GRAVEL);
        for (int[] post : new int[][] {{9, -3}, {13, -3}, {9, 3}, {13, 3}}) {   // Masts
            w.set(post[0], 0, post[1], Blocks.POLISHED_BLACKSTONE_BRICKS);
            w.set(post[0], 1, post[1], Blocks.POLISHED_BLACKSTONE_BRICKS);
            w.set(post[0], 2, post[1], rod);
        }
    }

    /** A fence whose connections follow its side of the yard's ring */
    private static BlockState fenceState(Block fence, int x, int z) {
        BlockState s = fence.defaultBlockState();
        boolean alongX = z == -5 || z == 5;
        boolean alongZ = x == -15 || x == -6;
        // Connections are set by hand because blocks placed through the level at worldgen do not
        // update their neighbours; the ring's end posts get no outward link.
        return s.setValue(FenceBlock.EAST, alongX && x < -6)
            .setValue(FenceBlock.WEST, alongX && x > -15)
            .setValue(FenceBlock.SOUTH, alongZ && z < 5)
            .setValue(FenceBlock.NORTH, alongZ && z > -5);
    }

    /** A small ice spike, thicker in its lower half */
    private static void spike(PalaceFabric.Writer w, int x, int z, int height, Block block) {
        for (int y = 0; y < height; y++) {
            w.set(x, y, z, block);
            // With integer division, a spike of height 3 is thick only at y = 0, and one of height
            // 4 is thick at y = 0 and 1.
            if (y < height / 2) {
                w.set(x + 1, y, z, block);
                w.set(x, y, z + 1, block);
            }
        }
    }

    /** Side halls, the gatehouse, and a barrel and a style block inside the gate */
    private void gateCourt(PalaceFabric.Writer w, PalaceFabric.Mat m) {
        PalaceFabric.hall(w, m, -17, GATE_Z + 2, HALL_X0 - 2, GATE_Z + 8, false);
        PalaceFabric.hall(w, m, HALL_X1 + 2, GATE_Z + 2, 17, GATE_Z + 8, false);
        PalaceFabric.gatehouse(w, m, -6, GATE_Z + 10, 6, GATE_Z + 14);
        w.set(-3, 0, GATE_Z + 3, Blocks.BARREL);
        Block paper = switch (style) {
            case ICE -> Blocks.PACKED_ICE;
            case BEAST -> Blocks.HAY_BLOCK;
            case POISON -> Blocks.DECORATED_POT;
            case THUNDER -> Blocks.POLISHED_BLACKSTONE_BRICKS;
        };
        w.set(3, 0, GATE_Z + 3, paper);
    }

    /** The sect's technique books on the hall's shelves, as many as there are spots */
    private void shelves(WorldGenLevel level, BoundingBox clip) {
        List<Identifier> books = LibraryShelves.bookIds(level.registryAccess(),
            Identifier.fromNamespaceAndPath("murimcraft", sect));
        BlockState shelf = TechniqueBookshelfBlock.BLOCK.get().defaultBlockState();
        // If the sect has fewer than fourteen books, only the first spots are filled; books beyond
        // fourteen are not placed.
        int count = Math.min(books.size(), SHELVES.length);
        for (int i = 0; i < count; i++) {
            BlockPos at = new BlockPos(cx + SHELVES[i][0], floors[0] + SHELVES[i][1], cz + SHELVES[i][2]);
            // The shelf spots are checked one by one against the clip, so a shelf that spans
            // chunks is placed by whichever chunk owns each spot.
            if (!clip.isInside(at)) continue;
            level.setBlock(at, shelf, 2);
            // The book is only set if the block entity has the expected type; otherwise the shelf
            // stays empty.
            if (level.getBlockEntity(at) instanceof TechniqueBookshelfBlock.ShelfEntity entity)
                entity.setBook(books.get(i));
        }
    }

    /** Places the lord, the elders, the gate disciples and the poison court's beasts */
    private void household(WorldGenLevel level, BoundingBox clip) {
        // The lord and elders stand on the hall terrace's floor, the gate disciples on the gate
        // floor, and the beasts on the court floor, so each one follows its own terrace's height.
        BlockPos lord = at(0, MASTER_SPOT);
        // Each figure is placed only by the chunk whose clip contains its spot, so it is placed
        // once and not once per chunk.
        if (clip.isInside(lord)) PalaceFabric.lordAt(level, lord, sect, 0.0F);
        if (style.palace()) {
            for (BlockPos spot : new BlockPos[] {ELDER_WEST, ELDER_EAST}) {
                BlockPos at = at(0, spot);
                if (clip.isInside(at)) PalaceFabric.elderAt(level, at, sect, 0.0F);
            }
        }
        // Palace styles place two gate disciples; the other styles place only GATE_WEST.
        for (BlockPos spot : style.palace() ? new BlockPos[] {GATE_WEST, GATE_EAST} : new BlockPos[] {GATE_WEST}) {
            BlockPos at = at(2, spot);
            if (clip.isInside(at)) PalaceFabric.discipleAt(level, at, sect, 0.0F);
        }
        if (style == Style.POISON) {
            for (BlockPos spot : new BlockPos[] {TOAD_A, TOAD_B}) {
                BlockPos at = at(1, spot);
                if (clip.isInside(at)) PoisonCourtPiece.beastAt(level, at);
            }
        }
    }
}
