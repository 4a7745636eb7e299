package com.syrobex.murimcraft.war.route;

import java.util.List;

/**
 * The result of one route plan: the whole polyline plus a breakdown into legs
 * of one road class.
 *
 * @param legs      maximal runs of one road class, in marching order
 * @param roadShare fraction of the length that runs on {@code ROAD}
 */
public record Route(RouteCost profile, List<Leg> legs, List<Pt> polyline,
                     double length, double etaMinutes, double roadShare) {

    /**
     * One maximal run of a single road class.
     *
     * @param cls      the road class
     * @param polyline the leg's part of the polyline
     * @param length   the leg's length, blocks
     */
    public record Leg(RoadClass cls, List<Pt> polyline, double length) {
    }

    /** True when no leg other than the first and the last is off-road. */
    public boolean usesOffRoadOnlyAtEnds() {
        // The first and last legs are never checked. With two or fewer legs the answer is always
        // true.
        for (int i = 1; i < legs.size() - 1; i++) {
            if (legs.get(i).cls() == RoadClass.OFFROAD) return false;
        }
        return true;
    }
}
