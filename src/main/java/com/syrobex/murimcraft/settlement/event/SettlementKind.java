package com.syrobex.murimcraft.settlement.event;

/**
 * How big a settlement is.
 *
 * <p>Each kind gives the radius of the settlement, the guard it keeps standing between events,
 * and the townsfolk it carries.
 */
public enum SettlementKind {
    /**
     * Columns are radius, standing guard, townsfolk. A city's 72-block radius feeds straight into
     * SettlementSite.area and approach, so widening it widens every search box.
     */
    CITY(72, 28, 30),
    TOWN(48, 14, 16),
    VILLAGE(32, 8, 8),
    OUTPOST(20, 4, 3);

    /** Radius of the settlement in blocks. */
    public final int radius;

    /** Guard held in the settlement with no event running. */
    public final int backgroundDefenders;

    /** Townsfolk the settlement carries. */
    public final int backgroundCivilians;

    SettlementKind(int radius, int backgroundDefenders, int backgroundCivilians) {
        this.radius = radius;
        this.backgroundDefenders = backgroundDefenders;
        this.backgroundCivilians = backgroundCivilians;
    }

    /** Named for the player, e.g. "the town". */
    public String display() {
        // An exhaustive switch, so a new kind fails to compile until it gets a display name.
        return switch (this) {
            case CITY -> "the city";
            case TOWN -> "the town";
            case VILLAGE -> "the village";
            case OUTPOST -> "the outpost";
        };
    }
}
