package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.war.UnitType;

import java.util.Map;

/**
 * The garrison's upkeep and its effect on morale.
 *
 * Wages are charged only for the share of men above the target complement; food is
 * charged for every man.
 */
public final class GarrisonUpkeep {
  private GarrisonUpkeep() {}

  /** What a season's standing force costs. */
  public record Bill(long taelsMilli, long foodMilli, int men, int extra) {
    public static final Bill NONE = new Bill(0, 0, 0, 0);
  }

  /** What a season's pay — or its lack — did to morale and numbers. */
  public record After(int morale, int deserters) {}

  /** The bill over a standing body against the complement it is judged by. */
  public static Bill bill(final Map<String, Integer> kinds, final Map<String, Integer> target, final GarrisonRules r) {
    // Unknown unit ids and non-positive counts are left out of both the head count and the bill.
    // The complement, however, sums every target entry whatever its id.
    int men = 0, complement = 0;
    double pay = 0, food = 0;
    for (final var e : kinds.entrySet()) {
      final int n = Math.max(0, e.getValue());
      final UnitType t = UnitType.byId(e.getKey());
      if (n == 0 || t == null) continue;
      men += n;
      pay += n * t.upkeep;
      food += n * t.food;
    }
    for (final int n : target.values()) complement += Math.max(0, n);
    final int extra = Math.max(0, men - complement);
    // Leaving here before the division keeps extra / men from dividing by zero.
    if (men == 0) return Bill.NONE;
    // Wages are scaled by the share of men above the complement. For example, 30 men at 60 pay
    // against a complement of 20, with a wage scale of 0.5, give 60 × 0.5 × 10/30 = 10 taels,
    // stored as 10000.
    return new Bill(Math.round(pay * r.wageScale() * extra / men * 1000),
      Math.round(food * r.foodScale() * 1000), men, extra);
  }

  /** A season later: paid, morale drifts back up; unpaid, it drops, and below the threshold men desert. */
  public static After after(final int morale, final int men, final double share, final GarrisonRules r) {
    // Any share of zero or less counts as paid, and morale is capped at MAX_MORALE.
    if (share <= 0) return new After(Math.min(GarrisonRules.MAX_MORALE, morale + r.moraleDrift()), 0);
    final int now = Math.max(0, morale - r.unpaidMorale());
    // Desertion is checked against the morale after the drop, so one unpaid season can push it
    // below the threshold.
    return new After(now, now < r.desertBelow() ? RealmArmies.deserters(men, share, r.desertPercent()) : 0);
  }

  /** Two forces that merge become one: their morale is averaged, weighted by men. */
  public static int merged(final int moraleA, final int menA, final int moraleB, final int menB) {
    final int n = Math.max(0, menA) + Math.max(0, menB);
    // Two empty forces merge at full morale.
    if (n == 0) return GarrisonRules.MAX_MORALE;
    // Negative head counts weigh as zero. For example, 80 with 10 men and 40 with 30 men give (800
    // + 1200) / 40 = 50.
    return (int) Math.round(((double) moraleA * Math.max(0, menA) + (double) moraleB * Math.max(0, menB)) / n);
  }
}
