package com.syrobex.murimcraft.hidden;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The Beast Palace (野兽宫): paints walls, towers, a moat and bridges, streets, courts and
 * buildings column by column from the cells and heights given by {@link FortressPlan}, then
 * places the palace's lord, elders and disciples.
 */
final class BeastFortress {

    /** Region radius in blocks: columns farther from the centre are left untouched. */
    private static final int R = 576;

    private static final String SECT = "beast_palace";

    private static final BlockState MOSS = Blocks.MOSS_BLOCK.defaultBlockState();
    private static final BlockState MOSSY = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState COPPER = Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState();
    private static final BlockState MUD = Blocks.PACKED_MUD.defaultBlockState();
    private static final BlockState LOG = Blocks.JUNGLE_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    private static final BlockState FENCE = Blocks.JUNGLE_FENCE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState LANTERN = Blocks.LANTERN.defaultBlockState();
    private static final BlockState HAY = Blocks.HAY_BLOCK.defaultBlockState();

    private BeastFortress() {
    }

    static void paint(WorldGenLevel level, BoundingBox clip, String sect,
                      int cx, int floor, int cz) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only columns inside the clip box are painted; the whole fortress is assembled across
        // many calls, each covering its own box.
        for (int x = clip.minX(); x <= clip.maxX(); x++) {
            for (int z = clip.minZ(); z <= clip.maxZ(); z++) {
                int lx = x - cx, lz = z - cz;
                // The region is a square, not a circle: the test is the Chebyshev distance, so a
                // column at (576, 576) is still painted and one at (577, 0) is not.
                if (Math.max(Math.abs(lx), Math.abs(lz)) > R) {
                    continue;
                }
                column(level, p, sect, floor, x, z, lx, lz);
            }
        }
        // The lord and elders stand on the raised centre, two disciples at the southern approach.
        int rise = FortressPlan.rise("beast_palace", 0, 0);
        place(level, clip, cx, floor + rise, cz + 1,
                (l, at) -> PalaceFabric.lordAt(l, at, "beast_palace"));
        place(level, clip, cx - 3, floor + rise, cz + 2,
                (l, at) -> PalaceFabric.elderAt(l, at, "beast_palace"));
        place(level, clip, cx + 3, floor + rise, cz + 2,
                (l, at) -> PalaceFabric.elderAt(l, at, "beast_palace"));
        place(level, clip, cx - 10, floor, cz + 500,
                (l, at) -> PalaceFabric.discipleAt(l, at, "beast_palace", 180f));
        place(level, clip, cx + 10, floor, cz + 500,
                (l, at) -> PalaceFabric.discipleAt(l, at, "beast_palace", 180f));
    }

    private static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, String sect,
                               int floor, int x, int z, int lx, int lz) {
        // The cell kind and the ground height both depend only on the sect and the local offset,
        // so each column paints the same way whichever clip box covers it.
        FortressPlan.Cell cell = FortressPlan.cell(sect, lx, lz);
        int gy = FortressPlan.ground(sect, floor, lx, lz);
        switch (cell) {
            case OUT -> { }
            case APRON -> open(level, p, x, z, gy, MOSS);
            case MOAT -> moat(level, p, x, z, gy);
            case BRIDGE -> bridge(level, p, x, z, lx, gy);
            case WALL -> wall(level, p, x, z, lx, lz, gy, false);
            case TOWER -> wall(level, p, x, z, lx, lz, gy, true);
            case GATE -> gate(level, p, x, z, gy);
            case INNER -> lip(level, p, x, z, lx, lz, gy, floor);
            case AVENUE, STREET, PLAZA -> street(level, p, sect, x, z, lx, lz, gy, cell);
            case COURT -> court(level, p, sect, x, z, lx, lz, gy);
            case HALL -> building(level, p, x, z, lx, lz, gy, -26, -42, 26, -10);
            case TEMPLE -> temple(level, p, x, z, lx, lz, gy);
            case ARENA -> arena(level, p, x, z, lx, lz, gy);
            case PEN -> pen(level, p, x, z, lx, lz, gy);
            case HOUSE -> house(level, p, x, z, lx, lz, gy, MOSSY, 4);
            case GRANARY -> house(level, p, x, z, lx, lz, gy, STONE, 5);
            case SMITH -> house(level, p, x, z, lx, lz, gy, STONE, 4);
            case MARKET -> market(level, p, x, z, lx, lz, gy);
            default -> open(level, p, x, z, gy, MOSS);
        }
    }

    // -------------------------------------------------------------------------------------
    // Outer works
    // -------------------------------------------------------------------------------------

    /** A wet ditch: a stone bed under three blocks of water. */
    private static void moat(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int gy) {
        erase(level, p, x, z, gy, gy + 48);
        set(level, p, x, gy - 4, z, STONE);
        set(level, p, x, gy - 3, z, WATER);
        set(level, p, x, gy - 2, z, WATER);
        set(level, p, x, gy - 1, z, WATER);
    }

    /** A stone span over the moat, fenced along its sides. */
    private static void bridge(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                               int lx, int gy) {
        erase(level, p, x, z, gy + 1, gy + 16);
        fill(level, p, x, z, gy - 3, gy, STONE);
        // Only columns at exactly |lx| == 6 get a fence, so the bridge is railed along its two
        // edges; wider spans keep their inner columns open.
        if (Math.abs(lx) == 6) {
            set(level, p, x, gy + 1, z, FENCE);
        }
    }

    /**
     * The wall and its towers: a mossy-brick body with a stone walkway, copper merlons on the
     * wall run and a copper cap on the towers.
     */
    private static void wall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                             int lx, int lz, int gy, boolean tower) {
        int feet = gy + 1;
        // Tower tops sit 11 blocks above wall tops: with feet = gy + 1, a wall column ends at gy +
        // 22 and a tower column at gy + 33.
        int top = tower ? feet + 32 : feet + 21;
        erase(level, p, x, z, top + 1, top + 16);                 // clear the air above the top
        fill(level, p, x, z, gy - 4, feet + 17, MOSSY);           // wall face and walkway
        set(level, p, x, feet + 17, z, STONE);                    // walkway surface
        // Merlons fall where lx + lz is even, which checkers the parapet so every other block
        // along either axis is copper.
        boolean merlon = ((lx + lz) & 1) == 0;
        if (tower) {
            // The tower body runs from just above the walkway to four below the top, leaving room
            // for the log band and the three-block copper cap.
            fill(level, p, x, z, feet + 17 + 1, feet + 32 - 4, MOSSY);
            // A band of jungle logs under the copper roof.
            set(level, p, x, feet + 32 - 3, z, LOG);
            fill(level, p, x, z, feet + 32 - 2, feet + 32, COPPER);
        } else if (merlon) {
            fill(level, p, x, z, feet + 17 + 1, feet + 21, COPPER);
        } else {
            // Odd columns are cleared above the walkway so the parapet reads as crenellations
            // rather than a solid band.
            erase(level, p, x, z, feet + 17 + 1, feet + 21);      // crenellations, not a wall
        }
    }

    /** A gate passage: an open opening under a copper lintel with a stair eave above it. */
    private static void gate(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int gy) {
        int feet = gy + 1;
        erase(level, p, x, z, feet, feet + 24);
        fill(level, p, x, z, gy - 4, gy, STONE);
        fill(level, p, x, z, feet + 8, feet + 8 + 3, COPPER);
        set(level, p, x, feet + 8 + 4, z, stair(Direction.NORTH));
        fill(level, p, x, z, feet + 14, feet + 16, MOSSY);
        set(level, p, x, feet + 17, z, COPPER);
    }

    /**
     * The inner crest: a mossy-brick rim whose height steps down with distance from the
     * centre, with copper coping on every other block.
     */
    private static void lip(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                            int lx, int lz, int gy, int floor) {
        int band = Math.max(Math.abs(lx), Math.abs(lz));
        // Rim height steps with Chebyshev distance: 16 blocks above the floor up to 86, 10 up to
        // 206, 5 beyond, e.g. band 100 gives cap = floor + 10.
        int high = band <= 86 ? 16 : band <= 206 ? 10 : 5;
        int cap = floor + high;
        // Air is cleared only from four blocks above the cap, leaving the coping layer and the
        // space just above it untouched.
        erase(level, p, x, z, cap + 4, cap + 40);
        // The rim never sits lower than gy + 3, so on ground higher than the cap it still rises
        // three blocks above the terrain.
        fill(level, p, x, z, gy - 4, Math.max(gy + 3, cap), MOSSY);
        if (((lx + lz) & 1) == 0) {
            // Checkered coping.
            set(level, p, x, Math.max(gy + 4, cap + 1), z, COPPER);
        }
    }

    // -------------------------------------------------------------------------------------
    // Streets, yards, buildings
    // -------------------------------------------------------------------------------------

    private static void street(WorldGenLevel level, BlockPos.MutableBlockPos p, String sect,
                               int x, int z, int lx, int lz, int gy, FortressPlan.Cell cell) {
        erase(level, p, x, z, gy + 1, gy + 48);
        fill(level, p, x, z, gy - 4, gy - 1, STONE);
        // On the central approach a stair replaces the paving wherever the rise changes, so the
        // slope stays walkable.
        if (step(level, p, sect, x, z, lx, lz, gy)) {
            return;
        }
        // Mossy brick down the avenue's centre; checkered stone and moss elsewhere.
        if (cell == FortressPlan.Cell.AVENUE && Math.abs(lx) <= 4) {
            set(level, p, x, gy, z, MOSSY);
        } else {
            set(level, p, x, gy, z, ((lx + lz) & 1) == 0 ? STONE : MOSS);
        }
        // Lanterns stand along both avenue edges at |lx| == 7, one every 16 blocks of lz.
        if (cell == FortressPlan.Cell.AVENUE && Math.abs(lx) == 7
                && Math.floorMod(lz, 16) == 0) {
            set(level, p, x, gy + 1, z, LANTERN);
        }
    }

    /** A moss court with a cistern, a lantern and pairs of log posts on a grid. */
    private static void court(WorldGenLevel level, BlockPos.MutableBlockPos p, String sect,
                              int x, int z, int lx, int lz, int gy) {
        // The cistern occupies local x 36..50 and z 8..22 inclusive, with its rim on those four
        // boundary lines.
        if (lx >= 36 && lx <= 50 && lz >= 8 && lz <= 22) {
            cistern(level, p, x, z, lx, lz, gy);
            return;
        }
        erase(level, p, x, z, gy + 1, gy + 48);
        fill(level, p, x, z, gy - 6, gy - 1, STONE);          // foundation
        if (!step(level, p, sect, x, z, lx, lz, gy)) {
            set(level, p, x, gy, z, MOSS);
        }
        if (lx == 4 && lz == -4) {
            set(level, p, x, gy + 2, z, LANTERN);
        }
        // Posts repeat every 22 blocks on both axes at offsets where lx + 9 and lz + 9 divide by
        // 22, but none within 14 blocks of the centre line.
        if (Math.abs(lx) > 14 && Math.floorMod(lx + 9, 22) == 0 && Math.floorMod(lz + 9, 22) == 0) {
            set(level, p, x, gy + 1, z, LOG);
            set(level, p, x, gy + 2, z, LOG);
        }
    }

    /** A stone-rimmed pool. */
    private static void cistern(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                int lx, int lz, int gy) {
        boolean rim = lx == 36 || lx == 50 || lz == 8 || lz == 22;
        erase(level, p, x, z, gy + 1, gy + 16);
        if (rim) {
            fill(level, p, x, z, gy - 3, gy + 1, MOSSY);
            return;
        }
        set(level, p, x, gy - 3, z, STONE);
        set(level, p, x, gy - 2, z, WATER);
        set(level, p, x, gy - 1, z, WATER);
        set(level, p, x, gy, z, WATER);
    }

    /**
     * A hall: a mossy-brick box with a stepped roof rising to copper at the ridge, ringed by
     * stair eaves outside its footprint.
     */
    private static void building(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                                 int lx, int lz, int gy,
                                 int x0, int z0, int x1, int z1) {
        boolean body = lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
        erase(level, p, x, z, gy + 1, gy + 28);
        fill(level, p, x, z, gy - 4, gy - 1, STONE);              // foundation
        if (!body) {
            set(level, p, x, gy, z, MOSS);
            // Eaves skirt: a stair ring around the footprint.
            set(level, p, x, gy + 6, z, stair(eave(lx, lz, x0, z0, x1, z1)));
            return;
        }
        boolean edge = lx == x0 || lx == x1 || lz == z0 || lz == z1;
        // The doorway is five blocks wide (|lx| <= 2) in the z1 wall, which is the south side.
        boolean door = lz == z1 && Math.abs(lx) <= 2;             // doorway in the south wall
        set(level, p, x, gy, z, edge ? MOSSY : MOSS);
        if (edge) {
            if (door) {
                set(level, p, x, gy + 4, z, LOG);                 // lintel; the mouth stays open
            } else {
                fill(level, p, x, z, gy + 1, gy + 5, MOSSY);
                if (lx == x0 || lx == x1) {
                    if (Math.floorMod(lz, 4) == 0) {
                        set(level, p, x, gy + 3, z, Blocks.STAINED_GLASS_PANE.green()
                                .defaultBlockState());
                    }
                }
                set(level, p, x, gy + 6, z, stair(lz == z1 ? Direction.NORTH
                        : lz == z0 ? Direction.SOUTH : lx == x0 ? Direction.EAST : Direction.WEST));
            }
            return;
        }
        // The roof rises toward the ridge, stepped so it never reads as one slab.
        int inset = Math.min(Math.min(lx - x0, x1 - lx), Math.min(lz - z0, z1 - lz));
        set(level, p, x, gy + 7 + Math.min(inset, 4), z,
                inset >= 4 ? COPPER : MOSSY);
    }

    /** Which side of a footprint its eaves hang off. */
    private static Direction eave(int lx, int lz, int x0, int z0, int x1, int z1) {
        if (lz > z1) {
            return Direction.NORTH;
        }
        if (lz < z0) {
            return Direction.SOUTH;
        }
        // Only called for columns outside the footprint; north/south take precedence, so corner
        // columns get a north or south eave.
        return lx < x0 ? Direction.EAST : Direction.WEST;
    }

    /** The shrine: a stepped mossy-brick pyramid capped in copper, with a lantern on its peak. */
    private static void temple(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                               int lx, int lz, int gy) {
        // The pyramid is centred on local (0, -62): each block away in Chebyshev distance drops
        // the top by one, so t = 12 meets the ground.
        int t = Math.max(Math.abs(lx), Math.abs(lz + 62));
        int top = gy + 12 - t;
        erase(level, p, x, z, top + 1, gy + 40);
        fill(level, p, x, z, gy - 4, top - 1, MOSSY);
        set(level, p, x, top, z, COPPER);
        if (t == 0) {
            set(level, p, x, top + 1, z, LANTERN);
        }
    }

    /**
     * The fighting rings: a sunken mud floor inside a fenced mossy-brick rim. There are two
     * rings, east and west; each column belongs to the nearer one.
     */
    private static void arena(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int lx, int lz, int gy) {
        int cx = 140, cz = 30, r = 40;
        // The product is taken in long so squared distances cannot overflow int at region-sized
        // offsets.
        long east = (long) (lx - 140) * (lx - 140) + (long) (lz - 30) * (lz - 30);
        long west = (long) (lx + 150) * (lx + 150) + (long) (lz - 70) * (lz - 70);
        // On a tie the east ring wins, since west must be strictly nearer.
        if (west < east) {
            cx = -150; cz = 70; r = 36;
        }
        long d = (long) (lx - cx) * (lx - cx) + (long) (lz - cz) * (lz - cz);
        // The rim is the last four blocks of radius; columns farther than r still count as rim, so
        // the ring's extent depends on the cell layout.
        boolean rim = d >= (long) (r - 4) * (r - 4);
        if (rim) {
            erase(level, p, x, z, gy + 4, gy + 24);
            fill(level, p, x, z, gy - 4, gy + 2, MOSSY);
            set(level, p, x, gy + 3, z, FENCE);
            return;
        }
        // Clearing starts at gy - 2, leaving the mud floor at gy - 3 sunk three blocks below the
        // ground.
        erase(level, p, x, z, gy - 2, gy + 24);
        fill(level, p, x, z, gy - 6, gy - 4, STONE);
        set(level, p, x, gy - 3, z, MUD);
    }

    /** A beast pen: fences boxing off moss ground, with a water block and hay in the middle. */
    private static void pen(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                            int lx, int lz, int gy) {
        // Pens repeat on a 28-block grid; fences run on grid lines 0 and 16, so each tile holds
        // one 15-block pen and a 11-block one between.
        int u = Math.floorMod(lx, 28), v = Math.floorMod(lz, 28);
        boolean edge = u == 0 || u == 16 || v == 0 || v == 16;
        erase(level, p, x, z, gy + 1, gy + 16);
        fill(level, p, x, z, gy - 3, gy - 1, STONE);
        set(level, p, x, gy, z, MOSS);
        if (edge) {
            // Each fence is linked by hand to the next along its grid line, as blocks placed at
            // worldgen do not update their neighbours.
            boolean alongZ = u == 0 || u == 16, alongX = v == 0 || v == 16;
            set(level, p, x, gy + 1, z, FENCE.setValue(FenceBlock.NORTH, alongZ && v > 0)
                    .setValue(FenceBlock.SOUTH, alongZ && v < 16).setValue(FenceBlock.WEST, alongX && u > 0)
                    .setValue(FenceBlock.EAST, alongX && u < 16));
        } else {
            if (u == 8 && v == 8) {
                set(level, p, x, gy, z, WATER);
                set(level, p, x, gy + 1, z, HAY);
            }
        }
    }

    /**
     * An ordinary house, granary or smithy: low walls of the given brick with log accents,
     * under a stair-stepped roof with a copper ridge.
     */
    private static void house(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int lx, int lz, int gy, BlockState wall, int roofLift) {
        // Houses tile a 48-block grid; walls lie on gx 8 and 28 and gz 8 and 26, with the door at
        // gx 16..18 on the gz 26 side.
        int gx = Math.floorMod(lx, 48);
        int gz = Math.floorMod(lz, 48);
        boolean edge = gx == 8 || gx == 28 || gz == 8 || gz == 26;
        boolean door = gz == 26 && gx >= 16 && gx <= 18;
        erase(level, p, x, z, gy + 1, gy + 16);
        fill(level, p, x, z, gy - 3, gy - 1, STONE);
        set(level, p, x, gy, z, MOSS);
        // Door columns keep only a lintel at gy + 3, leaving the two blocks beneath open.
        if (door) {
            set(level, p, x, gy + 3, z, wall);
            return;
        }
        if (edge) {
            fill(level, p, x, z, gy + 1, gy + 3, wall);
            // Logs appear on wall columns where gx + gz divides by 5.
            if (Math.floorMod(gx + gz, 5) == 0) {
                set(level, p, x, gy + 2, z, LOG);
            }
            return;
        }
        int inset = Math.min(Math.min(gx - 8, 28 - gx), Math.min(gz - 8, 26 - gz));
        set(level, p, x, gy + roofLift + Math.min(inset, 3), z,
                inset >= 3 ? COPPER : stair(Direction.NORTH));
        // Granaries and smithies both pass STONE; roofLift tells them apart, 5 for granaries and 4
        // for smithies.
        if (wall == STONE && gx == 18 && gz == 16) {
            // Granaries (higher roof) get a barrel topped with hay, smithies a furnace.
            set(level, p, x, gy + 1, z, roofLift >= 5
                    ? Blocks.BARREL.defaultBlockState() : Blocks.FURNACE.defaultBlockState());
            if (roofLift >= 5) {
                set(level, p, x, gy + 2, z, HAY);
            }
        }
    }

    /** A market yard: rows of barrels draped in orange carpet under plain sky. */
    private static void market(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                               int lx, int lz, int gy) {
        int gx = Math.floorMod(lx, 48);
        erase(level, p, x, z, gy + 1, gy + 12);
        fill(level, p, x, z, gy - 3, gy - 1, STONE);
        set(level, p, x, gy, z, MOSS);
        if (Math.floorMod(gx, 6) == 0) {
            set(level, p, x, gy + 1, z, Blocks.BARREL.defaultBlockState());
            set(level, p, x, gy + 2, z, Blocks.CARPET.orange().defaultBlockState());
        }
    }

    // -------------------------------------------------------------------------------------
    // Shared field helpers
    // -------------------------------------------------------------------------------------

    /**
     * On the central strip south of the centre, lays a stair where the rise differs from the
     * next block south and returns true; otherwise places nothing and returns false.
     */
    private static boolean step(WorldGenLevel level, BlockPos.MutableBlockPos p, String sect,
                                int x, int z, int lx, int lz, int gy) {
        // Only the six-block-wide strip south of the centre can hold steps; everywhere else this
        // returns false without placing.
        if (Math.abs(lx) > 6 || lz <= 0) {
            return false;
        }
        int here = FortressPlan.rise(sect, lx, lz);
        int south = FortressPlan.rise(sect, lx, lz + 1);
        if (here == south) {
            return false;
        }
        set(level, p, x, gy, z, stair(here > south ? Direction.NORTH : Direction.SOUTH));
        return true;
    }

    /** Open ground with a surface, standing on a stone-brick foundation. */
    private static void open(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                             int gy, BlockState surface) {
        erase(level, p, x, z, gy + 1, gy + 48);
        fill(level, p, x, z, gy - 2, gy - 1, STONE);
        set(level, p, x, gy, z, surface);
    }

    /**
     * A figure is spawned only by the call whose clip box contains its position, so each one is
     * placed once even though paint runs for every box.
     */
    private static void place(WorldGenLevel level, BoundingBox clip, int x, int y, int z,
                              BiConsumer<WorldGenLevel, BlockPos> spawn) {
        BlockPos at = new BlockPos(x, y, z);
        if (clip.isInside(at)) {
            spawn.accept(level, at);
        }
    }

    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos p,
                            int x, int y, int z, BlockState state) {
        // Flag 2 sends the change to clients without neighbour block updates, so placed water and
        // lanterns are not re-checked against their surroundings while the region is painted.
        level.setBlock(p.set(x, y, z), state, 2);
    }

    private static void fill(WorldGenLevel level, BlockPos.MutableBlockPos p,
                             int x, int z, int y0, int y1, BlockState state) {
        for (int y = y0; y <= y1; y++) {
            level.setBlock(p.set(x, y, z), state, 2);
        }
    }

    /** Air out a band, touching up only what is actually there. */
    private static void erase(WorldGenLevel level, BlockPos.MutableBlockPos p,
                              int x, int z, int y0, int y1) {
        // Blocks that are already air are skipped, so clearing tall bands over open sky issues no
        // block writes for those positions.
        for (int y = y0; y <= y1; y++) {
            p.set(x, y, z);
            if (!level.getBlockState(p).isAir()) {
                level.setBlock(p, AIR, 2);
            }
        }
    }

    private static BlockState stair(Direction facing) {
        return Blocks.MOSSY_STONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, facing);
    }
}
