package com.syrobex.murimcraft.war.route;

/**
 * The kind of ground a stretch of route runs on: the built road tiers, the
 * short off-road access spurs and bridges, and open country.
 *
 * <p>{@link #width} is how many files a column may march abreast (0 = no
 * limit); {@link #marchFactor} is the speed against the best road (1.0).
 */
public enum RoadClass {
    /**
     * Road tiers run widest and fastest first; BRIDGE is as wide as ROAD but marches slower than
     * STONE or ROAD.
     */
    GRAND(7, 1.0),
    STONE(5, 0.95),
    ROAD(3, 0.9),
    ACCESS(1, 0.7),
    BRIDGE(3, 0.85),
    /**
     * The three open-country classes have no width limit, so only marchFactor tells them apart.
     */
    HILLS(0, 0.45),
    PLAINS(0, 0.6),
    OFFROAD(0, 0.5);

    /** Files abreast the class allows; 0 means no limit. */
    public final int width;
    /** Marching speed against the best road, at most 1.0. */
    public final double marchFactor;

    RoadClass(int width, double marchFactor) {
        this.width = width;
        this.marchFactor = marchFactor;
    }
}
