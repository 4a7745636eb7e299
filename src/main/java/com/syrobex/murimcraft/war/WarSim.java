package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.Pt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The abstract campaign: what armies do off screen, one minute at a time. Units march
 * cell to cell towards their targets, hostile armies on one cell clash, morale and supply
 * drift towards targets built from named factors, and each side's purse pays upkeep and
 * takes in income and food.
 *
 * <p>Every target and strength is a {@link Breakdown}: a value with the factors that made it,
 * which the war table shows as they are.</p>
 */
public final class WarSim {

    private WarSim() {}

    /** Blocks a unit marches through one cell. */
    static final int CELL_BLOCKS = 64;
    /** Share of the enemy's men that strike home in one minute of battle. */
    static final double CLASH_RATE = 0.03;
    /** Share of the enemy's men that strike home in one second of a mass battle. */
    static final double MASS_RATE = 0.004;

    // ───────────────────────────── model ─────────────────────────────

    /** The ground of a cell. */
    public enum Terrain {
        PLAINS, WATER, HILLS, FOREST;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A side's war chest: taels and food in thousandths, and whether either ran out. */
    public static final class Purse {
        public long treasury;
        public long food;
        public boolean bankrupt;
        public boolean starving;

        public Purse(long treasury, long food, boolean bankrupt, boolean starving) {
            this.treasury = treasury;
            this.food = food;
            this.bankrupt = bankrupt;
            this.starving = starving;
        }

        public long treasury() {
            return treasury;
        }

        public long food() {
            return food;
        }

        public boolean bankrupt() {
            return bankrupt;
        }

        public boolean starving() {
            return starving;
        }
    }

    /** What an owner's strategy sites yield each hour. */
    public record Settlement(double income, double food) {}

    /** An artifact's banner: a side's armies within {@code reach} cells fight and hold harder. */
    public record Banner(String side, int cx, int cz, int reach, double strength, double morale, boolean terror) {

        boolean covers(String sect, int x, int z) {
            // Only the banner's own side is covered, in a square around it: reach 2 covers 5 by 5
            // cells.
            return side.equals(sect) && Math.abs(x - cx) <= reach && Math.abs(z - cz) <= reach;
        }
    }

    /** Everything the simulation knows about the world. */
    public record Theatre(Map<Long, Terrain> terrain, List<WarMap.Cell> cells, Map<String, Doctrine> doctrines,
                          Map<String, String> factions, Map<String, Settlement> settlements,
                          Map<String, List<int[]>> caravans, int battleSize, Map<Long, Integer> walls,
                          List<Banner> banners) {

        /** A theatre of the cells alone: plain ground, fallback doctrines, no income. */
        public static Theatre plain(List<WarMap.Cell> cells, int battleSize) {
            return new Theatre(Map.of(), cells, Map.of(), Map.of(), Map.of(), Map.of(), battleSize, Map.of(),
                    List.of());
        }

        public Doctrine doctrine(String sect) {
            Doctrine d = doctrines.get(sect);
            return d != null ? d : Doctrine.ofSectFallback(sect);
        }

        public Terrain terrainAt(int x, int z) {
            return terrain.getOrDefault(key(x, z), Terrain.PLAINS);
        }

        public String faction(String sect) {
            return factions.getOrDefault(sect, "");
        }

        WarMap.Cell cell(int x, int z) {
            return WarMap.at(cells, x, z);
        }
    }

    /** One named part of a value. */
    public record Factor(String key, int value) {}

    /** A value and the factors it is the sum of. */
    public record Breakdown(int value, List<Factor> factors) {

        static Breakdown of(List<Factor> factors) {
            int sum = 0;
            for (Factor f : factors) sum += f.value();
            return new Breakdown(sum, List.copyOf(factors));
        }
    }

    public enum EventKind {
        KILLS, VICTORY, FALLEN, APPOINTED, RALLIED, CUT, RESTORED, BANKRUPT, SOLVENT, STARVING, FED, BROKE
    }

    /** Something that happened in a minute, for the score and the war log. */
    public record Event(EventKind kind, String warId, String sect, String enemy, int x, int z, int a, int b) {}

    /** The result of some minutes: the war state after them and what happened. */
    public record Step(WarState state, List<Event> events) {}

    // ───────────────────────────── plain helpers ─────────────────────────────

    /** A cell's key in the maps keyed by cell. */
    public static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x, so key(1, -1) is 0x00000001_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static Identifier id(String sect) {
        return sect == null || sect.isEmpty() ? null : Identifier.tryParse(sect);
    }

    /** Whether two sides are at war with each other, either as themselves or as the alliance. */
    public static boolean hostile(WarState state, String a, String b) {
        // A side is never hostile to itself, and names that do not parse are never hostile.
        if (a == null || b == null || a.isEmpty() || b.isEmpty() || a.equals(b)) return false;
        Identifier ia = id(a), ib = id(b);
        if (ia == null || ib == null) return false;
        if (state.activeBetween(ia, ib).isPresent()) return true;
        Identifier sa = WarSides.side(state, ia), sb = WarSides.side(state, ib);
        // Failing a direct war, the two alliance sides are checked, unless both belong to the same
        // one.
        return !sa.equals(sb) && state.activeBetween(sa, sb).isPresent();
    }

    /** Whether a hostile army that still stands is on the cell. */
    public static boolean hostileArmyAt(WarState state, List<WarCampaign.Unit> units, String sect, int x, int z) {
        for (WarCampaign.Unit u : units) {
            // Commanders, emptied units and routed units do not count as a standing army.
            if (!u.commander && u.troops() > 0 && !u.routed && u.cellX == x && u.cellZ == z
                    && hostile(state, sect, u.sect)) return true;
        }
        return false;
    }

