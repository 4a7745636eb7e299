package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.realm.decree.DecreeMath;
import com.syrobex.murimcraft.realm.decree.DecreeRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The steward's books in the hall: what this faction will own, eat and
 * command when the clock next turns, line by line, read out of the same
 * functions RealmEconomy and RealmArmies settle the days with.
 */
public final class RealmOutlook {
    public static final String TAELS = "taels";
    public static final String LOYALTY = "loyalty";
    public static final String FOOD = "food";
    public static final String MEN = "men";
    public static final String WAR = "war";
    public static final String DAY = "day";
    public static final String DECREE = "decree";
    public static final String IRON = "iron";
    public static final String GEAR = "gear";

    /** Sentinel on a line that is information and carries no figure. */
    public static final long NO_VALUE = Long.MIN_VALUE;
    /** The cap on listed armies and on gear lines. */
    static final int MAX_ITEMS = 6;

    private RealmOutlook() {}

    /** One line of a day's books. */
    public record Line(String stat, String label, long value) {
        public boolean hasValue() {
            return value != NO_VALUE;
        }
    }

    public record Outlook(
            long taelsMilli, long taelsNetMilli,
            long foodMilli, long foodNetMilli,
            int men, int loyalty, int loyaltyNext, int holdings,
            List<Line> lines) {

        public static final Outlook NONE =
                new Outlook(0, 0, 0, 0, 0, 0, 0, 0, List.of());

        /**
         * The lines for one stat, in the order they were added.
         */
        public List<Line> of(String stat) {
            return lines.stream().filter(l -> l.stat().equals(stat)).toList();
        }

        /**
         * Information lines carrying NO_VALUE are skipped, so the sentinel never enters a sum.
         */
        public long sum(String stat) {
            long s = 0;
            for (Line l : lines) {
                if (l.stat().equals(stat) && l.hasValue()) {
                    s += l.value();
                }
            }
            return s;
        }

        /** Whole days of food left at the current burn; -1 when not burning. */
        public long foodDays() {
            // Integer division drops the part day. With 5000 milli in store and a net of -2000,
            // this gives 2 days.
            return foodNetMilli >= 0 ? -1 : foodMilli / -foodNetMilli;
        }
    }

    public static Outlook of(String faction, List<Holding> holdings, List<RealmArmy> armies,
            Treasury treasury, RealmRules rules, int unrestLoyalty) {
        return of(faction, holdings, armies, treasury, rules, unrestLoyalty, Extras.NONE);
    }

    /**
     * What the faction's vassals will send this day: tribute and raid flows,
     * the loyalty each raided holding loses, and how many vassals pay or rebel.
     */
    public record Tribute(List<Long> flows, Map<String, Integer> shaken, int paying, int rebels) {
        public static final Tribute NONE = new Tribute(List.of(), Map.of(), 0, 0);
    }

    /**
     * Inputs beyond holdings and armies: the decree in force and its name,
     * the vassals' answer, spies and the garrison bill. NONE leaves them all
     * out.
     *
     * @param vassals      the vassals' tribute, given whether the faction
     *                     left its protection unpaid this day
     * @param spyWageMilli the spy wage charged when there are any spies
     * @param spies        the number of spies in the realm's pay
     */
    public record Extras(DecreeRules.Effects decree, String decreeName,
            Function<Boolean, Tribute> vassals, long spyWageMilli, int spies,
            GarrisonUpkeep.Bill garrison) {
        /**
         * An empty decree name, no vassal tribute, no spies and an empty garrison bill.
         */
        public static final Extras NONE = new Extras(DecreeRules.Effects.NONE, "", unpaid -> Tribute.NONE, 0, 0);

        public Extras(DecreeRules.Effects decree, String decreeName,
                Function<Boolean, Tribute> vassals, long spyWageMilli, int spies) {
            this(decree, decreeName, vassals, spyWageMilli, spies, GarrisonUpkeep.Bill.NONE);
        }
    }

