package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.realm.decree.DecreeRules;
import com.syrobex.murimcraft.realm.decree.RealmDecrees;
import com.syrobex.murimcraft.war.UnitType;

import java.util.ArrayList;
import java.util.List;

/**
 * Raising, paying and losing a realm's armies: recruitment out of a holding's people, the daily
 * pay and rations from the treasury, desertion when they go unpaid, and the books the realm's AI
 * reads to decide whether to recruit or disband.
 */
public final class RealmArmies {

    /**
     * Only static helpers; it is never instantiated.
     */
    private RealmArmies() {
    }

    /** Why a recruitment was refused, or OK. */
    public enum Recruit {
        OK,
        NO_HOLDING,
        NO_BARRACKS,
        TOO_FEW_PEOPLE,
        ELITE_TIER,
        NO_TAELS
    }

    /** One day's army bill: what was owed, what went unpaid or short, and how many deserted. */
    public record Upkeep(long taelsMilli, long foodMilli, long unpaidMilli, long shortMilli, int deserted) {
        public static final Upkeep NONE = new Upkeep(0, 0, 0, 0, 0);

        /** Whether the armies went without pay or rations. */
        public boolean unpaid() {
            // Either missed pay or short rations counts as unpaid.
            return unpaidMilli > 0 || shortMilli > 0;
        }
    }

    /** One army on the books and its daily pay. */
    public record Held(String id, int men, long upkeepMilli) {
    }

    /**
     * A realm's army books for one unit type: where it can recruit and how many, what a man costs
     * to raise, to pay and in lost tax, its income and current army pay, its armies, and the men
     * its wars call for and the foreign men near its holdings.
     */
    public record Books(String unit, String recruitAt, int recruitable, long incomeMilli, long upkeepMilli,
                        int men, long manCostMilli, long manUpkeepMilli, long manTaxMilli, List<Held> armies,
                        int warMen, int nearMen) {
        /**
         * NONE has no unit, no recruiting holding and empty armies.
         */
        public static final Books NONE = new Books("", "", 0, 0, 0, 0, 0, 0, 0, List.of(), 0, 0);

        public Books {
            // This copy keeps later changes to the caller's list out of the books. List.copyOf
            // throws on a null list or a null element.
            armies = List.copyOf(armies);
        }

        /**
         * books() leaves warMen and nearMen at zero; they are filled in here afterwards.
         */
        public Books withNeed(int warMen, int nearMen) {
            return new Books(unit, recruitAt, recruitable, incomeMilli, upkeepMilli, men, manCostMilli,
                    manUpkeepMilli, manTaxMilli, armies, warMen, nearMen);
        }
    }

    /** A faction's armies. */
    public static List<RealmArmy> of(RealmLedger ledger, String faction) {
        List<RealmArmy> out = new ArrayList<>();
        // This returns a fresh list in the ledger map's order, so callers may remove armies while
        // looping over it.
        for (RealmArmy a : ledger.armies.values()) if (a.faction.equals(faction)) out.add(a);
        return out;
    }

    /** People a holding can give to the army: those above the population the rules keep. */
    public static int recruitable(Holding h, RealmRules rules) {
        // The result never goes below zero. With population 120 and a kept minimum of 50 it is 70;
        // with population 40 it is 0.
        return Math.max(0, h.population - rules.army().minPopulation());
    }

    /** Whether a holding can raise armies: a barracks in its slots, or a tier that always can. */
    static boolean barracks(Holding h, RealmRules.Army rules) {
        // A listed tier is enough. A barracks slot counts only at level 1 or above.
        if (rules.barracksTiers().contains(h.tier)) return true;
        for (Holding.Slot s : h.slots) if (s.building().equals(rules.barracks()) && s.level() > 0) return true;
        return false;
    }

    /** What raising {@code count} men of a type costs, after the faction's decree. */
    public static long recruitCostMilli(RealmLedger ledger, String faction, UnitType type, int count,
                                        RealmRules.Army rules) {
        DecreeRules.Effects decree = RealmDecrees.effects(ledger, faction);
        // A negative count costs nothing. For example, cost 2.5 × 10 men × scale 1.0 × decree 0.9
        // = 22.5 taels, which is 22500 milli.
        return Math.round(type.recruitCost() * Math.max(0, count) * rules.costScale() * decree.recruit() * 1000.0);
    }

    /** The daily pay of these men. */
    public static long upkeepMilli(int[] men, RealmRules.Army rules) {
        double pay = 0;
        // men is indexed by UnitType ordinal and must have at least COUNT entries.
        for (UnitType t : UnitType.values()) pay += men[t.ordinal()] * t.upkeep;
        return Math.round(pay * rules.upkeepScale() * 1000.0);
    }

    /** The daily rations of these men. */
    public static long foodMilli(int[] men, RealmRules.Army rules) {
        double food = 0;
        for (UnitType t : UnitType.values()) food += men[t.ordinal()] * t.food;
        return Math.round(food * rules.foodScale() * 1000.0);
    }

