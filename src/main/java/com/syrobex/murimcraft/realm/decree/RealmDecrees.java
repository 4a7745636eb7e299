package com.syrobex.murimcraft.realm.decree;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmArmies;
import com.syrobex.murimcraft.realm.RealmEconomy;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmRules;
import com.syrobex.murimcraft.realm.Treasury;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public final class RealmDecrees {

    private RealmDecrees() {}

    public enum Result { OK, NO_REALM, UNKNOWN, BUSY, NO_TAELS, NO_MERIT, RANK, REJECTED, NONE,
            PENDING, COUNCIL_BUSY }

    /** A council's verdict on a great decree. PENDING leaves it to a later vote; BUSY means the
     *  council cannot take it up now. */
    public enum Review { APPROVED, REJECTED, PENDING, BUSY }

    /** An issuer's merit balance. */
    public interface Merit {
        int balance();

        boolean spend(int amount);
    }

    /** Who decrees: a player, or the steward acting alone (no player and no merit). */
    public record Issuer(String name, UUID player, Merit merit) {

        public static final Issuer STEWARD = new Issuer("", null, null);

        public boolean steward() { return player == null; }
    }

    /** A faction's assembly, passing on a great decree. Left alone it passes everything. */
    @FunctionalInterface
    public interface Council {
        boolean approves(RealmLedger ledger, String faction, DecreeRules.Decree decree,
                         Issuer issuer, long day);

        /** The richer verdict: APPROVED or REJECTED by default, from {@link #approves}. */
        default Review review(RealmLedger ledger, String faction, DecreeRules.Decree decree,
                              Issuer issuer, long day) {
            return approves(ledger, faction, decree, issuer, day) ? Review.APPROVED
                    : Review.REJECTED;
        }
    }

    public static final Council NO_COUNCIL = (ledger, faction, decree, issuer, day) -> true;

    private static Council council = NO_COUNCIL;

    /** Installs the council great decrees wait on; null restores {@link #NO_COUNCIL}. */
    public static void council(Council c) { council = c == null ? NO_COUNCIL : c; }

    public static Council council() { return council; }

    /** The decree standing over a faction right now, if any. */
    public static Optional<DecreeRules.Decree> inForce(RealmLedger ledger, String faction) {
        return ledger.decree(faction)
                .flatMap(a -> DecreeRules.of(faction).decree(a.id()));
    }

    /** The standing decree's effects; NONE when no decree stands or its id is no longer known. */
    public static DecreeRules.Effects effects(RealmLedger ledger, String faction) {
        return inForce(ledger, faction).map(DecreeRules.Decree::effects)
                .orElse(DecreeRules.Effects.NONE);
    }

    /** What a decree costs in taels, in thousandths: the steward's rate when the issuer has no
     *  merit, the player's rate otherwise. */
    public static long priceMilli(DecreeRules.Decree d, Issuer issuer, DecreeRules rules) {
        return issuer.merit() == null
                ? DecreeMath.stewardTaelsMilli(d, rules.meritTaels())
                : DecreeMath.playerTaelsMilli(d);
    }

    /** Issues a decree, paid from the faction's treasury and the issuer's merit. A great decree
     *  first goes before the council, which may reject it, leave it pending or be busy. */
    public static Result decree(RealmLedger ledger, String faction, String id, Issuer issuer,
                                long today) {
        // Checks run cheapest first and before any spending: realm, known id, no standing decree,
        // taels, then merit. A failure here leaves treasury and merit untouched.
        if (RealmFactions.get(faction).isEmpty()) return Result.NO_REALM;
        DecreeRules rules = DecreeRules.of(faction);
        DecreeRules.Decree d = rules.decree(id).orElse(null);
        if (d == null) return Result.UNKNOWN;
        // Only one decree may stand per faction at a time; a new one waits until the current one
        // lapses or is lifted.
        if (ledger.decree(faction).isPresent()) return Result.BUSY;
        RealmRules realm = RealmFactions.rules(faction);
        Treasury t = ledger.treasury(faction, realm);
        long taels = priceMilli(d, issuer, rules);
        if (t.taelsMilli() < taels) return Result.NO_TAELS;
        // An issuer without merit, such as the steward, is charged no merit, so merit stays zero
        // and both merit checks are skipped.
        int merit = issuer.merit() == null ? 0 : d.merit();
        if (merit > 0 && issuer.merit().balance() < merit) return Result.NO_MERIT;
        // The council is asked only after the cost checks pass, so a rejected, pending or busy
        // verdict never charges anything. APPROVED falls through to payment.
        if (d.major()) switch (council.review(ledger, faction, d, issuer, today)) {
            case REJECTED -> { return Result.REJECTED; }
            case PENDING -> { return Result.PENDING; }
            case BUSY -> { return Result.COUNCIL_BUSY; }
            default -> { }
        }
        // Merit is spent before taels. If the treasury spend then fails, the merit already spent
        // is not given back.
        if (merit > 0 && !issuer.merit().spend(merit)) return Result.NO_MERIT;
        if (!t.spendTaels(taels)) return Result.NO_TAELS;
        // The steward is stored with an empty player string, because its player is null.
        ActiveDecree a = new ActiveDecree(d.id(), who(issuer, rules),
                issuer.player() == null ? "" : issuer.player().toString(), today,
                DecreeMath.endsAfter(today, d.days()), taels, merit);
        ledger.setDecree(faction, a);
        ledger.note("Day " + today + ": " + a.issuer() + " decreed " + d.name() + " for the "
                + Realm.factionName(faction) + ", " + d.days()
                + (d.days() == 1 ? " day" : " days") + " (" + price(taels, merit)
                + "): " + describe(d.effects()) + ".");
        return Result.OK;
    }

    /** Lifts the standing decree early, on whoever's order; nothing is refunded. */
    public static Result lift(RealmLedger ledger, String faction, String by) {
        Optional<ActiveDecree> a = ledger.decree(faction);
        if (a.isEmpty()) return Result.NONE;
        ledger.setDecree(faction, null);
        ledger.note(by + " lifted the decree " + name(faction, a.get().id()) + " of the "
                + Realm.factionName(faction) + " early.");
        return Result.OK;
    }

    /** Clears the standing decree once it has {@link DecreeMath#lapses lapsed}, noting it in the
     *  ledger; returns whether one ended. */
    public static boolean endOfDay(RealmLedger ledger, String faction, long day) {
        Optional<ActiveDecree> a = ledger.decree(faction);
        // A decree stays in force until DecreeMath.lapses says its end day has passed; the day it
        // ends on is still a live day.
        if (a.isEmpty() || !DecreeMath.lapses(a.get().endsAfter(), day)) return false;
        ledger.setDecree(faction, null);
        ledger.note("Day " + day + ": the decree " + name(faction, a.get().id())
                + " of the " + Realm.factionName(faction) + " has run its course.");
        return true;
    }

    /** How many days the standing decree has left, or nothing when none stands. */
    public static String dayNote(RealmLedger ledger, String faction, long day) {
        return ledger.decree(faction).map(a -> {
            long left = a.daysLeft(day);
            // A count of zero means today is the decree's last day, not that it has already ended.
            return "; decree " + name(faction, a.id()) + (left == 0 ? ", its last day"
                    : ", " + left + (left == 1 ? " day left" : " days left"));
        }).orElse("");
    }

    /** The steward's reading of the realm: food, food shortfall, armies at war, mean loyalty and
     *  taels. */
    public static DecreeMath.Realm view(RealmLedger ledger, String faction, boolean atWar) {
        RealmRules rules = RealmFactions.rules(faction);
        long eaten = 0, grown = 0, loyalty = 0;
        int n = 0;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            eaten += RealmEconomy.eatenMilli(h, rules);
            grown += RealmEconomy.grownMilli(h, rules);
            loyalty += h.loyalty();
            n++;
        }
        Treasury t = ledger.treasury(faction, rules);
        // A faction counts as armed only when it is at war and also has at least one army in the
        // ledger.
        boolean armed = atWar && !RealmArmies.of(ledger, faction).isEmpty();
        // The shortfall is never negative; a surplus reads as zero. With no holdings, loyalty
        // reads as 100 rather than dividing by zero.
        return new DecreeMath.Realm(t.foodMilli(), Math.max(0, eaten - grown), armed,
                n == 0 ? 100.0 : (double) loyalty / n, t.taelsMilli());
    }

    /** Lets the steward issue a decree when none stands. Returns the id issued, or "" when it
     *  finds nothing worth issuing or the decree fails. */
    public static String steward(RealmLedger ledger, String faction, long day, boolean atWar) {
        // The steward never replaces a standing decree, even when it would pick a different one.
        if (ledger.decree(faction).isPresent()) return "";
        String pick = suggestion(ledger, faction, atWar);
        if (pick.isEmpty()) return "";
        return decree(ledger, faction, pick, Issuer.STEWARD, day) == Result.OK ? pick : "";
    }

    /** The decree the steward would choose now, without issuing it. */
    public static String suggestion(RealmLedger ledger, String faction, boolean atWar) {
        DecreeRules rules = DecreeRules.of(faction);
        // Decree ids that no longer resolve are priced at -1 for the chooser.
        return DecreeMath.stewardChoice(rules.ai(), view(ledger, faction, atWar),
                id -> rules.decree(id).map(d ->
                        DecreeMath.stewardTaelsMilli(d, rules.meritTaels())).orElse(-1L));
    }

    /** A decree's display name, or its bare id when the rules no longer know it. */
    public static String name(String faction, String id) {
        return DecreeRules.of(faction).decree(id).map(DecreeRules.Decree::name).orElse(id);
    }

    private static String who(Issuer issuer, DecreeRules rules) {
        return issuer.steward() ? "the " + rules.title() + "'s steward"
                : "the " + rules.title() + " " + issuer.name();
    }

    private static String price(long taelsMilli, int merit) {
        // "free" appears only when both costs are zero. Otherwise only the non-zero parts are
        // listed, joined by "and".
        if (taelsMilli == 0 && merit == 0) return "free";
        String t = taelsMilli > 0 ? taels(taelsMilli) + " taels" : "";
        String m = merit > 0 ? merit + " merit" : "";
        return t.isEmpty() ? m : m.isEmpty() ? t : t + " and " + m;
    }

    /** Lists what a decree changes, for ledger notes and command lines. */
    public static String describe(DecreeRules.Effects e) {
        List<String> out = new ArrayList<>();
        if (e.tax() != 1.0) out.add("tax \u00d7" + num(e.tax()));
        if (e.rations() != 1.0) out.add("rations \u00d7" + num(e.rations()));
        if (e.loyalty() != 0) out.add("loyalty " + (e.loyalty() > 0 ? "+" : "") + e.loyalty() + " a day");
        if (e.recruit() != 1.0) out.add("recruiting \u00d7" + num(e.recruit()));
        if (e.armyUpkeep() != 1.0) out.add("army pay \u00d7" + num(e.armyUpkeep()));
        if (e.morale() != 0) out.add("morale " + (e.morale() > 0 ? "+" : "") + e.morale() + " a day");
        return out.isEmpty() ? "no effect" : String.join(", ", out);
    }

    /** One decree as the command lines show it: id, name, length, price and effects. */
    public static String line(DecreeRules.Decree d) {
        return d.id() + " - " + d.name() + ": " + d.days()
                + (d.days() == 1 ? " day, " : " days, ") + price(d.taels() * 1000L, d.merit())
                + (d.major() ? ", great decree" : "") + "; " + describe(d.effects());
    }

    private static String num(double v) {
        // Whole values print bare, so 2.0 prints as "2". Others print with at most two decimals
        // and trailing zeros removed, so 1.50 prints as "1.5".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    private static String taels(long milli) {
        // Thousandths are shown as plain decimal taels, so 1500 prints as "1.5" and 2000 prints as
        // "2".
        return milli % 1000 == 0 ? Long.toString(milli / 1000)
                : BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString();
    }
}
