package com.syrobex.murimcraft.settlement.event.pub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Grades the participants of a won public event by their points and divides the purse and the
 * prizes among them. A pure function of the point totals.
 */
public final class PublicShares {
    /** What a participant's standing owes them. */
    public enum Tier {
        /** The clear top scorer at or above the full threshold: full prizes plus a tael bonus. */
        FOREMOST,
        /** Full prizes and a tael share by points. */
        FULL,
        /** Half the prizes and a tael share by points. */
        MINOR,
        /** Below the minor threshold: the flat presence taels and no prizes. */
        PRESENCE
    }

    /**
     * One player's reckoning. {@code fraction} is his share of all points raised, not of the
     * purse.
     */
    public record Share(UUID player, int points, double fraction, Tier tier, int taels, double prizes) {}

    private PublicShares() {}

    public static List<Share> split(Map<UUID, Integer> points, int purse, PublicRules r) {
        return split(points, purse, r.minorPoints(), r.fullPoints(), r.fullOfEqual(),
                r.foremostBonus(), r.presenceTaels());
    }

    /**
     * The tiers are decided on the whole field, and the purse is divided among those at or
     * above the minor threshold by their points.
     */
    public static List<Share> split(Map<UUID, Integer> points, int purse, int minorPoints,
                                    int fullPoints, double fullOfEqual, int foremostBonus,
                                    int presenceTaels) {
        List<Map.Entry<UUID, Integer>> rows = new ArrayList<>(points.entrySet());
        // Players with zero, negative or null points are dropped before grading.
        rows.removeIf(row -> row.getValue() == null || row.getValue() <= 0);
        // Highest first; ties are ordered by UUID so the result is the same on every run.
        rows.sort(Comparator.comparingInt(Map.Entry<UUID, Integer>::getValue)
                .reversed()
                .thenComparing(Map.Entry::getKey));
        long total = 0;
        // Only points at or above the minor threshold make up the denominator for tael shares.
        long working = 0;
        for (Map.Entry<UUID, Integer> e : rows) {
            total += e.getValue();
            if (e.getValue() >= minorPoints) {
                working += e.getValue();
            }
        }
        List<Share> out = new ArrayList<>();
        if (rows.isEmpty()) {
            return out;
        }
        // The equal share is the mean of everyone counted, including those below the minor
        // threshold.
        double equal = (double) total / rows.size();
        // A tie at the top has no foremost player.
        int top = rows.getFirst().getValue();
        // A foremost player needs the full threshold and a strictly higher score than the
        // runner-up.
        boolean clearFirst = top >= fullPoints && (rows.size() == 1 || rows.get(1).getValue() < top);
        for (int i = 0; i < rows.size(); i++) {
            UUID id = rows.get(i).getKey();
            int p = rows.get(i).getValue();
            // Share of all points raised by the whole field.
            double fraction = (double) p / total;
            Tier tier;
            if (p < minorPoints) {
                tier = Tier.PRESENCE;
            } else if (i == 0 && clearFirst) {
                tier = Tier.FOREMOST;
            } else if (p >= fullPoints || p >= equal * fullOfEqual && p >= minorPoints * 2) {
                tier = Tier.FULL;
            } else {
                tier = Tier.MINOR;
            }
            // Taels are the purse split by points among those at or above the minor threshold.
            int taels = tier == Tier.PRESENCE ? presenceTaels
                    : (int) Math.max(1, Math.floor(purse * (p / (double) working)));
            if (tier == Tier.FOREMOST) {
                taels += foremostBonus;
            }
            // Part of the event's prizes this tier receives.
            double prizes = switch (tier) {
                case FOREMOST, FULL -> 1.0;
                case MINOR -> 0.5;
                case PRESENCE -> 0.0;
            };
            out.add(new Share(id, p, fraction, tier, taels, prizes));
        }
        return out;
    }
}