    /**
     * The unpaid fraction of a combined bill of pay and rations, 0 to 1; 0 when nothing was owed.
     */
    public static double unpaidShare(long taelsMilli, long unpaidMilli, long foodMilli, long shortMilli) {
        // Negative amounts count as zero. Pay 3000 with 1000 unpaid plus food 1000 with 1000 short
        // gives 2000 / 4000 = 0.5.
        long owed = Math.max(0, taelsMilli) + Math.max(0, foodMilli);
        if (owed <= 0) return 0;
        long missing = Math.max(0, unpaidMilli) + Math.max(0, shortMilli);
        return Math.min(1.0, (double) missing / owed);
    }

    /** Men who desert an unpaid force: the unpaid share of the desert percent, rounded. */
    public static int deserters(int men, double share, int desertPercent) {
        if (men <= 0 || share <= 0) return 0;
        // 40 men at share 0.5 and 20 percent gives round(4.0) = 4. The result never exceeds the
        // men present.
        return (int) Math.min(men, Math.round(men * Math.min(1.0, share) * desertPercent / 100.0));
    }

    /** Takes {@code lost} men away, each from the largest branch. */
    public static void desert(int[] men, int lost) {
        // Men are removed one at a time from whichever branch is largest then. Ties go to the
        // lowest ordinal, and the loop stops early once every branch is empty.
        for (int i = 0; i < lost; i++) {
            int pick = -1;
            for (int o = 0; o < men.length; o++) if (men[o] > 0 && (pick < 0 || men[o] > men[pick])) pick = o;
            if (pick < 0) return;
            men[pick]--;
        }
    }

    /**
     * Raises {@code count} men of a type at a holding: paid from the treasury, taken from its
     * people, joining the faction's army standing idle there or forming a new one.
     */
    public static Recruit recruit(RealmLedger ledger, RealmRules rules, Holding h, UnitType type, int count,
                                  long day) {
        // The order of these checks decides which refusal is reported. Nothing changes until the
        // spend succeeds.
        if (h == null || type == null) return Recruit.NO_HOLDING;
        RealmRules.Army army = rules.army();
        if (!barracks(h, army)) return Recruit.NO_BARRACKS;
        // Elite tiers are compared by enum order. A tier at or above eliteMinTier may raise
        // elites.
        if (type == UnitType.ELITES && h.tier.ordinal() < army.eliteMinTier().ordinal()) return Recruit.ELITE_TIER;
        // A count of zero or below is reported as TOO_FEW_PEOPLE.
        if (count <= 0 || recruitable(h, rules) < count) return Recruit.TOO_FEW_PEOPLE;
        long cost = recruitCostMilli(ledger, h.faction(), type, count, army);
        // Population and armies are touched only after the treasury pays.
        if (!ledger.treasury(h.faction(), rules).spendTaels(cost)) return Recruit.NO_TAELS;
        h.population -= count;
        String key = h.id.key();
        RealmArmy joined = null;
        for (RealmArmy a : of(ledger, h.faction())) {
            // Only an army standing in this holding with no march order takes the recruits; the
            // first match in ledger order wins.
            if (key.equals(a.at) && a.order == null) {
                joined = a;
                break;
            }
        }
        if (joined == null) {
            // A new army both stands in and calls home the holding that raised it.
            joined = new RealmArmy(ledger.nextArmyId(), h.faction(), h.x, h.z, key, key);
            ledger.addArmy(joined);
        }
        joined.men[type.ordinal()] += count;
        ledger.note("Day " + day + ": " + h.name + " raised " + count + " " + type.id() + " for army "
                + joined.id + " of the " + Realm.factionName(h.faction()) + ".");
        ledger.setDirty();
        return Recruit.OK;
    }

    /** Sends an army home: its men return to the holding that raised it. False when there is none. */
    public static boolean disband(RealmLedger ledger, String id) {
        RealmArmy a = ledger.armies.get(id);
        if (a == null) return false;
        Holding home = ledger.holdings.get(a.home);
        // Men go back only if the home holding still belongs to the army's faction; otherwise they
        // are lost.
        if (home != null && home.faction().equals(a.faction)) home.population += a.size();
        ledger.removeArmy(id);
        ledger.note("Army " + id + " of the " + Realm.factionName(a.faction) + " was disbanded.");
        ledger.setDirty();
        return true;
    }

    /** Strikes an army from the books, with a note unless it is empty. */
    public static void strike(RealmLedger ledger, String id, String note) {
        // An unknown id does nothing: no note, and the ledger is not marked dirty.
        if (!ledger.armies.containsKey(id)) return;
        ledger.removeArmy(id);
        if (note != null && !note.isEmpty()) ledger.note(note);
        ledger.setDirty();
    }