    /** The commander of a unit's side in its war, or null. */
    public static WarCampaign.Unit leaderOf(List<WarCampaign.Unit> units, WarCampaign.Unit unit) {
        for (WarCampaign.Unit u : units) {
            if (u.commander && u.warId.equals(unit.warId) && u.sect.equals(unit.sect)) return u;
        }
        return null;
    }

    /** Whether a commander is in the field and leads. */
    public static boolean leads(WarCampaign.Unit lead) {
        // A commander on vacancy or with no men gives no lead, even with a leader set.
        return lead != null && lead.leader.present() && lead.vacancy <= 0 && lead.troops() > 0;
    }

    /** The unit's heading towards its target, one step on each axis. */
    public static int[] heading(WarCampaign.Unit unit) {
        if (unit.order == WarCampaign.OrderKind.HOLD) return new int[]{0, 0};
        // Both axes step at once, so a diagonal target is walked diagonally.
        return new int[]{Integer.signum(unit.targetX - unit.cellX), Integer.signum(unit.targetZ - unit.cellZ)};
    }

    /** Marching pace: the slowest kind present sets it, fatigue slows it. */
    public static double basePace(WarCampaign.Unit unit) {
        int slowest = Integer.MAX_VALUE;
        int[] totals = unit.totals();
        for (UnitType t : UnitType.values()) {
            if (totals[t.ordinal()] > 0) slowest = Math.min(slowest, t.march);
        }
        // A unit with no men of any kind marches at 2.
        if (slowest == Integer.MAX_VALUE) slowest = 2;
        // Full fatigue halves the pace: slowest march 3 at fatigue 40 gives 3 * 0.8 = 2.4.
        return slowest * (1.0 - Math.min(100, Math.max(0, unit.fatigue)) / 200.0);
    }

    /** Keeps the kinds in step with the pool and the gauges in range. */
    public static void normalise(WarCampaign.Unit unit, Doctrine doctrine) {
        int sum = 0;
        // Negative counts are read as zero here and clamped to zero at the end.
        for (int n : unit.types) sum += Math.max(0, n);
        // An empty split with men in the pool is refilled from the doctrine's own split.
        if (sum == 0 && unit.pool > 0) {
            int[] split = doctrine.split(unit.pool);
            System.arraycopy(split, 0, unit.types, 0, split.length);
        } else if (sum != unit.pool) {
            // The difference goes to or comes out of the kinds, largest first.
            int diff = unit.pool - sum;
            while (diff != 0) {
                int pick = 0;
                for (int t = 1; t < UnitType.COUNT; t++) {
                    if (unit.types[t] > unit.types[pick]) pick = t;
                }
                // Men added go to the kind the doctrine is most short of. Men removed come off the
                // largest kind, with ties going to the lowest ordinal.
                if (diff > 0) {
                    unit.types[doctrine.mostShort(unit.types).ordinal()]++;
                    diff--;
                } else {
                    // Stops once every kind is empty, leaving the rest of the difference unmet.
                    if (unit.types[pick] <= 0) break;
                    unit.types[pick]--;
                    diff++;
                }
            }
        }
        for (int t = 0; t < UnitType.COUNT; t++) unit.types[t] = Math.max(0, unit.types[t]);
        unit.morale = clamp(unit.morale, 0, 100);
        unit.supply = clamp(unit.supply, 0, 100);
        unit.fatigue = clamp(unit.fatigue, 0, 100);
    }

    /** Horses for the cavalry and a dozen arrows an archer, when not yet set. */
    public static void kit(WarCampaign.Unit unit) {
        // A negative count marks kit not yet set.
        if (unit.horses < 0) unit.horses = unit.types[UnitType.CAVALRY.ordinal()];
        if (unit.arrows < 0) unit.arrows = unit.types[UnitType.ARCHERS.ordinal()] * 12;
    }

    /** The men a side fields: the battle size, scaled by the war's size and the doctrine. */
    public static int establishment(WarSize size, Doctrine doctrine, int battle) {
        int scale = switch (size) {
            case SMALL -> 4;
            case MEDIUM -> 8;
            case LARGE -> 16;
        };
        // Battle 20 in a medium war with doctrine size 1.0 fields 160. A battle size of zero
        // counts as 1, and the result is at least 1.
        return Math.max(1, (int) Math.round(Math.max(1, battle) * scale * doctrine.size));
    }

    /** Upkeep of one man of a kind for an hour, in taels. */
    private static double upkeepOf(UnitType type, Doctrine doctrine) {
        return type.upkeep * doctrine.upkeep / 10.0;
    }

    /** A new side's chest: two days of its army's upkeep and food. */
    public static Purse chest(WarSize size, Doctrine doctrine, int establishment) {
        int[] split = doctrine.split(Math.max(0, establishment));
        double upkeep = 0, food = 0;
        for (UnitType t : UnitType.values()) {
            upkeep += split[t.ordinal()] * upkeepOf(t, doctrine);
            food += split[t.ordinal()] * t.food / 10.0;
        }
        // Large wars start with three days' stock and others with two; both values are kept in
        // thousandths.
        int hours = size == WarSize.LARGE ? 72 : 48;
        return new Purse(Math.round(upkeep * hours * 1000), Math.round(food * hours * 1000), false, false);
    }

