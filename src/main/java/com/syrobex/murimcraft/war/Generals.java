package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmMarch;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The field brain of war units: turns each unit's {@link FieldCommand.Situation}
 * into a stance, a formation and, where allowed, a sim order. A commander's own
 * plan speaks first; otherwise the NPC general decides.
 */
public final class Generals {
    private Generals() {}

    /**
     * While set, {@link #minute} and {@link #now} decide nothing, so a test's
     * manual orders are never overridden. Cleared by {@link #resetForTest}.
     */
    public static boolean pausedForTest = false;

    /** The NPC general's running plan per unit. */
    private static final Map<WarCampaign.Unit, FieldCommand.BattlePlan> PLANS = new WeakHashMap<>();
    /** A commander's own battle plan per unit; units without one fall back to the NPC general. */
    private static final Map<WarCampaign.Unit, FieldCommand.BattlePlan> COMMANDED = new WeakHashMap<>();

    /**
     * The minute's decision for every live unit that is not a commander.
     */
    static void minute(MinecraftServer server, WarLedger ledger, List<WarCampaign.Unit> units) {
        if (pausedForTest || units.isEmpty()) {
            return;
        }
        WarSim.Theatre theatre = WarCampaign.theatre(server);
        // The list is copied because a decision can turn a unit's order and may change the
        // campaign's unit list while it is walked.
        for (WarCampaign.Unit u : List.copyOf(units)) {
            // Commanders and units without troops are never decided for; the same rule guards the
            // out-of-minute decision in now.
            if (!u.commander && u.troops() > 0) {
                decide(server, ledger, theatre, units, u, true);
            }
        }
    }

    /**
     * One decision for one unit: a table order still in progress is followed;
     * once it is done, the commander's plan decides if there is one, else the
     * NPC general. {@code minute}: whether this is the minute's decision, which
     * alone deepens a fortification.
     */
    private static void decide(MinecraftServer server, WarLedger ledger, WarSim.Theatre theatre,
            List<WarCampaign.Unit> units, WarCampaign.Unit u, boolean minute) {
        WarState state = ledger.state();
        FieldCommand.Situation s = situation(u, state, units, theatre);
        if (u.direct) {
            // A table order takes precedence over both the commander's plan and the NPC general
            // until done says it is finished.
            if (!done(u, s)) {
                // The table's order still stands: form and stand for it.
                u.formation = FieldCommand.under(u.order, s).formed();
                // A hold on an own, labelled cell digs in as FORTIFY; any other hold or order
                // takes its plain stance.
                u.stance = u.order == WarCampaign.OrderKind.HOLD && s.holding()
                        ? FieldCommand.Stance.FORTIFY : FieldCommand.Stance.of(u.order);
                u.holdFire = false;
                u.fieldWhy = "follows the table's " + u.order.id();
                after(server, u, s, minute);
                return;
            }
            // Clearing direct hands the unit back, so the next decision runs through the plan
            // below instead of the table order.
            u.direct = false;
            u.fieldWhy = "the table's " + u.order.id() + " is done; the general decides again";
        }
        // The NPC decision is made even under a commander's plan, because its formation is the
        // last fallback below.
        FieldCommand.Order decided = FieldCommand.decider(slot(RealmLedger.get(server), u)).decide(s);
        FieldCommand.BattlePlan commanded = COMMANDED.get(u);
        FieldCommand.Order step;
        if (commanded != null && commanded.current() != null) {
            step = commanded.current();
            // A stance that waits for a foe with none near marches on: in column
            // while moving, else in line.
            boolean waits = waitsForFoe(step.stance()) && !s.foeOnCell() && !s.foeNear();
            // A formation fixed in the step always wins over the marching or stance-based pick.
            FieldCommand.Formation pick = step.formation().orElse(waits
                    ? (moving(server, u, s) ? FieldCommand.Formation.COLUMN : FieldCommand.Formation.LINE)
                    : FieldCommand.pick(step.stance(), s));
            // The step is rebuilt so it carries a definite formation and a readable position, e.g.
            // index 1 of 3 steps reads "step 2 of 3".
            step = new FieldCommand.Order(step.stance(), Optional.of(pick), step.volleys(),
                    "the commander's step " + (commanded.index() + 1) + " of " + commanded.steps().size());
            u.fieldWhy = step.stance().id() + ": " + step.why()
                    + (waits ? ", no foe near: marches on" : "");
        } else {
            // The NPC plan is threaded through PLANS so it advances from where it stood last
            // minute.
            FieldCommand.BattlePlan plan = FieldCommand.npcStep(PLANS.get(u), decided, s.contactMinutes());
            PLANS.put(u, plan);
            step = plan.current();
            u.fieldWhy = step.stance().id() + ": " + decided.why();
        }
        // Formation falls back from the step to the NPC decision and finally to LINE.
        u.formation = step.formation().orElse(decided.formation().orElse(FieldCommand.Formation.LINE)).formed();
        u.stance = step.stance();
        u.holdFire = !step.volleys();
        apply(server, ledger, server.overworld(), theatre, units, u, step.stance());
        after(server, u, s, minute);
    }

