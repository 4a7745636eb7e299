package com.syrobex.murimcraft.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The iron chain, pure: mines dig iron into the faction's stock and forges
 * spend it to refit armies; also the granary share of a holding.
 */
public final class RealmChains {
    private RealmChains() {
    }

    /** Where a faction's goods are kept. */
    public interface Stock {
        int get(String faction, String goods);

        void add(String faction, String goods, int n);

        /** Take {@code n} only if that much is held; true if it was taken. */
        boolean take(String faction, String goods, int n);
    }

    /** A stock kept in memory. */
    public static final class MapStock implements Stock {
        private final Map<String, Map<String, Integer>> stock = new HashMap<>();

        @Override
        public int get(String faction, String goods) {
            return stock.getOrDefault(faction, Map.of()).getOrDefault(goods, 0);
        }

        @Override
        public void add(String faction, String goods, int n) {
            // Zero and negative amounts are ignored, so add can never lower the stock.
            if (n > 0) {
                stock.computeIfAbsent(faction, f -> new HashMap<>()).merge(goods, n, Integer::sum);
            }
        }

        @Override
        public boolean take(String faction, String goods, int n) {
            // A negative amount is refused rather than treated as an add; zero always succeeds.
            if (n < 0 || get(faction, goods) < n) {
                return false;
            }
            stock.computeIfAbsent(faction, f -> new HashMap<>()).merge(goods, -n, Integer::sum);
            return true;
        }
    }

    public record Day(int dug, int spent, int refitted) {
        public static final Day NONE = new Day(0, 0, 0);
    }

    /** The holding's granary levels times the granary percent, capped at the maximum. */
    public static int granaryPercent(Holding h, ChainRules c) {
        int levels = 0;
        for (Holding.Slot s : h.slots) {
            if (s.building().equals(c.granary())) {
                levels += s.level();
            }
        }
        // Two granaries at levels 1 and 2 with 5 percent per level give 15, unless the maximum is
        // lower.
        return Math.min(c.granaryMax(), levels * c.granaryPercent());
    }

    /**
     * One holding's day of iron. The population is handed out as workers to
     * the buildings in slot order; each mine digs per worker it got and per
     * level.
     */
    public static int ironDug(Holding h, RealmRules rules, ChainRules c) {
        int free = h.population;
        int iron = 0;
        for (Holding.Slot slot : h.slots) {
            RealmRules.Building b = rules.buildings().get(slot.building());
            if (b == null) {
                continue;
            }
            // Workers go to the slots in order; once the population runs out, later buildings,
            // mines included, get none. With 10 people, a 6-worker farm first and a 6-worker mine
            // next, the mine gets 4.
            int workers = Math.min(b.workers(), free);
            free -= workers;
            if (slot.building().equals(c.mine())) {
                iron += workers * c.ironPerWorker() * slot.level();
            }
        }
        return iron;
    }

    /** The highest forge level among the faction's holdings. */
    public static int forgeLevel(RealmLedger ledger, String faction, ChainRules c) {
        int best = 0;
        for (Holding h : ledger.holdings.values()) {
            if (!h.faction.equals(faction)) {
                continue;
            }
            for (Holding.Slot s : h.slots) {
                if (s.building().equals(c.forge())) {
                    best = Math.max(best, s.level());
                }
            }
        }
        return best;
    }

    /** The iron to refit {@code men}: the per-man cost, rounded up to whole iron. */
    public static int refitCost(int men, ChainRules c) {
        // The small epsilon keeps floating-point noise from adding a whole unit: 10 men at 0.3
        // comes to 3.0000000000000004, which gives 3 and not 4.
        return (int) Math.ceil(men * c.ironPerMan() - 1e-9);
    }

    /**
     * The gear level after {@code added} ungeared men join {@code men} at
     * {@code gear}: averaged down in proportion.
     */
    public static int diluted(int gear, int men, int added) {
        // If both men and added are zero, gear is returned here and the division by zero is never
        // reached.
        if (gear <= 0 || added <= 0) {
            return gear;
        }
        // Computed in long so gear times men cannot overflow, and truncated: gear 3 with 10 men
        // plus 5 added gives 2.
        return (int) ((long) gear * men / (men + added));
    }

    /**
     * One faction's day: mines dig, and the forge raises the gear of armies
     * standing in the faction's own holdings by one level while the iron
     * lasts. Notes the day in the ledger when anything happened.
     */
    static Day day(RealmLedger ledger, String faction, List<Holding> holdings, RealmRules rules, Stock stock, long day) {
        ChainRules c = ChainRules.of(rules.faction());
        int dug = 0;
        for (Holding h : holdings) {
            dug += ironDug(h, rules, c);
        }
        stock.add(faction, c.iron(), dug);

        // Armies are geared up to the best forge of the faction, whichever holding it stands in.
        int cap = forgeLevel(ledger, faction, c);
        int spent = 0;
        int refitted = 0;
        if (cap > 0) {
            // Armies are taken in the order RealmArmies.of gives; when iron runs short, the
            // earlier ones are refitted first.
            for (RealmArmy a : RealmArmies.of(ledger, faction)) {
                if (a.gear >= cap || a.size() == 0 || a.at.isEmpty()) {
                    continue;
                }
                Holding at = ledger.holdings.get(a.at);
                if (at == null || !at.faction.equals(faction)) {
                    continue; // only armies in their own faction's holdings
                }
                int cost = refitCost(a.size(), c);
                if (!stock.take(faction, c.iron(), cost)) {
                    continue; // not enough iron for this one; a smaller army may still fit
                }
                a.gear++;
                spent += cost;
                refitted++;
            }
        }
        if (dug > 0 || refitted > 0) {
            ledger.note("Day " + day + ": the " + Realm.factionName(faction) + " mines dug " + dug
                    + " iron" + (refitted > 0 ? "; the forges refitted " + refitted
                    + (refitted == 1 ? " army" : " armies") + " for " + spent + " iron" : "")
                    + ". Iron in store " + stock.get(faction, c.iron()) + ".");
        }
        return new Day(dug, spent, refitted);
    }

}