    /** The health share a body of a kind comes back with, after its share of the wounds. */
    public static double health(WarCampaign.Unit unit, UnitType type) {
        int n = unit.types[type.ordinal()];
        if (n <= 0) return 1.0;
        double perMan = unit.wounds[type.ordinal()] / (double) n;
        // 10 men carrying 300 wounds average 30 each and come back at 0.7. Health never drops
        // below 0.1.
        return Math.max(0.1, Math.min(1.0, 1.0 - perMan / 100.0));
    }

    /** Takes {@code n} men out of the pool as casualties, the most numerous kind first. */
    public static void take(WarCampaign.Unit unit, int n) {
        drop(unit, n, true);
    }

    /** Takes men out of the pool, the most numerous kind first; casualties are counted as lost. */
    private static void drop(WarCampaign.Unit unit, int n, boolean casualty) {
        for (int k = 0; k < n && unit.pool > 0; k++) {
            int pick = -1;
            for (int t = 0; t < UnitType.COUNT; t++) {
                // Strict comparison: ties go to the kind with the lowest ordinal.
                if (unit.types[t] > 0 && (pick < 0 || unit.types[t] > unit.types[pick])) pick = t;
            }
            if (pick >= 0) {
                unit.types[pick]--;
                // Deserters leave the kinds without being counted as lost or as casualties.
                if (casualty) unit.lost[pick]++;
            }
            // The pool shrinks even when no kind has men left, so n is limited only by the pool.
            unit.pool--;
            if (casualty) unit.casualties++;
        }
    }

    /** Whether a cell stands behind walls: an owned holding or seat, not a front. */
    public static boolean fortified(WarMap.Cell cell, WarState state) {
        if (cell == null || cell.owner().isBlank() || cell.contested()) return false;
        Identifier owner = id(cell.owner());
        // An owner that does not parse as an identifier still counts as walled; only a destroyed
        // owner loses its walls.
        return owner == null || !state.isDestroyed(owner);
    }

    // ───────────────────────────── strength ─────────────────────────────

    /** A unit's fighting power against an enemy (or in general when null), with its factors. */
    public static Breakdown power(WarCampaign.Unit unit, WarCampaign.Unit enemy, WarState state,
                                  List<WarCampaign.Unit> units, Theatre theatre) {
        Doctrine doctrine = theatre.doctrine(unit.sect);
        int[] totals = unit.totals();
        UnitType foe = enemy == null ? null : enemy.main();
        double base = 0;
        for (UnitType t : UnitType.values()) {
            // Without an enemy every kind fights at its plain attack; against one, the matchup
            // with the enemy's main kind scales it.
            double m = foe == null ? 1.0 : UnitType.matchup(t, foe);
            base += totals[t.ordinal()] * t.attack * UnitType.quality(doctrine.realm(t)) * m;
        }
        base *= unit.realmGear;
        List<Factor> factors = new ArrayList<>();
        factors.add(new Factor("power.troops", (int) Math.round(base)));
        double mult = 0;
        mult += (unit.morale - 50) / 200.0;
        factors.add(new Factor("power.morale", (int) Math.round(base * (unit.morale - 50) / 200.0)));
        if (unit.supply < 50) {
            mult -= (50 - unit.supply) / 200.0;
            factors.add(new Factor("power.supply", (int) Math.round(-base * (50 - unit.supply) / 200.0)));
        }
        if (unit.fatigue > 0) {
            mult -= unit.fatigue / 400.0;
            factors.add(new Factor("power.fatigue", (int) Math.round(-base * unit.fatigue / 400.0)));
        }
        Terrain ground = theatre.terrainAt(unit.cellX, unit.cellZ);
        // The hill bonus needs an enemy on an attack order, so power in general never gets it.
        if (ground == Terrain.HILLS && enemy != null && enemy.order == WarCampaign.OrderKind.ATTACK) {
            mult += 0.2;
            factors.add(new Factor("power.hills", (int) Math.round(base * 0.2)));
        } else if (ground == Terrain.WATER) {
            mult -= 0.2;
            factors.add(new Factor("power.water", (int) Math.round(-base * 0.2)));
        }
        WarMap.Cell cell = theatre.cell(unit.cellX, unit.cellZ);
        if (cell != null && unit.sect.equals(cell.owner()) && fortified(cell, state)) {
            // Walls are kept in hundred-thousandths of full strength, and a cell with no entry
            // counts as full. An entry of 50000 gives a bonus of a quarter of base.
            double walls = theatre.walls().getOrDefault(key(cell.x(), cell.z()), 100000) / 100000.0;
            mult += 0.5 * walls;
            factors.add(new Factor("power.walls", (int) Math.round(base * 0.5 * walls)));
        }
        WarCampaign.Unit lead = leaderOf(units, unit);
        if (leads(lead)) {
            // Three percent of base per realm of the leader.
            double bonus = 0.03 * lead.leader.realm();
            mult += bonus;
            factors.add(new Factor("power.leader", (int) Math.round(base * bonus)));
        } else {
            mult -= 0.15;
            factors.add(new Factor("power.leaderless", (int) Math.round(-base * 0.15)));
        }
        for (Banner b : theatre.banners()) {
            if (b.covers(unit.sect, unit.cellX, unit.cellZ)) {
                mult += b.strength();
                factors.add(new Factor("power.banner", (int) Math.round(base * b.strength())));
            }
        }
        if (unit.routed) {
            mult -= 0.5;
            factors.add(new Factor("power.routed", (int) Math.round(-base * 0.5)));
        }
        // The value is base times one plus the summed multipliers, never below a tenth of base.
        // Each factor is rounded on its own, so the factors need not add up to the value. Base
        // 1000, morale 70 and no leader gives mult 0.1 - 0.15 and value 950.
        int value = (int) Math.max(0, Math.round(base * Math.max(0.1, 1.0 + mult)));
        return new Breakdown(value, List.copyOf(factors));
    }

