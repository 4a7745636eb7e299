package com.syrobex.murimcraft.war.route;

/** Travel modes and their per-span cost over the road network. */
public enum RouteCost {
    MARCH,
    WALK;

    /** The K nearest edges to try per endpoint. */
    public static final int SNAP_K = 3;

    /** Snap search radius (blocks). */
    public static final double SNAP_RADIUS = 256.0;

    /** The speed factor of a road class. */
    public double factor(RoadClass cls) { return cls.marchFactor; }

    /** Cost of traversing one span of {@code lengthBlocks} on {@code cls}: length / factor. */
    public double cost(RoadClass cls, double lengthBlocks) {
        // Cost is time-like: a factor of 2 halves the cost of a span. Both modes use the same
        // marchFactor.
        return lengthBlocks / factor(cls);
    }

    /** The best speed factor assumed across all classes. */
    public double bestFactor() { return 1.0; }

}
