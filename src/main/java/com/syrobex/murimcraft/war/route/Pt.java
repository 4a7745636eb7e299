package com.syrobex.murimcraft.war.route;

/** A point on the ground plane, in blocks. */
public record Pt(double x, double z) {

    /** Straight-line distance to {@code o}. */
    public double dist(Pt o) {
        // Math.hypot avoids the overflow and underflow a plain sqrt of squares risks.
        return Math.hypot(o.x - x, o.z - z);
    }
}