    /** Both sides' power against each other. */
    public static double[] strengths(WarCampaign.Unit a, WarCampaign.Unit b, WarState state,
                                     List<WarCampaign.Unit> units, Theatre theatre) {
        return new double[]{power(a, b, state, units, theatre).value(), power(b, a, state, units, theatre).value()};
    }

    /** How the formation of {@code a} changes the losses it takes from {@code b}. */
    public static double formationLoss(WarCampaign.Unit a, WarCampaign.Unit b) {
        UnitType foe = b.main();
        return switch (a.formation) {
            case COLUMN -> 1.3;
            case LINE -> 1.0;
            case SHIELD_WALL -> foe == UnitType.ARCHERS ? 0.6 : 0.9;
            case WEDGE -> 1.15;
            case SQUARE -> foe == UnitType.CAVALRY ? 0.6 : 1.1;
            case SKIRMISH -> foe == UnitType.ARCHERS ? 0.8 : 1.2;
            case LOOSE -> 1.25;
            case REAR_GUARD -> 0.9;
            case BREAKAWAY -> 1.4;
        };
    }

    /**
     * The men {@code a} loses in one second of a mass battle: its share of the clash by the
     * powers, scaled by {@code factor}; fractions carry over in the unit.
     */
    public static int massSecond(WarCampaign.Unit a, WarCampaign.Unit b, double powerA, double powerB,
                                 List<WarCampaign.Unit> units, double factor) {
        double total = powerA + powerB;
        // Without power or with either side empty nothing is lost and nothing is added to the
        // carry.
        if (total <= 0 || b.troops() <= 0 || a.troops() <= 0) return 0;
        // Fractions of a man pile up in massAcc and only whole men leave. 500 enemy men with an
        // even share and factor 1 give 0.004 * 500 * 0.5 * 2 = 2 men a second.
        a.massAcc += MASS_RATE * b.troops() * (powerB / total) * 2.0 * Math.max(0, factor);
        int n = (int) Math.floor(a.massAcc);
        a.massAcc -= n;
        return Math.min(n, a.troops());
    }

    /** Breaking off from a foe costs a share of the men, more against horse, less in good order. */
    public static void breakOff(WarCampaign.Unit unit, FieldCommand.Formation formation, double foeCavalryShare) {
        double share = 0.05 + 0.15 * Math.max(0, Math.min(1, foeCavalryShare));
        if (formation == FieldCommand.Formation.REAR_GUARD || formation == FieldCommand.Formation.SQUARE) share /= 2;
        if (formation == FieldCommand.Formation.BREAKAWAY) share *= 0.75;
        // Pool 200 against half cavalry loses 0.05 + 0.075 = 12.5%, or 25 men. In rear guard or
        // square it loses half that, 13 after rounding.
        take(unit, (int) Math.round(unit.pool * share));
        unit.morale = clamp(unit.morale - 5, 0, 100);
    }

    // ───────────────────────────── gauges ─────────────────────────────

    public static Breakdown moraleTarget(WarCampaign.Unit unit, WarState state, List<WarCampaign.Unit> units,
                                         Map<String, Purse> purses, Theatre theatre) {
        Doctrine doctrine = theatre.doctrine(unit.sect);
        List<Factor> f = new ArrayList<>();
        f.add(new Factor("morale.doctrine", doctrine.moraleBase));
        f.add(new Factor(leads(leaderOf(units, unit)) ? "morale.leader" : "morale.leaderless",
                leads(leaderOf(units, unit)) ? 10 : -15));
        if (unit.supply < 50) f.add(new Factor("morale.supply", -(50 - unit.supply) / 2));
        Purse p = purses.get(unit.sect);
        if (p != null && p.bankrupt) f.add(new Factor("morale.bankrupt", -10));
        if (p != null && p.starving) f.add(new Factor("morale.starving", -15));
        if (unit.cut) f.add(new Factor("morale.cut", -10));
        if (unit.fatigue > 0) f.add(new Factor("morale.fatigue", -unit.fatigue / 5));
        if (unit.establishment > 0 && unit.troops() < unit.establishment) {
            // Establishment 200 with 150 left gives -20 * 50 / 200 = -5; integer division drops
            // fractions.
            f.add(new Factor("morale.losses", -20 * (unit.establishment - unit.troops()) / unit.establishment));
        }
        for (Banner b : theatre.banners()) {
            if (b.covers(unit.sect, unit.cellX, unit.cellZ)) f.add(new Factor("morale.banner", (int) Math.round(b.morale() * 100)));
            else if (b.terror() && hostile(state, unit.sect, b.side())
                    && Math.abs(unit.cellX - b.cx()) <= b.reach() && Math.abs(unit.cellZ - b.cz()) <= b.reach()) {
                f.add(new Factor("morale.terror", -(int) Math.round(b.morale() * 100)));
            }
        }
        Breakdown raw = Breakdown.of(f);
        // Only the value is clamped to 0..100. The factors stay as they were, so they may sum
        // outside it.
        return new Breakdown(clamp(raw.value(), 0, 100), raw.factors());
    }

