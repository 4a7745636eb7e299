/*
 * Defines rectangular reserves around two city anchors as offsets from the anchor's position. box
 * turns those offsets into absolute corners, either from a given anchor position or from the seed
 * through Geography. halfSpan gives the widest extent from the anchor, and of maps an anchor back
 * to its reserve.
 */
package com.syrobex.murimcraft.world.geo;

public enum CityReserve {

    /**
     * The offsets are not symmetric: the box runs 2004 west and east, 2036 north and 2232 south,
     * so halfSpan is 2232.
     */
    KAIFENG(Anchor.KAIFENG, -2004, -2036, 2004, 2232),

    TANG(Anchor.TANG, -924, -924, 924, 924);

    public static final int GAP = 400;

    public final Anchor anchor;

    private final int[] offsets;

    CityReserve(Anchor anchor, int dx0, int dz0, int dx1, int dz1) {
        this.anchor = anchor;
        this.offsets = new int[]{dx0, dz0, dx1, dz1};
    }

    /**
     * A copy is returned, so callers cannot change the stored offsets.
     */
    public int[] offsets() {
        return this.offsets.clone();
    }

    /**
     * Returns {minX, minZ, maxX, maxZ}; for Tang at anchor (100, 0) that gives {-824, -924, 1024,
     * 924}.
     */
    int[] box(int ax, int az) {
        return new int[]{ax + offsets[0], az + offsets[1], ax + offsets[2], az + offsets[3]};
    }

    public int[] box(long seed) {
        return box(Geography.anchorX(seed, anchor), Geography.anchorZ(seed, anchor));
    }

    /**
     * The largest of the four distances from the anchor to a side; the negative offsets are
     * negated so every term is positive.
     */
    int halfSpan() {
        return Math.max(Math.max(-offsets[0], offsets[2]), Math.max(-offsets[1], offsets[3]));
    }

    /**
     * A linear scan that returns null for any anchor without a reserve.
     */
    public static CityReserve of(Anchor a) {
        for (CityReserve r : CityReserve.values()) {
            if (r.anchor == a) return r;
        }
        return null;
    }
}
