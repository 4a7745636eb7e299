package com.syrobex.murimcraft.realm;

/**
 * Food and production planning for a faction: how long its food lasts, and where a farm,
 * granary, mine or forge (or an upgrade of one) would do the most good.
 */
public final class RealmFarms {
    private RealmFarms() {}

    /**
     * The faction's food outlook from one pass over the ledger.
     *
     * @param foodDays    days until stored food runs out at the current net consumption, or
     *                    {@link Double#MAX_VALUE} when production keeps up.
     * @param farmCost    the cost of a farm, or 0 when the rules have none.
     * @param holdingKey  the holding with a free slot and the most free people, or {@code ""} when
     *                    there is none, no farm building exists, or a farm is already queued.
     */
    public record Survey(double foodDays, long farmCost, String holdingKey) {}

    public static Survey survey(RealmLedger ledger, RealmFaction faction) {
        // Long.MIN_VALUE as day means player governance is not checked.
        return survey(ledger, faction, Long.MIN_VALUE, 0);
    }

    /**
     * As {@link #survey(RealmLedger, RealmFaction)}, but skipping player-governed holdings when
     * picking where to build, unless {@code day} is {@link Long#MIN_VALUE}.
     */
    public static Survey survey(RealmLedger ledger, RealmFaction faction, long day, int absentDays) {
        RealmRules rules = faction.rules();
        long eaten = 0, grown = 0;
        Holding pick = null;
        int bestFree = -1;
        boolean farmQueued = false;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction.id())) continue;
            eaten += RealmEconomy.eatenMilli(h, rules);
            grown += RealmEconomy.grownMilli(h, rules);
            if (h.queued("farm") > 0) farmQueued = true;
            if (!RealmBuilds.freeSlot(h, rules)) continue;
            if (day != Long.MIN_VALUE && RealmGovernance.playerGoverned(ledger, h, day, absentDays)) continue;
            int free = freePeople(h, rules);
            // most free people wins, ties go to the lowest key
            if (free <= bestFree && (free != bestFree || pick == null
                    || h.id.key().compareTo(pick.id.key()) >= 0)) continue;
            bestFree = free;
            pick = h;
        }
        long net = eaten - grown;
        // Food is in thousandths; net is floored at 1000 per day so a tiny deficit cannot make
        // days blow up, e.g. 5000 stored over net 400 gives 5 days.
        double days = net <= 0 ? Double.MAX_VALUE
                : ledger.treasury(faction.id()).map(Treasury::foodMilli).orElse(0L) / (double) Math.max(1000L, net);
        RealmRules.Building farm = rules.buildings().get("farm");
        return new Survey(days, farm == null ? 0 : farm.cost(),
                pick == null || farm == null || farmQueued ? "" : pick.id.key());
    }

    /**
     * One thing a holding could buy, priced and valued. {@link #NONE} means "no such option",
     * not a price of zero.
     */
    public record Option(String holdingKey, long cost, long gain, int level) {
        /**
         * Level 1 keeps NONE from reading as an upgrade.
         */
        public static final Option NONE = new Option("", 0, 0, 1);

        public Option(String holdingKey, long cost, long gain) { this(holdingKey, cost, gain, 1); }

        public boolean present() { return !holdingKey.isEmpty(); }
        /** Whether this option raises an existing building to a higher level rather than building a new one. */
        public boolean upgrade() { return level > 1; }

        /**
         * Gain is never attached to NONE, so it stays absent.
         */
        Option withGain(long g) { return present() ? new Option(holdingKey, cost, g, level) : this; }
    }

    /**
     * What the faction could build or upgrade next, along with its iron stock and output and how
     * many of its soldiers lack gear at the current and next forge level.
     */
    public record Needs(Option farm, Option granary, Option mine, Option forge,
                        int iron, int ironDug, int menShort, int ironNeed, int gearTarget, int forgeLevel,
                        Option granaryUp, Option mineUp, Option forgeUp,
                        int menNext, int ironNext) {
        public static final Needs NONE = new Needs(
                Option.NONE, Option.NONE, Option.NONE, Option.NONE, 0, 0, 0, 0, 1, 0);

        public Needs(Option farm, Option granary, Option mine, Option forge,
                     int iron, int ironDug, int menShort, int ironNeed, int gearTarget, int forgeLevel) {
            this(farm, granary, mine, forge, iron, ironDug, menShort, ironNeed, gearTarget, forgeLevel,
                    Option.NONE, Option.NONE, Option.NONE, 0, 0);
        }
    }

    /**
     * Ranks the faction's holdings for each kind of build and upgrade, and totals what its armies
     * still need in gear. Categories with an order already queued are left empty.
     */
    public static Needs needs(RealmLedger ledger, RealmFaction faction, long day, int absentDays,
                              RealmChains.Stock stock) {
        RealmRules rules = faction.rules();
        ChainRules c = ChainRules.of(faction.id());
        Survey food = survey(ledger, faction, day, absentDays);
        RealmRules.Building farmB = rules.buildings().get("farm");
        Option farm = Option.NONE, granary = Option.NONE, mine = Option.NONE, forge = Option.NONE;
        Option granaryUp = Option.NONE, mineUp = Option.NONE, forgeUp = Option.NONE;
        boolean granaryQueued = false, mineQueued = false, forgeQueued = false;
        int ironDug = 0, forgeLevel = RealmChains.forgeLevel(ledger, faction.id(), c);
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction.id())) continue;
            ironDug += RealmChains.ironDug(h, rules, c);
            // Queued flags are set before the governance skip, so orders in player-governed
            // holdings still block new picks.
            granaryQueued |= h.queued(c.granary()) > 0;
            mineQueued |= h.queued(c.mine()) > 0;
            forgeQueued |= h.queued(c.forge()) > 0;
            if (day != Long.MIN_VALUE && RealmGovernance.playerGoverned(ledger, h, day, absentDays)) continue;

            // upgrades of existing buildings need no free slot
            int room = c.granaryMax() - RealmChains.granaryPercent(h, c);
            Option gu = raise(rules, h, c.granary());
            if (gu.present() && room > 0) {
                // Granary gain is the share of harvest still protectable, capped at the per-build
                // percent, e.g. harvest 2000 with room 30 and cap 20 gives 400.
                long gain = RealmEconomy.harvestMilli(h, rules) * Math.min(room, c.granaryPercent()) / 100;
                if (gain > 0 && better(gain, h, granaryUp)) granaryUp = gu.withGain(gain);
            }
            Option mu = raise(rules, h, c.mine());
            if (mu.present()) {
                // Mine upgrade gain counts the workers actually staffing the lowest mine slot,
                // which may be fewer than it holds.
                long gain = (long) workersOf(h, rules, lowest(h, c.mine())) * c.ironPerWorker();
                if (gain > 0 && better(gain, h, mineUp)) mineUp = mu.withGain(gain);
            }
            Option fu = raise(rules, h, c.forge());
            // Only an upgrade exactly one above the faction's forge level is offered; ties go to
            // the lowest key via gain 0.
            if (fu.present() && fu.level() == forgeLevel + 1 && better(0, h, forgeUp)) forgeUp = fu;

            // Upgrades are considered above; new buildings below need a free slot.
            if (!RealmBuilds.freeSlot(h, rules)) continue;

            int free = freePeople(h, rules);
            if (food.holdingKey().equals(h.id.key()) && farmB != null) {
                farm = new Option(h.id.key(), farmB.cost(),
                        Math.round(Math.min(farmB.workers(), free) * farmB.foodPerWorker() * 1000.0));
            }
            RealmRules.Building g = buildable(rules, c.granary(), h);
            if (g != null && room > 0) {
                long gain = RealmEconomy.harvestMilli(h, rules) * Math.min(room, c.granaryPercent()) / 100;
                if (better(gain, h, granary)) granary = new Option(h.id.key(), g.cost(), gain);
            }
            RealmRules.Building m = buildable(rules, c.mine(), h);
            if (m != null && free > 0) {
                long gain = (long) Math.min(m.workers(), free) * c.ironPerWorker();
                if (better(gain, h, mine)) mine = new Option(h.id.key(), m.cost(), gain);
            }
            RealmRules.Building f = buildable(rules, c.forge(), h);
            // Forge candidates are ranked by free people, but the gain is zeroed when returned.
            if (f != null && better(free, h, forge)) forge = new Option(h.id.key(), f.cost(), free);
        }
        // With no forge, the target gear is still 1, so ungeared armies count as short.
        int target = Math.max(1, forgeLevel);
        int menShort = 0, ironNeed = 0, menNext = 0, ironNext = 0;
        for (RealmArmy a : RealmArmies.of(ledger, faction.id())) {
            if (a.size() <= 0) continue;
            if (a.gear < target) {
                menShort += a.size();
                ironNeed += RealmChains.refitCost(a.size(), c);
            }
            // what the next forge level would ask of them
            if (forgeLevel > 0 && a.gear < forgeLevel + 1) {
                menNext += a.size();
                ironNext += RealmChains.refitCost(a.size(), c);
            }
        }
        return new Needs(farm, granaryQueued ? Option.NONE : granary,
                mineQueued ? Option.NONE : mine,
                !forgeQueued && forgeLevel <= 0 ? forge.withGain(0) : Option.NONE,
                stock.get(faction.id(), c.iron()), ironDug, menShort, ironNeed, target, forgeLevel,
                granaryQueued ? Option.NONE : granaryUp,
                mineQueued ? Option.NONE : mineUp,
                !forgeQueued && menNext > 0 ? forgeUp.withGain(menNext) : Option.NONE, menNext, ironNext);
    }

    /** The index of the lowest-level slot holding this building, or -1 if there is none. */
    static int lowest(Holding h, String building) {
        int pick = -1;
        for (int i = 0; i < h.slots.size(); i++)
            if (h.slots.get(i).building().equals(building)
                    && (pick < 0 || h.slots.get(i).level() < h.slots.get(pick).level())) pick = i;
        return pick;
    }

    /** The upgrade of the lowest slot by one level, priced, or {@link Option#NONE} when that level
     *  is past the maximum or the holding's tier is too low for it. */
    private static Option raise(RealmRules rules, Holding h, String building) {
        RealmRules.Building b = rules.buildings().get(building);
        int slot = lowest(h, building);
        if (b == null || slot < 0) return Option.NONE;
        int level = h.slots.get(slot).level() + 1;
        // Levels stop at 3, and each level may need a higher holding tier.
        if (level > 3 || h.tier.ordinal() < b.minTier(level).ordinal()) return Option.NONE;
        return new Option(h.id.key(), b.cost(level), 0, level);
    }

    /**
     * The workers assigned to this slot, handing out the population to slots in order as
     * {@link #freePeople} does.
     */
    static int workersOf(Holding h, RealmRules rules, int slot) {
        // Population fills slots in list order; slots with unknown buildings take no one, matching
        // freePeople.
        int free = h.population;
        for (int i = 0; i < h.slots.size(); i++) {
            RealmRules.Building b = rules.buildings().get(h.slots.get(i).building());
            if (b == null) continue;
            int workers = Math.min(b.workers(), free);
            free -= workers;
            if (i == slot) return workers;
        }
        // A slot index past the list or -1 yields 0 workers.
        return 0;
    }

    /** The building, if the holding's tier allows its first level, or null. */
    private static RealmRules.Building buildable(RealmRules rules, String id, Holding h) {
        RealmRules.Building b = rules.buildings().get(id);
        // Only the first level's tier is checked; later levels are handled by raise.
        return b != null && h.tier.ordinal() >= b.minTier(1).ordinal() ? b : null;
    }

    /** Most gained wins, ties go to the lowest key. */
    private static boolean better(long gain, Holding h, Option best) {
        return !best.present() || gain > best.gain()
                || gain == best.gain() && h.id.key().compareTo(best.holdingKey()) < 0;
    }

    /** People not yet at a trade — what the next building can still put to work. */
    static int freePeople(Holding h, RealmRules rules) {
        int free = h.population;
        for (Holding.Slot slot : h.slots) {
            RealmRules.Building b = rules.buildings().get(slot.building());
            // Free never goes negative since each slot takes at most what is left.
            if (b != null) free -= Math.min(b.workers(), free);
        }
        return free;
    }

    /** Sets the population of every holding of the faction. */
    public static void crowdForTest(RealmLedger ledger, String faction, int people) {
        for (Holding h : ledger.holdings())
            if (h.faction().equals(faction)) h.population = people;
    }

    /** {@link #farms} plus any new farms already queued. */
    public static int planned(RealmLedger ledger, String faction) {
        int n = farms(ledger, faction);
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            // Farm upgrades are not counted, since they add no new farm.
            for (Holding.Order o : h.queue) if (o.building().equals("farm") && !o.upgrade()) n++;
        }
        return n;
    }

    /** How many {@code farm} buildings this faction has standing. */
    public static int farms(RealmLedger ledger, String faction) {
        int n = 0;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            for (Holding.Slot s : h.slots) if (s.building().equals("farm")) n++;
        }
        return n;
    }
}