    public static Breakdown supplyTarget(WarCampaign.Unit unit, WarState state, List<WarCampaign.Unit> units,
                                         Map<String, Purse> purses, Theatre theatre) {
        List<Factor> f = new ArrayList<>();
        f.add(new Factor("supply.base", 80));
        if (unit.cut) f.add(new Factor("supply.cut", -40));
        Purse p = purses.get(unit.sect);
        if (p != null && p.starving) f.add(new Factor("supply.starving", -30));
        Terrain ground = theatre.terrainAt(unit.cellX, unit.cellZ);
        if (ground == Terrain.WATER) f.add(new Factor("supply.water", -10));
        WarMap.Cell cell = theatre.cell(unit.cellX, unit.cellZ);
        if (cell != null && unit.sect.equals(cell.owner())) f.add(new Factor("supply.own_ground", 15));
        String faction = theatre.faction(unit.sect);
        for (int[] c : theatre.caravans().getOrDefault(faction, List.of())) {
            // A caravan within one cell on both axes counts, and only once however many are near.
            if (Math.abs(c[0] - unit.cellX) <= 1 && Math.abs(c[1] - unit.cellZ) <= 1) {
                f.add(new Factor("supply.caravan", 10));
                break;
            }
        }
        Breakdown raw = Breakdown.of(f);
        return new Breakdown(clamp(raw.value(), 0, 100), raw.factors());
    }

    public static Breakdown fatigueBreakdown(WarCampaign.Unit unit, Theatre theatre) {
        List<Factor> f = new ArrayList<>();
        // Holding, or standing on the target, counts as rest.
        boolean marching = unit.order != WarCampaign.OrderKind.HOLD
                && (unit.targetX != unit.cellX || unit.targetZ != unit.cellZ);
        if (marching) {
            f.add(new Factor("fatigue.march", 2));
            Terrain ground = theatre.terrainAt(unit.cellX, unit.cellZ);
            if (ground == Terrain.HILLS || ground == Terrain.FOREST) f.add(new Factor("fatigue." + ground.id(), 1));
        } else {
            // Resting in battle nets -1 a minute: rest -3, battle +2.
            f.add(new Factor("fatigue.rest", -3));
        }
        if (unit.contact > 0) f.add(new Factor("fatigue.battle", 2));
        return Breakdown.of(f);
    }

    /** The side's war exhaustion, and how much of it this unit's losses, supply, debt, leader and routs made. */
    public static Breakdown exhaustionBreakdown(WarCampaign.Unit unit, long totalMilli) {
        List<Factor> f = new ArrayList<>();
        f.add(new Factor("exhaustion.losses", (int) (unit.exLosses / 1000)));
        f.add(new Factor("exhaustion.supply", (int) (unit.exSupply / 1000)));
        f.add(new Factor("exhaustion.debt", (int) (unit.exDebt / 1000)));
        f.add(new Factor("exhaustion.commander", (int) (unit.exCommander / 1000)));
        f.add(new Factor("exhaustion.rout", (int) (unit.exRout / 1000)));
        // The value is the side's total while the factors are this unit's share, so they need not
        // sum to it. Both are cut from thousandths to whole points.
        return new Breakdown((int) (totalMilli / 1000), List.copyOf(f));
    }

    // ───────────────────────────── economy (per hour) ─────────────────────────────

    public static Breakdown income(String sect, WarState state, List<WarCampaign.Unit> units, Theatre theatre) {
        List<Factor> f = new ArrayList<>();
        List<WarMap.Cell> own = new ArrayList<>();
        for (WarMap.Cell c : theatre.cells()) {
            if (sect.equals(c.owner())) own.add(c);
        }
        f.add(new Factor("income.cells", WarMap.income(own)));
        Settlement s = theatre.settlements().get(sect);
        if (s != null) f.add(new Factor("income.settlements", (int) Math.round(s.income())));
        int caravans = theatre.caravans().getOrDefault(theatre.faction(sect), List.of()).size();
        // Two per caravan of the sect's faction, wherever it is.
        if (caravans > 0) f.add(new Factor("income.caravans", caravans * 2));
        return Breakdown.of(f);
    }

    public static Breakdown upkeep(String sect, List<WarCampaign.Unit> units, Theatre theatre) {
        Doctrine doctrine = theatre.doctrine(sect);
        double[] byKind = new double[UnitType.COUNT];
        for (WarCampaign.Unit u : units) {
            // Standing units cost no upkeep.
            if (!u.sect.equals(sect) || u.standing()) continue;
            int[] totals = u.totals();
            for (UnitType t : UnitType.values()) byKind[t.ordinal()] += totals[t.ordinal()] * upkeepOf(t, doctrine);
        }
        List<Factor> f = new ArrayList<>();
        for (UnitType t : UnitType.values()) {
            int v = (int) Math.round(byKind[t.ordinal()]);
            // Kinds whose cost rounds to zero are left out of the factors.
            if (v > 0) f.add(new Factor("upkeep." + t.id(), v));
        }
        return Breakdown.of(f);
    }

    public static Breakdown foodIn(String sect, WarState state, List<WarCampaign.Unit> units, Theatre theatre) {
        List<Factor> f = new ArrayList<>();
        int cells = 0;
        for (WarMap.Cell c : theatre.cells()) {
            if (sect.equals(c.owner()) && !c.contested()) cells++;
        }
        if (cells > 0) f.add(new Factor("food.cells", cells));
        Settlement s = theatre.settlements().get(sect);
        if (s != null) f.add(new Factor("food.settlements", (int) Math.round(s.food())));
        return Breakdown.of(f);
    }

    public static Breakdown foodOut(String sect, List<WarCampaign.Unit> units) {
        double[] byKind = new double[UnitType.COUNT];
        for (WarCampaign.Unit u : units) {
            if (!u.sect.equals(sect) || u.standing()) continue;
            int[] totals = u.totals();
            for (UnitType t : UnitType.values()) byKind[t.ordinal()] += totals[t.ordinal()] * t.food / 10.0;
        }
        List<Factor> f = new ArrayList<>();
        for (UnitType t : UnitType.values()) {
            int v = (int) Math.round(byKind[t.ordinal()]);
            if (v > 0) f.add(new Factor("food." + t.id(), v));
        }
        return Breakdown.of(f);
    }

