package com.syrobex.murimcraft.forge.artifact;

import java.util.List;

/** The lots of Longquan town, each placed from its template at an offset from the town's centre. */
public final class LongquanLots {

    /** One lot: its template name and its offset from the centre. */
    public record Lot(String name, int x, int z) {}

    /** The hall to the north, the well and the wall to the west, the furnace yard to the east. */
    public static final List<Lot> ALL = List.of(
            new Lot("hall", -8, -34),
            new Lot("well", -28, -4),
            new Lot("wall", -26, 8),
            new Lot("furnace", 6, 2));

    /**
     * Offsets follow the world axes, with negative z north and negative x west. The hall at (-8,
     * -34) thus stands 34 blocks north of the centre.
     */
    private LongquanLots() {}
}
