package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.village.city.life.CityHours;
import com.syrobex.murimcraft.village.city.life.LifeRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The field hamlets outside the walls.
 *
 * Beyond each gate of a walled city stands a row of three cottages with a
 * well behind it, joined to the gate by a dirt path. Residents stay at the
 * cottages by night and walk the path into the city by day.
 */
public final class Hamlets {

    /** Distance from the wall to the cottage row, blocks. */
    public static final int OUT = 36;
    /** Sideways offset of the cottage row from the gate road, blocks. */
    public static final int OFFSET = 24;
    /** Cottage spacing along the row, blocks. */
    public static final int FOLK = 6;

    public enum Gate {
        NORTH, SOUTH, EAST, WEST
    }

    private Hamlets() {
    }

    /** A city's field hamlet. */
    public record Hamlet(
            int cityX,
            int cityZ,
            Gate gate,
            /** Centre of the 3-cottage row. */
            int hutX,
            int hutZ,
            /** Where the gate road meets the wall. */
            int gateX,
            int gateZ) {
    }

    /** Places the hamlet for one gate of a ring. */
    public static Hamlet place(CityExtent.Ring ring, Gate gate) {
        int r = CityOuter.wallRadius(ring);
        int cx = ring.centreX();
        int cz = ring.centreZ();
        Hamlet h;
        switch (gate) {
            // Worked example: with centre (0,0) and wall radius 100, the north hamlet row is at
            // (24,-136) and its gate is at (0,-100).
            case NORTH -> h = new Hamlet(cx, cz, gate, cx + OFFSET, cz - r - OUT, cx, cz - r);
            case SOUTH -> h = new Hamlet(cx, cz, gate, cx + OFFSET, cz + r + OUT, cx, cz + r);
            case EAST -> h = new Hamlet(cx, cz, gate, cx + r + OUT, cz + OFFSET, cx + r, cz);
            case WEST -> h = new Hamlet(cx, cz, gate, cx - r - OUT, cz + OFFSET, cx - r, cz);
            default -> throw new MatchException(null, null);
        }
        return h;
    }

    /**
     * Fraction 0 -> 1: 0 at the cottage by night, ramping to 1 (in the city)
     * over 600 ticks after the bell, and back to 0 over 600 ticks after the drum.
     */
    public static double shelter(LifeRules.Hours hours, long time) {
        // Time of day is wrapped with floorMod so a bell or drum late in the day still counts
        // forward past the day boundary. For example, with the bell at 1000 and the time of day at
        // 1300, since is 300 and the result is 0.5.
        int t = CityHours.tod(time);
        int span = 600;
        if (!CityHours.night(hours, time)) {
            int since = Math.floorMod(t - hours.bell(), 24000);
            return Math.min(1.0, (double) since / span);
        }
        // By night the fraction falls from 1 to 0 over the 600 ticks after the drum, then stays at
        // 0 until the bell.
        int since = Math.floorMod(t - hours.drum(), 24000);
        return Math.max(0.0, 1.0 - (double) since / span);
    }

    /** Home -> mid-road -> the city side of the gate junction. */
    public static int[] stand(Hamlet h, int slot, double shelter) {
        int[] home = home(h, slot);
        // along is -1, 0 or 1 for the three cottages, which keeps their residents on side-by-side
        // lanes instead of on one block.
        int along = slot % 3 - 1;
        boolean ns = northSouth(h.gate());
        // Point on the gate road level with the row, and a point just inside the gate.
        int roadX = ns ? h.gateX() + along : h.hutX();
        int roadZ = ns ? h.hutZ() : h.gateZ() + along;
        int pull = 12;
        // The signum points from the gate toward the city centre, so this point lies 12 blocks
        // inside the wall whichever gate is used.
        int ix = h.gateX() + Integer.signum(h.cityX() - h.gateX()) * pull + (ns ? along : 0);
        int iz = h.gateZ() + Integer.signum(h.cityZ() - h.gateZ()) * pull + (ns ? 0 : along);
        // The input is clamped to 0..1 so a value outside that range cannot overshoot either end.
        double s = Math.max(0.0, Math.min(1.0, shelter));
        // The first half of the fraction walks from home to the road point and the second half
        // walks from there to the point inside the gate, so s = 0.5 is exactly the road point.
        if (s < 0.5) {
            return lerp(home[0], home[1], roadX, roadZ, s / 0.5);
        }
        return lerp(roadX, roadZ, ix, iz, (s - 0.5) / 0.5);
    }

