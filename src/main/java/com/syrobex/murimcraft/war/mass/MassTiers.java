package com.syrobex.murimcraft.war.mass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure tier policy: decides from viewer proximity which squads are promoted
 * (and which of those are ACTIVE), under a budget counted in figures rather
 * than squads. A {@code cap} of 0 or less promotes nothing.
 */
public final class MassTiers {
    private MassTiers() {}

    public static final double NEAR = 40;   // promote within this distance
    public static final double FAR = 52;    // incumbents kept out to here: 12 blocks of hysteresis
    public static final double INCUMBENT = 8;           // sort bonus for already-promoted squads
    public static final double ACTIVE_NEAR = 24;        // default active radius
    public static final double ACTIVE_FAR = 32;         // default radius that keeps an active squad active
    public static final int ACTIVE_EACH = 2;            // nearest squads considered per viewer and lead
    public static final int DWELL = 60;                 // grace ticks
    public static final int LEAD_TICKS = 40;            // ticks of viewer velocity extrapolated

    /** One squad as the policy sees it. {@code radius} is its footprint radius;
     * {@code incumbent}/{@code since} tell whether it is already promoted and
     * since which tick. */
    public record Squad(int id, double x, double z, double radius,
                        int figures, boolean incumbent, long since) {}

    /** One camera, with its horizontal velocity (blocks/tick) for heading lead. */
    public record Viewer(double x, double z, double vx, double vz) {}

    /**
     * Horizontal distance from the viewer, extrapolated {@code lead} ticks
     * along its velocity, to the edge of the squad's footprint (0 inside it).
     */
    public static double distance(Squad s, Viewer v, int lead) {
        // The viewer position is extrapolated first, so with lead 40 and vx 0.5 the camera counts
        // as 20 blocks further along x.
        double dx = s.x() - (v.x() + v.vx() * lead);
        double dz = s.z() - (v.z() + v.vz() * lead);
        // Distance is measured to the footprint edge and clamped, so a squad of radius 10 whose
        // centre is 6 away reads 0, not -4.
        return Math.max(0, Math.hypot(dx, dz) - s.radius());
    }

    /**
     * The promoted set for {@code viewers} under a total {@code cap} of
     * figures. Returns squad ids.
     */
    public static Set<Integer> choose(List<Squad> squads, List<Viewer> viewers,
                                      int cap, long now) {
        Set<Integer> chosen = new HashSet<>();
        // A cap of 0 or less, no squads or no viewers all give an empty set, never null.
        if (cap <= 0 || squads.isEmpty() || viewers.isEmpty()) return chosen;
        // Each viewer's candidate squads, best first. Built once; promotion
        // below interleaves across viewers under one budget.
        List<List<Squad>> subsets = new ArrayList<>();
        for (Viewer v : viewers) {
            List<Squad> s = new ArrayList<>();
            for (Squad sq : squads) {
                // Membership is judged from the current position; the lead test below only widens
                // it for fresh squads.
                double d = distance(sq, v, 0);
                // Inside NEAR always qualifies; incumbents stay out to FAR or
                // while within DWELL of promotion; fresh squads also qualify
                // when the lead-predicted viewer would be inside NEAR.
                boolean keep =
                        d <= NEAR
                        || sq.incumbent() && (d <= FAR || now - sq.since() < DWELL)
                        || !sq.incumbent() && distance(sq, v, LEAD_TICKS) <= NEAR;
                // A squad near several viewers lands in several lists; the chosen set keeps its
                // figures from being counted twice.
                if (keep) s.add(sq);
            }
            // An incumbent outscores a fresh squad by INCUMBENT.
            s.sort(Comparator
                    .<Squad>comparingDouble(sq ->
                            distance(sq, v, 0) - (sq.incumbent() ? INCUMBENT : 0))
                    .thenComparingInt(Squad::id));
            // Lists are indexed like viewers, and cursor and done below rely on that.
            subsets.add(s);
        }
        // Fair promotion: every viewer's first affordable squad lands before
        // any viewer's second.
        int used = 0;
        // Per-viewer read position into its list; it only moves forward, so each squad is tried at
        // most once per viewer.
        int[] cursor = new int[viewers.size()];
        boolean[] done = new boolean[viewers.size()];
        // Counts viewers whose lists are not exhausted; the loop below ends when it reaches 0.
        int live = viewers.size();
        for (int i = 0; i < viewers.size(); i++) {
            List<Squad> mine = subsets.get(i);
            boolean fed = false;
            // A viewer already served by another viewer's pick gets no first pick of its own.
            for (Squad sq : mine) if (chosen.contains(sq.id())) fed = true;
            if (fed) continue;
            for (Squad sq : mine) {
                // An unaffordable squad is skipped rather than ending the scan, so a smaller squad
                // further down can still fit.
                if (used + sq.figures() > cap) continue;
                chosen.add(sq.id());
                used += sq.figures();
                break;
            }
        }
        // Then round-robin over viewers until every list is exhausted.
        while (live > 0) {
            for (int i = 0; i < viewers.size(); i++) {
                if (done[i]) continue;
                List<Squad> mine = subsets.get(i);
                Squad pick = null;
                while (cursor[i] < mine.size()) {
                    Squad sq = mine.get(cursor[i]++);
                    if (chosen.contains(sq.id())) continue;
                    // With cap 10 and 8 used, a 3-figure squad is passed over while a 2-figure one
                    // after it still fits.
                    if (used + sq.figures() > cap) continue;
                    pick = sq;
                    break;
                }
                // A viewer is marked done once its cursor reaches the end of its list.
                if (pick == null) {
                    done[i] = true;
                    live--;
                } else {
                    chosen.add(pick.id());
                    used += pick.figures();
                }
            }
        }
        return chosen;
    }

