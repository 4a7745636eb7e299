package com.syrobex.murimcraft.strategy;

import java.util.Locale;
import java.util.Set;

/** The pure career rules — eligibility, order judgement, orders, automation, legal promotion. */
public final class CareerLogic {
    public enum Difficulty {EASY, MEDIUM, HARD}

    /** The twelve order kinds, each with its difficulty. */
    public enum Kind {
        SCOUT(Difficulty.EASY), SUPPLY(Difficulty.EASY), HOLD(Difficulty.EASY), ESCORT(Difficulty.EASY),
        MOVE(Difficulty.MEDIUM), DEFEND(Difficulty.MEDIUM), PATROL(Difficulty.MEDIUM), ROTATE(Difficulty.MEDIUM),
        ASSAULT(Difficulty.HARD), SACRIFICE(Difficulty.HARD), ABANDON(Difficulty.HARD), SUICIDE_HOLD(Difficulty.HARD);

        private final Difficulty difficulty;

        Kind(Difficulty difficulty) {this.difficulty = difficulty;}

        public Difficulty difficulty() {return difficulty;}
    }

    private CareerLogic() {}

    // ------------------------------------------------------------------ eligibility

    /** Null when the manual may serve the faction; a reason when it may not. */
    public static String eligibility(StrategyRules rules, String employerId, Set<String> alignments) {
        var employer = rules.employer(employerId);
        if (employer == null) return "No such faction.";
        if (alignments.isEmpty()) return "There is no manual to read.";
        // Rejection is checked over every alignment before any acceptance, so one rejected
        // alignment disqualifies the manual even when another is accepted.
        for (String alignment : alignments) {
            if (employer.rejects().contains(alignment))
                return "A " + alignment + " manual cannot serve " + employer.name() + ".";
        }
        // At least one alignment must be accepted; an alignment neither rejected nor accepted does
        // not qualify by itself.
        for (String alignment : alignments) {
            if (employer.accepts().contains(alignment)) return null;
        }
        return "The manual does not allow service with " + employer.name() + ".";
    }

    // ------------------------------------------------------------------ order judgement

    /** A judgement. May the holder issue this order, and does the faction obey it? */
    public record Verdict(boolean mayIssue, boolean obeyed, int chance, String reason) {}

    /**
     * Judge {@code kind} for {@code target}, issued at {@code rankId}. The rank must reach the gate
     * for the order's difficulty. A faction with {@code absolute} obedience always obeys; otherwise
     * easy and medium orders are always obeyed, and hard ones are obeyed with a probability by
     * attitude. {@code salt} makes the roll deterministic per call site.
     */
    public static Verdict judge(StrategyRules rules, StrategyRules.Employer target,
                                String rankId, Kind kind, int salt) {
        if (target == null || kind == null)
            return new Verdict(false, false, 0, "Name the order and the sect.");

        int merit = rules.meritOf(rankId);
        // The gate is looked up by the lower-case difficulty name ("easy", "medium", "hard"), so
        // the rank-gate keys must use those spellings.
        String gate = rules.career().rankGate().get(kind.difficulty.name().toLowerCase(Locale.ROOT));
        // Rank order is compared through merit, so a rank reaches the gate when its merit is at
        // least the gate rank's merit.
        if (merit < rules.meritOf(gate)) {
            return new Verdict(false, false, 0, rankTitle(rankId)
                    + " is below " + rankTitle(gate) + " and cannot issue a "
                    + kind.difficulty.name().toLowerCase(Locale.ROOT) + " order.");
        }

        // Absolute obedience is checked before difficulty, so such a faction obeys hard orders at
        // 100% without a roll.
        if ("absolute".equals(target.obey()))
            return new Verdict(true, true, 100, target.name() + " obeys absolutely.");

        if (kind.difficulty != Difficulty.HARD)
            return new Verdict(true, true, 100, "Easy and medium orders are accepted.");

        int chance = hardChance(rules, target, kind);
        // floorMod keeps the roll in 0..99 even for a negative salt; with chance 0 nothing passes
        // and with chance 100 everything does.
        boolean obeyed = Math.floorMod(salt, 100) < chance;
        String reason = obeyed
                ? "Loyalty " + target.attitude().loyalty() + " holds (" + chance + "%)."
                : refusal(target, kind, chance);
        return new Verdict(true, obeyed, chance, reason);
    }

