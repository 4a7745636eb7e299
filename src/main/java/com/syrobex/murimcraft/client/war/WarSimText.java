/*
 * Turns the war simulator's breakdown keys, unit mixes, commander trait ids and money values into
 * tooltip text. label maps each key to a fixed phrase and otherwise falls back to WarFormat.words
 * on the text after the first dot. breakdown uses label and tenths to build one title line plus
 * one indented line per factor. mix and mixTip describe a formation's composition from a UnitSim,
 * with SHORT as the one shared table. Every member is static, and the class keeps no state between
 * calls.
 */
package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarIntelSync;

import java.util.ArrayList;
import java.util.List;

/** Human names for the simulator's breakdown keys and unit kinds, and the plain-English
 *  tooltips that make the odds readable. */
final class WarSimText {

    /**
     * Private so the class cannot be instantiated; it is only a holder for static helpers.
     */
    private WarSimText() {}

    /** The phrase behind one breakdown key. Unknown keys fall back to the words after the
     *  first dot (or the whole key when it has none). */
    static String label(String key) {
        // A string switch, so a null key throws a NullPointerException rather than reaching the
        // fallback.
        return switch (key) {
            // ---- morale chain ----
            case "morale.base_cult" -> "Base (Cult doctrine: no retreat)";
            case "morale.base_alliance" -> "Base (Alliance doctrine)";
            case "morale.base_unorthodox" -> "Base (unorthodox raiders)";
            case "morale.commander" -> "Commander leads";
            case "morale.inspiring" -> "Commander is Inspiring";
            case "morale.leaderless" -> "Leaderless";
            case "morale.supply" -> "Supply";
            case "morale.fatigue" -> "Fatigue";
            case "morale.exhaustion" -> "War exhaustion";
            case "morale.home" -> "Defending home ground";
            case "morale.cohesion" -> "Cohesion: allies on the cell";
            case "morale.momentum" -> "Recent battles";
            case "morale.unpaid" -> "Unpaid (treasury empty)";
            case "morale.hungry" -> "Hungry (granary empty)";
            case "morale.banner_authority" -> "Tai'e raised by your ruler";
            case "morale.banner_terror" -> "Fentian's dread on the field";
            // ---- supply chain ----
            case "supply.base" -> "Full supply";
            case "supply.no_depot" -> "No depot left";
            case "supply.distance" -> "Distance from depot";
            case "supply.cut" -> "Road cut by an enemy army";
            case "supply.caravan" -> "Caravan on the road";
            case "supply.forage_plains" -> "Foraging: plains";
            case "supply.forage_hills" -> "Foraging: hills";
            case "supply.forage_water" -> "Foraging: river and coast";
            case "supply.starving" -> "Granary empty";
            // ---- power chain ----
            case "power.base" -> "Soldiers \u00d7 kind \u00d7 realm";
            case "power.matchup_terrain" -> "Matchups and terrain";
            case "power.morale" -> "Morale";
            case "power.supply" -> "Supply";
            case "power.fatigue" -> "Fatigue";
            case "power.gear" -> "Forge equipment";
            case "power.wounds" -> "Wounded (half their missing health)";
            case "power.commander" -> "Commander (realm)";
            case "power.leaderless" -> "Leaderless";
            case "power.aggressive" -> "Aggressive commander";
            case "power.cautious" -> "Cautious commander";
            case "power.cohesion" -> "Cohesion";
            case "power.defend_forest" -> "Defending in forest";
            case "power.defend_hills" -> "Defending on hills";
            case "power.fortified" -> "Walls (siege engines reduce it)";
            case "power.river_crossing" -> "Attacking across water";
            case "power.banner_authority" -> "Tai'e raised by your ruler";
            case "power.banner_terror" -> "Fentian's dread on the field";
            case "power.routed" -> "Routed";
            // ---- fatigue chain ----
            case "fatigue.now" -> "Now";
            case "fatigue.march" -> "Each cell marched";
            case "fatigue.battle" -> "Each battle minute";
            case "fatigue.rest_home" -> "Each minute resting at home";
            case "fatigue.rest_field" -> "Each minute resting in the field";
            // ---- exhaustion chain ----
            case "exhaustion.time" -> "Time behind on score";
            case "exhaustion.losses" -> "Losses";
            case "exhaustion.starving" -> "Hunger";
            case "exhaustion.unpaid" -> "Unpaid troops";
            case "exhaustion.commander" -> "Commanders fallen";
            case "exhaustion.routs" -> "Routs";
            // ---- money ----
            case "income.seat" -> "Seat";
            case "income.lands" -> "Held fronts";
            case "income.settlements" -> "Settlements (strategy ledger)";
            case "income.occupied" -> "Cells occupied by the enemy pay nothing";
            case "upkeep.commander" -> "Commanders";
            case "upkeep.quartermaster" -> "Quartermaster";
            // ---- food ----
            case "food.seat" -> "Seat granary";
            case "food.lands" -> "Held fronts";
            case "food.settlements" -> "Settlements";
            case "food.caravans" -> "Caravans on the road";
            default -> {
                // Only the first dot splits the key: "supply.extra_thing" gives
                // words("extra_thing"), "a.b.c" gives words("b.c"), and a dotless "plain" is
                // passed whole.
                int dot = key.indexOf('.');
                yield WarFormat.words(dot < 0 ? key : key.substring(dot + 1));
            }
        };
    }