    // ───────────────────────────── the minute ─────────────────────────────

    /** One minute of every war. */
    public static Step step(WarState state, List<WarCampaign.Unit> units, Map<String, Purse> purses,
                            Theatre theatre, WarRules rules) {
        List<Event> events = new ArrayList<>();
        WarState next = minute(state, units, purses, theatre, events, 1);
        return new Step(next, List.copyOf(events));
    }

    /** Several missed minutes at once, at most the rules' catch-up window. */
    public static Step catchUp(WarState state, List<WarCampaign.Unit> units, Map<String, Purse> purses,
                               Theatre theatre, WarRules rules, int minutes) {
        // The cap is in minutes. One day of catch-up allows 1440, and the window is never less
        // than one day.
        int cap = Math.max(1, rules.clock().catchupMaxDays()) * 24 * 60;
        int n = Math.min(minutes, cap);
        List<Event> events = new ArrayList<>();
        WarState next = state;
        for (int i = 0; i < n; i++) {
            // Purses are settled once an hour of caught-up time, so a long catch-up stays cheap.
            next = minute(next, units, purses, theatre, events, i % 60 == 59 ? 60 : i == n - 1 ? n % 60 : 0);
        }
        return new Step(next, List.copyOf(events));
    }

    private static WarState minute(WarState state, List<WarCampaign.Unit> units, Map<String, Purse> purses,
                                   Theatre theatre, List<Event> events, int settle) {
        // Every unit's exhaustion is taken before any step, since clash, gauges, commanders and
        // economy all add to it and exhaust compares against this.
        Map<WarCampaign.Unit, Long> before = new HashMap<>();
        for (WarCampaign.Unit u : units) before.put(u, exhaustion(u));
        march(state, units, theatre);
        // The clash runs before the gauges so its morale losses and routs count in this minute's
        // drift and rally check.
        clash(state, units, theatre, events);
        gauges(state, units, purses, theatre, events);
        commanders(state, units, theatre, events);
        if (settle > 0) economy(state, units, purses, theatre, events, settle);
        return exhaust(state, units, before);
    }

    private static long exhaustion(WarCampaign.Unit u) {
        return u.exLosses + u.exSupply + u.exDebt + u.exCommander + u.exRout;
    }

    /** What the units added to their sides' war exhaustion this minute goes onto the wars. */
    private static WarState exhaust(WarState state, List<WarCampaign.Unit> units, Map<WarCampaign.Unit, Long> before) {
        Map<String, long[]> added = new HashMap<>();
        for (WarCampaign.Unit u : units) {
            // A unit missing from the snapshot adds nothing.
            long d = exhaustion(u) - before.getOrDefault(u, exhaustion(u));
            if (d <= 0) continue;
            WarState.War war = state.war(u.warId).orElse(null);
            // Only active wars take on exhaustion; what units add in other wars is not carried to
            // the war.
            if (war == null || war.end() != WarEnd.ACTIVE) continue;
            long[] a = added.computeIfAbsent(u.warId, k -> new long[2]);
            // Any side that is not the war's attacker counts towards the defender's exhaustion.
            a[war.attacker().toString().equals(u.sect) ? 0 : 1] += d;
        }
        WarState next = state;
        for (Map.Entry<String, long[]> e : added.entrySet()) {
            WarState.War war = next.war(e.getKey()).orElse(null);
            if (war == null) continue;
            next = next.replace(war.withExhaustion(war.attackerExhaustionMilli() + e.getValue()[0],
                    war.defenderExhaustionMilli() + e.getValue()[1]), next.destroyed(), next.truceMinutes());
        }
        return next;
    }

    /** Units off screen march: along their road route when they have one, else cell to cell. */
    private static void march(WarState state, List<WarCampaign.Unit> units, Theatre theatre) {
        for (WarCampaign.Unit u : units) {
            // Bodies in the world, routed units and units in battle do not move here.
            if (u.commander || u.troops() <= 0 || u.present || u.routed || u.contact > 0) continue;
            ArmyRoute route = u.liveRoute();
            if (route != null) {
                // On a road the army walks its route a minute's way, at its pace and the road's.
                if (route.arrived()) continue;
                // A minute's way is the pace times 32 blocks.
                u.route = route.advance(basePace(u) * 32);
                Pt at = u.route.position();
                u.cellX = WarSurface.cellOf((int) Math.floor(at.x()));
                u.cellZ = WarSurface.cellOf((int) Math.floor(at.z()));
                u.terrain = theatre.terrainAt(u.cellX, u.cellZ).id();
                continue;
            }
            int[] h = heading(u);
            if (h[0] == 0 && h[1] == 0) {
                u.march = 0;
                continue;
            }
            double pace = basePace(u) * 32;
            if (theatre.terrainAt(u.cellX, u.cellZ) == Terrain.WATER) pace /= 2;
            // Pace 2 covers 64 blocks, one cell a minute. Water halves it, and at least one block
            // is always made.
            u.march += (int) Math.max(1, Math.round(pace));
            if (u.march >= CELL_BLOCKS) {
                // Blocks beyond the cell edge are not carried into the next cell.
                u.march = 0;
                u.cellX += h[0];
                u.cellZ += h[1];
                u.terrain = theatre.terrainAt(u.cellX, u.cellZ).id();
            }
        }
        // Commanders keep with their armies.
        for (WarCampaign.Unit c : units) {
            if (!c.commander) continue;
            for (WarCampaign.Unit u : units) {
                // A commander follows the first army of its war and sect, in list order, that is
                // not in the world.
                if (!u.commander && u.warId.equals(c.warId) && u.sect.equals(c.sect) && !u.present) {
                    c.cellX = u.cellX;
                    c.cellZ = u.cellZ;
                    break;
                }
            }
        }
    }

