package com.syrobex.murimcraft.gear;

/**
 * One treasure slot; each holds one item of a fixed kind (inner garment /
 * necklace / ring).
 */
public enum GearSlot {
    /**
     * The second number is the index within the kind's Curios slot type; only the two rings share
     * a kind, so they use 0 and 1.
     */
    INNER_GARMENT(SlotKind.INNER_GARMENT, 0),
    PENDANT(SlotKind.PENDANT, 0),
    RING_1(SlotKind.RING, 0),
    RING_2(SlotKind.RING, 1);

    /**
     * Also the treasure container size and the length of both TreasureSlots lists.
     */
    public static final int COUNT = values().length;

    /** The item family that fits this slot. */
    public final SlotKind kind;

    /** Curios slot index within {@code kind}'s Curios slot type — backend only. */
    public final int curiosIndex;

    GearSlot(SlotKind kind, int curiosIndex) {
        this.kind = kind;
        this.curiosIndex = curiosIndex;
    }
}