    /** A breakdown as tooltip lines: the total, then each factor with its signed contribution. */
    static List<String> breakdown(String title, String total, List<WarIntelSync.Factor> factors,
                                       boolean percentAfterBase) {
        List<String> out = new ArrayList<>();
        out.add(title + " " + total);
        for (int i = 0; i < factors.size(); i++) {
            WarIntelSync.Factor f = factors.get(i);
            // Only the first factor can be treated as a base, and only if its key has "base" right
            // after a dot (such as "morale.base_cult" or "supply.base") or is "fatigue.now".
            boolean base = i == 0 && (f.key().contains(".base") || f.key().equals("fatigue.now"));
            String value;
            // "power.base" is always shown in tenths, in any position and in either mode: 278
            // becomes "27.8".
            if (f.key().equals("power.base")) {
                value = tenths(f.value());
            } else if (base && !percentAfterBase) {
                value = Integer.toString(f.value());
            } else {
                // Every other factor shows as a signed change, with zero getting "+" and negatives
                // using the true minus sign on the absolute value. In percent mode the base is
                // also signed, so -5 becomes "−5%".
                value = (f.value() >= 0 ? "+" : "\u2212") + Math.abs(f.value())
                        + (percentAfterBase ? "%" : "");
            }
            // The two-space indent sets each factor under the title line.
            out.add("  " + label(f.key()) + "  " + value);
        }
        return out;
    }

    /** Tenths of a unit as a one-decimal number: 278 → "27.8"; any negative → "?". */
    static String tenths(int v) {
        // Negatives are rejected because % on a negative value keeps the sign, so -5 would
        // otherwise print as "0.-5".
        if (v < 0) return "?";
        // Integer division splits the value into whole and tenth parts: 5 gives "0.5" and 278
        // gives 27 and 8.
        return (v / 10) + "." + (v % 10);
    }

    /** One-letter kind names, indexed by unit type ordinal. */
    static final String[] SHORT = {"I", "A", "C", "S", "E"};

    /** "I8 A4 S2" for a formation, "?" for an unknown host, a dash when no kind is present. */
    static String mix(WarIntelSync.UnitSim sim) {
        // An empty type list marks a host whose make-up is unknown, which is a different case from
        // one whose counts are all zero.
        if (sim.types().isEmpty()) return "?";
        StringBuilder b = new StringBuilder();
        // The loop runs in UnitType declaration order and indexes SHORT by ordinal, so SHORT needs
        // a letter for every UnitType constant.
        for (UnitType t : UnitType.values()) {
            int n = sim.type(t);
            if (n > 0) {
                if (!b.isEmpty()) b.append(' ');
                b.append(SHORT[t.ordinal()]).append(n);
            }
        }
        // Kinds were listed but none had a positive count, so an em dash is shown instead of an
        // empty string.
        return b.isEmpty() ? "\u2014" : b.toString();
    }

    /** The composition breakdown for a formation tooltip: each kind's count and a matchup primer.
     *  Losses and doctrine appear only when the host is known; otherwise a note says what stays hidden. */
    static List<String> mixTip(WarIntelSync.UnitSim sim, boolean known) {
        java.util.List<String> tip = new java.util.ArrayList<>();
        tip.add("Composition");
        for (UnitType t : UnitType.values()) {
            int n = sim.type(t);
            // Unlike mix, zero counts are listed here too; only negative counts are skipped.
            if (n >= 0) {
                String line = "  " + WarFormat.words(t.id()) + ": " + WarFormat.count(n);
                // Losses are added only for a known host and only when at least one soldier of
                // that kind was lost.
                if (known && sim.lost(t) > 0)
                    line += " (lost " + WarFormat.count(sim.lost(t)) + ")";
                tip.add(line);
            }
        }
        // The matchup primer is added whether or not the host is known.
        tip.add("Spears (infantry) beat horse, horse rides down archers and engines, archers shred infantry,");
        tip.add("engines break walls, cultivator elites are worth several soldiers each.");
        // The doctrine line needs a known host and a non-empty doctrine. The establishment, raised
        // and deserted figures are added only when the establishment is above zero.
        if (known && !sim.doctrine().isEmpty())
            tip.add("Doctrine: " + WarFormat.words(sim.doctrine())
                    + (sim.establishment() > 0 ? ", establishment " + WarFormat.count(sim.establishment())
                    + " (raised " + WarFormat.count(sim.raised()) + ", deserted "
                    + WarFormat.count(sim.deserted()) + ")" : ""));
        // For an unknown host this closing note takes the place of the losses and doctrine lines.
        if (!known) tip.add("Your scouts count heads by kind; quality, morale and supply stay hidden.");
        return tip;
    }

    /** A commander trait id as a short readable phrase with its straight effect. */
    static String trait(String id) {
        return switch (id) {
            // Fixed phrases are kept only for the six known traits; any other id falls back to
            // WarFormat.words.
            case "aggressive" -> "Aggressive: +12% strength, 10% more losses, more likely to fall";
            case "cautious" -> "Cautious: \u22128% strength, 15% fewer losses, holds 5 morale longer";
            case "siege_master" -> "Siege Master: engines \u00d71.6, enemy walls halved again";
            case "cavalry_lord" -> "Cavalry Lord: cavalry \u00d71.3, marches faster";
            case "quartermaster" -> "Quartermaster: supply falls half as fast, upkeep \u221215%";
            case "inspiring" -> "Inspiring: +8 morale, rallies faster";
            default -> WarFormat.words(id);
        };
    }

    /** A money estimate for the tooltip: whole points, or "?" when unknown. */
    static String money(long milli) {
        // -1 is the marker for an unknown estimate; any other value is counted in thousandths of a
        // point.
        if (milli == -1) return "?";
        // Long division truncates toward zero, so 12999 shows as 12 and -2500 as -2.
        return WarFormat.count(milli / 1000);
    }

    /** Sum of the factor values. */
    static int sum(java.util.List<WarIntelSync.Factor> factors) {
        // An empty list sums to 0, and the values are added as a plain int.
        int v = 0;
        for (WarIntelSync.Factor f : factors) v += f.value();
        return v;
    }
}
