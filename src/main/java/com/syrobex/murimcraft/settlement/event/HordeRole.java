/*
 * Enumerates the unit kinds a horde wave can contain, each with a fixed elite flag and a strength
 * weight used when summing a campaign.
 */
package com.syrobex.murimcraft.settlement.event;

public enum HordeRole {
    ZOMBIE(false),
    BABY_ZOMBIE(false),
    ZOMBIE_VILLAGER(false),
    HUSK(false),
    DROWNED(false),
    SKELETON(false),
    CHICKEN_JOCKEY(true),
    STRAY(true),
    ZOMBIE_HORSE(true),
    BOGGED(true),
    SKELETON_HORSEMAN(true),
    WITHER_SKELETON(true),
    GIANT(true);

    private final boolean elite;

    HordeRole(boolean elite) {
        this.elite = elite;
    }

    public boolean elite() {
        return elite;
    }

    /**
     * Fodder roles weigh 1, the other elite roles 2 or 3, and GIANT 12.
     */
    public int weight() {
        return switch (this) {
            case CHICKEN_JOCKEY, STRAY, BOGGED -> 2;
            case ZOMBIE_HORSE, SKELETON_HORSEMAN, WITHER_SKELETON -> 3;
            case GIANT -> 12;
            default -> 1;
        };
    }
}
