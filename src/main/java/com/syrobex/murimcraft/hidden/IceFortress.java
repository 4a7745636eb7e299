package com.syrobex.murimcraft.hidden;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The North Sea Ice Palace's blocks.
 * {@link FortressPlan} answers what stands where; this paints the blocks.
 *
 *   plan at ground → ice wall/bridge/gate   (packed ice, blue ice, diorite)
 *   ground         → street material by district (calcite roads, diorite markets,
 *                     deepslate workshops, snow open ground, packed-ice barrack yard)
 *   palace works   → quartz and packed-ice buildings with blue-ice rooflines
 */
final class IceFortress {

    private static final String SECT = "north_sea_ice_palace";

    private static final BlockState SNOW = Blocks.SNOW_BLOCK.defaultBlockState();
    private static final BlockState PACKED = Blocks.PACKED_ICE.defaultBlockState();
    private static final BlockState BLUE = Blocks.BLUE_ICE.defaultBlockState();
    private static final BlockState CALCITE = Blocks.CALCITE.defaultBlockState();
    private static final BlockState QUARTZ = Blocks.SMOOTH_QUARTZ.defaultBlockState();
    private static final BlockState ICE = Blocks.ICE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
    private static final BlockState DIORITE = Blocks.POLISHED_DIORITE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState LANTERN = Blocks.SEA_LANTERN.defaultBlockState();
    private static final BlockState PILLAR = Blocks.QUARTZ_PILLAR.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);

    private IceFortress() {
    }

    static void paint(WorldGenLevel level, BoundingBox clip, String sect, int cx, int floor, int cz) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int x = clip.minX(); x <= clip.maxX(); x++) {
            for (int z = clip.minZ(); z <= clip.maxZ(); z++) {
                int lx = x - cx;
                int lz = z - cz;
                // Chebyshev distance, so the fortress is a square 1153 blocks on a side (576 each
                // way from the centre), not a circle. Columns outside it are left untouched.
                if (Math.max(Math.abs(lx), Math.abs(lz)) > 576) {
                    continue; // outside the fortress square
                }
                column(level, p, sect, floor, x, z, lx, lz);
            }
        }

        // This runs after every column is painted, so each spawn lands on finished blocks. Each
        // call only spawns what falls inside its own clip, so a figure is placed once even when
        // paint is called per chunk.
        household(level, clip, cx, floor, cz);
    }

    private static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, String sect,
                               int floor, int x, int z, int lx, int lz) {
        // Both the cell kind and the ground height come from FortressPlan for the same local
        // offset. lx and lz are relative to the centre (cx, cz), not world coordinates.
        FortressPlan.Cell cell = FortressPlan.cell(sect, lx, lz);
        int gy = FortressPlan.ground(sect, floor, lx, lz);

        switch (cell) {
            case APRON -> {
                erase(level, p, x, z, gy + 1, gy + 6);
                set(level, p, x, gy, z, SNOW);
            }
            case MOAT -> moat(level, p, x, z, gy);
            case BRIDGE -> bridge(level, p, x, z, lx, gy);
            case WALL -> wall(level, p, x, z, lx, lz, gy, false);
            case TOWER -> wall(level, p, x, z, lx, lz, gy, true);
            case GATE -> gate(level, p, x, z, gy);
            // The keep builds from floor, not the plan's ground, so its top sits level whatever
            // the terrain.
            case INNER -> inner(level, p, x, z, floor);

            /* streets & yards */
            case AVENUE, STREET, PLAZA -> street(level, p, x, z, lx, lz, gy, floor, cell);
            case COURT -> court(level, p, x, z, lx, lz, gy);

            /* the palace works */
            case HALL -> building(level, p, x, z, lx, lz, gy, -22, -40, 22, -12, true);
            case SIDE -> {
                if (lx < 0) {
                    building(level, p, x, z, lx, lz, gy, -58, -32, -30, -14, false);
                } else {
                    building(level, p, x, z, lx, lz, gy, 30, -32, 58, -14, false);
                }
            }
            case SPIRE -> spire(level, p, x, z, lx, lz, gy);
            case TEMPLE -> building(level, p, x, z, lx, lz, gy, -16, -118, 16, -80, false);
            case LAKE -> lake(level, p, x, z, lx, lz, gy);

            /* the city: houses on a 48-block grid */
            case QUARTERS -> quarters(level, p, x, z, lx, lz, gy);
            case HOUSE, GRANARY -> house(level, p, x, z, lx, lz, gy,
                    cell == FortressPlan.Cell.GRANARY ? DEEPSLATE : CALCITE,
                    cell == FortressPlan.Cell.GRANARY ? 6 : 4);
            case SMITH -> house(level, p, x, z, lx, lz, gy, DEEPSLATE, 4);
            case MARKET -> market(level, p, x, z, lx, lz, gy);
            case GREEN -> greenhouse(level, p, x, z, lx, lz, gy);
            case BARRACK -> barrack(level, p, x, z, lx, lz, gy);
            default -> {
            }
        }
    }

    private static void moat(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int gy) {
        // The erase starts at gy, so the old ground is removed and the frozen surface sits one
        // block below the surrounding ground.
        erase(level, p, x, z, gy, gy + 8);
        set(level, p, x, gy - 4, z, DEEPSLATE);
        set(level, p, x, gy - 3, z, WATER);
        set(level, p, x, gy - 2, z, WATER);
        set(level, p, x, gy - 1, z, ICE); // the moat freezes over
    }

    private static void bridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int lx, int gy) {
        erase(level, p, x, z, gy + 1, gy + 8);
        fill(level, p, x, z, gy - 3, gy, DIORITE); // bridge deck and pier
        if (Math.abs(lx) == 6) {
            set(level, p, x, gy + 1, z, Blocks.IRON_BARS.defaultBlockState()); // rail
        }
    }

    private static void wall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                             int lx, int lz, int gy, boolean tower) {
        int feet = gy + 1;
        // Feet stand one above ground. The wall walk course is at feet+17, wall merlons end at
        // feet+21, and towers end at feet+32.
        int top = tower ? feet + 32 : feet + 21;

        // Only the air above the top gets cleared. Everything from gy-4 up is overwritten by the
        // fills below anyway.
        erase(level, p, x, z, top + 1, top + 8);
        fill(level, p, x, z, gy - 4, feet + 17, PACKED);
        set(level, p, x, feet + 17, z, CALCITE);  // calcite course along the wall walk

        // The parity of lx+lz gives a checkerboard, so merlons and gaps alternate along both the x
        // and z walls. & 1 also works for negative sums.
        boolean merlon = ((lx + lz) & 1) == 0;
        if (tower) {
            // Tower crown: packed ice from feet+18 to feet+28, a pillar at feet+29, then three
            // blue-ice blocks to feet+32.
            fill(level, p, x, z, feet + 17 + 1, feet + 32 - 4, PACKED);
            set(level, p, x, feet + 32 - 3, z, PILLAR);
            fill(level, p, x, z, feet + 32 - 2, feet + 32, BLUE);
        } else if (merlon) {
            fill(level, p, x, z, feet + 17 + 1, feet + 21, BLUE);
        } else {
            erase(level, p, x, z, feet + 17 + 1, feet + 21);
        }
    }

    private static void gate(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int gy) {
        int feet = gy + 1;
        // The gate passage is cleared from the feet upward, so walls painted earlier by a
        // neighbouring column call can't block it.
        erase(level, p, x, z, feet, feet + 24);
        fill(level, p, x, z, gy - 4, gy, DIORITE); // gatehouse plinth
        fill(level, p, x, z, feet + 8, feet + 8 + 3, QUARTZ); // lintel
        set(level, p, x, feet + 8 + 4, z, stair(Direction.NORTH));
        fill(level, p, x, z, feet + 14, feet + 16, PACKED); // crenel band
        set(level, p, x, feet + 17, z, BLUE);
    }

    private static void inner(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor) {
        // gy is one below floor here, matching the other cells, where ground is the block under
        // the feet.
        int gy = floor - 1;
        erase(level, p, x, z, floor + 24, floor + 32);
        fill(level, p, x, z, gy - 3, floor + 18, PACKED);
        set(level, p, x, floor + 19, z, CALCITE); // the keep's walkway: calcite course
        set(level, p, x, floor + 20, z, BLUE);
    }

    /** Streets and yards: cleared above, paved at ground level. */
    private static void street(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                               int lx, int lz, int gy, int floor, FortressPlan.Cell cell) {
        erase(level, p, x, z, gy + 1, gy + 12);
        // Stair risers cover only the central 13 blocks of the avenue (|lx| ≤ 6), between lz 164
        // and 180.
        boolean steps = cell == FortressPlan.Cell.AVENUE && Math.abs(lx) <= 6
                && lz >= 164 && lz <= 180;

        fill(level, p, x, z, gy - 4, gy - 1, CALCITE); // calcite bed
        if (steps) {
            set(level, p, x, gy, z, stair(Direction.NORTH)); // stair risers on the avenue
        } else if (cell == FortressPlan.Cell.AVENUE && Math.abs(lx) <= 4) {
            set(level, p, x, gy, z, PACKED);
        } else {
            set(level, p, x, gy, z, ((lx + lz) & 1) == 0 ? CALCITE : DIORITE);
        }

        // Lanterns stand at lx = ±7 every 16 blocks of lz. floorMod keeps the spacing even for
        // negative lz.
        if (cell == FortressPlan.Cell.AVENUE && Math.abs(lx) == 7 && Math.floorMod(lz, 16) == 0) {
            set(level, p, x, gy + 1, z, LANTERN); // the processional, lit
        }
        // The lantern is placed only where the ground has not dropped below floor.
        if (lx == 4 && lz == -4 && gy >= floor) {
            set(level, p, x, gy + 2, z, LANTERN); // lantern near the centre
        }
    }

    private static void court(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int lx, int lz, int gy) {
        // The court is open to the sky: cleared above, snow floor over calcite.
        erase(level, p, x, z, gy + 1, gy + 16);
        fill(level, p, x, z, gy - 6, gy - 1, CALCITE);
        set(level, p, x, gy, z, SNOW);
        if (lx == 4 && lz == -4) {
            set(level, p, x, gy + 2, z, LANTERN);
        }
    }

    /**
     * A palace work: packed-ice walls, a stepped quartz roof topped with blue ice,
     * one door in the south face, and stair eaves around the footprint.
     */
    private static void building(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                 int lx, int lz, int gy, int x0, int z0, int x1, int z1, boolean icicles) {
        boolean body = lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
        erase(level, p, x, z, gy + 1, gy + 28);
        fill(level, p, x, z, gy - 4, gy - 1, CALCITE); // foundation

        if (!body) {
            Direction face = eave(lx, lz, x0, z0, x1, z1);
            set(level, p, x, gy, z, SNOW);
            set(level, p, x, gy + 6, z, stair(face)); // the eave faces back toward the wall
            // Icicles hang under every other south eave cell. & 1 picks even lx, including
            // negative values.
            if (icicles && lz > z1 && (lx & 1) == 0) { // icicles along the south eave
                set(level, p, x, gy + 5, z, BLUE);
                set(level, p, x, gy + 4, z, BLUE);
            }
            return;
        }

        boolean edge = lx == x0 || lx == x1 || lz == z0 || lz == z1;
        // The door is centred on the integer midpoint of the footprint. For HALL (-22..22) the
        // midpoint is 0, so the door spans lx -2..2 on the south face.
        boolean door = lz == z1 && Math.abs(lx - ((x0 + x1) / 2)) <= 2;

        set(level, p, x, gy, z, edge ? PACKED : SNOW);
        if (!edge) {
            // the roof rises one block per course toward the centre, up to five
            int inset = Math.min(Math.min(lx - x0, x1 - lx), Math.min(lz - z0, z1 - lz));
            // inset counts blocks in from the nearest wall. For example, inset 1 gives a roof at
            // gy+8, and inset 5 or more gives gy+12, where the roof turns blue ice.
            int roof = gy + 7 + Math.min(inset, 5);
            set(level, p, x, roof, z, inset >= 5 ? BLUE : QUARTZ);
            return;
        }
        // Door cells skip the wall fill, so the gap from gy+1 to gy+3 stays open under a pillar
        // lintel at gy+4.
        if (door) { // archway
            set(level, p, x, gy + 4, z, PILLAR);
            return;
        }

        fill(level, p, x, z, gy + 1, gy + 5, PACKED);
        // Windows go only on the west and east walls, every fourth lz.
        if ((lx == x0 || lx == x1) && Math.floorMod(lz, 4) == 0) {
            set(level, p, x, gy + 3, z, Blocks.GLASS.defaultBlockState()); // windows
        }
        // the eave: stairs turned to face the body
        set(level, p, x, gy + 6, z, stair(lz == z1 ? Direction.NORTH
                : lz == z0 ? Direction.SOUTH
                : lx == x0 ? Direction.EAST : Direction.WEST));
    }

    /** Stair facing for an eave cell, by the side of the body it lies beyond. */
    private static Direction eave(int lx, int lz, int x0, int z0, int x1, int z1) {
        if (lz > z1) {
            return Direction.NORTH;
        }
        if (lz < z0) {
            return Direction.SOUTH;
        }
        // The lz tests run first, so corner eave cells face north or south.
        return lx < x0 ? Direction.EAST : Direction.WEST;
    }

    /** A stepped spire centred at lz = -52, rising to a single blue-ice top. */
    private static void spire(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int lx, int lz, int gy) {
        // t is the square ring distance from the spire's axis at (0, -52). Each ring drops the top
        // by 3 blocks. For example, t = 0 gives gy+40, and t = 13 gives gy+1.
        int t = Math.max(Math.abs(lx), Math.abs(lz + 52));
        int top = gy + 40 - t * 3;
        erase(level, p, x, z, top + 1, gy + 48);
        // On outer rings where top-4 falls below gy-4, this fill writes nothing.
        fill(level, p, x, z, gy - 4, top - 4, CALCITE);
        fill(level, p, x, z, top - 3, top - 1, PACKED);
        set(level, p, x, top, z, BLUE);
        if (t == 0) {
            set(level, p, x, top + 1, z, LANTERN); // light on the tip
        }
    }

    /** A frozen lake with a raised packed-ice rim. */
    private static void lake(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                             int lx, int lz, int gy) {
        // The shoreline is the fixed rectangle lx -120..-28, lz 8..90. Only cells exactly on it
        // become rim.
        boolean shore = lx == -120 || lx == -28 || lz == 8 || lz == 90;
        erase(level, p, x, z, gy + 1, gy + 8);
        if (shore) {
            fill(level, p, x, z, gy - 3, gy, PACKED); // raised ice rim
            if (lz == 8 && lx > -90 && lx < -40 && (lx & 1) == 0) {
                set(level, p, x, gy + 1, z, QUARTZ); // posts along the north shore
            }
            return;
        }
        set(level, p, x, gy - 4, z, DEEPSLATE);
        set(level, p, x, gy - 3, z, WATER);
        set(level, p, x, gy - 2, z, WATER);
        set(level, p, x, gy - 1, z, WATER);
        set(level, p, x, gy, z, ICE); // frozen surface
    }

    /** Row houses on an 18-block pitch, with shared walls. */
    private static void quarters(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                 int lx, int lz, int gy) {
        // The +200 shifts where the 18-block pitch starts, and floorMod keeps u in 0..17 for
        // negative lx. Walls stand at u = 0 and u = 11.
        int u = Math.floorMod(lx + 200, 18); // offset within the row pitch
        boolean edge = u == 0 || u == 11 || lz == 20 || lz == 48;
        // The doorway is checked before the walls, so it cuts through the south wall.
        boolean door = lz == 48 && u >= 4 && u <= 6; // door in the south wall

        erase(level, p, x, z, gy + 1, gy + 10);
        fill(level, p, x, z, gy - 4, gy - 1, CALCITE);
        set(level, p, x, gy, z, SNOW);
        if (door) {
            return; // doorway: floor only
        }
        if (edge) {
            fill(level, p, x, z, gy + 1, gy + 3, PACKED); // packed-ice walls
        } else {
            set(level, p, x, gy + 4, z, stair(Direction.NORTH)); // lean-to roof
        }
    }

    /**
     * A house within a 48-block grid cell: walls on the cell's frame, a door in
     * the south wall, and a stepped roof.
     */
    private static void house(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int lx, int lz, int gy, BlockState wall, int roofLift) {
        // floorMod maps negative offsets into 0..47. For example, lx = -5 gives gx = 43. The frame
        // sits at gx 8 and 28 and at gz 8 and 26.
        int gx = Math.floorMod(lx, 48);
        int gz = Math.floorMod(lz, 48);
        boolean edge = gx == 8 || gx == 28 || gz == 8 || gz == 26;
        boolean door = gz == 26 && gx >= 16 && gx <= 18;

        erase(level, p, x, z, gy + 1, gy + 12);
        fill(level, p, x, z, gy - 3, gy - 1, CALCITE);
        set(level, p, x, gy, z, wall == DEEPSLATE ? DEEPSLATE : SNOW);
        if (door) {
            set(level, p, x, gy + 3, z, wall); // lintel over the door
            return;
        }
        if (edge) {
            fill(level, p, x, z, gy + 1, gy + 3, wall);
            return;
        }
        int inset = Math.min(Math.min(gx - 8, 28 - gx), Math.min(gz - 8, 26 - gz));
        set(level, p, x, gy + roofLift + Math.min(inset, 3),
                z, wall == DEEPSLATE ? DEEPSLATE : stair(Direction.NORTH));
        // Only deepslate houses get the furnace, at the cell point gx 18, gz 16.
        if (wall == DEEPSLATE && gx == 18 && gz == 16) {
            set(level, p, x, gy + 1, z, Blocks.FURNACE.defaultBlockState());
        }
    }

    /** An open market: barrel stalls topped with red carpet every six blocks. */
    private static void market(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                               int lx, int lz, int gy) {
        int gx = Math.floorMod(lx, 48);
        erase(level, p, x, z, gy + 1, gy + 8);
        fill(level, p, x, z, gy - 3, gy - 1, CALCITE);
        set(level, p, x, gy, z, DIORITE);
        // Stalls fall at gx 0, 6, …, 42, which is eight rows per 48-block cell.
        if (Math.floorMod(gx, 6) == 0) { // stall grid
            set(level, p, x, gy + 1, z, Blocks.BARREL.defaultBlockState());
            set(level, p, x, gy + 2, z, Blocks.CARPET.red().defaultBlockState());
        }
    }

    /** A glass greenhouse: carrot beds on farmland around a small water pool. */
    private static void greenhouse(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                   int lx, int lz, int gy) {
        int gx = Math.floorMod(lx, 48);
        int gz = Math.floorMod(lz, 48);
        boolean edge = gx == 8 || gx == 28 || gz == 8 || gz == 26;
        erase(level, p, x, z, gy + 1, gy + 8);
        if (edge) {
            fill(level, p, x, z, gy - 2, gy, CALCITE);
            set(level, p, x, gy + 1, z, Blocks.GLASS.defaultBlockState());
            set(level, p, x, gy + 2, z, Blocks.GLASS.defaultBlockState());
            set(level, p, x, gy + 3, z, Blocks.GLASS.defaultBlockState());
            return;
        }
        // The pool is the 3×3 patch gx 17..19, gz 14..16. Water cells get no crop.
        boolean water = gx >= 17 && gx <= 19 && gz >= 14 && gz <= 16; // irrigation pool
        set(level, p, x, gy - 1, z, Blocks.DIRT.defaultBlockState());
        set(level, p, x, gy, z, water ? WATER : Blocks.FARMLAND.defaultBlockState());
        if (!water) {
            set(level, p, x, gy + 1, z, Blocks.CARROTS.defaultBlockState());
        }
        set(level, p, x, gy + 3, z, Blocks.GLASS.defaultBlockState()); // glass roof
    }

    /** The barrack: a deepslate block along the north of each cell, a packed-ice yard with targets. */
    private static void barrack(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                int lx, int lz, int gy) {
        int gz = Math.floorMod(lz, 48);
        erase(level, p, x, z, gy + 1, gy + 8);
        fill(level, p, x, z, gy - 3, gy - 1, CALCITE);
        set(level, p, x, gy, z, PACKED);
        // The first 13 rows of each 48-block cell (gz 0..12) are the solid barrack block, and the
        // rest is the yard.
        if (gz <= 12) {
            fill(level, p, x, z, gy + 1, gy + 3, DEEPSLATE);
        } else if (((lx + lz) & 7) == 0) {
            set(level, p, x, gy + 1, z, Blocks.TARGET.defaultBlockState()); // practice targets
        }
    }

    /** Spawns the lord, two elders beside the lord, and two disciples. */
    private static void household(WorldGenLevel level, BoundingBox clip,
                                  int cx, int floor, int cz) {
        // The lord and elders stand 8 above floor, which the keep's fill leaves solid.
        place(level, clip, cx, floor + 8, cz + 1,
                (l, p) -> PalaceFabric.lordAt(l, p, SECT));
        place(level, clip, cx - 3, floor + 8, cz + 2,
                (l, p) -> PalaceFabric.elderAt(l, p, SECT));
        place(level, clip, cx + 3, floor + 8, cz + 2,
                (l, p) -> PalaceFabric.elderAt(l, p, SECT));

        // Two disciples flanking the centre line, 500 blocks to the south.
        place(level, clip, cx - 10, floor, cz + 500,
                (l, p) -> PalaceFabric.discipleAt(l, p, SECT, 180.0F));
        place(level, clip, cx + 10, floor, cz + 500,
                (l, p) -> PalaceFabric.discipleAt(l, p, SECT, 180.0F));
    }

    // ---------- helpers ----------

    private static void place(WorldGenLevel level, BoundingBox clip, int x, int y, int z,
                              BiConsumer<WorldGenLevel, BlockPos> spawn) {
        BlockPos at = new BlockPos(x, y, z);
        // The clip check makes a spawn happen only in the paint call whose box holds its position.
        // Without it, every overlapping call would spawn a duplicate.
        if (clip.isInside(at)) {
            spawn.accept(level, at);
        }
    }

    // Flag 2 throughout: send changes to clients without neighbour updates.
    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, BlockState state) {
        // UPDATE_CLIENTS alone, with no neighbour updates, so blocks placed during generation
        // don't cascade into physics or shape updates on neighbours.
        level.setBlock(p.set(x, y, z), state, Block.UPDATE_CLIENTS);
    }

    private static void fill(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                             int y0, int y1, BlockState state) {
        // The range is inclusive. When y0 > y1 nothing is written, which some callers rely on near
        // the ground.
        for (int y = y0; y <= y1; y++) {
            level.setBlock(p.set(x, y, z), state, Block.UPDATE_CLIENTS);
        }
    }

    private static void erase(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            // Only blocks that aren't already air get written, which skips needless setBlock calls
            // over open sky.
            if (!level.getBlockState(p.set(x, y, z)).isAir()) {
                level.setBlock(p, AIR, Block.UPDATE_CLIENTS);
            }
        }
    }

    private static BlockState stair(Direction facing) {
        return Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing);
    }
}