    /**
     * Books what the stance changed on the ground: a unit fortifying in place
     * digs in deeper each minute, remembering where, so moving resets it; a
     * retreat breaks off once when a foe stands on its cell.
     */
    private static void after(MinecraftServer server, WarCampaign.Unit u, FieldCommand.Situation s, boolean minute) {
        if (u.stance == FieldCommand.Stance.FORTIFY) {
            // Only the minute's decision deepens a fortification, so an immediate decision made by
            // command or next never adds an extra dig.
            if (u.fortX == u.cellX && u.fortZ == u.cellZ) {
                if (minute) {
                    u.dugIn++;
                }
            } else {
                u.fortX = u.cellX;
                u.fortZ = u.cellZ;
                u.dugIn = 0;
            }
        } else {
            u.dugIn = 0;
            // MIN_VALUE cannot match a real cell, so the next FORTIFY always starts over at zero.
            u.fortX = Integer.MIN_VALUE;
        }
        if (u.order == WarCampaign.OrderKind.RETREAT) {
            // brokeOff makes the break-off happen once per retreat; it resets only when the order
            // is no longer a retreat.
            if (!u.brokeOff && s.foeOnCell()) {
                u.brokeOff = true;
                // Only a unit not present in the world breaks off in the sim.
                if (!u.present) {
                    WarSim.breakOff(u, u.formation, s.foeCavalryShare());
                }
            }
        } else {
            u.brokeOff = false;
        }
    }

    /**
     * Sets the commander's plan for a unit (a null or empty plan clears it) and
     * decides at once.
     */
    public static void command(MinecraftServer server, WarCampaign.Unit u, FieldCommand.BattlePlan plan) {
        // Removing rather than storing an empty plan lets the unit fall back to the NPC general.
        if (plan == null || plan.steps().isEmpty()) {
            COMMANDED.remove(u);
        } else {
            COMMANDED.put(u, plan);
        }
        now(server, u);
    }

    /**
     * Advances the commander's plan one step, decides at once and returns the
     * new current step - {@code null} when no plan is set.
     */
    public static FieldCommand.Order next(MinecraftServer server, WarCampaign.Unit u) {
        FieldCommand.BattlePlan plan = COMMANDED.get(u);
        if (plan == null) {
            return null;
        }
        // The advanced plan must be put back, since advance returns the new plan rather than being
        // stored.
        plan = plan.advance();
        COMMANDED.put(u, plan);
        now(server, u);
        return plan.current();
    }

    /**
     * The plan a commander gave this unit, if any.
     */
    public static FieldCommand.BattlePlan commanded(WarCampaign.Unit u) {
        return COMMANDED.get(u);
    }

    /**
     * The plan standing on a unit: the commander's if he has given one, else
     * the NPC general's.
     */
    public static FieldCommand.BattlePlan planOf(WarCampaign.Unit u) {
        FieldCommand.BattlePlan c = COMMANDED.get(u);
        return c != null ? c : PLANS.get(u);
    }

    /** Decides one unit right away, outside the minute. */
    private static void now(MinecraftServer server, WarCampaign.Unit u) {
        if (pausedForTest || u.commander || u.troops() <= 0) {
            return;
        }
        WarLedger ledger = WarLedger.get(server);
        decide(server, ledger, WarCampaign.theatre(server), ledger.campaign().units(), u, false);
    }