    /**
     * The active set with the default {@link #ACTIVE_NEAR}/{@link #ACTIVE_FAR} radii.
     */
    public static Set<Integer> active(List<Squad> squads, Set<Integer> puppets,
                                      List<Viewer> viewers,
                                      Set<Integer> wasActive,
                                      Map<Integer, Long> nearSince, long now) {
        return active(squads, puppets, viewers, wasActive, nearSince, now,
                ACTIVE_NEAR, ACTIVE_FAR);
    }

    /**
     * The active set: per viewer, the {@link #ACTIVE_EACH} nearest squads at
     * the current and the lead-predicted position become active when they are
     * puppets within {@code activeNear}. A previously active puppet stays
     * active while it was among the nearest within {@link #DWELL} ticks and
     * some viewer is within {@code activeFar}. Records in {@code nearSince}
     * when each squad was last among a viewer's nearest.
     */
    public static Set<Integer> active(List<Squad> squads, Set<Integer> puppets,
                                      List<Viewer> viewers,
                                      Set<Integer> wasActive,
                                      Map<Integer, Long> nearSince, long now,
                                      double activeNear,
                                      double activeFar) {
        Set<Integer> chosen = new HashSet<>();
        if (squads.isEmpty() || viewers.isEmpty()) return chosen;
        for (Viewer v : viewers) {
            // Each viewer ranks twice, at its current and its lead-predicted position, so a fast
            // camera activates squads ahead of it.
            for (int lead : new int[] {0, LEAD_TICKS}) {
                List<Squad> ranked = new ArrayList<>(squads);
                ranked.sort(Comparator
                        .<Squad>comparingDouble(s -> distance(s, v, lead))
                        .thenComparingInt(Squad::id));
                // Ranking covers all squads, promoted or not; ACTIVE_EACH is applied before the
                // puppet filter, so a nearer non-puppet uses up a slot.
                for (int i = 0; i < Math.min(ACTIVE_EACH, ranked.size()); i++) {
                    Squad s = ranked.get(i);
                    // Only the current position refreshes nearSince; a lead-only near squad gets
                    // no dwell credit.
                    if (lead == 0) nearSince.put(s.id(), now);
                    if (!puppets.contains(s.id())) continue;
                    if (distance(s, v, lead) <= activeNear) chosen.add(s.id());
                }
            }
        }
        // Previously active puppets that were recently near stay active
        // inside the wider radius.
        for (Squad s : squads) {
            if (chosen.contains(s.id()) || !wasActive.contains(s.id())
                    || !puppets.contains(s.id())) continue;
            Long near = nearSince.get(s.id());
            // With DWELL 60, a squad last near at tick 100 can stay active through tick 159 only.
            if (near == null || now - near >= DWELL) continue;
            for (Viewer v : viewers) {
                // The hold radius uses the current viewer position only, without lead.
                if (distance(s, v, 0) <= activeFar) {
                    chosen.add(s.id());
                    break;
                }
            }
        }
        return chosen;
    }
}