    /** Hostile armies on one cell fight a minute. */
    private static void clash(WarState state, List<WarCampaign.Unit> units, Theatre theatre, List<Event> events) {
        for (WarCampaign.Unit u : units) {
            // A unit in a mass battle lost its men there, second by second.
            u.lastLost = u.massLoss;
            u.massLoss = 0;
            u.lastKilled = 0;
        }
        Map<WarCampaign.Unit, Boolean> fought = new HashMap<>();
        for (int i = 0; i < units.size(); i++) {
            WarCampaign.Unit a = units.get(i);
            // Units in a mass battle lose their men there second by second and are left out here.
            if (a.commander || a.troops() <= 0 || a.routed || a.mass) continue;
            // Each pair is met once, j after i.
            for (int j = i + 1; j < units.size(); j++) {
                WarCampaign.Unit b = units.get(j);
                if (b.commander || b.troops() <= 0 || b.routed || b.mass) continue;
                if (a.cellX != b.cellX || a.cellZ != b.cellZ || !hostile(state, a.sect, b.sect)) continue;
                // Bodies in the world fight there; only the pools fight here.
                if (a.present && b.present) continue;
                fought.put(a, true);
                fought.put(b, true);
                double[] p = strengths(a, b, state, units, theatre);
                // At least 1, so two powerless sides do not divide by zero.
                double total = Math.max(1, p[0] + p[1]);
                int lossA = Math.min(a.pool, (int) Math.round(
                        CLASH_RATE * b.troops() * p[1] / total * 2 * formationLoss(a, b)));
                int lossB = Math.min(b.pool, (int) Math.round(
                        CLASH_RATE * a.troops() * p[0] / total * 2 * formationLoss(b, a)));
                take(a, lossA);
                take(b, lossB);
                a.kills += lossB;
                b.kills += lossA;
                // Each man lost weighs a tenth of a point on his side's exhaustion.
                a.exLosses += lossA * 100L;
                b.exLosses += lossB * 100L;
                a.lastLost += lossA;
                a.lastKilled += lossB;
                b.lastLost += lossB;
                b.lastKilled += lossA;
                // Losses as a share of establishment, plus one for the fight: 6 lost from 200
                // costs 3 + 1 = 4 morale.
                a.morale = clamp(a.morale - lossA * 100 / Math.max(1, a.establishment) - 1, 0, 100);
                b.morale = clamp(b.morale - lossB * 100 / Math.max(1, b.establishment) - 1, 0, 100);
                if (lossB > 0) events.add(new Event(EventKind.KILLS, a.warId, a.sect, b.sect, a.cellX, a.cellZ, lossB, lossA));
                if (lossA > 0) events.add(new Event(EventKind.KILLS, b.warId, b.sect, a.sect, b.cellX, b.cellZ, lossA, lossB));
                // Both sides are checked after the losses, so each can break in the same clash.
                rout(a, b, theatre, events);
                rout(b, a, theatre, events);
            }
        }
        for (WarCampaign.Unit u : units) {
            if (u.commander) continue;
            if (fought.containsKey(u) || u.massFoe != null) {
                // contact counts the minutes in battle in a row and battleLost the men lost over
                // them; both reset once a unit is out of battle.
                u.contact++;
                u.battleLost += u.lastLost;
            } else {
                u.contact = 0;
                u.battleLost = 0;
            }
        }
    }

    /** A side whose morale falls under its doctrine's rout line breaks; the other wins the field. */
    private static void rout(WarCampaign.Unit loser, WarCampaign.Unit winner, Theatre theatre, List<Event> events) {
        // A unit with no men left routs whatever its morale; one already routed is left alone.
        if (loser.routed || loser.morale >= theatre.doctrine(loser.sect).rout && loser.troops() > 0) return;
        loser.routed = true;
        loser.order = WarCampaign.OrderKind.RETREAT;
        // A rout adds a whole point of exhaustion.
        loser.exRout += 1000;
        events.add(new Event(EventKind.VICTORY, winner.warId, winner.sect, loser.sect, winner.cellX, winner.cellZ,
                winner.kills, loser.casualties));
    }