    /**
     * A day of a faction's armies: each is paid and fed from the treasury. Paid armies regain
     * morale; unpaid ones lose morale and men, their home holding loses loyalty, and an army with
     * no men left is struck.
     */
    public static Upkeep day(RealmLedger ledger, String faction, RealmRules rules, Treasury t) {
        RealmRules.Army army = rules.army();
        DecreeRules.Effects decree = RealmDecrees.effects(ledger, faction);
        long taels = 0, food = 0, unpaid = 0, shortfall = 0;
        int deserted = 0;
        for (RealmArmy a : of(ledger, faction)) {
            // The decree scales pay but not rations.
            long pay = Math.round(upkeepMilli(a.men, army) * decree.armyUpkeep());
            long eat = foodMilli(a.men, army);
            // payTaels is read as returning what was paid, and changeFood as returning what it
            // fell short.
            long notPaid = pay - t.payTaels(pay);
            long notFed = t.changeFood(-eat);
            taels += pay;
            food += eat;
            unpaid += notPaid;
            shortfall += notFed;
            // The share is computed from this army's own bill only, not from the faction's running
            // totals.
            double share = unpaidShare(pay, notPaid, eat, notFed);
            if (share > 0) {
                a.unpaidDays++;
                // The decree's morale applies whether the army is paid or not. Morale stays within
                // 0 to MAX_MORALE.
                a.morale = Math.clamp(a.morale - army.unpaidMorale() + decree.morale(), 0, RealmArmy.MAX_MORALE);
                // Deserters are counted from the size before any man leaves.
                int gone = deserters(a.size(), share, army.desertPercent());
                desert(a.men, gone);
                deserted += gone;
                Holding home = ledger.holdings.get(a.home);
                if (home != null && home.faction().equals(faction)) {
                    // Loyalty never drops below zero.
                    home.loyalty = Math.max(0, home.loyalty - army.unpaidLoyalty());
                }
            } else {
                a.unpaidDays = 0;
                a.morale = Math.clamp(a.morale + army.moraleDrift() + decree.morale(), 0, RealmArmy.MAX_MORALE);
            }
            // Striking during the loop is safe because of() returned a separate list.
            if (a.size() <= 0) {
                strike(ledger, a.id, "Army " + a.id + " of the " + Realm.factionName(faction)
                        + " melted away unpaid.");
            }
        }
        ledger.setDirty();
        // NONE is returned only when nothing at all was owed. The ledger is still marked dirty,
        // since morale and unpaid days changed.
        if (taels == 0 && food == 0) return Upkeep.NONE;
        return new Upkeep(taels, food, unpaid, shortfall, deserted);
    }

    /**
     * A faction's army books for a unit type. Recruiting is planned at the barracks holding with the
     * most people to spare that no player governs.
     */
    public static Books books(RealmLedger ledger, RealmFaction faction, long day, int absentDays, UnitType type) {
        String id = faction.id();
        RealmRules rules = faction.rules();
        RealmRules.Army army = rules.army();
        DecreeRules.Effects decree = RealmDecrees.effects(ledger, id);
        long income = 0;
        String at = "";
        int spare = 0;
        for (Holding h : ledger.holdings.values()) {
            if (!h.faction().equals(id)) continue;
            // Income counts every holding of the faction, including those that cannot recruit.
            income += RealmEconomy.taxMilli(h, rules);
            if (!barracks(h, army) || RealmGovernance.playerGoverned(ledger, h, day, absentDays)) continue;
            if (type == UnitType.ELITES && h.tier.ordinal() < army.eliteMinTier().ordinal()) continue;
            int n = recruitable(h, rules);
            // With strict >, ties keep the first holding found. When no holding has spare people,
            // at stays empty and spare stays 0.
            if (n > spare) {
                spare = n;
                at = h.id.key();
            }
        }
        // The tax decree is applied once, to the summed income.
        income = Math.round(income * decree.tax());
        long upkeep = 0;
        int men = 0;
        List<Held> held = new ArrayList<>();
        for (RealmArmy a : of(ledger, id)) {
            long pay = Math.round(upkeepMilli(a.men, army) * decree.armyUpkeep());
            upkeep += pay;
            men += a.size();
            // Armies led by a player general are not the AI's to disband.
            if (a.general().isEmpty()) held.add(new Held(a.id, a.size(), pay));
        }
        // A one-man roster of this type gives the daily pay of a single man.
        int[] one = new int[UnitType.COUNT];
        one[type.ordinal()] = 1;
        // warMen and nearMen start at 0; withNeed sets them.
        return new Books(type.id(), at, spare, income, upkeep, men,
                recruitCostMilli(ledger, id, type, 1, army),
                Math.round(upkeepMilli(one, army) * decree.armyUpkeep()),
                Math.round(rules.economy().taxPerHead() * 1000.0), held, 0, 0);
    }
}
