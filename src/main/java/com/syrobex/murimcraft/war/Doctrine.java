package com.syrobex.murimcraft.war;

import java.util.Locale;

/**
 * A side's fighting identity: the unit mix it recruits, the size of its muster, and how its line
 * holds.
 */
public enum Doctrine {

    /**
     * Mix order follows the UnitType ordinals, and each mix sums to 100 so that split hands out
     * exactly the total.
     */
    CULT(new int[] {35, 15, 20, 5, 25}, 0.65, 2, 70, 15, 2, 1.0, false,
            March.COLUMN, Profile.MARCH),
    ALLIANCE(new int[] {40, 30, 15, 10, 5}, 1.0, 0, 62, 30, 5, 1.0, true,
            March.COLUMN, Profile.MARCH),
    UNORTHODOX(new int[] {35, 25, 35, 0, 5}, 0.9, 0, 55, 35, 4, 0.7, false,
            March.LOOSE, Profile.WALK);

    /** The march shape: COLUMN keeps rank, LOOSE scatters. */
    public enum March { COLUMN, LOOSE }

    /** The movement pose: MARCH or WALK. */
    public enum Profile { MARCH, WALK }

    /** Percentage share of each unit type, by {@link UnitType} ordinal. */
    private final int[] mix;
    /** Size multiplier of the doctrine's muster. */
    public final double size;
    /** Flat bonus added to every unit type's realm. */
    public final int realmBonus;
    public final int moraleBase;
    public final int rout;
    public final int recovery;
    public final double upkeep;
    public final boolean cohesion;
    /** The march shape. */
    public final March march;
    /** The pose; see {@link Profile}. */
    public final Profile profile;

    /**
     * The mix array is kept as passed and is never copied.
     */
    Doctrine(int[] mix, double size, int realmBonus, int moraleBase, int rout, int recovery, double upkeep,
            boolean cohesion, March march, Profile profile) {
        this.mix = mix;
        this.size = size;
        this.realmBonus = realmBonus;
        this.moraleBase = moraleBase;
        this.rout = rout;
        this.recovery = recovery;
        this.upkeep = upkeep;
        this.cohesion = cohesion;
        this.march = march;
        this.profile = profile;
    }

    /**
     * The percentage share of a type in this doctrine's mix; zero means the doctrine never
     * recruits it.
     */
    public int share(UnitType type) {
        return mix[type.ordinal()];
    }

    /** The unit type's realm plus the doctrine's bonus. */
    public int realm(UnitType type) {
        return type.realm + realmBonus;
    }

    /**
     * Exact shares ({@code total × mix%}) by largest remainder: a small total still yields its few,
     * and only a type with no share rounds to zero. Ties resolve by enum order.
     */
    public int[] split(int total) {
        int[] out = new int[UnitType.COUNT];
        if (total <= 0) return out;
        int given = 0;
        double[] rest = new double[UnitType.COUNT];
        for (int i = 0; i < out.length; i++) {
            // Example: with a total of 7 and a 35% share, the exact share is 2.45, which floors to
            // 2 with 0.45 left over.
            double exact = total * mix[i] / 100.0;
            out[i] = (int) Math.floor(exact);
            rest[i] = exact - out[i];
            given += out[i];
        }
        while (given < total) {
            int best = 0;
            // The 1e-9 margin keeps float noise from breaking ties, so near-equal remainders go to
            // the lower ordinal.
            for (int i = 1; i < rest.length; i++) if (rest[i] > rest[best] + 1e-9) best = i;
            out[best]++;
            // A type takes at most one extra unit; since the floors leave less than one unit per
            // type, the loop ends.
            rest[best] = -1.0;
            given++;
        }
        return out;
    }

    /**
     * The unit type furthest below its share of the mix, given the counts {@code have}; types with
     * no share are skipped, ties fall to enum order, and INFANTRY is the default.
     */
    public UnitType mostShort(int[] have) {
        int total = 0;
        for (int n : have) total += n;
        UnitType best = UnitType.INFANTRY;
        double worst = Double.MAX_VALUE;
        for (UnitType type : UnitType.values()) {
            if (mix[type.ordinal()] == 0) continue;
            // The +1 terms keep an empty muster defined. With nothing yet, each ratio is 1 over
            // the share, so the largest share is picked first.
            double ratio = (have[type.ordinal()] + 1.0) / ((total + 1.0) * mix[type.ordinal()] / 100.0);
            if (ratio < worst - 1e-9) {
                worst = ratio;
                best = type;
            }
        }
        return best;
    }

    /** The doctrine of a faction id, by its suffix; ALLIANCE when null or unknown. */
    public static Doctrine ofFaction(String faction) {
        if (faction == null) return ALLIANCE;
        if (faction.endsWith(":demonic")) return CULT;
        if (faction.endsWith(":unorthodox")) return UNORTHODOX;
        return ALLIANCE;
    }

    /** The doctrine of a sect id, by its suffix; ALLIANCE when unknown. */
    public static Doctrine ofSectFallback(String sect) {
        // Unlike ofFaction, a null sect here throws.
        if (sect.endsWith(":heavenly_demon")) return CULT;
        if (sect.endsWith(":green_forest")) return UNORTHODOX;
        return ALLIANCE;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