    public static int[] home(Hamlet h, int slot) {
        // slot % 3 picks the cottage in the row, and each further group of three sits one block
        // farther from the city. For example, slot 4 is the middle cottage, one block out.
        int i = slot % 3;
        int row = slot / 3;
        // The sign points away from the city: +Z beyond the south gate, +X beyond the east gate,
        // and negative for north and west.
        int sign = (h.gate() == Gate.SOUTH || h.gate() == Gate.EAST) ? 1 : -1;
        if (northSouth(h.gate())) {
            return new int[] { h.hutX() + (i - 1) * FOLK, h.hutZ() + sign * row };
        }
        return new int[] { h.hutX() + sign * row, h.hutZ() + (i - 1) * FOLK };
    }

    /** Builds the cottages, well and path that fall inside this chunk. */
    public static void build(WorldGenLevel level, ChunkAccess chunk) {
        ServerLevel sl = level.getLevel();
        if (sl.dimension() != Level.OVERWORLD) {
            return;
        }
        long seed = sl.getSeed();
        ChunkPos at = chunk.getPos();
        int x0 = at.getMinBlockX();
        int z0 = at.getMinBlockZ();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int[] site : CitySites.allPositions(seed)) {
            // Fixed cities get no hamlets.
            if (CityFixed.claims(seed, site[0], site[1])) {
                continue;
            }
            // Only cities within 45 chunks are considered.
            int far = Math.max(Math.abs(at.x() - (site[0] >> 4)), Math.abs(at.z() - (site[1] >> 4)));
            if (far > 45) {
                continue;
            }
            CityExtent.Ring ring = RingWards.ring(seed, site[0], site[1]);
            if (!ring.placed()) {
                continue;
            }
            for (Gate gate : Gate.values()) {
                Hamlet h = place(ring, gate);
                if (!near(x0, z0, h)) {
                    continue;
                }
                // alliance picks the spruce and stone style over the deepslate and blackstone
                // style for this city's cottages.
                boolean alliance = same(CitySites.alliance(seed), site[0], site[1]);
                for (int x = x0; x < x0 + 16; x++) {
                    for (int z = z0; z < z0 + 16; z++) {
                        if (CityFixed.covers(seed, x, z)) {
                            continue;
                        }
                        paint(level, p, ring, h, x, z, alliance);
                    }
                }
            }
        }
    }

    private static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, CityExtent.Ring ring, Hamlet h, int x, int z,
            boolean alliance) {
        // Only open ground and the bank are built on; the path goes on open ground only.
        CityOuter.Kind kind = CityOuter.kind(ring, x, z);
        if (kind != CityOuter.Kind.NONE && kind != CityOuter.Kind.BANK) {
            return;
        }
        // Cottages are tested first, then the well, then the path, and each match returns. So the
        // path never overwrites a cottage or the well, and the well never overwrites a cottage.
        for (int i = 0; i < 3; i++) {
            int[] h0 = home(h, i);
            // Each cottage is a 5x5 footprint centred on its home point. lx and lz are 0..4 within
            // that footprint.
            int lx = x - (h0[0] - 2);
            int lz = z - (h0[1] - 2);
            if (lx >= 0 && lz >= 0 && lx < 5 && lz < 5) {
                cottage(level, p, x, z, lx, lz, facing(h.gate()), alliance);
                return;
            }
        }
        // The 3x3 well is centred 8 blocks out beyond the middle cottage, on the side away from
        // the city.
        int[] well = wellAt(h);
        int wx = x - (well[0] - 1);
        int wz = z - (well[1] - 1);
        if (wx >= 0 && wz >= 0 && wx < 3 && wz < 3) {
            well(level, p, x, z, wx, wz);
            return;
        }
        if (path(ring, h, x, z) && kind == CityOuter.Kind.NONE) {
            int y = CityColumn.ground(level, p, x, z);
            CityColumn.set(level, p, x, y, z, Blocks.DIRT_PATH.defaultBlockState());
        }
    }

    /** The straight line from the row to the gate axis, then along the axis toward the gate. */
    static boolean path(CityExtent.Ring ring, Hamlet h, int x, int z) {
        boolean ns = northSouth(h.gate());
        int x0 = h.hutX();
        int z0 = h.hutZ();
        int x1 = h.gateX();
        int z1 = h.gateZ();
        if (ns) {
            // Each leg is three blocks wide: the centre line plus one block on either side.
            if (Math.abs(z - z0) <= 1 && between(x, x0, x1)) {
                return true;
            }
            if (Math.abs(x - x1) <= 1 && between(z, z0, z1)) {
                // The leg along the gate axis is only laid outside wall radius + OFFSET, which
                // leaves the ground nearest the wall bare.
                return beyondRoad(ring, x, z);
            }
        } else {
            if (Math.abs(x - x0) <= 1 && between(z, z0, z1)) {
                return true;
            }
            if (Math.abs(z - z1) <= 1 && between(x, x0, x1)) {
                return beyondRoad(ring, x, z);
            }
        }
        return false;
    }

    /** The leg along the gate axis stops OFFSET blocks outside the wall. */
    private static boolean beyondRoad(CityExtent.Ring ring, int x, int z) {
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        return cheb > CityOuter.wallRadius(ring) + OFFSET;
    }

    private static void cottage(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int lx, int lz, Direction door,
            boolean alliance) {
        // The floor height is read at the cottage centre, so all 25 columns of one cottage share
        // one floor level even on uneven ground.
        int floor = CityColumn.floor(level, p, x - lx + 2, z - lz + 2);
        boolean edge = lx == 0 || lz == 0 || lx == 4 || lz == 4;
        boolean opening = switch (door) {
            case NORTH -> lz == 0 && lx == 2;
            case SOUTH -> lz == 4 && lx == 2;
            case WEST -> lx == 0 && lz == 2;
            case EAST -> lx == 4 && lz == 2;
            default -> false;
        };
        BlockState wall = alliance ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState floorB = alliance ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState fill = alliance ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        CityColumn.pad(level, p, x, z, floor, floorB, fill);
        if (edge && !opening) {
            for (int y = floor + 1; y <= floor + 3; y++) {
                CityColumn.set(level, p, x, y, z, wall);
            }
        } else if (opening) {
            // Doorway: lintel, two cleared blocks beneath.
            CityColumn.set(level, p, x, floor + 3, z, wall);
            CityColumn.clear(level, p, x, z, floor + 1, floor + 2);
        } else {
            CityColumn.clear(level, p, x, z, floor + 1, floor + 3);
        }
        BlockState slab = alliance ? Blocks.SPRUCE_STAIRS.defaultBlockState() : Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState();
        // Edge columns get stairs facing the door direction. The inner columns get a flat top at
        // the same height.
        BlockState roof = slab.setValue(StairBlock.FACING, door).setValue(StairBlock.HALF, Half.BOTTOM);
        CityColumn.set(level, p, x, floor + 4, z, edge ? roof
                : (alliance ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
        // The space above the roof is cut away so terrain does not bury the cottage.
        CityColumn.cut(level, p, x, z, floor + 5, floor + 8);
    }

    private static void well(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int lx, int lz) {
        // The floor is taken from the well centre so the rim and the water sit level with each
        // other.
        int floor = CityColumn.floor(level, p, x - lx + 1, z - lz + 1);
        BlockState stone = Blocks.COBBLESTONE.defaultBlockState();
        CityColumn.pad(level, p, x, z, floor - 1, stone, stone);
        if (lx == 1 && lz == 1) {
            CityColumn.set(level, p, x, floor, z, Blocks.WATER.defaultBlockState());
            CityColumn.cut(level, p, x, z, floor + 1, floor + 3);
        } else {
            CityColumn.set(level, p, x, floor, z, stone);
            CityColumn.cut(level, p, x, z, floor + 1, floor + 3);
        }
    }

    private static int[] wellAt(Hamlet h) {
        int sign = (h.gate() == Gate.SOUTH || h.gate() == Gate.EAST) ? 1 : -1;
        if (northSouth(h.gate())) {
            return new int[] { h.hutX(), h.hutZ() + sign * 8 };
        }
        return new int[] { h.hutX() + sign * 8, h.hutZ() };
    }

    private static Direction facing(Gate gate) {
        // The door looks back up the road at the gate it serves.
        return switch (gate) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH;
            case EAST -> Direction.WEST;
            case WEST -> Direction.EAST;
        };
    }

    private static boolean northSouth(Gate gate) {
        return gate == Gate.NORTH || gate == Gate.SOUTH;
    }

    private static boolean near(int x0, int z0, Hamlet h) {
        // This is the distance from the chunk's 16x16 square to the row centre, 0 when the centre
        // is inside the chunk. A chunk is built if it is within 80 blocks of the row or within 48
        // blocks of the gate.
        int dx = Math.max(0, Math.max(h.hutX() - (x0 + 15), x0 - h.hutX()));
        int dz = Math.max(0, Math.max(h.hutZ() - (z0 + 15), z0 - h.hutZ()));
        int gx = Math.max(0, Math.max(h.gateX() - (x0 + 15), x0 - h.gateX()));
        int gz = Math.max(0, Math.max(h.gateZ() - (z0 + 15), z0 - h.gateZ()));
        return dx * dx + dz * dz < 80 * 80 || gx * gx + gz * gz < 48 * 48;
    }

    private static boolean same(int[] alliance, int cx, int cz) {
        return alliance[0] == cx && alliance[1] == cz;
    }

    private static boolean between(int v, int a, int b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    private static int[] lerp(int x0, int z0, int x1, int z1, double t) {
        // Each coordinate is rounded to the nearest block, so a walker moves in whole-block steps.
        return new int[] { (int) Math.round(x0 + (x1 - x0) * t), (int) Math.round(z0 + (z1 - z0) * t) };
    }
}