    public static Outlook of(String faction, List<Holding> holdings, List<RealmArmy> armies,
            Treasury treasury, RealmRules rules, int unrestLoyalty, Extras x) {
        List<Holding> own = holdings.stream().filter(h -> h.faction.equals(faction)).toList();
        List<RealmArmy> force = armies.stream().filter(a -> a.faction.equals(faction)).toList();
        // A null treasury counts as empty stores.
        long taels0 = treasury == null ? 0 : treasury.taelsMilli();
        long food0 = treasury == null ? 0 : treasury.foodMilli();

        RealmRules.Economy e = rules.economy();
        RealmRules.Army a = rules.army();
        DecreeRules.Effects d = x.decree();
        // Without a decree name the lines read just "Decree".
        String decree = x.decreeName().isEmpty() ? "Decree" : "Decree " + x.decreeName();

        // The books as they stand, from what is held and what marches, before
        // anyone is fed or paid.
        long tax = 0;
        long fields = 0;
        long farms = 0;
        long eaten = 0;
        long tierUpkeep = 0;
        long wages = 0;
        long distance = 0;
        int people = 0;
        // Distance upkeep: each holding is measured from its governing seat,
        // counting the far holdings and those reached by road.
        int far = 0;
        int byRoad = 0;
        List<Holding> seats = RealmReach.governors(own, faction);
        RealmReach.Rules reach = RealmReach.rules(faction);
        for (Holding h : own) {
            Holding seat = RealmReach.governor(seats, h);
            long d0 = RealmReach.distanceMilli(h, seat, reach);
            if (d0 > 0) {
                distance += d0;
                far++;
                if (RealmReach.road(h, seat)) {
                    byRoad++;
                }
            }
            tax += RealmEconomy.taxMilli(h, rules);
            // The crop the tier grows by itself and the rest credited to farms:
            // the same numbers settlement produces, divided apart so the book
            // can say where the grain came from.
            long base = Math.round(rules.tier(h.tier).food() * 1000.0);
            long grown = RealmEconomy.grownMilli(h, rules);
            fields += base;
            farms += grown - base;
            eaten += RealmEconomy.eatenMilli(h, rules);
            long upkeep = RealmEconomy.upkeepMilli(h, rules);
            // Tier upkeep is split out the same way as food; whatever upkeepMilli adds beyond the
            // tier is booked as leaders' wages.
            long tier = Math.round(rules.tier(h.tier).upkeep() * 1000.0);
            tierUpkeep += tier;
            wages += upkeep - tier;
            people += h.population;
        }
        long armyTaels = 0;
        long armyFood = 0;
        int men = 0;
        for (RealmArmy army : force) {
            armyTaels += RealmArmies.upkeepMilli(army.men, a);
            armyFood += RealmArmies.foodMilli(army.men, a);
            men += army.size();
        }

        // What the decree adds or takes, alone. Kept apart so the book can say
        // who did it, and summed as they will settle.
        long taxDecree = DecreeMath.scale(tax, d.tax()) - tax;
        long eatenDecree = DecreeMath.scale(eaten, d.rations()) - eaten;
        // With no armies the decree adds nothing to army pay, whatever its multiplier.
        long armyDecree = force.isEmpty() ? 0 : DecreeMath.scale(armyTaels, d.armyUpkeep()) - armyTaels;

        // The granary is pooled: the holdings eat from the realm's store as a
        // whole, and what it cannot cover goes uneaten.
        long food = food0 + fields + farms - (eaten + eatenDecree);
        // The shortfall is remembered before the store is clamped to zero, so the "Not eaten" line
        // can report it.
        long holdShort = food < 0 ? -food : 0;
        food = Math.max(0, food);

        // Holding upkeep is paid from the treasury plus the day's tax; what
        // it cannot cover is left unpaid.
        long taels = taels0 + tax + taxDecree;
        // Holding upkeep is paid before armies, tribute, garrisons and spies. Reordering these
        // steps changes who goes unpaid when the treasury runs short.
        long holdUnpaid = Math.max(0, (tierUpkeep + wages + distance) - taels);
        // Only the covered part leaves the treasury, so taels never falls below zero here.
        taels -= (tierUpkeep + wages + distance) - holdUnpaid;

        // Then the armies: rations from what the granary has left, pay from
        // what the treasury has left.
        food -= armyFood;
        long armyShort = food < 0 ? -food : 0;
        food = Math.max(0, food);
        long armyOwed = armyTaels + armyDecree;
        long armyUnpaid = Math.max(0, armyOwed - taels);
        taels -= armyOwed - armyUnpaid;

        // Vassals answer to whether the faction's protection was paid, so
        // that is settled before any tribute is counted in.
        boolean protectionUnpaid = holdUnpaid > 0 || armyUnpaid > 0 || armyShort > 0;
        Tribute tribute = x.vassals().apply(protectionUnpaid);

        // Positive flows are tribute in; negative ones are rebel raids, paid
        // as far as the treasury allows.
        long tributeIn = 0;
        long raidOwed = 0;
        long raidUnpaid = 0;
        for (long flow : tribute.flows()) {
            if (flow >= 0) {
                taels += flow;
                tributeIn += flow;
            } else {
                // A raid takes at most what the treasury holds. The full raid is still booked as
                // owed, and the rest counts as unpaid.
                long paid = Math.min(-flow, taels);
                taels -= paid;
                raidOwed += -flow;
                raidUnpaid += (-flow) - paid;
            }
        }

        // The garrisons' bill: what they eat and their pay.
        GarrisonUpkeep.Bill garrison = x.garrison();
        food -= garrison.foodMilli();
        long garrisonShort = food < 0 ? -food : 0;
        food = Math.max(0, food);
        // The garrison is paid after tribute, so tribute received this day can cover it.
        long garrisonUnpaid = Math.max(0, garrison.taelsMilli() - taels);
        taels -= garrison.taelsMilli() - garrisonUnpaid;

        // Spy wages come last, out of whatever the treasury still holds.
        long spyOwed = x.spies() > 0 ? x.spyWageMilli() : 0;
        // Spies are charged one wage in total, not one per spy, and only when there is at least
        // one.
        long spyUnpaid = Math.max(0, spyOwed - taels);
        taels -= spyOwed - spyUnpaid;

        List<Line> lines = new ArrayList<>();
        // Money, in the order the realm meets it.
        lines.add(new Line(TAELS, "Tax from " + people + " people", tax));
        if (taxDecree != 0) {
            lines.add(new Line(TAELS, decree + ": tax x" + trim(d.tax()), taxDecree));
        }
        if (tributeIn > 0) {
            lines.add(new Line(TAELS,
                    "Tribute from " + tribute.paying() + (tribute.paying() == 1 ? " vassal" : " vassals"),
                    tributeIn));
        }
        lines.add(new Line(TAELS, "Holding upkeep (" + own.size() + ")", -tierUpkeep));
        if (wages > 0) {
            lines.add(new Line(TAELS, "Leaders' wages", -wages));
        }
        if (distance > 0) {
            lines.add(new Line(TAELS, "Distance from the seat (" + far + (far == 1 ? " holding, " : " holdings, ")
                    + byRoad + " by road)", -distance));
        }
        if (armyTaels > 0) {
            lines.add(new Line(TAELS, "Army pay (" + men + " men)", -armyTaels));
        }
        if (armyDecree != 0) {
            lines.add(new Line(TAELS, decree + ": army pay x" + trim(d.armyUpkeep()), -armyDecree));
        }
        if (raidOwed > 0) {
            lines.add(new Line(TAELS, "Rebel vassals' raids", -raidOwed));
        }
        if (garrison.taelsMilli() > 0) {
            lines.add(new Line(TAELS, "Garrison pay (" + garrison.extra() + " men above the complements)",
                    -garrison.taelsMilli()));
        }
        if (spyOwed > 0) {
            lines.add(new Line(TAELS, "Spy wages (" + x.spies() + ")", -spyOwed));
        }
        // The unpaid line is positive and sits among the costs. Summing TAELS therefore adds back
        // what was not actually paid.
        long unpaid = holdUnpaid + armyUnpaid + raidUnpaid + garrisonUnpaid + spyUnpaid;
        if (unpaid > 0) {
            lines.add(new Line(TAELS, "Left unpaid: the treasury is empty", unpaid));
        }
        // The next outpost's price, shown for information.
        int outposts = RealmReach.outposts(own, faction);
        // With no holdings there is no outpost price line.
        if (!own.isEmpty()) {
            lines.add(new Line(TAELS, "Next outpost costs " + RealmReach.outpostPrice(outposts, reach)
                    + " taels (" + outposts + (outposts == 1 ? " outpost" : " outposts") + " held)",
                    NO_VALUE));
        }

        // Food, grown before eaten.
        lines.add(new Line(FOOD, "Grown in the fields", fields));
        if (farms > 0) {
            lines.add(new Line(FOOD, "Grown on farms", farms));
        }
        lines.add(new Line(FOOD, "Eaten by " + people + " people", -eaten));
        if (eatenDecree != 0) {
            lines.add(new Line(FOOD, decree + ": rations x" + trim(d.rations()), -eatenDecree));
        }
        if (armyFood > 0) {
            lines.add(new Line(FOOD, "Army rations", -armyFood));
        }
        if (garrison.foodMilli() > 0) {
            lines.add(new Line(FOOD, "Garrison rations (" + garrison.men() + " men)", -garrison.foodMilli()));
        }
        if (holdShort + armyShort + garrisonShort > 0) {
            lines.add(new Line(FOOD, "Not eaten: the granary is empty", holdShort + armyShort + garrisonShort));
        }

        // The largest armies, then what could still be raised.
        List<RealmArmy> byMen = force.stream()
                .sorted(Comparator.comparingInt(RealmArmy::size).reversed()).toList();
        // The list is sorted largest first, so the six biggest armies are shown and the rest are
        // only counted.
        for (int i = 0; i < byMen.size() && i < MAX_ITEMS; i++) {
            RealmArmy army = byMen.get(i);
            String where = army.at.isEmpty() ? "in the field" : "at " + nameOf(own, army.at);
            lines.add(new Line(MEN, "Army " + army.id + " " + where + ", supply " + army.supply
                    + ", morale " + army.morale, army.size()));
        }
        if (byMen.size() > MAX_ITEMS) {
            lines.add(new Line(MEN, "and " + (byMen.size() - MAX_ITEMS) + " more armies", NO_VALUE));
        }
        if (force.isEmpty()) {
            lines.add(new Line(MEN, "No standing army", NO_VALUE));
        }
        int free = 0;
        for (Holding h : own) {
            free += RealmArmies.recruitable(h, rules);
        }
        lines.add(new Line(MEN, "People who could be raised", free));
        if (x.spies() > 0) {
            lines.add(new Line(MEN, "Spies in the realm's pay", x.spies()));
        }

        // Loyalty tomorrow: hunger or the fed drift first, then the decree,
        // unpaid armies and rebel raids.
        boolean hungry = holdShort > 0;
        // The home-holding penalty applies only when the army share left unpaid or unfed is above
        // zero.
        boolean armyUnpaidDay = RealmArmies.unpaidShare(armyOwed, armyUnpaid, armyFood, armyShort) > 0;
        int sum = 0;
        int next = 0;
        int restless = 0;
        int unpaidHomes = 0;
        int raided = 0;
        for (Holding h : own) {
            int current = h.loyalty;
            if (hungry) {
                current = Math.max(0, current - e.hungerLoyalty());
            } else if (current < e.fedLoyalty()) {
                current = Math.min(e.fedLoyalty(), current + e.loyaltyDrift());
            } else if (current > e.fedLoyalty()) {
                current = Math.max(e.fedLoyalty(), current - e.loyaltyDrift());
            }
            if (d.loyalty() != 0) {
                current = DecreeMath.loyalty(current, d.loyalty());
            }
            // An unpaid army costs loyalty in its home holding, once per army.
            if (armyUnpaidDay) {
                // A holding that is home to several armies loses unpaidLoyalty once for each of
                // them. unpaidHomes counts every such hit, not distinct holdings.
                for (RealmArmy army : force) {
                    if (army.home.equals(h.id.key())) {
                        current = Math.max(0, current - a.unpaidLoyalty());
                        unpaidHomes++;
                    }
                }
            }
            // Rebel vassals' raids shake the holdings they strike.
            Integer shaken = tribute.shaken().get(h.id.key());
            if (shaken != null) {
                current = Math.max(0, current - shaken);
                raided++;
            }
            // Today's mean uses the loyalty as it stands; tomorrow's uses the adjusted figure. The
            // restless count also uses today's loyalty.
            sum += h.loyalty;
            next += current;
            if (h.loyalty < unrestLoyalty) {
                restless++;
            }
        }
        // Float rounding. A sum of 7 over 2 holdings gives 3.5, which rounds to 4.
        int mean = own.isEmpty() ? 0 : Math.round((float) sum / own.size());
        int meanNext = own.isEmpty() ? 0 : Math.round((float) next / own.size());
        if (hungry) {
            lines.add(new Line(LOYALTY, "Hunger: the granary runs dry tomorrow", -e.hungerLoyalty()));
        } else {
            int below = 0;
            int above = 0;
            for (Holding h : own) {
                if (h.loyalty < e.fedLoyalty()) {
                    below++;
                } else if (h.loyalty > e.fedLoyalty()) {
                    above++;
                }
            }
            if (below > 0) {
                lines.add(new Line(LOYALTY, "Fed: " + below + (below == 1 ? " holding rises" : " holdings rise")
                        + " toward " + e.fedLoyalty(), e.loyaltyDrift()));
            }
            if (above > 0) {
                lines.add(new Line(LOYALTY, "Fed: " + above + (above == 1 ? " holding settles" : " holdings settle")
                        + " back to " + e.fedLoyalty(), -e.loyaltyDrift()));
            }
            if (below == 0 && above == 0 && !own.isEmpty()) {
                lines.add(new Line(LOYALTY, "Fed: every holding holds at " + e.fedLoyalty(), NO_VALUE));
            }
        }
        if (d.loyalty() != 0) {
            lines.add(new Line(LOYALTY, decree + ": every holding", d.loyalty()));
        }
        if (armyUnpaidDay) {
            lines.add(new Line(LOYALTY, "Unpaid army: its home holding (" + unpaidHomes + ")",
                    -a.unpaidLoyalty()));
        }
        if (raided > 0) {
            lines.add(new Line(LOYALTY, "Rebel raids: " + raided
                    + (raided == 1 ? " holding" : " holdings") + " shaken", NO_VALUE));
        }
        if (tribute.rebels() > 0) {
            lines.add(new Line(LOYALTY, tribute.rebels() + (tribute.rebels() == 1 ? " vassal sect" : " vassal sects")
                    + " in revolt", NO_VALUE));
        }
        if (restless > 0) {
            lines.add(new Line(LOYALTY, restless + " below the unrest line " + unrestLoyalty, NO_VALUE));
        }
        // Up to three of the least loyal holdings below the fed level, by name.
        List<Holding> low = own.stream()
                .sorted(Comparator.<Holding>comparingInt(h -> h.loyalty).thenComparing(h -> h.name))
                .toList();
        // Holdings are sorted by ascending loyalty, so the loop stops at the first holding at or
        // above the fed level.
        for (int i = 0; i < low.size() && i < 3 && low.get(i).loyalty < e.fedLoyalty(); i++) {
            lines.add(new Line(LOYALTY, "Lowest: " + low.get(i).name, low.get(i).loyalty));
        }

        return new Outlook(taels0, taels - taels0, food0, food - food0, men,
                mean, meanNext, own.size(), List.copyOf(lines));
    }

