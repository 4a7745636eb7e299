/*
 * Builds a multi-line report from a WarState and the WarRules. The report starts with two header
 * lines, then gives one block per war in list order, then the truces. Each war block shows the
 * clamped score, the raw score parts with their caps, exhaustion, sect power and the verdict of
 * OfflineDestruction.check.
 */
package com.syrobex.murimcraft.war;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Renders one {@link WarState} into a status text.
 *
 * <p>It reads state and returns a string; world facts are passed in as a
 * number and a flag.
 */
public final class WarStatusText {

    private WarStatusText() {}

    /**
     * Format every declared war, each truce still running, the battle size,
     * and whether offline-sect destruction is allowed and why.
     *
     * <p>{@code battleSize} is the number of fighters per side.
     * {@code offlineToggle} is the operator toggle. Whatever the toggle, a war
     * whose casus belli is not {@code EXTERMINATION} can never destroy a sect.
     */
    public static String format(WarState state, WarRules rules, int battleSize, boolean offlineToggle) {
        // The two header lines come first, whatever the state.
        StringBuilder out = new StringBuilder();
        out.append("Battle size: ").append(battleSize).append(" per side\n");
        out.append("Offline sect destruction: ").append(offlineToggle ? "allowed" : "disabled");
        out.append(" (defender power x ").append(trim(rules.offlineDestructionScale())).append(")\n");

        // An empty war list still goes on to the truce section.
        if (state.wars().isEmpty()) {
            out.append("No wars.\n");
        }
        for (WarState.War war : state.wars()) {
            append(out, state, war, rules, offlineToggle);
        }
        if (state.truceMinutes().isEmpty()) {
            out.append("Truces: none\n");
        } else {
            out.append("Truces:\n");
            // A TreeSet sorts the pair keys, so the truces are listed in a stable order even
            // though the stored map's iteration order is unspecified.
            for (String pair : new TreeSet<>(state.truceMinutes().keySet())) {
                out.append("  ").append(pair).append(" ").append(state.truceMinutes().get(pair)).append(" min\n");
            }
        }
        return out.toString();
    }

    private static void append(StringBuilder out, WarState state, WarState.War war,
                               WarRules rules, boolean offlineToggle) {
        // When the rules have no entry for this war size, size is null. The target, goal and
        // commander details are then left out, and destruction counts as not allowed.
        WarRules.SizeRule size = rules.size(war.size());
        out.append("War ").append(war.id()).append("  ").append(WarMath.endName(war.end())).append('\n');
        out.append("  ").append(war.attacker()).append(" vs ").append(war.defender()).append('\n');
        out.append("  size ").append(name(war.size()));
        if (size != null) {
            out.append("  target ").append(size.minHours()).append('-').append(size.maxHours()).append(" h");
            out.append("  goal sites ").append(size.goalSites());
            out.append("  commander ").append(size.minRank()).append('+');
        }
        out.append("  casus ").append(name(war.casus())).append('\n');

        // Splits the elapsed minutes into hours and minutes. For example, 135 gives "2 h 15 m".
        int hours = war.elapsedMinutes() / 60;
        int minutes = war.elapsedMinutes() % 60;
        out.append("  elapsed ").append(hours).append(" h ").append(minutes).append(" m\n");
        // The score shown here is clamped by the rules, while the part lines below show the raw,
        // unclamped parts.
        out.append("  score ").append(Milli.signed(war.score(rules)));
        out.append("  (range ").append(Milli.format(rules.scoreMinMilli()));
        out.append(" to ").append(Milli.format(rules.scoreMaxMilli())).append(")\n");

        WarState.ScoreParts parts = war.parts();
        // sites and captains are passed a cap of 0, so their lines show no cap.
        line(out, "battles", parts.battles(), rules.battleCapMilli());
        line(out, "sites", parts.sites(), 0L);
        line(out, "caravans", parts.caravans(), rules.caravanCapMilli());
        line(out, "missions", parts.missions(), rules.missionCapMilli());
        line(out, "captains", parts.captains(), 0L);
        line(out, "goal", parts.goal(), rules.goalCapMilli());

        out.append("  exhaustion attacker ").append(Milli.format(war.attackerExhaustionMilli()));
        out.append("  defender ").append(Milli.format(war.defenderExhaustionMilli()));
        out.append("  (cap ").append(rules.exhaustionCap()).append(")\n");
        out.append("  goal held: ").append(war.goalHeld() ? "yes" : "no").append('\n');
        if (!war.peaceNote().isEmpty()) {
            out.append("  peace: ").append(war.peaceNote()).append('\n');
        }

        double defender = state.powerOf(war.defender(), rules.defaultSectPower());
        double attacker = state.powerOf(war.attacker(), rules.defaultSectPower());
        // All three must hold: a size rule exists, it allows destruction, and the casus belli is
        // EXTERMINATION.
        boolean destruction = size != null
                && size.destructionAllowed()
                && war.casus() == CasusBelli.EXTERMINATION;
        OfflineDestruction.Verdict verdict = OfflineDestruction.check(
                offlineToggle, destruction, true, attacker, defender, rules.offlineDestructionScale());
        out.append("  offline destruction: ").append(verdict.reason()).append('\n');
        out.append("  power attacker ").append(trim(attacker))
                .append("  defender ").append(trim(defender)).append('\n');
    }

    private static void line(StringBuilder out, String label, long value, long cap) {
        out.append("  ").append(label).append(' ').append(Milli.signed(value));
        // A cap is shown, with a ± sign, only when it is above zero.
        if (cap > 0L) out.append("  cap \u00b1").append(Milli.format(cap));
        out.append('\n');
    }

    private static String name(Enum<?> value) {
        // Locale.ROOT keeps the lowercasing the same under any default locale, such as one with
        // Turkish casing rules.
        return value.name().toLowerCase(Locale.ROOT);
    }

    private static String trim(double value) {
        // Whole numbers print without a decimal and others print with one decimal. For example,
        // 4.0 gives "4" and 2.5 gives "2.5".
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }
}