    /** The command slot of a unit: its standing army's general, else an NPC general. */
    public static FieldCommand.Slot slot(RealmLedger realm, WarCampaign.Unit u) {
        // Units not in a standing army, or whose army is missing, get an NPC general.
        if (!u.standing()) {
            return FieldCommand.Slot.npc(FieldCommand.Level.GENERAL);
        }
        return realm.army(u.realmArmy)
                .map(a -> FieldCommand.Slot.of(FieldCommand.Level.GENERAL, a.general().orElse(null)))
                .orElse(FieldCommand.Slot.npc(FieldCommand.Level.GENERAL));
    }

    /** On the march: by its order, or as a standing army that is not halted. */
    private static boolean moving(MinecraftServer server, WarCampaign.Unit u, FieldCommand.Situation s) {
        if (s.marching()) {
            return true;
        }
        return u.standing() && RealmLedger.get(server).army(u.realmArmy)
                .map(a -> !a.halted()).orElse(false);
    }

    /**
     * Stances that only act with a foe on or next to the unit's cell.
     */
    static boolean waitsForFoe(FieldCommand.Stance stance) {
        return stance == FieldCommand.Stance.ATTACK
                || stance == FieldCommand.Stance.PUSH
                || stance == FieldCommand.Stance.DEFEND;
    }

    /**
     * Turns a stance into a sim order. An attack targets the nearest foe's
     * cell; a waiting stance with no foe in reach restores the stored plan.
     * Before the order changes, the current one is stored as the plan (a
     * retreat clears it instead). Standing armies only change their order
     * fields, except for a retreat.
     */
    private static void apply(MinecraftServer server, WarLedger ledger, ServerLevel level, WarSim.Theatre theatre,
                              List<WarCampaign.Unit> units, WarCampaign.Unit u, FieldCommand.Stance stance) {
        int[] foe = foeCell(u, ledger.state(), units);
        // A null want means a waiting stance has nothing to strike; other stances always map to an
        // order.
        WarCampaign.OrderKind want = waitsForFoe(stance) && foe == null ? null : stance.order();
        if (want == null) {
            // Nothing to strike: go back to the stored plan, if there is one.
            if (u.planKind >= 0 && u.planKind < WarCampaign.OrderKind.values().length) {
                WarCampaign.OrderKind plan = WarCampaign.OrderKind.values()[u.planKind];
                u.planKind = -1;
                // Standing armies resume their realm march instead of a sim turn, except when the
                // stored plan is a retreat.
                if (u.standing() && plan != WarCampaign.OrderKind.RETREAT) {
                    u.order = plan;
                    u.targetX = u.planX;
                    u.targetZ = u.planZ;
                    RealmLedger realm = RealmLedger.get(server);
                    realm.army(u.realmArmy).ifPresent(a -> RealmMarch.resume(realm, a));
                } else {
                    WarCampaign.turn(server, ledger, level, theatre.cells(), u, plan, u.planX, u.planZ);
                }
            }
            return;
        }
        int tx = want == WarCampaign.OrderKind.ATTACK && foe != null ? foe[0] : u.cellX;
        int tz = want == WarCampaign.OrderKind.ATTACK && foe != null ? foe[1] : u.cellZ;
        // An unchanged order is left alone; an attack counts as unchanged only while its target
        // cell is the same.
        if (u.order == want && (want != WarCampaign.OrderKind.ATTACK
                || (u.targetX == tx && u.targetZ == tz))) {
            return;
        }
        // A retreat drops the stored plan, so the unit does not march back once the foe is gone.
        if (want == WarCampaign.OrderKind.RETREAT) {
            u.planKind = -1;
        } else if (u.planKind < 0 && u.order != WarCampaign.OrderKind.RETREAT) {
            u.planKind = u.order.ordinal();
            u.planX = u.targetX;
            u.planZ = u.targetZ;
        }
        if (u.standing() && want != WarCampaign.OrderKind.RETREAT) {
            u.order = want;
            u.targetX = tx;
            u.targetZ = tz;
            return;
        }
        // Only this path, non-standing units or any retreat, turns the unit in the sim and writes
        // an order log entry.
        WarCampaign.turn(server, ledger, level, theatre.cells(), u, want, tx, tz);
        WarLog.note(server, WarLog.Kind.ORDER, u.warId, u.sect, "", want.id(),
                0L, u.targetX, u.targetZ, u.troops(), 0);
    }

    // --- standing-order resolution ---

