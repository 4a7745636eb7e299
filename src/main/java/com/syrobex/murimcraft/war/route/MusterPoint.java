package com.syrobex.murimcraft.war.route;

import java.util.List;

/**
 * Where an army forms up before it marches: a point just inside a gate,
 * the outward direction of that gate, and how far the lead runs from the
 * point to the road outside.
 *
 * @param x     muster point, blocks
 * @param z     muster point, blocks
 * @param dirX  outward direction of the gate
 * @param dirZ  outward direction of the gate
 * @param reach length of the lead from the muster point to its port, blocks
 */
public record MusterPoint(double x, double z, int dirX, int dirZ, double reach) {

    /** The muster point itself, where the head of the army stands while it forms up. */
    public Pt front() {
        return new Pt(x, z);
    }

    /** The end of the lead, past the wall, where the road plan starts. */
    public Pt port() {
        // For a muster point (10, 20), direction (1, 0) and reach 6, the port is (16, 20).
        return new Pt(x + dirX * reach, z + dirZ * reach);
    }

    /** The lead: from the muster point out through the gate to the port. */
    public List<Pt> lead() {
        // Always exactly two points, front then port.
        return List.of(front(), port());
    }

    /** Distance along the route at which the head starts: the muster point, the lead's start. */
    public double anchorS() {
        // Always 0: the head starts at front(), the first point of the lead.
        return 0.0;
    }
}
