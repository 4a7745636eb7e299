package com.syrobex.murimcraft.realm.quest;

/** Party arithmetic.
 *
 *  <p><b>Scaling</b> grows a quest's count with the party size: each member
 *  beyond the first adds {@link #SCALE} of the base.
 *
 *  <p><b>Sharing</b> splits a payment among a formed party, with a
 *  {@link #BONUS} premium on top of the total before it is divided.
 */
public final class PartyMath {
    /** Each extra opponent beyond the first. */
    public static final double SCALE = 0.5;
    /** The premium a real group earns over the same bodies scattered. */
    public static final double BONUS = 0.25;

    private PartyMath() {}

    /** How much threat a {@code size}-strong party brings: 1, 1.5, 2, 2.5… */
    public static double scale(int size) {
        // Sizes of zero or less count as one, so the factor never drops below 1; size 3 gives 1 +
        // 0.5 * 2 = 2.
        return 1.0 + SCALE * Math.max(0, size - 1);
    }

    /** A base count grown for its party. At least one. */
    public static int scaled(int base, int party) {
        // Rounds half up, then floors at one; base 3 with a pair gives 3 * 1.5 = 4.5, rounded to
        // 5.
        return Math.max(1, (int) Math.round(base * scale(party)));
    }

    /** One party member's cut, rounded up.
     *
     *  <p>A lone worker keeps the whole payment; a pair each take their half
     *  plus {@link #BONUS} — so 200 becomes 125 each.
     */
    public static int share(int total, int party) {
        // Solo parties, zero and negative totals pass through untouched, with no bonus.
        if (party <= 1 || total <= 0) return total;
        // The bonus is applied before dividing and the result rounds up, so the shares together
        // can exceed the total; 100 among 3 gives ceil(41.67) = 42 each.
        return (int) Math.ceil(total * (1 + BONUS) / party);
    }
}