    /** Whether a table order is done: never for a hold; otherwise at the target with no foe on the cell. */
    static boolean done(WarCampaign.Unit u, FieldCommand.Situation s) {
        // RETREAT and other orders share one rule: at the target cell with no foe on it.
        boolean there = u.cellX == u.targetX && u.cellZ == u.targetZ;
        return switch (u.order) {
            case HOLD -> false;
            case RETREAT -> there && !s.foeOnCell();
            default -> there && !s.foeOnCell();
        };
    }

    // --- situations ---

    /**
     * The situation to decide by for {@code u}: the strongest live hostile unit
     * on its cell, else the strongest adjacent one, with both sides' power,
     * cavalry shares and the foe's formation ({@code LINE} without a foe).
     */
    static FieldCommand.Situation situation(WarCampaign.Unit u, WarState state, List<WarCampaign.Unit> units,
                                            WarSim.Theatre theatre) {
        WarCampaign.Unit onCell = null;
        WarCampaign.Unit near = null;
        for (WarCampaign.Unit o : units) {
            if (o.commander || o.troops() <= 0 || o.routed || !WarSim.hostile(state, u.sect, o.sect)) {
                continue;
            }
            // Distance is Chebyshev in cells: 0 is the same cell, 1 covers the eight around it.
            int d = Math.max(Math.abs(o.cellX - u.cellX), Math.abs(o.cellZ - u.cellZ));
            // Ties keep the first unit found; only strictly more troops replace the pick.
            if (d == 0 && (onCell == null || o.troops() > onCell.troops())) {
                onCell = o;
            } else if (d == 1 && (near == null || o.troops() > near.troops())) {
                near = o;
            }
        }
        WarCampaign.Unit foe = onCell != null ? onCell : near;
        double power = foe == null ? 0 : WarSim.power(u, foe, state, units, theatre).value();
        double foePower = foe == null ? 0 : WarSim.power(foe, u, state, units, theatre).value();
        boolean marching = u.order != WarCampaign.OrderKind.HOLD
                && (u.cellX != u.targetX || u.cellZ != u.targetZ);
        // Holding with no stored plan to go back to.
        boolean idle = u.order == WarCampaign.OrderKind.HOLD && u.planKind < 0;
        // Standing on an own, labelled cell.
        WarMap.Cell cell = theatre.cell(u.cellX, u.cellZ);
        // An empty label means an unlabelled cell, which does not count as a hold.
        boolean holding = cell != null && cell.owner().equals(u.sect) && !cell.label().isEmpty();
        return new FieldCommand.Situation(u.troops(), power, foePower, u.morale, u.routed, u.contact,
                onCell != null, near != null,
                share(u, UnitType.CAVALRY), foe == null ? 0 : share(foe, UnitType.CAVALRY),
                marching, idle, share(u, UnitType.ARCHERS) + share(u, UnitType.SIEGE),
                foe == null ? FieldCommand.Formation.LINE : foe.formation, holding);
    }

    /** The cell ({@code [x, z]}) of the nearest live hostile unit on or next to
     *  the unit's cell, or {@code null}; on the cell outranks the ring around it. */
    private static int[] foeCell(WarCampaign.Unit u, WarState state, List<WarCampaign.Unit> units) {
        int[] best = null;
        int bestD = Integer.MAX_VALUE;
        for (WarCampaign.Unit o : units) {
            if (o.commander || o.troops() <= 0 || o.routed || !WarSim.hostile(state, u.sect, o.sect)) {
                continue;
            }
            int d = Math.max(Math.abs(o.cellX - u.cellX), Math.abs(o.cellZ - u.cellZ));
            // A unit on the cell (d 0) beats any ring unit; among equals the first found stays.
            if (d <= 1 && d < bestD) {
                bestD = d;
                best = new int[]{o.cellX, o.cellZ};
            }
        }
        return best;
    }

    /**
     * Share of one unit type in the unit's totals, 0 for an empty unit; e.g. 30 cavalry of 120
     * gives 0.25.
     */
    private static double share(WarCampaign.Unit u, UnitType type) {
        int[] t = u.totals();
        int all = 0;
        for (int n : t) {
            all += n;
        }
        return all <= 0 ? 0 : (double) t[type.ordinal()] / all;
    }

    /** Test hook: unpauses and drops all NPC and commanded plans. */
    public static void resetForTest() {
        pausedForTest = false;
        PLANS.clear();
        COMMANDED.clear();
    }
}
