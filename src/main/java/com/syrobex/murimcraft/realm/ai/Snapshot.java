package com.syrobex.murimcraft.realm.ai;

import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmArmies;
import com.syrobex.murimcraft.realm.RealmFarms;
import com.syrobex.murimcraft.realm.RealmReach;
import com.syrobex.murimcraft.war.WarSize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The realm as it stands now: every fact the planner may reason from, read once from the
 * live systems and handed over.
 */
public record Snapshot(
        String faction,
        long day,
        long daysSeen,
        long lastStrategicDay,
        long lastDeclareDay,
        long taels,
        String leaderRank,
        List<Snapshot.Site> own,
        List<Snapshot.Site> enemy,
        List<Snapshot.WarView> wars,
        List<Snapshot.ArmyView> armies,
        Map<String, Integer> truceMinutes,
        /** Whether a defender is online, by key. */
        Map<String, Boolean> defenderOnline,
        /** Enemy moves against this realm. */
        List<Snapshot.Threat> threats,
        /** Enemy columns this realm has scouted, and whether they are revealed. */
        List<Snapshot.Seen> seen,
        /** Open peace talks, each with its score and exhaustion. */
        List<Snapshot.PeaceView> peace,
        /** Terms offered to this realm. */
        List<Snapshot.Offer> incoming,
        /** Current game time in minutes, compared against the {@code offersSent} stamps. */
        long nowMinute,
        Map<String, Long> offersSent,
        /** Allies currently under attack. */
        List<String> attackedAllies,
        /** Treasury, food and reach read; {@link Economy#NONE} until merged in. */
        Snapshot.Economy economy
) {

    /**
     * The treasury as numbers: taels per war chest, days of food left, and the farm holding
     * with its cost.
     */
    public record Economy(
            Map<WarSize, Long> chestTaels,
            double foodDays,
            long farmCost,
            String farmHolding,
            /** Food needs and the best farm option they point to. */
            RealmFarms.Needs needs,
            /** The armies' books. */
            RealmArmies.Books books,
            /** Where the administration sits and how far it reaches. */
            Reach reach
    ) {
        /**
         * Stands for no economy read yet: no chests, no farm holding, and food days at the maximum
         * so nothing reads as short of food.
         */
        public static final Economy NONE = new Economy(Map.of(), Double.MAX_VALUE, 0, "");
        /**
         * The shorter constructors chain down to the canonical one, each filling the next missing
         * part with its NONE value, ending with Reach.NONE.
         */
        public Economy(Map<WarSize, Long> chestTaels, double foodDays, long farmCost, String farmHolding, RealmFarms.Needs needs) {
            this(chestTaels, foodDays, farmCost, farmHolding, needs, RealmArmies.Books.NONE);
        }
        public Economy(Map<WarSize, Long> chestTaels, double foodDays, long farmCost, String farmHolding) {
            this(chestTaels, foodDays, farmCost, farmHolding, RealmFarms.Needs.NONE);
        }
        public Economy(Map<WarSize, Long> chestTaels, double foodDays, long farmCost, String farmHolding, RealmFarms.Needs needs, RealmArmies.Books books) {
            this(chestTaels, foodDays, farmCost, farmHolding, needs, books, Reach.NONE);
        }
        /**
         * Records are immutable, so merging the reach read builds a new Economy with every other
         * field carried over unchanged.
         */
        public Economy withReach(Reach r) {
            return new Economy(chestTaels, foodDays, farmCost, farmHolding, needs, books, r);
        }
        /** The farm option for {@code farmHolding}; the needed gain counts only if it is the same holding. */
        public RealmFarms.Option farm() {
            // The needed gain applies only when the best farm option names this same holding; a
            // different holding keeps the cost but counts zero gain.
            RealmFarms.Option f = needs.farm();
            // An empty farm holding means there is no farm to offer, whatever the needs point to.
            return farmHolding.isEmpty() ? RealmFarms.Option.NONE
                    : new RealmFarms.Option(farmHolding, farmCost, f.holdingKey().equals(farmHolding) ? f.gain() : 0);
        }
        /**
         * A war size with no chest entry reads as zero taels rather than null.
         */
        public long chest(WarSize size) {
            return chestTaels.getOrDefault(size, 0L);
        }
    }

    /**
     * The administrative reach of the realm, read once: the seat and governors, the rules,
     * outpost prices, tax per tier and the posts our ground does not link.
     */
    public record Reach(
            /** The realm's seat. */
            Reach.Place seat,
            /** The rules distance is measured by. */
            RealmReach.Rules rules,
            /** What the next outpost costs, and what it nets. */
            long outpostPrice, long outpostNetMilli,
            int supplyReach,
            int territory,
            /** Tax per held tier, in thousandths. */
            Map<HoldingTier, Long> taxMilli,
            /** Holdings with no road to them. */
            Set<String> unlinked,
            boolean slotsFull,
            /** What a farm and a mine cost and yield. */
            Reach.Yield farm, Reach.Yield mine,
            /** Every place administration is measured from. */
            List<Reach.Place> governors) {
        /**
         * Both cost and value are stored in thousandths, so a value of 1500 stands for 1.5.
         */
        public record Yield(long cost, long valueMilli) {
            public static final Yield NONE = new Yield(0, 0);
        }

        public record Place(int x, int z) {}

        /** Nothing measured: no seat, no tax, no governors. */
        public static final Reach NONE = new Reach(null, RealmReach.Rules.DEFAULT, 0, 0, 0,
                0, Map.of(), Set.of(), false, Yield.NONE, Yield.NONE);

        /**
         * A null or empty governor list falls back to the seat alone, or to no governors when
         * there is no seat; a given list is copied so later changes to it do not leak in.
         */
        public Reach {
            // Without explicit governors the seat governs alone.
            governors = governors == null || governors.isEmpty()
                    ? (seat == null ? List.of() : List.of(seat)) : List.copyOf(governors);
        }

        /**
         * This is the form used by NONE and other callers that pass no governor list, so the seat
         * becomes the only governor.
         */
        public Reach(Place seat, RealmReach.Rules rules, long outpostPrice, long outpostNetMilli, int supplyReach,
                int territory, Map<HoldingTier, Long> taxMilli, Set<String> unlinked, boolean slotsFull, Yield farm,
                Yield mine) {
            this(seat, rules, outpostPrice, outpostNetMilli, supplyReach, territory, taxMilli, unlinked, slotsFull,
                    farm, mine, List.of());
        }

        /** Distance cost from the nearest governor; zero when there is none. */
        public long distanceMilli(HoldingTier tier, int x, int z, boolean road) {
            // With no seat and no governors there is nothing to measure from, so distance costs
            // nothing.
            if (governors.isEmpty()) return 0;
            // The Euclidean distance to the nearest governor is used; a governor at (0,0) and a
            // holding at (3,4) give 5 hops.
            double hops = Double.MAX_VALUE;
            for (Place g : governors) hops = Math.min(hops, Math.hypot(x - g.x(), z - g.z()));
            return RealmReach.distanceMilli(tier, hops, road, rules);
        }
        /**
         * A holding counts as on a road unless it is listed as unlinked, so an empty set links
         * everything.
         */
        public boolean road(String key) { return !unlinked.contains(key); }
        /**
         * A tier with no tax entry pays zero.
         */
        public long tax(HoldingTier tier) { return taxMilli.getOrDefault(tier, 0L); }
    }

    /** An enemy move threatening one of our cells. */
    public record Threat(String warId, String kind, int cellX, int cellZ) {}

    /** A scouted enemy column and whether it is revealed. */
    public record Seen(String warId, int cellX, int cellZ, int troops, boolean revealed) {}

    /** One open peace talk: its score and the realm's exhaustion. */
    public record PeaceView(String warId, double score, double exhaustion) {}

    /** One term offered to us, flattened to what the ruling needs. */
    public record Offer(String warId, String kind, int siteValue, boolean acceptable) {}

    /**
     * A holding on the map, with its owning faction, tier and block position.
     */
    public record Site(String key, String name, String faction, HoldingTier tier, int x, int z) {}

    /**
     * One war this realm is in, seen from its side, with the goal site and whether it is held.
     */
    public record WarView(String id, String enemy, boolean attacker, String goalKey,
            int goalCellX, int goalCellZ, boolean goalHeld,
            /** The goal site's value. */
            int goalValue,
            /** Whether the treasury can afford the site. */
            boolean siteAffordable) {

        /**
         * Used when the goal's value and affordability are not known; they default to 0 and false.
         */
        public WarView(String id, String enemy, boolean attacker, String goalKey,
                int goalCellX, int goalCellZ, boolean goalHeld) {
            this(id, enemy, attacker, goalKey, goalCellX, goalCellZ, goalHeld, 0, false);
        }
    }

    /**
     * One of this realm's columns in a war, with its cell and morale.
     */
    public record ArmyView(String warId, int cellX, int cellZ, int morale,
            /** The column's current or pending order and its target. */
            String order, int targetX, int targetZ) {}

    /** Same snapshot with the economy read merged in. */
    public Snapshot withEconomy(Economy e) {
        // Every field is copied across; only the economy is replaced.
        return new Snapshot(faction, day, daysSeen, lastStrategicDay, lastDeclareDay, taels,
                leaderRank, own, enemy, wars, armies, truceMinutes, defenderOnline, threats,
                seen, peace, incoming, nowMinute, offersSent, attackedAllies, e);
    }

    /** A snapshot the caller hasn't merged peace/treasury/intel into yet. */
    public Snapshot(String faction, long day, long daysSeen, long lastStrategicDay, long lastDeclareDay,
            long taels, String leaderRank, List<Site> own, List<Site> enemy, List<WarView> wars,
            List<ArmyView> armies, Map<String, Integer> truceMinutes, Map<String, Boolean> defenderOnline) {
        // Fills threats, intel, peace, offers and allies with empty values, the clock with 0 and
        // the economy with Economy.NONE, so the planner reads "nothing known" rather than null.
        this(faction, day, daysSeen, lastStrategicDay, lastDeclareDay, taels, leaderRank,
                own, enemy, wars, armies, truceMinutes, defenderOnline, List.of(), List.of(),
                List.of(), List.of(), 0, Map.of(), List.of(), Economy.NONE);
    }

    /** A snapshot without the economy read. */
    public Snapshot(String faction, long day, long daysSeen, long lastStrategicDay, long lastDeclareDay,
            long taels, String leaderRank, List<Site> own, List<Site> enemy, List<WarView> wars,
            List<ArmyView> armies, Map<String, Integer> truceMinutes, Map<String, Boolean> defenderOnline,
            List<Threat> threats, List<Seen> seen, List<PeaceView> peace, List<Offer> incoming,
            long nowMinute, Map<String, Long> offersSent, List<String> attackedAllies) {
        // Same as the full form with the economy left at Economy.NONE until withEconomy merges it
        // in.
        this(faction, day, daysSeen, lastStrategicDay, lastDeclareDay, taels, leaderRank,
                own, enemy, wars, armies, truceMinutes, defenderOnline, threats, seen, peace,
                incoming, nowMinute, offersSent, attackedAllies, Economy.NONE);
    }
}