    /** Morale and supply drift towards their targets; fatigue follows the march; routs rally. */
    private static void gauges(WarState state, List<WarCampaign.Unit> units, Map<String, Purse> purses,
                               Theatre theatre, List<Event> events) {
        for (WarCampaign.Unit u : units) {
            if (u.commander || u.troops() <= 0) continue;
            Doctrine doctrine = theatre.doctrine(u.sect);
            int morale = moraleTarget(u, state, units, purses, theatre).value();
            int supply = supplyTarget(u, state, units, purses, theatre).value();
            // Morale moves one a minute towards its target, or by the doctrine's recovery while
            // routed. Supply always moves by one.
            u.morale += Integer.signum(morale - u.morale) * Math.min(Math.abs(morale - u.morale),
                    u.routed ? doctrine.recovery : 1);
            u.supply += Integer.signum(supply - u.supply);
            u.fatigue = clamp(u.fatigue + fatigueBreakdown(u, theatre).value(), 0, 100);
            boolean wasCut = u.cut;
            // An army deep in enemy ground without its own cell near is cut off.
            u.cut = u.supply < 20 || (hostileCell(state, theatre, u) && u.supply < 40);
            if (u.cut && !wasCut) events.add(new Event(EventKind.CUT, u.warId, u.sect, "", u.cellX, u.cellZ, 0, 0));
            if (!u.cut && wasCut) events.add(new Event(EventKind.RESTORED, u.warId, u.sect, "", u.cellX, u.cellZ, 0, 0));
            // Ten thousandths of a point of exhaustion for each minute cut off.
            if (u.cut) u.exSupply += 10;
            // A routed unit rallies once no standing enemy shares its cell and its morale is back
            // to half the doctrine's base. It then holds where it is.
            if (u.routed && !hostileArmyAt(state, units, u.sect, u.cellX, u.cellZ)
                    && u.morale >= doctrine.moraleBase / 2) {
                u.routed = false;
                u.order = WarCampaign.OrderKind.HOLD;
                u.targetX = u.cellX;
                u.targetZ = u.cellZ;
                events.add(new Event(EventKind.RALLIED, u.warId, u.sect, "", u.cellX, u.cellZ, u.morale, 0));
            }
        }
    }

    private static boolean hostileCell(WarState state, Theatre theatre, WarCampaign.Unit u) {
        WarMap.Cell cell = theatre.cell(u.cellX, u.cellZ);
        return cell != null && hostile(state, u.sect, cell.owner());
    }

    /** A fallen commander's post stands empty a while, then a new one is appointed. */
    private static void commanders(WarState state, List<WarCampaign.Unit> units, Theatre theatre, List<Event> events) {
        for (WarCampaign.Unit c : units) {
            if (!c.commander) continue;
            if (c.troops() <= 0 && c.leader.present()) {
                c.lastFallen = c.leader.name();
                c.leader = WarCommander.NONE;
                c.fallen++;
                // The post stands empty for 60 minutes, and the fall adds five points of
                // exhaustion.
                c.vacancy = 60;
                c.exCommander += 5000;
                events.add(new Event(EventKind.FALLEN, c.warId, c.sect, "", c.cellX, c.cellZ, c.fallen, 0));
                continue;
            }
            // Counts down once a minute; the new leader is appointed on the minute it reaches
            // zero.
            if (c.vacancy > 0 && --c.vacancy == 0) {
                WarState.War war = state.war(c.warId).orElse(null);
                if (war == null) continue;
                c.leader = WarCommander.generate(c.warId, c.sect, war.size(), theatre.doctrine(c.sect), c.fallen);
                // The post gets at least one man, an elite, so the fallen check above does not
                // find it empty.
                c.pool = Math.max(1, c.pool);
                c.types[UnitType.ELITES.ordinal()] = Math.max(1, c.types[UnitType.ELITES.ordinal()]);
                events.add(new Event(EventKind.APPOINTED, c.warId, c.sect, "", c.cellX, c.cellZ, c.fallen, 0));
            }
        }
    }

    /** An hour's income less upkeep, and food in less food out, paid for {@code minutes}. */
    private static void economy(WarState state, List<WarCampaign.Unit> units, Map<String, Purse> purses,
                                Theatre theatre, List<Event> events, int minutes) {
        for (Map.Entry<String, Purse> e : purses.entrySet()) {
            String sect = e.getKey();
            Purse p = e.getValue();
            long net = income(sect, state, units, theatre).value() - upkeep(sect, units, theatre).value();
            long food = foodIn(sect, state, units, theatre).value() - foodOut(sect, units).value();
            // Hourly values are paid in thousandths for the minutes settled. Net 7 over one minute
            // adds 7000 / 60 = 116, with the fraction dropped.
            p.treasury += net * 1000 * minutes / 60;
            // Food never goes below zero. The treasury may, and a negative treasury is bankruptcy.
            p.food = Math.max(0, p.food + food * 1000 * minutes / 60);
            // Events name the war of the sect's first unit, or none.
            String war = warOf(units, sect);
            boolean bankrupt = p.treasury < 0;
            if (bankrupt != p.bankrupt) {
                p.bankrupt = bankrupt;
                events.add(new Event(bankrupt ? EventKind.BANKRUPT : EventKind.SOLVENT, war, sect, "", 0, 0, 0, 0));
            }
            // Starving needs an empty store while food is still running out.
            boolean starving = p.food <= 0 && food < 0;
            if (starving != p.starving) {
                p.starving = starving;
                events.add(new Event(starving ? EventKind.STARVING : EventKind.FED, war, sect, "", 0, 0, 0, 0));
            }
            if (bankrupt) {
                // Unpaid men desert: a hundredth of the army an hour, kept in thousandths.
                for (WarCampaign.Unit u : units) {
                    if (!u.sect.equals(sect) || u.commander || u.standing()) continue;
                    // Ten thousandths of a point of exhaustion per minute of debt.
                    u.exDebt += 10L * minutes;
                    // A hundredth of the pool an hour, in thousandths of a man: pool 600 over 60
                    // minutes adds 6000, or six deserters. Settled by the minute, a pool under 6
                    // adds nothing.
                    u.attrRem += u.pool * 10 * minutes / 60;
                    int gone = Math.min(u.pool, u.attrRem / 1000);
                    u.attrRem -= gone * 1000;
                    if (gone > 0) {
                        drop(u, gone, false);
                        u.deserted += gone;
                    }
                }
            }
        }
    }

    private static String warOf(List<WarCampaign.Unit> units, String sect) {
        for (WarCampaign.Unit u : units) {
            if (u.sect.equals(sect)) return u.warId;
        }
        return "";
    }
}
