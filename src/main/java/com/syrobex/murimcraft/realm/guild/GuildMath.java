package com.syrobex.murimcraft.realm.guild;

import com.syrobex.murimcraft.war.route.Pt;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** Pure rules of the merchant guild: what an order costs, the chance a caravan is raided and where,
 *  and how much food to order. Randomness arrives as a seed so results are reproducible. */
public final class GuildMath {

    private GuildMath() {}

    /** No interception on this leg. */
    public static final double NO_RAID = -1.0;

    /** Interceptions fall between these fractions of the leg. */
    static final double RAID_FROM = 0.1;
    static final double RAID_TO = 0.9;

    /** What {@code items} of a good cost, in thousandths of a tael; negative inputs count as zero. */
    public static long costMilli(double price, int items) {
        // Rounds to the nearest thousandth. For example, a price of 2.5 for 3 items gives 7500.
        return Math.round(Math.max(0, price) * Math.max(0, items) * 1000);
    }

    /** The chance a caravan is taken on a leg: road and wild blocks each carry a per-thousand-block
     *  risk, raised in war; each escort cuts it by {@link GuildRules.Raid#escortCut()}, and the
     *  result is capped at {@code max}. */
    public static double raidChance(double roadBlocks, double wildBlocks, boolean atWar,
                                    int escorts, GuildRules.Raid raid) {
        double cover = atWar ? raid.warPerThousand() : 0.0;
        // Each block type's survival is (1 - rate) raised to the number of thousands of blocks.
        // For example, a rate of 0.1 over 2000 road blocks survives 0.81. War adds the same extra
        // rate to both types, and each rate is capped at 1.
        double safe = Math.pow(1.0 - Math.min(1.0, raid.perThousand() + cover),
                        Math.max(0, roadBlocks) / 1000.0)
                * Math.pow(1.0 - Math.min(1.0, raid.wildPerThousand() + cover),
                        Math.max(0, wildBlocks) / 1000.0);
        // With enough escorts the cut falls to zero, which brings the chance to zero.
        double cut = Math.max(0.0, 1.0 - raid.escortCut() * Math.max(0, escorts));
        return Math.clamp((1.0 - safe) * cut, 0.0, raid.max());
    }

    /** Where on the leg the caravan meets raiders, from two draws of the seeded stream: whether it
     *  is taken at all, and where. {@link #NO_RAID} when it passes. */
    public static double raidAt(double chance, long seed) {
        var rng = new SplittableRandom(seed);
        // The same seed always gives the same outcome. A chance of 0 or less never raids, and a
        // chance of 1 or more always does.
        if (rng.nextDouble() >= chance) return NO_RAID;
        // The raid point falls between 0.1 and 0.9 of the leg, so a caravan is never raided at
        // either end.
        return RAID_FROM + rng.nextDouble() * (RAID_TO - RAID_FROM);
    }

    /** Has a caravan that has done fraction {@code after} of its journey reached the raid point?
     *  {@link #NO_RAID} is never reached. */
    public static boolean raidReached(double raidAt, double after) {
        return raidAt >= 0 && after >= raidAt;
    }

    /** How many food items to order: enough to cover {@code foodDays} of the deficit, less stock in
     *  store and rations already on the way, limited by the budget and capped at cargo. Zero while
     *  there is no deficit. */
    public static int foodOrder(long stockMilli, long deficitMilli, long comingRations,
                                int foodDays, long taelsMilli, double foodPrice,
                                int rationsPerItem, int cargoMax) {
        if (deficitMilli <= 0 || foodDays <= 0 || rationsPerItem <= 0 || cargoMax <= 0) return 0;
        // Stock is in thousandths and rations in whole units. For example, a deficit of 2000 over
        // 3 days, less 1000 in stock, less 2 rations coming, gives 3000.
        long wantMilli = deficitMilli * foodDays - stockMilli - comingRations * 1000L;
        if (wantMilli <= 0) return 0;
        long perItemMilli = rationsPerItem * 1000L;
        // A part item rounds up to a whole one. For example, 3000 wanted at 2000 per item gives 2
        // items.
        long items = (wantMilli + perItemMilli - 1) / perItemMilli; // round up
        long priceMilli = costMilli(foodPrice, 1);
        // A free or negative price lifts the budget limit entirely; a negative treasury buys
        // nothing.
        if (priceMilli > 0) items = Math.min(items, Math.max(0, taelsMilli) / priceMilli);
        return (int) Math.max(0, Math.min(items, cargoMax));
    }

    /** Thins a route to points at least {@code reportEvery} apart, always keeping both ends. */
    public static List<Pt> thin(List<Pt> pts, double reportEvery) {
        List<Pt> out = new ArrayList<>();
        if (pts.isEmpty()) return out;
        out.add(pts.get(0));
        // The last point is skipped here because it is always added after the loop.
        for (int i = 1; i < pts.size() - 1; i++) {
            Pt last = out.get(out.size() - 1), p = pts.get(i);
            if (Math.hypot(p.x() - last.x(), p.z() - last.z()) >= reportEvery) out.add(p);
        }
        // A one-point route comes back as that single point, not duplicated.
        if (pts.size() > 1) {
            Pt end = pts.get(pts.size() - 1);
            Pt last = out.get(out.size() - 1);
            // A kept point within half a step of the end is dropped in favour of the end itself.
            if (out.size() > 1
                    && Math.hypot(end.x() - last.x(), end.z() - last.z()) < reportEvery / 2) {
                out.remove(out.size() - 1);
            }
            out.add(end);
        }
        return out;
    }
}