    /** A rank id rendered as a title. */
    public static String rankTitle(String id) {
        if (id == null || id.isBlank()) return "";
        var out = new StringBuilder();
        // Underscores split words and empty parts are dropped, so "grand__strategist" and
        // "_grand_strategist" both become "Grand Strategist"; only the first letter of each word
        // is changed.
        for (String part : id.split("_")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1));
        }
        return out.toString();
    }

    /** The probability a faction obeys a hard order. */
    public static int hardChance(StrategyRules rules, StrategyRules.Employer target, Kind kind) {
        var ob = rules.obedience();
        var attitude = target.attitude();
        // Autonomy and self-interest count inverted, so higher values lower the chance. For
        // example, loyalty 80 at weight 0.5 gives 40 before the other terms.
        double p = attitude.loyalty() * ob.loyalty()
                + attitude.relations() * ob.relations()
                + (100 - attitude.autonomy()) * ob.autonomy()
                + (100 - attitude.selfInterest()) * ob.selfInterest();
        // Only these three hard kinds take the extra penalty; ASSAULT is hard but is not
        // penalised.
        if (kind == Kind.SACRIFICE || kind == Kind.ABANDON || kind == Kind.SUICIDE_HOLD)
            p -= ob.hardPenalty();
        // Rounding before clamping turns any weighted sum into a whole percent in 0..100.
        return Math.clamp(Math.round(p), 0, 100);
    }

    private static String refusal(StrategyRules.Employer target, Kind kind, int chance) {
        var attitude = target.attitude();
        String order = kind.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        // The first matching trait gives the reason, so high autonomy is reported even when
        // self-interest or loyalty would also explain the refusal.
        if (attitude.autonomy() >= 60)
            return "Autonomy " + attitude.autonomy() + ": they will not " + order + " (" + chance + "%).";
        if (attitude.selfInterest() >= 60)
            return "Self-interest " + attitude.selfInterest() + ": their own land comes first (" + chance + "%).";
        if (attitude.loyalty() < 50)
            return "Loyalty " + attitude.loyalty() + " is too thin (" + chance + "%).";
        return "They negotiate and refuse (" + chance + "%).";
    }

    // ------------------------------------------------------------------ automation

    /**
     * Whether the NPC acts for a seat. A seat with no player always acts; on a player seat the NPC
     * takes over once the leader has been offline past the offline limit, or once no order has been
     * issued for a whole idle period.
     */
    public static boolean npcActs(boolean occupied, boolean online, long minute,
                                  long lastOrder, long lastSeen,
                                  int idleMinutes, int offlineMinutes) {
        if (!occupied) return true;
        // Being offline hands over only after the offline limit; an online leader is taken over
        // only by the idle rule below.
        if (!online && minute - lastSeen >= offlineMinutes) return true;
        return minute - lastOrder >= idleMinutes;
    }

    /** Promotion and dismissal by merit alone; an empty result means dismissal. */
    public static String promote(StrategyRules rules, String role, int merit) {
        // These fallbacks apply only when the career rules omit a key.
        int strategist = rules.career().promoteMerit().getOrDefault("strategist", 40);
        int grand = rules.career().promoteMerit().getOrDefault("grand_strategist", 120);
        int demoteStrategist = rules.career().demoteMerit().getOrDefault("strategist", 20);
        int demoteGrand = rules.career().demoteMerit().getOrDefault("grand_strategist", 80);
        // Dismissal comes first and overrides any role; merit at or below the threshold returns
        // the empty string.
        if (merit <= rules.trends().dismissMerit()) return "";
        // A grand strategist who falls below both demotion bars drops straight to office helper
        // and skips strategist.
        if ("grand_strategist".equals(role) && merit < demoteGrand)
            return merit < demoteStrategist ? "office_helper" : "strategist";
        if ("strategist".equals(role) && merit < demoteStrategist) return "office_helper";
        // Promotion to grand strategist can skip strategist; because demotions are checked first,
        // a demoted seat is never promoted in the same call.
        if (merit >= grand && !"grand_strategist".equals(role)) return "grand_strategist";
        if (merit >= strategist && "office_helper".equals(role)) return "strategist";
        return role;
    }

    /** Map the wire name to an order kind, or {@code null}. */
    public static Kind kind(String name) {
        if (name == null || name.isBlank()) return null;
        // Matching ignores case, so "Suicide_Hold" maps to SUICIDE_HOLD; no space-to-underscore
        // translation is done.
        String k = name.toLowerCase(Locale.ROOT);
        for (Kind kind : Kind.values()) {
            if (kind.name().toLowerCase(Locale.ROOT).equals(k)) return kind;
        }
        return null;
    }

    /** A stable, non-negative hash of two integers for reproducible rolls. */
    public static int mix(int a, int b) {
        // Integer multiplication wraps on overflow, which the mixing relies on; the result depends
        // only on a and b.
        int x = a * 73244475 + b * 668265261;
        x = (x ^ (x >>> 16)) * 0x7feb352d;
        x ^= x >>> 15;
        // Clearing the sign bit keeps the hash in 0..Integer.MAX_VALUE.
        return x & 0x7fffffff;
    }
}
