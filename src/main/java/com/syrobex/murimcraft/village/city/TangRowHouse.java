/*
 * Paints one block column of a tile-roofed row house per call. `paint` maps the (x, z) cell to u,
 * its depth from the front eave, and v, its bay along the row, and uses them to choose ground,
 * wall, interior, eave and roof blocks, writing only that column. `storeys` and `wallTop` fix
 * heights so that houses under the city wall keep one storey. `defers` decides which of two
 * touching houses builds their shared end wall. Roof palettes are resolved through
 * `TangHallPaint.mod` and cached in static fields.
 */
package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

/** Tile-roofed row houses and shophouses for TangCity. */
final class TangRowHouse {

    private TangRowHouse() {
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState PLASTER = Blocks.CALCITE.defaultBlockState();
    private static final BlockState FOOT = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR = Blocks.SPRUCE_PLANKS.defaultBlockState();
    private static final BlockState LOFT = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    private static final BlockState COUNTER = Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();
    private static final BlockState POST = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    private static final BlockState HANGING = Blocks.LANTERN.defaultBlockState()
            .setValue(LanternBlock.HANGING, true);
    static final int STOREY = 4;
    /**
     * Lazily built palettes shared by every house. `volatile` publishes a fully built record, and
     * a race at worst builds one palette twice.
     */
    private static volatile Tiles grey, celadon, dark;

    /** One roof palette: field tile, its eave stair, and the ridge course that seals it. */
    record Tiles(BlockState block, Block stairs, BlockState ridge) {
    }

    /**
     * Roof palette for a row: rows on the lowest steps wear their own glaze; a row
     * standing on an unlifted step takes the palace's deepslate roof; any other row
     * gets grey tile.
     */
    static Tiles tiles(TangTerrain.Levels lv, TangCity.RowHouse r) {
        // Rows whose step is zero or below take the palette chosen by their glaze number, so they
        // skip the deepslate and lift checks.
        if (lv.step(r.wi(), r.wj()) <= 0) return tiles(r.glaze());
        if (lv.lift(r) == 0) {
            // The dark ridge is polished deepslate from vanilla, not sent through `TangHallPaint`.
            if (dark == null) dark = new Tiles(Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.DEEPSLATE_TILE_STAIRS,
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState());
            return dark;
        }
        return tiles(0);
    }

    /** Cached (TangHallPaint.mod returns one canonical state; resolve once). */
    static Tiles tiles(int glaze) {
        // Any glaze other than 1, including 0 and negative values, falls through to grey.
        if (glaze == 1) {
            if (celadon == null) celadon = tiles("celadon", Blocks.WARPED_PLANKS,
                    Blocks.WARPED_STAIRS);
            return celadon;
        }
        if (grey == null) grey = tiles("grey", Blocks.DEEPSLATE_TILES,
                Blocks.DEEPSLATE_TILE_STAIRS);
        return grey;
    }

    private static Tiles tiles(String id, Block block, Block stairs) {
        // `paint` sets `StairBlock.FACING` and `HALF` on this block, and `setValue` throws for a
        // missing property, so a non-stair result is replaced by the vanilla stairs.
        Block s = TangHallPaint.mod(id + "_roof_tile_stairs", stairs).getBlock();
        if (!(s instanceof StairBlock)) s = stairs;
        // Field tile and ridge share the same fallback block and differ only by the id they look
        // up.
        return new Tiles(TangHallPaint.mod(id + "_roof_tiles", block), s,
                TangHallPaint.mod(id + "_roof_ridge", block));
    }

    private static BlockState signboard() {
        return TangHallPaint.mod("red_lacquer_planks", Blocks.CRIMSON_PLANKS);
    }

    private static BlockState redLantern() {
        BlockState s = TangHallPaint.mod("red_paper_lantern", Blocks.LANTERN);
        // A lantern block without `HANGING` would make `setValue` throw, so such a result is
        // swapped for the vanilla hanging lantern.
        return s.hasProperty(LanternBlock.HANGING)
                ? s.setValue(LanternBlock.HANGING, true) : HANGING;
    }

    /** The city's courtyard brick, used for ground courses and end walls. */
    private static BlockState brick() {
        return TangHallPaint.mod("courtyard_brick", Blocks.STONE_BRICKS);
    }

    /** Ice-crack lattice window running along the wall. */
    static BlockState lattice(boolean alongX) {
        return lattice(alongX, false);
    }

    /** Lattice window, cloud or ice-crack pattern; pane-like blocks are joined along the wall. */
    static BlockState lattice(boolean alongX, boolean cloud) {
        BlockState s = TangHallPaint.mod(cloud ? "dark_cloud_lattice" : "dark_ice_crack_lattice",
                Blocks.DARK_OAK_FENCE);
        // Only pane-like blocks get connection flags; a fence fallback is returned unchanged and
        // connects on its own.
        if (!(s.getBlock() instanceof IronBarsBlock)) return s;
        return alongX
                ? s.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true)
                : s.setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true);
    }

    /** Facing of a row's front side: 0 south, 1 west, 2 north, 3 east. */
    private static Direction toward(int side) {
        // Masking with 3 wraps any int: 5 gives 1 (west), and -1 gives 3 (east).
        return switch (side & 3) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** A house beneath the wall has no loft: count and wall top must cross together. */
    static int storeys(TangCity.Plan plan, TangTerrain.Levels lv, TangCity.RowHouse r) {
        return TangTerrain.underWall(plan, lv, r) ? 1 : r.storeys();
    }

    /** Top of the walls above the given floor; houses under the wall keep to one storey. */
    static int wallTop(TangCity.Plan plan, TangTerrain.Levels lv,
                               TangCity.RowHouse r, int floor) {
        // Example with floor 64 and `STOREY` 4: a house under the wall tops out at 67, plus bump
        // only if it is a shop. A normal two-storey house with bump 1 reaches 64+3+4+1 = 72.
        if (TangTerrain.underWall(plan, lv, r)) return floor + STOREY - 1 + (r.shop() ? r.bump() : 0);
        return floor + STOREY - 1 + STOREY * (r.storeys() - 1) + r.bump();
    }

    /**
     * The shared end wall belongs to ONE house, decided by height alone: the taller
     * house keeps its full wall, the shorter one concedes it, and on a tie the house
     * on the lower-coordinate side keeps it. Exactly one of a pair defers, whatever
     * the iteration order.
     */
    static boolean defers(TangCity.Plan plan, TangTerrain.Levels lv,
                               TangCity.RowHouse r, boolean alongX, int dir) {
        // Probes one cell past the row's end along its long axis; across the row it samples the x0
        // or z0 line.
        int nx = alongX ? (dir < 0 ? r.x0() - 1 : r.x1() + 1) : r.x0();
        int nz = alongX ? r.z0() : (dir < 0 ? r.z0() - 1 : r.z1() + 1);
        TangCity.RowHouse n = TangCity.rowAt(plan, nx, nz);
        // With no neighbour, itself, a court, or a neighbour facing another way, the house keeps
        // its wall.
        if (n == null || n == r || n.court()
                || n.front() != r.front()) return false;
        // Neighbours must span exactly the same depth range, or both keep their own walls.
        if (!(alongX ? n.z0() == r.z0() && n.z1() == r.z1()
                : n.x0() == r.x0() && n.x1() == r.x1())) return false;
        int mine = wallTop(plan, lv, r, lv.grade(r));
        int theirs = wallTop(plan, lv, n, lv.grade(n));
        // Tie example: both tops are 70. House r looking west (dir -1) defers, while its west
        // neighbour looking east gets false and keeps the wall.
        return theirs > mine || (theirs == mine && dir < 0);
    }

    static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                       TangTerrain.Levels lv, TangCity.RowHouse r, int x, int floor, int z) {
        int f = r.front();
        boolean alongX = f == 0 || f == 2;
        // `len` runs along the front and `depth` runs front to back, whichever world axis the row
        // faces.
        int len = alongX ? r.x1() - r.x0() + 1 : r.z1() - r.z0() + 1;
        int depth = alongX ? r.z1() - r.z0() + 1 : r.x1() - r.x0() + 1;
        // u counts rows back from the front eave, v counts bays along the row
        int u = switch (f) {
            case 0 -> r.z1() - z;
            case 1 -> x - r.x0();
            case 2 -> z - r.z0();
            default -> r.x1() - x;
        };
        int v = alongX ? x - r.x0() : z - r.z0();
        Direction front = toward(f);
        Direction back = front.getOpposite();
        int storeys = storeys(plan, lv, r);
        int top = wallTop(plan, lv, r, floor);
        // Depth 7 gives ridge 3, and `fromEave` runs 0,1,2,3,2,1,0, so the roof climbs one block
        // per row. Depth 6 gives ridge 2 with two rows at height 2, a flat double ridge.
        int ridge = (depth - 1) / 2;
        int fromEave = Math.min(u, depth - 1 - u);
        int roofY = top + fromEave;
        // Clears from the floor up to `STOREY` blocks above the highest ridge, so old terrain
        // never pokes through the roof.
        CityColumn.clear(level, p, x, z, floor + 1, top + ridge + STOREY);

        // The outermost rows are open eaves; the walls stand one row in, at u = 1 and u = depth-2.
        boolean eave = u == 0 || u == depth - 1;
        boolean frontWall = u == 1;
        boolean backWall = u == depth - 2;
        // an end wall stands only where the neighbour does not own the shared gable
        boolean sideWall = !eave && ((v == 0 && !defers(plan, lv, r, alongX, -1))
                || (v == len - 1 && !defers(plan, lv, r, alongX, 1)));
        boolean wall = !eave && (frontWall || backWall || sideWall);
        // The door sits on the middle bay: `len` 7 gives 3, and `len` 6 also gives 3.
        int door = len / 2;
        boolean opensFront = TangCity.opens(plan, lv, r, false);
        boolean opensBack = TangCity.opens(plan, lv, r, true);
        boolean shop = r.shop() && opensFront;
        // `h` varies per cell and is used only for the furniture roll below.
        long h = CityPlanner.mix(0x7A40L, x, z);
        // one roll per house, not per cell, so a whole wall shares its look
        long hh = CityPlanner.mix(0x7A41L, r.x0(), r.z0());
        // Shops are always boarded, whatever the roll.
        boolean boards = (hh & 1L) == 0L || shop;
        boolean cloud = (hh >>> 1 & 1L) == 0L;

        // ground course: bluestone under the front eave, mud under the back eave
        CityColumn.set(level, p, x, floor, z,
                eave ? (u == 0 ? TangHallPaint.ArchBlock.bluestone() : Blocks.PACKED_MUD.defaultBlockState())
                        : wall ? FOOT : FLOOR);

        if (wall) {
            boolean corner = (frontWall || backWall) && (v == 0 || v == len - 1);
            // With depth 3 the front and back walls are the same row, and such a cell never gets a
            // gallery door.
            boolean galleryDoor = (frontWall || backWall) && !corner && (!frontWall || !backWall)
                    && TangEdge.galleryDoor(plan, lv, level.getLevel().getSeed(), x, z, frontWall ? front : back);
            // Posts go at corners and on every third bay, skipping the door bay, so `len` 7 puts
            // them at v = 0, 3 (unless the door) and 6.
            boolean post = !galleryDoor && (corner || (frontWall || backWall) && !sideWall && v % 3 == 0 && v != door);
            boolean openFront = frontWall && (shop || opensFront && v == door);
            // A back door is skipped when the same cell already serves as the front door.
            boolean openBack = backWall && opensBack && v == door && (!frontWall || !opensFront);
            // The beam runs along its wall: end walls run across the row, front and back walls run
            // with it.
            BlockState beam = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS,
                            sideWall ? (alongX ? Direction.Axis.Z : Direction.Axis.X)
                                    : (alongX ? Direction.Axis.X : Direction.Axis.Z));
            for (int y = floor + 1; y <= top; y++) {
                int rise = y - floor;
                BlockState s;
                // On an open shop front, posts other than corners start only above rise 3, leaving
                // the counter level unbroken.
                if (post && (!openFront || !shop || corner || rise > 3)) {
                    s = POST;
                } else if (sideWall && !frontWall && !backWall) {
                    s = brick();
                } else if (y == top || (storeys == 2 && y == floor + STOREY)) {
                    // beam course at the wall top and at the loft floor
                    s = beam;
                } else if (galleryDoor && rise <= 2) {
                    s = Blocks.DARK_OAK_DOOR.defaultBlockState()
                            .setValue(DoorBlock.FACING, frontWall ? front : back)
                            .setValue(DoorBlock.HALF, rise == 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                } else if (openFront && shop && rise <= 3) {
                    // open shop front: counter, doorway and signboard
                    if (rise == 3) {
                        // The signboard spans the door bay and one bay each side; the other bays
                        // get a beam at that height.
                        s = Math.abs(v - door) <= 1 ? signboard() : beam;
                    } else if (v == door) {
                        s = AIR;
                    } else {
                        // The counter fills rise 1 everywhere except the door bay, and the space
                        // above it is left open.
                        s = rise == 1 ? COUNTER : AIR;
                    }
                } else if ((openFront || openBack) && v == door && rise <= 2) {
                    s = Blocks.DARK_OAK_DOOR.defaultBlockState()
                            .setValue(DoorBlock.FACING, frontWall ? front : back)
                            .setValue(DoorBlock.HALF, rise == 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                } else if (!sideWall && (rise == 2 || rise == 6) && v % 3 != 0 && v != door
                        && (frontWall || opensBack || r.street())) {
                    // Windows go at rise 2 on the ground floor and rise 6 in the loft. Back-wall
                    // windows appear only if the house opens at the back or stands on a street.
                    s = lattice(alongX, cloud);
                } else if (rise == 1) {
                    s = brick();
                } else if (rise < 4 && boards) {
                    s = Blocks.SPRUCE_PLANKS.defaultBlockState();
                } else {
                    s = PLASTER;
                }
                CityColumn.set(level, p, x, y, z, s);
            }
            if (sideWall) {
                // gable fill up to the roof line
                for (int y = top + 1; y < roofY; y++) {
                    // At an end bay, roofY follows u, so this fill steps up to the ridge and forms
                    // the gable, capped with plaster just under the roof.
                    CityColumn.set(level, p, x, y, z, y == roofY - 1 ? PLASTER : brick());
                }
            }
        } else if (!eave) {
            // The ladder well is one cell inside the back wall at bay 1, and the loft floor is
            // left out there.
            boolean hole = u == depth - 3 && v == 1;
            if (storeys == 2 && !hole) {
                CityColumn.set(level, p, x, floor + STOREY, z, LOFT);
            }
            if (hole && storeys == 2) {
                // The ladder runs one block past the loft floor so it can be climbed out onto the
                // loft.
                for (int y = floor + 1; y <= floor + STOREY + 1; y++) {
                    CityColumn.set(level, p, x, y, z,
                            Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, front));
                }
            }
            // A lantern hangs under the ridge at the centre bay, and a second hangs under the loft
            // floor in two-storey houses.
            if (u == ridge && v == len / 2) {
                CityColumn.set(level, p, x, top + ridge - 1, z, HANGING);
                if (storeys == 2) {
                    CityColumn.set(level, p, x, floor + STOREY - 1, z, HANGING);
                }
            }
            // A barrel or crafting table, picked by the per-cell hash bit, goes in the back
            // corner, but only in rows of at least 4 bays.
            if (u == depth - 3 && v == len - 2 && len >= 4) {
                CityColumn.set(level, p, x, floor + 1, z,
                        (h & 1L) == 0L ? Blocks.BARREL.defaultBlockState() : Blocks.CRAFTING_TABLE.defaultBlockState());
            }
        } else if (u == 0 && shop) {
            // The shop's front eave gets a fence post at its first bay and red lanterns one bay in
            // from each end.
            if (v == 0) {
                for (int y = floor + 1; y < top; y++) {
                    CityColumn.set(level, p, x, y, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
                }
            } else if ((v == 1 || v == len - 2) && top - 1 >= floor + 3) {
                // The lantern is placed only if it hangs at least 3 above the floor, keeping it
                // above head height.
                CityColumn.set(level, p, x, top - 1, z, redLantern());
            }
        }

        Tiles t = tiles(lv, r);
        // pent roof over the ground floor of two-storey houses
        if (eave && storeys == 2 && (!shop || u != 0 || v != 0)) {
            // The pent roof's stairs face into the house. The shop's fence-post cell at v = 0 is
            // skipped so the post is not capped.
            CityColumn.set(level, p, x, floor + STOREY, z,
                    t.stairs().defaultBlockState()
                            .setValue(StairBlock.FACING, u == 0 ? back : front)
                            .setValue(StairBlock.HALF, Half.BOTTOM));
        }
        // Same ownership test as the end wall above, without excluding the eave rows, so the eave
        // ends of an owned gable get capped too.
        boolean ownEnd = v == 0 && !defers(plan, lv, r, alongX, -1) || v == len - 1 && !defers(plan, lv, r, alongX, 1);
        if (eave && ownEnd) {
            // The stair sits one above the roof line and faces outward, turning up the gable's
            // eave corners.
            CityColumn.set(level, p, x, roofY + 1, z,
                    t.stairs().defaultBlockState()
                            .setValue(StairBlock.FACING, u == 0 ? front : back)
                            .setValue(StairBlock.HALF, Half.BOTTOM));
        }
        // Ridge rows are those at least `ridge` rows from both eaves, which covers one row for odd
        // depths and two for even depths.
        if (fromEave >= ridge) {
            // A ridge block with an axis is laid along the row so it lines up bay to bay.
            CityColumn.set(level, p, x, roofY, z,
                    t.ridge().hasProperty(RotatedPillarBlock.AXIS)
                            ? t.ridge().setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z)
                            : t.ridge());
            if (v == 0 || v == len - 1) {
                // At an owned or shared row end, a field tile is raised one block above the ridge
                // as an end cap.
                CityColumn.set(level, p, x, roofY + 1, z, t.block());
            }
        } else {
            // Slope stairs face toward the ridge: rows in front of it face back, rows behind it
            // face front.
            Direction up = u < ridge ? back : front;
            CityColumn.set(level, p, x, roofY, z,
                    t.stairs().defaultBlockState()
                            .setValue(StairBlock.FACING, up)
                            .setValue(StairBlock.HALF, Half.BOTTOM));
        }
    }
}
