package com.syrobex.murimcraft.realm;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.realm.decree.DecreeMath;
import com.syrobex.murimcraft.realm.decree.DecreeRules;
import com.syrobex.murimcraft.realm.decree.RealmDecrees;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * The realm's daily economy. For each faction: tax and harvest come in, rations and
 * upkeep go out, loyalty moves with hunger and decrees, then armies, supply chains and
 * construction take their turn. Results are written to the ledger and logged.
 */
public final class RealmEconomy {
    private static final Logger LOGGER = LogUtils.getLogger();

    private RealmEconomy() {}

    /** What one faction's realm did in the day that just closed. */
    public record FactionDay(String faction, long taxMilli, long grownMilli, long eatenMilli,
                              long shortfallMilli, long upkeepMilli, long unpaidMilli, RealmArmies.Upkeep army) {
        /** A day without any army upkeep. */
        public FactionDay(String faction, long taxMilli, long grownMilli, long eatenMilli,
                           long shortfallMilli, long upkeepMilli, long unpaidMilli) {
            this(faction, taxMilli, grownMilli, eatenMilli, shortfallMilli, upkeepMilli, unpaidMilli, RealmArmies.Upkeep.NONE);
        }

        /** Tax minus the upkeep and army costs actually paid. */
        public long netMilli() { return taxMilli - (upkeepMilli - unpaidMilli) - (army.taelsMilli() - army.unpaidMilli()); }
        public boolean hungry() { return shortfallMilli > 0; }
    }

    public record Report(long day, List<FactionDay> factions) {
        public FactionDay of(String faction) {
            for (FactionDay f : factions) if (f.faction().equals(faction)) return f;
            // An absent faction reads as an all-zero day rather than null.
            return new FactionDay(faction, 0, 0, 0, 0, 0, 0);
        }
    }

    /** A district's grown food: the harvest plus its granary bonus. */
    public static long grownMilli(Holding h, RealmRules rules) {
        long grown = harvestMilli(h, rules);
        int granary = RealmChains.granaryPercent(h, ChainRules.of(rules.faction()));
        // Granary bonus is integer percent of the harvest, rounded down: 12500 milli at 20 percent
        // adds 2500, giving 15000.
        return granary <= 0 ? grown : grown + grown * granary / 100;
    }

    /** The tier's base yield plus food from staffed slots: workers times food-per-worker times slot level. */
    public static long harvestMilli(Holding h, RealmRules rules) {
        // Buildings claim workers in slot order, so later slots get only who is left; once free
        // reaches zero, later food slots add nothing.
        int free = h.population; // people not yet assigned to a slot
        // Amounts are kept in thousandths of a tael or ration, so 1.5 becomes 1500.
        long grown = Math.round(rules.tier(h.tier).food() * 1000.0);
        for (Holding.Slot slot : h.slots) {
            RealmRules.Building b = rules.buildings().get(slot.building());
            if (b == null || b.foodPerWorker() <= 0) continue;
            int workers = Math.min(b.workers(), free);
            free -= workers;
            // Food scales with slot level: 2 workers at 0.75 food each on a level 2 slot yield
            // 3000 milli.
            grown += Math.round(workers * b.foodPerWorker() * slot.level() * 1000.0);
        }
        return grown;
    }

    public static long eatenMilli(Holding h, RealmRules rules) {
        return Math.round(h.population * rules.economy().foodPerHead() * 1000.0);
    }

    /** The tier's upkeep plus the upkeep of the district's leader, if it has one. */
    public static long upkeepMilli(Holding h, RealmRules rules) {
        double taels = rules.tier(h.tier).upkeep();
        if (h.leaderNpc != null) taels += rules.leaderUpkeep(h.leaderNpc);
        return Math.round(taels * 1000.0);
    }

    /** Upkeep plus the holding's distance cost. */
    public static long upkeepMilli(RealmLedger ledger, Holding h, RealmRules rules) {
        // This overload takes distance from the whole ledger; the daily run instead uses
        // per-faction governor seats and reach rules.
        return upkeepMilli(h, rules) + RealmReach.distanceMilli(ledger.holdings(), h);
    }

    public static long taxMilli(Holding h, RealmRules rules) {
        return Math.round(h.population * rules.economy().taxPerHead() * 1000.0);
    }

    /**
     * Runs the day with the same rules for every faction.
     */
    public static Report day(RealmLedger ledger, RealmRules rules, long day) {
        return day(ledger, faction -> rules, day);
    }

    public static Report day(RealmLedger ledger, Function<String, RealmRules> rulesOf, long day) {
        return day(ledger, rulesOf, day, new RealmChains.MapStock());
    }