    /**
     * A faction's iron stock and what the mines and the forge will do with
     * it: the iron dug, the refits a forge of this level can reach, and the
     * armies left waiting on iron they do not have.
     */
    public record Chains(int iron, int ironNet, int gear, int forgeLevel, List<Line> lines) {
        public static final Chains NONE = new Chains(0, 0, 0, 0, List.of());
    }

    public static Chains chains(String faction, List<Holding> holdings, List<RealmArmy> armies,
            RealmRules rules, int ironStock) {
        ChainRules c = ChainRules.of(rules.faction());
        List<Holding> own = holdings.stream().filter(h -> h.faction.equals(faction)).toList();
        List<RealmArmy> force = armies.stream().filter(a -> a.faction.equals(faction)).toList();

        int dug = 0;
        int mines = 0;
        int forge = 0;
        for (Holding h : own) {
            dug += RealmChains.ironDug(h, rules, c);
            for (Holding.Slot s : h.slots) {
                if (s.building().equals(c.mine())) {
                    mines++;
                }
                if (s.building().equals(c.forge())) {
                    forge = Math.max(forge, s.level());
                }
            }
        }

        // Refits in army order while the iron lasts. Only an army stationed
        // in one of the faction's own holdings can refit; the rest wait
        // until they are home.
        int iron = ironStock + dug;
        int spent = 0;
        int refitted = 0;
        int waiting = 0;
        int waitingIron = 0;
        long gearMen = 0;
        int men = 0;
        List<Line> gearLines = new ArrayList<>();
        for (RealmArmy a : force) {
            if (a.size() <= 0) {
                continue;
            }
            men += a.size();
            gearMen += (long) a.gear * a.size();
            String note;
            // With no forge, an army at gear 1 or more gets no note at all. An army at gear 0 gets
            // the "no forge" note.
            if (a.gear >= Math.max(1, forge)) {
                note = forge > 0 ? "at the forge's best" : "";
            } else if (forge <= 0) {
                note = "no forge to refit it";
            } else if (a.at.isEmpty() || own.stream().noneMatch(h -> h.id.key().equals(a.at))) {
                note = "refits when home";
            } else {
                int cost = RealmChains.refitCost(a.size(), c);
                // Iron is handed out greedily in list order. If an earlier army cannot afford its
                // refit, a later and cheaper one may still be refitted.
                if (iron >= cost) {
                    iron -= cost;
                    spent += cost;
                    refitted++;
                    note = "refitted tomorrow for " + cost + " iron";
                } else {
                    waiting++;
                    waitingIron += cost;
                    note = "waits for " + cost + " iron";
                }
            }
            // Only six gear lines are kept, but every army still counts toward men, gear and iron
            // spent.
            if (gearLines.size() < MAX_ITEMS) {
                gearLines.add(new Line(GEAR, "Army " + a.id + (note.isEmpty() ? "" : ", " + note), a.gear));
            }
        }

        List<Line> lines = new ArrayList<>();
        if (dug > 0) {
            lines.add(new Line(IRON, "Dug by " + mines + (mines == 1 ? " mine" : " mines"), dug));
        } else {
            lines.add(new Line(IRON, mines > 0 ? "The mines have nobody free to work them"
                    : "No mine: iron comes only by trade", NO_VALUE));
        }
        if (spent > 0) {
            lines.add(new Line(IRON, "Forge refits (" + refitted + (refitted == 1 ? " army" : " armies") + ")",
                    -spent));
        }
        if (waiting > 0) {
            lines.add(new Line(IRON, waiting + (waiting == 1 ? " army waits" : " armies wait") + " for "
                    + waitingIron + " iron", NO_VALUE));
        }
        lines.add(new Line(GEAR, forge > 0 ? "Forge level " + forge + ": armies can reach gear " + forge
                : "No forge: no army can be refitted", NO_VALUE));
        lines.add(new Line(GEAR, "Each gear level adds " + c.gearPercent() + "% battle strength", NO_VALUE));
        lines.addAll(gearLines);
        if (men == 0) {
            lines.add(new Line(GEAR, "No standing army", NO_VALUE));
        }

        // The men-weighted mean gear, truncated. 10 men at gear 2 and 30 at gear 1 give 50/40,
        // which is 1.
        int gear = men == 0 ? 0 : (int) (gearMen / men);
        return new Chains(ironStock, iron - ironStock, gear, forge, List.copyOf(lines));
    }

    /** A multiplier as printed: whole numbers without decimals, others to two places without trailing zeros. */
    private static String trim(double v) {
        // A value of 2.0 prints as "2". A value of 1.5 formats as "1.50" and prints as "1.5".
        return v == Math.rint(v) ? Long.toString((long) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    private static String nameOf(List<Holding> own, String key) {
        for (Holding h : own) {
            if (h.id.key().equals(key)) {
                return h.name;
            }
        }
        // Shown when the army's location matches none of the faction's holdings.
        return "a holding";
    }

    /** The full crop net of eating, in milliunits, per day (holding detail). */
    public static long foodNetMilli(Holding h, RealmRules rules) {
        // Unlike the outlook, this ignores decree rations and the pooled granary.
        return RealmEconomy.grownMilli(h, rules) - RealmEconomy.eatenMilli(h, rules);
    }
}
