package com.syrobex.murimcraft.village.network;

/**
 * How many members a caravan route needs: patrol guards, couriers and escorts, scaled by the
 * route's length, and when a post replenishes them.
 */
public final class CaravanPlan {

    private CaravanPlan() {}

    /** Guards per patrol group. */
    public static final int PATROL_GROUP = 5;

    /** Every fifth guard is a martial artist. */
    public static boolean martialArtist(int index) {
        // Indices 4, 9, 14 and so on are martial artists.
        return index % 5 == 4;
    }

    /** One patrol group per 256 blocks of route, between one and three groups. */
    public static int patrolGuards(int routeLength) {
        // Example: a 600-block route gives 1 + 2 = 3 groups, 15 guards; anything under 256 blocks
        // gives 5.
        return PATROL_GROUP * Math.clamp(1 + routeLength / 256, 1, 3);
    }

    /** Two couriers plus one per 384 blocks of route, at most four. */
    public static int caravanCouriers(int routeLength) { return Math.clamp(2 + routeLength / 384, 2, 4); }

    /** One escort per courier. */
    public static int caravanEscorts(int routeLength) { return caravanCouriers(routeLength); }

    /** All members a route needs: patrol guards, couriers and escorts. */
    public static int targetMembers(int routeLength) {
        // Example: a 600-block route needs 15 guards, 3 couriers and 3 escorts, 21 in all.
        return patrolGuards(routeLength) + caravanCouriers(routeLength) + caravanEscorts(routeLength);
    }

    /** The first role still short of its target, checked as guards, couriers, escorts; NONE when
     *  all are complete. */
    public static Role missing(int routeLength, int guards, int escorts, int couriers) {
        if (guards < patrolGuards(routeLength)) return Role.GUARD;
        if (couriers < caravanCouriers(routeLength)) return Role.COURIER;
        if (escorts < caravanEscorts(routeLength)) return Role.ESCORT;
        return Role.NONE;
    }

    public enum Role { GUARD, ESCORT, COURIER, NONE }

    /** Ticks between two replenishments. */
    public static final long REPLENISH_TICKS = 6000L;

    public static final int AREA_CAP = 24;

    /** A still pending replenishment keeps its time; otherwise the next one is
     *  {@link #REPLENISH_TICKS} from now. */
    public static long nextReplenish(long now, long pending) {
        // A pending time equal to now counts as past and starts a fresh interval.
        return pending > now ? pending : now + REPLENISH_TICKS;
    }
}