    /** The full day: economy and loyalty, then armies, supply chains against the given stock, and construction. */
    public static Report day(RealmLedger ledger, Function<String, RealmRules> rulesOf, long day, RealmChains.Stock stock) {
        Map<String, List<Holding>> byFaction = new LinkedHashMap<>();
        // Insertion order keeps factions in the ledger's holding order, which fixes the order of
        // notes and treasury changes.
        for (Holding h : ledger.holdings.values()) byFaction.computeIfAbsent(h.faction, f -> new ArrayList<>()).add(h);
        // a faction with armies but no holdings still gets its day
        for (RealmArmy a : ledger.armies.values()) byFaction.computeIfAbsent(a.faction, f -> new ArrayList<>());

        List<FactionDay> out = new ArrayList<>();
        for (Map.Entry<String, List<Holding>> entry : byFaction.entrySet()) {
            RealmRules rules = rulesOf.apply(entry.getKey());
            RealmRules.Economy e = rules.economy();
            Treasury t = ledger.treasury(entry.getKey(), rules);
            // Kept only to log the treasury's opening balance.
            long before = t.taelsMilli();

            long tax = 0, grown = 0, eaten = 0, upkeep = 0, distance = 0;
            List<Holding> seats = RealmReach.governors(entry.getValue(), entry.getKey());
            RealmReach.Rules reach = RealmReach.rules(entry.getKey());
            for (Holding h : entry.getValue()) {
                tax += taxMilli(h, rules);
                grown += grownMilli(h, rules);
                eaten += eatenMilli(h, rules);
                upkeep += upkeepMilli(h, rules);
                distance += RealmReach.distanceMilli(h, RealmReach.governor(seats, h), reach);
            }
            // Distance is folded into upkeep so it is paid and reported as upkeep, and is also
            // kept apart for the note.
            upkeep += distance;

            DecreeRules.Effects decree = RealmDecrees.effects(ledger, entry.getKey());
            // Decrees scale the totals after summing, not each holding.
            tax = DecreeMath.scale(tax, decree.tax());
            eaten = DecreeMath.scale(eaten, decree.rations());

            // Food is settled before taels; the returned shortfall drives the loyalty loss below.
            long shortfall = t.changeFood(grown - eaten);
            t.addTaels(tax);
            // Tax is added before upkeep is paid, so the day's tax can cover the day's upkeep;
            // unpaid is what the treasury could not pay.
            long unpaid = upkeep - t.payTaels(upkeep);

            for (Holding h : entry.getValue()) {
                // Hunger hits every holding of the faction at once; when fed, loyalty drifts
                // toward fedLoyalty by at most loyaltyDrift without overshooting.
                if (shortfall > 0) h.loyalty = Math.max(0, h.loyalty - e.hungerLoyalty());
                else if (h.loyalty < e.fedLoyalty()) h.loyalty = Math.min(e.fedLoyalty(), h.loyalty + e.loyaltyDrift());
                else if (h.loyalty > e.fedLoyalty()) h.loyalty = Math.max(e.fedLoyalty(), h.loyalty - e.loyaltyDrift());
                // Decree loyalty applies after hunger and drift, on top of their result.
                if (decree.loyalty() != 0) h.loyalty = DecreeMath.loyalty(h.loyalty, decree.loyalty());
            }

            // the armies are paid from the treasury after tax and upkeep
            RealmArmies.Upkeep army = RealmArmies.day(ledger, entry.getKey(), rules, t);

            // supply chains run first, then construction progresses
            RealmChains.day(ledger, entry.getKey(), entry.getValue(), rules, stock, day);
            // Construction runs after chains, so any materials chains deliver today can be used.
            RealmBuilds.day(ledger, entry.getValue());

            FactionDay f = new FactionDay(entry.getKey(), tax, grown, eaten, shortfall, upkeep, unpaid, army);
            out.add(f);
            String armies = army.taelsMilli() <= 0 && army.foodMilli() <= 0 ? ""
                : "; the armies cost " + taels(army.taelsMilli()) + " taels and " + taels(army.foodMilli()) + " rations" + (army.unpaid() ? " and went short" : "");
            ledger.note("Day " + day + ": " + Realm.factionName(f.faction()) + " took " + taels(tax) + " taels in tax, paid " + taels(upkeep - unpaid) + " in upkeep"
                + (distance > 0 ? " (" + taels(distance) + " of it for distance)" : "") + (unpaid > 0 ? " (" + taels(unpaid) + " unpaid)" : "")
                + ", grew " + taels(grown) + " and ate " + taels(eaten) + " rations"
                + (f.hungry() ? "; the granaries ran dry and loyalty fell" : "") + armies
                + ". Treasury " + t.taels() + " taels, " + t.food() + " rations" + RealmDecrees.dayNote(ledger, f.faction(), day) + ".");
            LOGGER.info("Realm day {}: {} treasury {} -> {} taels ({} holdings, tax {}, upkeep {} of which distance {}, unpaid {}, armies {})",
                day, f.faction(), taels(before), t.taels(), entry.getValue().size(), taels(tax), taels(upkeep), taels(distance), taels(unpaid), taels(army.taelsMilli()));
            // Decrees close their day only after the note has read them.
            RealmDecrees.endOfDay(ledger, entry.getKey(), day);
        }
        // Marked dirty once for the whole run, even when no faction was processed.
        ledger.setDirty();
        return new Report(day, List.copyOf(out));
    }

    /** Milli → taels: "4" for four whole, "3.5" for three and a half. */
    public static String taels(long milli) {
        // Whole amounts print without a decimal point; otherwise three places with trailing zeros
        // stripped, so 3500 gives "3.5".
        if (milli % 1000 == 0) return Long.toString(milli / 1000);
        return BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString();
    }
}
