package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * World geometry of the den's escape tunnel, shared by placement and worldgen.
 * Pure math from the layout, so leveling the ground cannot move the route.
 */
public record TunnelRoute(int x, int z, int top, int y, Direction dir, int length,
                          Direction ladder) {

    public static final String DEN = "black_path_den_13x15";
    /** The trap's anchor in DEN coordinates. */
    static final int TRAP_X = 11, TRAP_Z = 4;
    static final Direction TRAP_FACING = Direction.WEST;
    public static final int DEPTH = 6;
    /** Open ground the tunnel runs on past the wall before it surfaces. */
    static final int BEYOND = 4;
    /** Longest tunnel searched for. */
    public static final int MAX = 160;
    private static final Direction[] DIRS = {Direction.EAST, Direction.SOUTH,
            Direction.WEST, Direction.NORTH};
    /** Alcove run along the tunnel's side. */
    public static final int ALCOVE_FROM = 1, ALCOVE_TO = 3;

    /** The top of the entry shaft. */
    public BlockPos shaft() { return new BlockPos(x, top, z); }

    /** The tunnel's right-hand side, where the alcove opens. */
    public Direction side() { return dir.getClockWise(); }

    /**
     * Whether a block lies in the tunnel: a one-wide shaft at each end, a run between
     * them from one below the tunnel floor up to two above it, and an alcove on the
     * side between ALCOVE_FROM and ALCOVE_TO.
     */
    public boolean covers(int px, int py, int pz) {
        int ox = px - x, oz = pz - z;
        int along = ox * dir.getStepX() + oz * dir.getStepZ();
        int across = ox * side().getStepX() + oz * side().getStepZ();
        // Rejects cells outside the run or more than one block to either side, and anything below
        // one under the tunnel floor.
        if (along < 0 || along > length || Math.abs(across) > 1 || py < y - 1) {
            return false;
        }
        boolean shaft = along == 0 || along == length;
        // The shafts are one block wide and reach one block above the ground at the top.
        if (shaft) return across == 0 && py <= top + 1;
        if (py > y + 2) return false;
        // The alcove opens only on the clockwise side and only for the bays ALCOVE_FROM through
        // ALCOVE_TO.
        return across == 0 || (across == 1 && along >= ALCOVE_FROM && along <= ALCOVE_TO);
    }

    /** Far end of the tunnel, at tunnel depth. */
    public BlockPos exit() {
        return new BlockPos(x + dir.getStepX() * length, y, z + dir.getStepZ() * length);
    }

    public static @Nullable TunnelRoute of(CityLayout.Plan plan, CityPlanner.Layout layout,
                                               CityLayout.Spec spec, CityLayout.Module module) {
        return of(plan, layout, spec, module, 0L);
    }

    public static @Nullable TunnelRoute of(CityLayout.Plan plan, CityPlanner.Layout layout,
                                               CityLayout.Spec spec, CityLayout.Module module, long worldSeed) {
        int[] pivot = CityLayout.pivot(spec, module);
        Rotation rot = Rotation.values()[spec.rot()];
        int[] tp = rotate(TRAP_X, TRAP_Z, rot);
        int tx = plan.worldX(pivot[0]) + tp[0];
        int tz = plan.worldZ(pivot[1]) + tp[1];
        int lx = tx - plan.originX(), lz = tz - plan.originZ();
        Direction best = null;
        int bestLen = Integer.MAX_VALUE;
        // shortest way out: cross a wall, then find enough open ground beyond it
        for (Direction d : DIRS) {
            boolean wall = false;
            // Stops BEYOND short of MAX so a found route never exceeds MAX in length.
            for (int k = 1; k <= MAX - BEYOND; k++) {
                byte t = layout.at(lx + d.getStepX() * k, lz + d.getStepZ() * k);
                // Layout codes 1 to 3 count as a wall; open ground counts only after at least one
                // wall has been crossed.
                if (t == 1 || t == 2 || t == 3) wall = true;
                else if (wall && t == 0 && open(layout, lx, lz, d, k)) {
                    // Each direction stops at its first good exit; ties keep the earlier direction
                    // in DIRS order.
                    if (k + BEYOND < bestLen) {
                        bestLen = k + BEYOND;
                        best = d;
                    }
                    break;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // the shaft top follows the terraced ground at the trap
        int top = spec.floor() + CityTerraces.offset(worldSeed, tx, tz);
        // The tunnel floor lies DEPTH below the shaft top, and the ladder faces the trap's facing
        // after rotation.
        return new TunnelRoute(tx, tz, top, top - DEPTH, best, bestLen,
                rot.rotate(TRAP_FACING));
    }

    private static boolean open(CityPlanner.Layout layout, int x, int z, Direction d, int k) {
        // Needs BEYOND + 1 open cells in a row, from k through k + BEYOND.
        for (int i = k; i <= k + BEYOND; i++) {
            if (layout.at(x + d.getStepX() * i, z + d.getStepZ() * i) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Rotates a local offset by a structure rotation. */
    static int[] rotate(int x, int z, Rotation rot) {
        return switch (rot) {
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }
}
