package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenActor;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmFaction;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmMuster;
import com.syrobex.murimcraft.realm.RealmReach;
import com.syrobex.murimcraft.realm.Treasury;
import com.syrobex.murimcraft.spy.SpyBodies;
import com.syrobex.murimcraft.strategy.StrategyLedger;
import com.syrobex.murimcraft.strategy.StrategyWorld;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.war.mass.WarPuppet;
import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.BlockedEdges;
import com.syrobex.murimcraft.war.route.ColumnLayout;
import com.syrobex.murimcraft.war.route.Detachment;
import com.syrobex.murimcraft.war.route.MusterPoint;
import com.syrobex.murimcraft.war.route.Pt;
import com.syrobex.murimcraft.war.route.RoadClass;
import com.syrobex.murimcraft.war.route.RoadGraphView;
import com.syrobex.murimcraft.war.route.Route;
import com.syrobex.murimcraft.war.route.RouteCost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Persistent war armies: the ledger under the simulation.
 *
 * <p>Every unit keeps a tally, a cell and an order while its soldiers are
 * off screen; they take bodies only inside a player's {@value #PRESENCE}-block
 * bubble and fold back into that tally once nobody is near.
 */
public final class WarCampaign {

    /**
     * Persistent-data flag set on every body materialise() spawns; onUnitDied, creditKill,
     * onBodyLeft, orphan, countTagged, engage and foe() ignore any entity without it.
     */
    public static final String TAG = "MurimWarUnit";
    /**
     * Key under which steer() stores the packed goal position on each body; goalOf() unpacks it,
     * giving BlockPos.of(0) for an entity that never had one.
     */
    public static final String GOAL = "MurimWarGoal";
    /**
     * Radius in blocks within which a player makes an absent unit take bodies; near() compares it
     * squared against horizontal distance, so 64 means 4096 square blocks.
     */
    public static final int PRESENCE = 64;
    /**
     * Range in blocks engage() searches for a target: the mob's box is inflated by it, and
     * candidates must also lie within it by squared distance, so box corners beyond the range
     * never win.
     */
    public static final double ENGAGE_RANGE = 32.0;
    /** How far behind and ahead of its progress a column is re-projected onto its route. */
    static final double ROUTE_BEHIND = 128.0;
    /**
     * Together with ROUTE_BEHIND this bounds readPositions(): bodies are projected onto the route
     * only between s − 128 and s + 512, so a column is matched to the stretch near its progress
     * rather than to a distant part of the route that passes close by.
     */
    static final double ROUTE_AHEAD = 512.0;
    /**
     * Speed multiplier speed() gives a RETREAT; it scales both the navigation speed passed to
     * steer() and the column anchor speed from anchorSpeed().
     */
    private static final double RETREAT_SPEED = 1.25;

    /** The whole side. */
    public static final String UNIT_ALL = "";
    /** Every army of the side, not its commanders. */
    public static final String UNIT_ARMY = "army";
    /**
     * matches() accepts the filters UNIT_ALL (or null), UNIT_ARMY and UNIT_COMMANDER; any other
     * filter string matches no unit, so an order carrying it ends with ORDER_NO_UNIT.
     */
    public static final String UNIT_COMMANDER = "commander";

    /**
     * Translation keys returned in OrderAnswer replies; OrderAnswer.message() renders them with
     * their arguments.
     */
    public static final String ORDER_UNKNOWN = "murimcraft.war.order.unknown";
    public static final String ORDER_PICK = "murimcraft.war.table.pick";
    public static final String ORDER_NO_TROOPS = "murimcraft.war.order.no_troops";
    public static final String ORDER_NO_UNIT = "murimcraft.war.order.no_unit";
    public static final String ORDER_ATTACK_TARGET = "murimcraft.war.order.attack_target";
    public static final String ORDER_REINFORCE_TARGET = "murimcraft.war.order.reinforce_target";
    /**
     * Built with the order's lowercase id appended, e.g. ORDER_OK + "attack" for an attack, with
     * the target cell's x and z as arguments.
     */
    public static final String ORDER_OK = "murimcraft.war.table.ok."; // + kind, args (x, z)
    /** A courier carries the order; the args are the reply and the seconds. */
    public static final String ORDER_COURIER = "murimcraft.war.order.courier";

    /**
     * isAiIssuer() treats any issuer name ending in this suffix as the AI: such issuers are never
     * messaged, never set playerMinute and never make an order direct.
     */
    public static final String AI_SUFFIX = " (AI)";
    /** Marks a unit no player has ordered yet. */
    static final int NO_PLAYER_ORDER = Integer.MIN_VALUE;
    /**
     * Persistent-data key holding the spy id on each disguised body spyBodies() spawns;
     * straySpy(), unmask() and SPY_WATCHER read it back to find the spy.
     */
    public static final String SPY_TAG = "MurimWarSpy";

    /** Cells a courier rides at no extra cost. */
    public static final int COURIER_FREE_CELLS = 8;
    /** Cells covered per courier-second past the free distance. */
    public static final int COURIER_CELLS_PER_SECOND = 2;
    /** The longest a courier can take. */
    public static final int COURIER_MAX_SECONDS = 300;

    /**
     * repairStep() increments stalled before comparing, so with 1 the first blocked second already
     * qualifies for a repair request.
     */
    static final int REPAIR_AFTER = 1;
    /**
     * Game ticks between two repair requests of one unit; 400 ticks is 20 seconds, and repairAt
     * starts far negative so the first request is never held back.
     */
    static final int REPAIR_COOLDOWN = 400;

    /** Seconds an order takes to reach the troops; 0 delivers now. */
    static int courierSeconds(MinecraftServer server) {
        // Reads the game rule from the overworld on every call, so a changed rule applies to the
        // next order.
        return server.overworld().getGameRules().get(MurimGameRules.WAR_COURIER_SECONDS.get());
    }

    /** 0 delivers now; otherwise grows with how far the troops stand from the table. */
    public static int courierSeconds(int base, int distanceCells) {
        // Couriers off: the distance is ignored and the order lands immediately.
        if (base <= 0) {
            return 0;
        }
        // Only the distance beyond the free cells costs time, rounded down: base 10 at 20 cells
        // gives (20 − 8) / 2 = 6 extra, 16 seconds; at 5 cells the max() keeps extra at 0.
        int extra = Math.max(0, distanceCells - COURIER_FREE_CELLS) / COURIER_CELLS_PER_SECOND;
        // Capped so even a very distant unit waits at most 300 seconds; with base 10 that cap is
        // reached at 8 + 2 × 290 = 588 cells.
        return Math.min(COURIER_MAX_SECONDS, base + extra);
    }

    /** The first war the side has a unit in, or empty. */
    private static String firstWar(WarLedger ledger, String sect) {
        // The first match in unit-list order wins, so a side in several wars logs under whichever
        // war's unit comes first; an empty string comes back when the side has no unit.
        for (Unit unit : ledger.campaign().units) {
            if (unit.sect.equals(sect)) {
                return unit.warId;
            }
        }
        return "";
    }

    public static final String ORDER_COUNTERMANDED = "murimcraft.war.order.countermanded";

    public static final String ORDER_REPLACED = "murimcraft.war.order.replaced";
    public static final String ORDER_RELEASED = "murimcraft.war.order.released";

    public static final String ORDER_NOT_BOUND = "murimcraft.war.order.not_bound";

    /** Land every pending order now. */
    public static void deliverAllForTest(MinecraftServer server) {
        // Long.MAX_VALUE as the time makes every queued order due; deliver() marks the ledger
        // dirty itself when an order changes anything.
        WarLedger ledger = WarLedger.get(server);
        List<WarOrders.Pending> due = WarOrders.due(ledger.campaign().orders, Long.MAX_VALUE);
        for (WarOrders.Pending p : due) {
            deliver(server, p);
        }
    }

    /** Land every pending order whose courier has arrived. */
    static void deliverDue(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        // Cheap exit for the common case of no queued orders, skipping the game-time lookup.
        if (ledger.campaign().orders.isEmpty()) {
            return;
        }
        // Asks WarOrders for the orders due at the current overworld game time and lands each
        // through deliver().
        List<WarOrders.Pending> due = WarOrders.due(ledger.campaign().orders, server.overworld().getGameTime());
        for (WarOrders.Pending p : due) {
            deliver(server, p);
        }
        // The ledger is marked dirty whenever any order came due, even one deliver() dropped for
        // an unknown kind.
        if (!due.isEmpty()) {
            ledger.setDirty();
        }
    }

    /** Apply an order that has reached its troops. */
    public static void deliver(MinecraftServer server, WarOrders.Pending p) {
        WarLedger ledger = WarLedger.get(server);
        WarState state = ledger.state();
        // An order kind that no longer parses is dropped without a reply to its issuer.
        OrderKind order = OrderKind.of(p.kind());
        if (order == null) {
            return;
        }
        ServerLevel level = server.overworld();
        // The abstract minute, used both to judge rank against earlier orders and to stamp this
        // order on each unit it reaches.
        int minute = (int) WarTicker.minuteIndex(server);
        boolean countermanded = false;
        boolean applied = false;
        // turned collects units to log and courier, replaced the players whose direct orders are
        // overridden, standing the issuers of orders that outrank this one; the linked sets keep
        // each name once, in first-seen order.
        List<Unit> turned = new ArrayList<>();
        Set<String> replaced = new LinkedHashSet<>();
        Set<String> standing = new LinkedHashSet<>();
        // Only a retreat needs the cells, to pick where to fall back to.
        List<WarMap.Cell> cells = order == OrderKind.RETREAT
                ? WarTheatre.cells(server) : List.of();
        // Each unit of the order's side is tried in turn; one pending order reaches several units
        // when its unit filter is empty or "army".
        for (Unit unit : ledger.campaign().units) {
            // Units with no troops left, pooled or embodied, take no orders.
            if (!unit.sect.equals(p.sect()) || unit.troops() <= 0) {
                continue;
            }
            // An empty war id reaches the side's units in every war; an empty unit filter reaches
            // both armies and commanders.
            if (!matches(unit, p.unit())
                    || !inWar(unit, p.warId())) {
                continue;
            }
            // A recent order from a higher rank stands.
            if (!unit.commander && WarOrders.judge(p.rank(), unit.orderRank,
                    unit.orderMinute, minute) == WarOrders.Verdict.COUNTERMANDED) {
                // Reached only for a non-commander whose earlier order still outranks the new one;
                // the unit keeps its order and its issuer goes into the reply. Commanders skip
                // this check.
                countermanded = true;
                if (!unit.orderBy.isEmpty()) {
                    standing.add(unit.orderBy);
                }
                continue;
            }
            // A player whose direct order is being replaced gets told.
            if (!unit.commander && !unit.orderBy.isEmpty() && !unit.orderBy.equals(p.issuer())
                    && !isAiIssuer(unit.orderBy) && unit.direct) {
                // Only a player's direct order (HOLD, RETREAT or ATTACK) counts as replaced, and
                // only when someone else issued the new one; AI orders and a player's own repeat
                // are not reported.
                replaced.add(unit.orderBy);
            }
            // The unit is turned before its bookkeeping is updated; commanders are turned too, but
            // their rank, issuer and plan fields are never touched.
            turn(server, ledger, level, cells, unit, order, p.x(), p.z());
            if (!unit.commander) {
                // Recording rank and minute makes this order the one later orders are judged
                // against by WarOrders.judge().
                unit.orderRank = p.rank();
                unit.orderMinute = minute;
                unit.orderBy = p.issuer();
                // A fresh order undoes an earlier release(), so the unit counts as held again.
                unit.orderReleased = false;
                if (!isAiIssuer(p.issuer())) {
                    // playerMinute advances only for human issuers; playerHeld() measures its
                    // grace period from it.
                    unit.playerMinute = minute;
                }
                unit.direct = !isAiIssuer(p.issuer())
                        && (order == OrderKind.HOLD || order == OrderKind.RETREAT
                        || order == OrderKind.ATTACK);
                // Any plan drawn before this order no longer applies.
                unit.planKind = -1;
            }
            // applied is set for commanders too, so an order reaching only a commander still
            // saves, publishes and pushes commanders.
            applied = true;
            if (!unit.commander) {
                turned.add(unit);
            }
        }
        // Logging and courier arrival run after the loop, so every turned unit already carries its
        // new target when logged.
        for (Unit unit : turned) {
            WarState.War war = state.war(unit.warId).orElse(null);
            // The enemy is the war's other side, or empty when the war is no longer in the state.
            String enemy = war == null ? ""
                    : war.attacker().toString().equals(unit.sect)
                            ? war.defender().toString() : war.attacker().toString();
            WarLog.note(server, WarLog.Kind.ORDER, unit.warId, unit.sect, enemy,
                    p.kind(), 0, unit.targetX, unit.targetZ, unit.troops(), 0);
            // Only units with bodies in the world need the courier to arrive; an absent unit just
            // carries the new order in its tally.
            if (!unit.spawned.isEmpty()) {
                WarCourier.arrive(server, ledger, unit, p);
            }
        }
        // A single countermand log and reply cover all refused units; the reply names the standing
        // issuers, or the phrase "a higher title" when none was recorded.
        if (countermanded) {
            WarLog.note(server, WarLog.Kind.COUNTERMAND, firstWar(ledger, p.sect()),
                    p.sect(), "", p.kind() + ":" + p.issuer(), 0, p.x(), p.z(), 0, 0);
            tell(server, p.issuer(), Component.translatable(ORDER_COUNTERMANDED,
                    p.kind(), standing.isEmpty() ? "a higher title" : String.join(", ", standing)));
        }
        // Each displaced player is told once, even when several of their units were retargeted.
        for (String earlier : replaced) {
            tell(server, earlier,
                    Component.translatable(ORDER_REPLACED, p.issuer(), p.kind()));
        }
        // A countermand alone also saves and refreshes intel and the map, though no unit changed.
        if (applied || countermanded) {
            ledger.setDirty();
            ledger.touchIntel();
            publish(server, false);
            if (applied) {
                // Commanders are pushed only when at least one unit actually took the order.
                Commanders.push(server, null);
            }
        }
    }

    /** Tell a player by name, when that player is online and not the AI. */
    private static void tell(MinecraftServer server, String name, Component text) {
        // Empty names come from orders given without an issuer, e.g. through command(server, sect,
        // kind, x, z); those and AI names get no message.
        if (name == null || name.isEmpty() || isAiIssuer(name)) {
            return;
        }
        // Players are found by name, so an offline issuer simply gets no message and nothing is
        // kept for later.
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) {
            player.sendSystemMessage(text);
        }
    }

    /** Point a unit, and any bodies it has, at an order's target. */
    static void turn(MinecraftServer server, WarLedger ledger, ServerLevel level, List<WarMap.Cell> cells, Unit unit,
            OrderKind order, int x, int z) {
        // The target depends on the order: HOLD keeps the unit's own cell, RETREAT picks its own
        // nearest owned cell, the rest use the ordered cell, so units sharing one order can end
        // with different targets.
        int[] target = target(server, cells, unit.sect, order, unit, x, z);
        unit.order = order;
        unit.targetX = target[0];
        unit.targetZ = target[1];
        // Clearing the route and the asked cell makes routes() request a fresh plan for the new
        // target on its next pass.
        unit.route = null;
        unit.askedZ = Integer.MIN_VALUE;
        unit.askedX = Integer.MIN_VALUE;
        // A realm's standing army also reports the order to StandingArmies.
        if (unit.standing()) {
            StandingArmies.ordered(server, unit, order);
        }
        // Bodies that cannot be resolved (dead, or unloaded and not cached) are skipped.
        for (UUID id : unit.spawned) {
            if (resolve(ledger.campaign(), level, id) instanceof Mob mob) {
                // Moving or retreating bodies drop their current target so they walk instead of
                // continuing a fight.
                if (order == OrderKind.MOVE || order == OrderKind.RETREAT) {
                    mob.setTarget(null);
                }
                // Each body is sent to goal(), the assault point or the target cell's centre, at
                // the body's own height; only ATTACK marks the steer as an attack.
                steer(mob, goal(ledger, unit, mob.getBlockY()), order == OrderKind.HOLD, speed(order),
                        order == OrderKind.ATTACK, null);
                // An attacking body is also handed the nearest enemy soldier within ENGAGE_RANGE
                // if it has no live target.
                if (order == OrderKind.ATTACK) {
                    engage(level, unit, mob);
                }
            }
        }
    }

    /** Hand units bound by a direct order back to the general. */
    public static OrderAnswer release(MinecraftServer server, Identifier sect, String unit, String warId, String issuer,
            int rank) {
        // Release refuses a missing side before touching the ledger.
        if (sect == null) {
            return OrderAnswer.no("murimcraft.war.table.no_side");
        }
        WarLedger ledger = WarLedger.get(server);
        int minute = (int) WarTicker.minuteIndex(server);
        int freed = 0;
        boolean refused = false;
        for (Unit u : ledger.campaign().units) {
            // Only non-commander units with troops that are still bound by a direct order, and
            // match the filter and war, can be released.
            if (u.sect.equals(sect.toString()) && !u.commander && u.troops() > 0 && matches(u, unit) && inWar(u, warId)
                    && u.direct) {
                // An outranking recent order blocks release of that unit, but the loop continues
                // so others can still be freed.
                if (WarOrders.judge(rank, u.orderRank, u.orderMinute, minute) == WarOrders.Verdict.COUNTERMANDED) {
                    refused = true;
                    continue;
                }
                // Release clears direct and records the releaser with its rank and minute, so
                // later orders are judged against the releaser's rank.
                u.direct = false;
                u.orderRank = rank;
                u.orderMinute = minute;
                u.orderBy = issuer;
                u.orderReleased = true;
                freed++;
            }
        }
        // No unit freed: the answer says countermanded when any were refused, else not bound;
        // freed units are counted in the success reply.
        if (freed == 0) {
            return OrderAnswer.no(refused ? ORDER_COUNTERMANDED : ORDER_NOT_BOUND,
                    "general", refused ? "a higher title" : "");
        }
        ledger.setDirty();
        ledger.touchIntel();
        return OrderAnswer.yes(ORDER_RELEASED, freed);
    }

    /**
     * Order a realm's standing army; answers who holds it when refused, else
     * an empty string.
     */
    public static String realmOrder(MinecraftServer server, String realmArmy, String issuer, int rank, boolean hold) {
        // Unlike command(), this goes straight to the units of one realm army key, with no courier
        // and no target cell.
        WarLedger ledger = WarLedger.get(server);
        int minute = (int) WarTicker.minuteIndex(server);
        for (Unit u : ledger.campaign().units) {
            if (!u.commander && u.realmArmy.equals(realmArmy)) {
                // The first outranked unit stops the call and its holder's name is returned; units
                // earlier in the list have already taken the order by then.
                if (WarOrders.judge(rank, u.orderRank, u.orderMinute, minute) == WarOrders.Verdict.COUNTERMANDED) {
                    return u.orderBy.isEmpty() ? "a higher title" : u.orderBy;
                }
                u.orderRank = rank;
                u.orderMinute = minute;
                u.orderBy = issuer;
                u.orderReleased = false;
                u.playerMinute = minute;
                // direct mirrors the hold flag, so a non-hold call leaves the army unbound for its
                // general.
                u.direct = hold;
                u.planKind = -1;
                // Holding pins the target to the unit's current cell; a non-hold call leaves order
                // and target unchanged.
                if (hold) {
                    u.order = OrderKind.HOLD;
                    u.targetX = u.cellX;
                    u.targetZ = u.cellZ;
                }
                ledger.setDirty();
            }
        }
        return "";
    }

    /** The server-tick entry: mass battles every tick, the rest once a second. */
    public static void tick(MinecraftServer server) {
        // Mass battles advance on every tick; all other work below is throttled.
        MassBattle.tick(server);
        // Game time divisible by 20 means the rest runs once per 20 ticks, once a second.
        if (server.overworld().getGameTime() % 20 != 0L) {
            return;
        }
        WarLedger ledger = WarLedger.get(server);
        // Order of the second: queued surface captures, courier deliveries, courier movement,
        // route bookkeeping, then presence, so units turned this second ask for plans and steer
        // toward their new targets in the same second.
        WarSurfaceCapture.drainPending(server.overworld());
        if (ledger.consumeSurfaceTouch()) {
            ledger.setDirty();
        }
        deliverDue(server);
        WarCourier.tick(server);
        routes(server);
        presence(server);
        // Intel also goes out while a viewer is still waiting out INTEL_GAP, so a throttled update
        // is sent once the gap passes even if nothing new changed.
        if (ledger.consumeIntelDirty() || !INTEL_PENDING.isEmpty()) {
            publishIntel(server);
        }
    }

    /** Collect finished routes and hand them to their units, then ask for missing ones. */
    static void routes(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        WarCampaign campaign = ledger.campaign();
        WarRoutes.Offer offer;
        // Route option previews go to the player who asked; offers for players who have logged off
        // are dropped.
        while ((offer = WarRoutes.pollOffer()) != null) {
            ServerPlayer to = server.getPlayerList().getPlayer(offer.player());
            if (to != null) {
                Broadcast.send(to, offer.options());
            }
        }
        WarRoutes.Result done;
        // Every finished plan is drained each second; a plan whose goal no longer matches any
        // waiting unit is simply discarded.
        while ((done = WarRoutes.poll()) != null) {
            ArmyRoute plan = done.route().orElse(null);
            // Repair results update units that already march on a route, so they take a separate
            // path from fresh plans.
            if (done.repair()) {
                applyRepair(server, ledger, campaign, done, plan);
                continue;
            }
            for (Unit unit : campaign.units) {
                // A fresh plan lands only on non-commander, non-holding units of its war and side
                // whose current target is the plan's goal and that still have no route.
                if (unit.commander || unit.order == OrderKind.HOLD
                        || !unit.warId.equals(done.warId()) || !unit.sect.equals(done.sect())
                        || unit.targetX != done.goalX() || unit.targetZ != done.goalZ()
                        || unit.route != null) {
                    continue;
                }
                // A mustering unit walks the muster lead first, then the plan.
                MusterPoint gate = unit.mustering();
                if (gate != null) {
                    if (plan != null) {
                        // With a road plan, the muster lead is put in front of it, joined at the
                        // muster's anchor.
                        unit.route = plan.withLead(gate.lead(), gate.anchorS());
                    } else {
                        // No road: the lead, then straight across country.
                        BlockPos to = center(ledger, unit.targetX, unit.targetZ, 64);
                        // Without a road plan the route is the lead followed by one straight leg
                        // to the target cell's centre, priced as a march.
                        List<Pt> pts = new ArrayList<>(gate.lead());
                        pts.add(new Pt(to.getX() + 0.5, to.getZ() + 0.5));
                        double lead = ArmyRoute.lengthOf(gate.lead());
                        unit.route = new ArmyRoute(1, unit.routeRevision,
                                RouteCost.MARCH, pts, List.of(lead, ArmyRoute.lengthOf(pts)),
                                java.util.List.of(RoadClass.ROAD.ordinal(), RoadClass.OFFROAD.ordinal()),
                                ArmyRoute.lengthOf(pts), gate.anchorS(), unit.targetX, unit.targetZ);
                    }
                    // A route that fails validity leaves the unit without route or muster; since
                    // its asked cell already equals the target, no new request follows until the
                    // target changes.
                    if (!unit.route.valid()) {
                        unit.route = null;
                        unit.muster = null;
                        continue;
                    }
                    // Leaving the muster clears it on the army and on the same war's commander of
                    // that side, so neither is placed at the muster front any more.
                    unit.muster = null;
                    for (Unit mate : campaign.units) {
                        // The commander leaves the muster with his army.
                        if (mate.commander && mate.warId.equals(unit.warId)
                                && mate.sect.equals(unit.sect)) {
                            mate.muster = null;
                        }
                    }
                    // march counts blocks along a heading from the cell centre and applies only to
                    // route-less units, so it is zeroed once a route takes over.
                    unit.march = 0;
                    // Without bodies the unit takes the route's position.
                    Pt at = unit.route.position();
                    // An absent unit's cell is moved to the route's position; a unit with bodies
                    // keeps the cell readPositions() derives from them.
                    if (unit.spawned.isEmpty()) {
                        unit.cellX = WarSurface.cellOf((int) Math.floor(at.x()));
                        unit.cellZ = WarSurface.cellOf((int) Math.floor(at.z()));
                    }
                    ledger.setDirty();
                    continue;
                }
                if (plan == null) {
                    // No plan: the unit keeps its asked cell, so no new request is made until its
                    // target changes.
                    continue;
                }
                // Project onto the front of the plan, within what the army can have covered since asking.
                BlockPos now = position(ledger, unit, 64);
                // Distance from the planning start to where the unit stands now; e.g. 100 blocks
                // covered lets projection search up to 100 × 1.5 + 64 = 214 blocks along the plan.
                double travelled = java.lang.Math.hypot(now.getX() - done.startX(), now.getZ() - done.startZ());
                unit.route = plan.at(plan.project(now.getX(), now.getZ(), 0, travelled * 1.5 + 64));
                unit.march = 0;
                // As with a mustering unit, only a bodiless unit is moved to the route's position.
                if (unit.spawned.isEmpty()) {
                    Pt at = unit.route.position();
                    unit.cellX = WarSurface.cellOf((int) Math.floor(at.x()));
                    unit.cellZ = WarSurface.cellOf((int) Math.floor(at.z()));
                }
                ledger.setDirty();
            }
        }

        // Second pass: request plans for units that have none and have not yet asked for their
        // current target.
        ServerLevel level = server.overworld();
        for (Unit unit : campaign.units) {
            if (unit.commander || unit.troops() <= 0) {
                continue;
            }
            // Holding clears the asked cell so a later move back to the same target still triggers
            // a new request.
            if (unit.order == OrderKind.HOLD) {
                unit.askedX = unit.askedZ = Integer.MIN_VALUE;
                continue;
            }
            // Drop a route that no longer matches the order.
            if (unit.route != null && unit.liveRoute() == null) {
                // A stored route that liveRoute() rejects (wrong goal, invalid, or a hold) is
                // dropped here so a new one can be requested.
                unit.route = null;
            }
            // A unit with a route, or one that already asked for this exact target, does not ask
            // again.
            if (unit.route != null || (unit.askedX == unit.targetX && unit.askedZ == unit.targetZ)) {
                continue;
            }
            // The asked cell is recorded before requesting, so each target is requested at most
            // once until the target or order changes.
            unit.askedX = unit.targetX;
            unit.askedZ = unit.targetZ;
            BlockPos at = position(ledger, unit, 64);
            BlockPos to = center(ledger, unit.targetX, unit.targetZ, 64);
            // A mustering unit plans from the muster's port.
            MusterPoint gate = unit.mustering();
            // A mustering unit always plans from the muster port, even when its target is close.
            if (gate != null) {
                Pt port = gate.port();
                at = new BlockPos((int) Math.floor(port.x()),
                        64, (int) Math.floor(port.z()));
            } else if (java.lang.Math.hypot(to.getX() - at.getX(),
                    to.getZ() - at.getZ()) < 128) {
                // Too close to be worth a road plan.
                continue;
            }
            // Targets under 128 blocks away got no request above; the rest are requested with a
            // pace of basePace × 32 and a bumped revision, and the result comes back through
            // WarRoutes.poll() on a later second.
            WarRoutes.request(level, unit.warId, unit.sect, at.getX(), at.getZ(),
                    to.getX(), to.getZ(), unit.targetX, unit.targetZ, WarSim.basePace(unit) * 32,
                    ++unit.routeRevision, profileOf(server, unit));
        }
    }

    /** Ask for a repaired route when a marching column is stuck. */
    private static void repairStep(ServerLevel level, Unit unit, Detachment column) {
        long now = level.getGameTime();
        // A deployed or arrived column is not stuck; the stall count resets.
        if (column.deployed() || column.arrived()) {
            unit.stalled = 0;
            return;
        }
        // Only blocked seconds count; any unblocked second resets the count.
        if (!column.blocked(now)) {
            unit.stalled = 0;
            return;
        }
        // REPAIR_AFTER consecutive blocked seconds and REPAIR_COOLDOWN ticks since the last repair
        // are both required.
        if (++unit.stalled < REPAIR_AFTER || now - unit.repairAt < REPAIR_COOLDOWN) {
            return;
        }
        double[] at = column.stuckCentre(now);
        // No measurable stuck point: wait for a later second without starting the cooldown.
        if (at == null) {
            return;
        }
        // The cooldown starts from this request, whether or not a plan comes back.
        unit.repairAt = now;
        MinecraftServer server = level.getServer();
        BlockPos to = center(WarLedger.get(server), unit.targetX, unit.targetZ, 64);
        Murimcraft.LOGGER.info("MURIM_REPAIR sect={} stuck at {},{} share={}",
                unit.sect, (int) at[0], (int) at[1], column.stuckShare(now));
        // The repair starts at the stuck point and carries the edges still active in the unit's
        // blocked list this minute.
        WarRoutes.repair(level, unit.warId, unit.sect, at[0], at[1], to.getX(), to.getZ(),
                unit.targetX, unit.targetZ, WarSim.basePace(unit) * 32, ++unit.routeRevision,
                profileOf(server, unit), unit.blocked.active(WarTicker.minuteIndex(server)));
    }

    /** Apply a finished repair to the units still marching on the old route. */
    private static void applyRepair(MinecraftServer server, WarLedger ledger,
            WarCampaign campaign, WarRoutes.Result done, ArmyRoute plan) {
        for (Unit unit : campaign.units) {
            // Repairs apply only to matching units that still have a route; units that lost theirs
            // wait for a fresh plan instead.
            if (unit.commander || unit.order == OrderKind.HOLD
                    || !unit.warId.equals(done.warId()) || !unit.sect.equals(done.sect())
                    || unit.targetX != done.goalX() || unit.targetZ != done.goalZ()
                    || unit.route == null) {
                continue;
            }
            // The blocked edge the repair found is marked on every matching unit, even when no new
            // plan came back.
            done.marked().ifPresent(id -> unit.blocked.mark(id, WarTicker.minuteIndex(server)));
            if (plan == null) {
                continue;
            }
            // The new route is joined within 64 blocks of the stuck point, and column and stall
            // count are reset so the column is rebuilt on it.
            unit.route = plan.at(plan.project(done.startX(), done.startZ(), 0, 64));
            unit.march = 0;
            unit.column = null;
            unit.stalled = 0;
            ledger.setDirty();
        }
    }

    /** The cost model a march uses: the unit's own choice, else its doctrine's. */
    static RouteCost profileOf(MinecraftServer server, Unit unit) {
        // A per-unit choice from chooseProfile() overrides the doctrine until cleared.
        if (unit.profileChoice != null) {
            return unit.profileChoice;
        }
        // Only the WALK doctrine profile maps to RouteCost.WALK; every other doctrine profile
        // marches.
        return doctrine(server, unit.sect).profile == Doctrine.Profile.WALK
                ? RouteCost.WALK : RouteCost.MARCH;
    }

    /** Set the march profile for the matching units; anything else clears the choice. */
    public static void chooseProfile(net.minecraft.server.MinecraftServer server, net.minecraft.resources.Identifier sect,
            String filter, String warId, String profile) {
        // Only "walk" and "march" set a choice; any other string, including null, stores null and
        // so returns the unit to its doctrine's profile.
        RouteCost choice = "walk".equals(profile) ? RouteCost.WALK
                : "march".equals(profile) ? RouteCost.MARCH : null;
        // The choice lives in a transient field and is not written by snapshot().
        for (Unit u : WarLedger.get(server).campaign().units) {
            if (u.sect.equals(sect.toString()) && !u.commander && u.troops() > 0
                    && inWar(u, warId) && matches(u, filter)) {
                u.profileChoice = choice;
            }
        }
    }

    /** Price route options to a cell and send them to the player who asked. */
    public static void offerRoutes(net.minecraft.server.MinecraftServer server,
            net.minecraft.server.level.ServerPlayer player, net.minecraft.resources.Identifier sect,
            String filter, String warId, int cellX, int cellZ) {
        ensure(server);
        WarLedger ledger = WarLedger.get(server);
        // Prefer an army over a commander.
        Unit from = null;
        // The first matching unit is taken; a commander taken first is replaced by the first army
        // that follows it, and an army is never replaced.
        for (Unit u : ledger.campaign().units) {
            if (u.sect.equals(sect.toString()) && u.troops() > 0 && inWar(u, warId)
                    && matches(u, filter)
                    && (from == null || (from.commander && !u.commander))) {
                from = u;
            }
        }
        // An empty options list answers a side with no matching troops or a cell outside the
        // world, so the client still gets a reply.
        if (from == null || !WarSurface.inWorld(cellX, cellZ)) {
            Broadcast.send(player, new WarRouteOptions(cellX, cellZ, 0, List.of()));
            return;
        }
        BlockPos at = position(ledger, from, 64);
        BlockPos to = center(ledger, cellX, cellZ, 64);
        // Under 128 blocks, the same distance below which routes() skips planning, no options are
        // offered.
        if (java.lang.Math.hypot(to.getX() - at.getX(), to.getZ() - at.getZ()) < 128) {
            Broadcast.send(player, new WarRouteOptions(cellX, cellZ, 0, List.of()));
            return;
        }
        // Pricing runs through WarRoutes; the finished options come back as an offer that routes()
        // forwards to this player.
        WarRoutes.offer(server.overworld(), player.getUUID(),
                at.getX(), at.getZ(), to.getX(), to.getZ(), cellX, cellZ,
                WarSim.basePace(from) * 32, profileOf(server, from));
    }

    /** Run one abstract minute of every war. */
    public static void abstractStep(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        ensure(server);
        WarCampaign campaign = ledger.campaign();
        // With no units the step skips the simulation but still claims arrivals and publishes.
        if (!campaign.units.isEmpty()) {
            // Order of the minute: standing armies and generals prepare units, the simulation
            // steps, its events are applied, standing armies settle, then commanders are pushed
            // and spies checked.
            StandingArmies.before(server, campaign.units);
            Generals.minute(server, ledger, campaign.units);

            WarSim.Step step = WarSim.step(ledger.state(), campaign.units,
                    campaign.purses, theatre(server), WarTicker.rules(server));
            // The state is replaced only when the simulation returned a different state object.
            if (step.state() != ledger.state()) {
                ledger.update(step.state());
            }
            apply(server, step.events());
            StandingArmies.after(server, ledger, 1);
            Commanders.push(server, null);
            // Spies caught by the minute's checks are removed with an empty catcher name.
            for (WarSpies.Spy caught : WarSpies.step(campaign.spies, campaign.units,
                    ledger.state(), WarTicker.minuteIndex(server))) {
                caught(server, caught, "");
            }
            ledger.setDirty();
            ledger.touchIntel();
        }
        // Claims run after the step so units that reached their target this minute can take it.
        claimArrivals(server, ledger);
        publish(server, false);
    }

    /** Run several missed minutes at once. */
    public static void catchUp(MinecraftServer server, int minutes) {
        // Zero or negative minutes do nothing, not even ensure().
        if (minutes <= 0) {
            return;
        }
        WarLedger ledger = WarLedger.get(server);
        ensure(server);
        WarCampaign campaign = ledger.campaign();
        // Without units there is nothing to simulate; unlike abstractStep(), no arrivals are
        // claimed and nothing is published.
        if (campaign.units.isEmpty()) {
            return;
        }
        StandingArmies.before(server, campaign.units);
        WarSim.Step step = WarSim.catchUp(ledger.state(), campaign.units, campaign.purses, theatre(server),
                WarTicker.rules(server), minutes);
        if (step.state() != ledger.state()) {
            ledger.update(step.state());
        }
        apply(server, step.events());
        // The settle pass is told at most 360 minutes however long the gap was.
        StandingArmies.after(server, ledger, Math.min(minutes, 360));
        ledger.setDirty();
    }

    /** Turn simulation events into score changes and log entries. */
    static void apply(MinecraftServer server, List<WarSim.Event> events) {
        WarLedger ledger = WarLedger.get(server);
        // Kills are scored and logged once per war cell.
        Set<String> noted = new HashSet<>();
        // Kill events of one war cell are scored together on the first of them; the noted set
        // makes later events of that cell skip.
        for (int i = 0; i < events.size(); i++) {
            WarSim.Event e = events.get(i);
            Identifier actor = Identifier.tryParse(e.sect());
            Identifier enemy = e.enemy().isEmpty() ? null : Identifier.tryParse(e.enemy());
            switch (e.kind()) {
                case KILLS: {
                    // The key joins war id and cell, e.g. "w1|3|-2".
                    String cell = e.warId() + "|" + e.x() + "|" + e.z();
                    if (!noted.add(cell)) {
                        break;
                    }
                    long before = scoreSum(ledger, e.warId());
                    // WarLog stays muted while the hooks run and is unmuted in finally even if a
                    // hook throws; one SKIRMISH note then records the total score change.
                    WarLog.muted = true;
                    try {
                        // From this event on, every kill in the same war and cell is scored
                        // through WarHooks.kill with its own amount; events naming an unparsable
                        // side are skipped.
                        for (int j = i; j < events.size(); j++) {
                            WarSim.Event k = events.get(j);
                            if (k.kind() == WarSim.EventKind.KILLS && k.warId().equals(e.warId()) && k.x() == e.x()
                                    && k.z() == e.z()) {
                                Identifier killerSide = Identifier.tryParse(k.sect());
                                Identifier victimSide = Identifier.tryParse(k.enemy());
                                if (killerSide != null && victimSide != null) {
                                    WarHooks.kill(server, killerSide, victimSide, k.a());
                                }
                            }
                        }
                    } finally {
                        WarLog.muted = false;
                    }
                    // The note carries the first event's counts and the score difference across
                    // all the hooks just run.
                    WarLog.note(server, WarLog.Kind.SKIRMISH, e.warId(), e.sect(), e.enemy(), "",
                            scoreSum(ledger, e.warId()) - before, e.x(), e.z(), e.b(), e.a());
                    break;
                }
                case VICTORY:
                    if (actor != null && enemy != null) {
                        long before = scoreSum(ledger, e.warId());
                        WarLog.muted = true;
                        try {
                            // The winner's weight grows with a: a = 12 gives 3 + 3 = 6, and from a
                            // = 20 on it stays at 8.
                            WarHooks.kill(server, actor, enemy, 3 + Math.min(5, e.a() / 4));
                        } finally {
                            WarLog.muted = false;
                        }
                        // Logged as ROUTED with the enemy in the first side's place and the victor
                        // second.
                        WarLog.note(server, WarLog.Kind.ROUTED, e.warId(), e.enemy(), e.sect(), "victory",
                                scoreSum(ledger, e.warId()) - before, e.x(), e.z(), e.a(), e.b());
                    }
                    break;
                case FALLEN: {
                    // The last commander of this war and side in the list supplies the fallen
                    // name, empty if none.
                    Unit c = null;
                    for (Unit u : ledger.campaign().units) {
                        if (u.commander && u.warId.equals(e.warId()) && u.sect.equals(e.sect())) {
                            c = u;
                        }
                    }
                    String name = c == null ? "" : c.lastFallen;
                    long before = scoreSum(ledger, e.warId());
                    WarLog.muted = true;
                    try {
                        // The commander-death hook runs only when both sides parse, but the FALLEN
                        // note is written either way.
                        if (actor != null && enemy != null) {
                            WarHooks.commanderDied(server, actor, enemy);
                        }
                    } finally {
                        WarLog.muted = false;
                    }
                    WarLog.note(server, WarLog.Kind.FALLEN, e.warId(), e.sect(), e.enemy(), name,
                            scoreSum(ledger, e.warId()) - before, e.x(), e.z(), e.a(), 0);
                    break;
                }
                case APPOINTED: {
                    // The current commander's leader name, empty when the side has no commander
                    // unit.
                    String name = "";
                    for (Unit u : ledger.campaign().units) {
                        if (u.commander && u.warId.equals(e.warId()) && u.sect.equals(e.sect())) {
                            name = u.leader.name();
                        }
                    }
                    WarLog.note(server, WarLog.Kind.APPOINTED, e.warId(), e.sect(), "", name, 0L, e.x(), e.z(),
                            e.a(), 0);
                    break;
                }
                case RALLIED:
                    WarLog.note(server, WarLog.Kind.RALLIED, e.warId(), e.sect(), "", "", 0L, e.x(), e.z(), e.a(), 0);
                    break;
                case CUT:
                case RESTORED:
                    // CUT and RESTORED share one SUPPLY kind, told apart by the detail text.
                    WarLog.note(server, WarLog.Kind.SUPPLY, e.warId(), e.sect(), "",
                            e.kind() == WarSim.EventKind.CUT ? "cut" : "restored", 0L, e.x(), e.z(), 0, 0);
                    break;
                case BANKRUPT:
                case SOLVENT:
                case STARVING:
                case FED:
                    // Treasury events are logged under the lowercase event name and carry
                    // Integer.MIN_VALUE for both coordinates instead of a cell.
                    WarLog.note(server, WarLog.Kind.TREASURY, e.warId(), e.sect(), "",
                            e.kind().name().toLowerCase(Locale.ROOT), 0L, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0);
                    break;
                case BROKE:
                    // A BROKE event is logged as ROUTED with the detail "road".
                    WarLog.note(server, WarLog.Kind.ROUTED, e.warId(), e.sect(), e.enemy(), "road", 0L, e.x(), e.z(),
                            e.a(), 0);
                    break;
                // Any other event kind leaves no score change and no log entry.
                default:
                    break;
            }
        }
    }

    /** An attacking army that reaches its target cell unopposed takes it as a front. */
    private static void claimArrivals(MinecraftServer server, WarLedger ledger) {
        // Iterates a copy so the loop is unaffected if the unit list changes during the front
        // hook.
        for (Unit unit : java.util.List.copyOf(ledger.campaign().units)) {
            // Only a non-commander attacker with troops standing exactly on its target cell
            // qualifies.
            if (unit.commander || unit.order != OrderKind.ATTACK
                    || unit.troops() <= 0 || unit.cellX != unit.targetX
                    || unit.cellZ != unit.targetZ) {
                continue;
            }
            WarState.War war = ledger.state().war(unit.warId).orElse(null);
            net.minecraft.resources.Identifier side =
                    net.minecraft.resources.Identifier.tryParse(unit.sect);
            // Ended wars and unparsable sides never claim.
            if (war == null || war.end() != com.syrobex.murimcraft.war.WarEnd.ACTIVE
                    || side == null) {
                continue;
            }
            net.minecraft.resources.Identifier enemy = war.attacker().equals(side)
                    ? war.defender() : war.attacker();
            // An enemy army in the same cell means a fight, not a capture.
            boolean fought = false;
            // Any enemy army with troops in the same cell blocks the claim.
            for (Unit other : ledger.campaign().units) {
                fought |= !other.commander && other.warId.equals(unit.warId)
                        && !other.sect.equals(unit.sect)
                        && other.cellX == unit.cellX && other.cellZ == unit.cellZ
                        && other.troops() > 0;
            }
            if (fought) {
                continue;
            }
            // A front this side already owns on the cell is not set again.
            boolean already = false;
            for (WarState.Front front : ledger.state().fronts()) {
                already |= front.x() == unit.cellX && front.z() == unit.cellZ
                        && front.owner().equals(side);
            }
            if (already) {
                continue;
            }
            // Otherwise the cell becomes this side's front against the war's other side.
            com.syrobex.murimcraft.war.WarHooks.setFront(server, side, enemy,
                    unit.cellX, unit.cellZ);
        }
    }

    /** Set a unit's pool exactly and clear its type split. */
    public static void setPoolForTest(MinecraftServer server, String sect, boolean commander, int pool) {
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.sect.equals(sect) && unit.commander == commander) {
                // Negative pools are clamped to 0 and the per-type split is zeroed, leaving every
                // soldier in the pool without a type.
                unit.pool = Math.max(0, pool);
                java.util.Arrays.fill(unit.types, 0);
            }
        }
    }

    /** Everything the abstract simulation needs to know about the world. */
    static WarSim.Theatre theatre(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        // Collects everything the simulation reads: terrain, map cells, doctrines and faction ids
        // per side, settlement income, caravans, battle size, walls and banners.
        List<WarMap.Cell> cells = WarTheatre.cells(server);
        Map<String, Doctrine> doctrines = new HashMap<>();
        Map<String, String> factions = new HashMap<>();
        // Known sects plus every realm faction.
        Set<net.minecraft.resources.Identifier> sides = new java.util.LinkedHashSet<>(
                WarTheatre.knownSects(server));
        // Realm factions are added even when not a known sect, so realm sides get a doctrine too.
        for (RealmFaction r : RealmFactions.ALL) {
            net.minecraft.resources.Identifier id =
                    net.minecraft.resources.Identifier.tryParse(r.id());
            if (id != null) {
                sides.add(id);
            }
        }
        for (var faction : sides) {
            // A side without a faction maps to the empty string and uses the sect fallback
            // doctrine.
            var f = Factions.ofSect(server.registryAccess(), faction);
            String fid = f.map(Object::toString).orElse("");
            factions.put(faction.toString(), fid);
            doctrines.put(faction.toString(), fid.isEmpty() ? Doctrine.ofSectFallback(faction.toString())
                    : Doctrine.ofFaction(fid));
        }
        // Income each owner draws from its strategy sites.
        Map<String, WarSim.Settlement> settlements = new HashMap<>();
        // Any runtime failure reading the strategy ledger leaves settlements empty instead of
        // stopping the minute.
        try {
            StrategyWorld world = StrategyLedger.get(server).world();
            Map<String, double[]> sum = new HashMap<>();
            for (StrategyWorld.Site site : world.sites()) {
                double[] v = sum.computeIfAbsent(site.owner, k -> new double[2]);
                // Per owner: 10% of tax plus 5% of trade as money and 5% of food, negatives
                // treated as 0; e.g. tax 200, trade 100, food 300 gives 25 money and 15 food.
                v[0] += Math.max(0, site.tax) * 0.1 + Math.max(0, site.trade) * 0.05;
                v[1] += Math.max(0, site.food) * 0.05;
            }
            // Settlement income is capped at 60 money and 40 food per owner.
            sum.forEach((owner, vals) -> settlements.put(owner,
                    new WarSim.Settlement(Math.min(60, vals[0]), Math.min(40, vals[1]))));
        } catch (RuntimeException ignored) {
            // No strategy ledger: no settlement income.
        }
        // Caravans on the road in the overworld, by faction and cell.
        Map<String, java.util.List<int[]>> caravans = new HashMap<>();
        for (CaravanLedger.Moving haul : CaravanLedger.get(server.overworld()).moving()) {
            // Caravans in other dimensions are skipped; the rest are keyed by faction with their
            // cell coordinates.
            if (!"minecraft:overworld".equals(haul.dim())) {
                continue;
            }
            int cx = WarSurface.cellOf(haul.x());
            int cz = WarSurface.cellOf(haul.z());
            caravans.computeIfAbsent(haul.faction(), k -> new ArrayList<>()).add(new int[]{cx, cz});
        }
        return new WarSim.Theatre(WarTerrain.cells(ledger.atlas()), cells, doctrines, factions, settlements, caravans,
                WarTicker.battleSize(server),
                ledger.campaign().walls,
                ArtifactBanners.of(server));
    }

    /** Accept an order for a whole side; the courier carries it. */
    public static OrderAnswer command(MinecraftServer server, Identifier sect, String kind,
            int x, int z) {
        // The short form orders the whole side with no war filter, no issuer, no visibility
        // override and, through the next overloads, the top rank.
        return command(server, sect, kind, UNIT_ALL, x, z, false);
    }

    /** Accept an order from a player, with the player's side, name and rank. */
    public static OrderAnswer command(MinecraftServer server, ServerPlayer player,
            String kind, int x, int z) {
        // A player's own sect comes first; an admin without one orders for the side they view.
        Identifier sect = MurimAttachments.get(player).sect().orElse(null);
        if (sect == null && WarTableAccess.admin(player)) {
            sect = Identifier.tryParse(viewerSect(player));
        }
        // The order carries the player's name and command rank but no origin, so a courier takes
        // only its base time.
        return command(server, sect, kind, UNIT_ALL, x, z, WarTableAccess.admin(player), "",
                player.getGameProfile().name(), rankOf(player));
    }

    public static OrderAnswer command(MinecraftServer server, Identifier sect, String kind, String unit, int x, int z,
            boolean seesAll) {
        // Defaults give the order no issuer and a rank equal to the ladder length, the same top
        // rank rankOf() gives an admin.
        return command(server, sect, kind, unit, x, z, seesAll, "", "", HierarchyCommanderGate.Ladder.values().length);
    }

    public static OrderAnswer command(MinecraftServer server, Identifier sect, String kind, String unit, int x, int z,
            boolean seesAll, String warId, String issuer, int rank) {
        // No origin cell: Integer.MIN_VALUE for both skips the distance term in the courier time.
        return command(server, sect, kind, unit, x, z, seesAll, warId, issuer, rank, Integer.MIN_VALUE,
                Integer.MIN_VALUE);
    }

    /**
     * Validate an order and queue it for the courier, or deliver it at once
     * when couriers are off. {@code fromX}/{@code fromZ} is where it was
     * given, which lengthens the ride.
     */
    public static OrderAnswer command(MinecraftServer server, Identifier sect, String kind, String unit, int x, int z,
            boolean seesAll, String warId, String issuer, int rank, int fromX, int fromZ) {
        // The kind is checked before the side, so an unknown kind is reported even for a side-less
        // caller.
        OrderKind order = OrderKind.of(kind);
        if (order == null) {
            return OrderAnswer.no(ORDER_UNKNOWN, kind == null ? "" : kind);
        }
        if (sect == null) {
            return OrderAnswer.no("murimcraft.war.table.no_side");
        }
        // ensure() first, so units for every active war exist before the order looks for them.
        ensure(server);
        WarLedger ledger = WarLedger.get(server);
        String side = sect.toString();
        List<Unit> mine = new ArrayList<>();
        boolean anyTroops = false;
        // anyTroops and mine separate two failures: the side has no troops in the war at all, or
        // none of them match the unit filter.
        for (Unit u : ledger.campaign().units) {
            if (u.sect.equals(side) && u.troops() > 0 && inWar(u, warId)) {
                anyTroops = true;
                if (matches(u, unit)) {
                    mine.add(u);
                }
            }
        }
        if (!anyTroops) {
            return OrderAnswer.no(ORDER_NO_TROOPS);
        }
        if (mine.isEmpty()) {
            return OrderAnswer.no(ORDER_NO_UNIT);
        }
        // Orders needing a cell must name one inside the world; HOLD and RETREAT accept any
        // coordinates.
        if (order.needsCell() && !WarSurface.inWorld(x, z)) {
            return OrderAnswer.no(ORDER_PICK);
        }
        // Cells around the target are loaded once and reused for the attack, reinforce and target
        // checks.
        List<WarMap.Cell> cells = WarTheatre.cellsWith(server, WarTheatre.around(x * 4, z * 4, 8));
        // An attack needs an enemy there: an enemy-owned cell or holding always counts, enemy
        // troops only where seen or when the caller sees all.
        if (order == OrderKind.ATTACK && !enemyAt(server, ledger, cells, side, x, z, seesAll)) {
            return OrderAnswer.no(ORDER_ATTACK_TARGET);
        }
        // A reinforce needs a friendly cell, holding or unit there; no visibility check applies.
        if (order == OrderKind.REINFORCE && !friendlyAt(server, ledger, cells, side, x, z)) {
            return OrderAnswer.no(ORDER_REINFORCE_TARGET);
        }
        // The reply shows the first addressed unit's target, which for RETREAT may differ from
        // other units' choices.
        int[] first = target(server, cells, side, order, mine.get(0), x, z);
        long now = server.overworld().getGameTime();
        int seconds = courierSeconds(server);
        // Distance lengthens the ride only when couriers are on and the order has an origin.
        if (seconds > 0 && fromX != Integer.MIN_VALUE && fromZ != Integer.MIN_VALUE) {
            // The courier rides to the nearest addressed unit.
            int ride = Integer.MAX_VALUE;
            // The ride is the Chebyshev distance in cells to the nearest addressed unit: units at
            // (10, 4) and (3, 3) ordered from (0, 0) give 3, within the 8 free cells.
            for (Unit u : mine) {
                ride = Math.min(ride, Math.max(Math.abs(u.cellX - fromX), Math.abs(u.cellZ - fromZ)));
            }
            seconds = courierSeconds(seconds, ride);
        }
        // The order becomes due seconds × 20 ticks after now; a null unit filter or war id is
        // stored as empty.
        WarOrders.Pending pending = new WarOrders.Pending(side, issuer, rank, order.id(), x, z, now,
                now + seconds * 20L, unit == null ? "" : unit, warId == null ? "" : warId);
        // Couriers off: delivered in this call and answered with the plain success key.
        if (seconds <= 0) {
            deliver(server, pending);
            return OrderAnswer.yes(ORDER_OK + order.id(), first[0], first[1]);
        }
        // Otherwise queued, logged with kind, seconds and issuer, and answered with the courier
        // key wrapping the success text and the delay.
        WarOrders.enqueue(ledger.campaign().orders, pending);
        WarLog.note(server, WarLog.Kind.COURIER, firstWar(ledger, side), side, "",
                pending.kind() + ":" + seconds + ":" + pending.issuer(), 0L, x, z, 0, 0);
        ledger.setDirty();
        ledger.touchIntel();
        return OrderAnswer.yes(ORDER_COURIER,
                Component.translatable(ORDER_OK + order.id(), first[0], first[1]), seconds);
    }

    /** The cell an order sends a unit to. */
    private static int[] target(MinecraftServer server, List<WarMap.Cell> cells, String side, OrderKind order, Unit u,
            int x, int z) {
        switch (order) {
            case HOLD:
                return new int[]{u.cellX, u.cellZ};
            case RETREAT:
                return retreatCell(server, cells, side, u.cellX, u.cellZ);
            default:
                return new int[]{x, z};
        }
    }

    public static boolean isAiIssuer(String issuer) {
        // Only the suffix is checked, so any name ending in " (AI)" counts as the AI.
        return issuer != null && issuer.endsWith(AI_SUFFIX);
    }

    /**
     * Whether a player has ordered this side's armies, or has an order on its
     * way, within the grace minutes.
     */
    public static boolean playerHeld(MinecraftServer server, String faction, String warId, int graceMinutes) {
        // True as soon as one non-commander unit of the side with troops had a human order within
        // graceMinutes, or a human order for it was issued within that time.
        WarLedger ledger = WarLedger.get(server);
        long minute = WarTicker.minuteIndex(server);
        for (Unit u : ledger.campaign().units) {
            if (u.sect.equals(faction) && !u.commander && u.troops() > 0 && inWar(u, warId)
                    && u.playerMinute != NO_PLAYER_ORDER && minute - u.playerMinute < graceMinutes) {
                return true;
            }
        }
        // Queued orders are measured in game ticks: graceMinutes × 1200, e.g. 5 minutes is 6000
        // ticks since issue.
        long now = server.overworld().getGameTime();
        for (WarOrders.Pending p : ledger.campaign().orders) {
            // An empty war id on either side of the comparison matches any war.
            if (p.sect().equals(faction) && !isAiIssuer(p.issuer())
                    && (p.warId().isEmpty() || warId == null || warId.isEmpty() || p.warId().equals(warId))
                    && now - p.issued() < graceMinutes * 1200L) {
                return true;
            }
        }
        return false;
    }

    /** A player's command rank; an admin ranks above every rung. */
    public static int rankOf(ServerPlayer player) {
        // Admins get Ladder.values().length, one above the highest ordinal a ladder rung can have.
        return WarTableAccess.admin(player) ? HierarchyCommanderGate.Ladder.values().length
                : HierarchyCommanderGate.ladder(WarAuthority.rankId(player)).ordinal();
    }

    /**
     * An empty or null war id matches every war.
     */
    private static boolean inWar(Unit unit, String warId) {
        return warId == null || warId.isEmpty() || unit.warId.equals(warId);
    }

    /**
     * Filter rule: empty or null matches all, "commander" only commanders, "army" only
     * non-commanders, anything else nothing.
     */
    private static boolean matches(Unit unit, String filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        return "commander".equals(filter)
                ? unit.commander
                : "army".equals(filter) && !unit.commander;
    }

    /** Speed modifier of an order: a retreat runs. */
    static double speed(OrderKind order) {
        return order == OrderKind.RETREAT ? RETREAT_SPEED : 1.0;
    }

    /** The sides this side is in an active war with. */
    private static List<String> enemies(WarState state, String side) {
        // Only active wars count; a side facing one enemy in two wars gets that enemy twice, which
        // the contains() checks do not mind.
        List<String> out = new ArrayList<>();
        for (WarState.War war : state.wars()) {
            if (war.end() != WarEnd.ACTIVE) {
                continue;
            }
            if (war.attacker().toString().equals(side)) {
                out.add(war.defender().toString());
            } else if (war.defender().toString().equals(side)) {
                out.add(war.attacker().toString());
            }
        }
        return out;
    }

    /** Including an enemy realm holding in the cell. */
    public static boolean enemyAt(MinecraftServer server, WarLedger ledger,
            List<WarMap.Cell> cells, String side, int x, int z, boolean seesAll) {
        // Holdings need no visibility: an enemy realm holding on the cell makes it a valid attack
        // target even unseen.
        return enemyAt(ledger, cells, side, x, z, seesAll)
                || holdingAt(server, enemies(ledger.state(), side)::contains, x, z);
    }

    /** Including a realm holding of this side in the cell. */
    public static boolean friendlyAt(MinecraftServer server, WarLedger ledger,
            List<WarMap.Cell> cells, String side, int x, int z) {
        return friendlyAt(ledger, cells, side, x, z)
                || holdingAt(server, side::equals, x, z);
    }

    /** Whether a realm holding in this cell belongs to an owner the predicate accepts. */
    private static boolean holdingAt(MinecraftServer server,
            java.util.function.Predicate<String> owner, int x, int z) {
        // A holding's block coordinates are converted with WarSurface.cellOf before comparing with
        // the cell.
        for (Holding h : RealmLedger.get(server).holdings()) {
            if (WarSurface.cellOf(h.x) == x && WarSurface.cellOf(h.z) == z
                    && owner.test(h.faction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an enemy holds the cell, or, where this side can see it, has
     * troops standing in it.
     */
    public static boolean enemyAt(WarLedger ledger, List<WarMap.Cell> cells, String side,
            int x, int z, boolean seesAll) {
        List<String> enemies = enemies(ledger.state(), side);
        // An enemy-owned map cell is always known; only the troop check below depends on sight.
        for (WarMap.Cell cell : cells) {
            if (cell.x() == x && cell.z() == z && enemies.contains(cell.owner())) {
                return true;
            }
        }
        // Sight comes from own troops, fronts or spies on the cell, or from seesAll.
        boolean seen = seesAll || revealed(ledger, side, x, z);
        if (!seen) {
            return false;
        }
        for (Unit u : ledger.campaign().units) {
            if (enemies.contains(u.sect) && u.cellX == x && u.cellZ == z && u.troops() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean friendlyAt(WarLedger ledger, List<WarMap.Cell> cells, String side,
                                              int x, int z) {
        // Friendly checks use cell ownership first, then any own unit with troops standing there;
        // no visibility is involved.
        for (WarMap.Cell cell : cells) {
            if (cell.x() == x && cell.z() == z && side.equals(cell.owner())) {
                return true;
            }
        }
        for (Unit u : ledger.campaign().units) {
            if (u.sect.equals(side) && u.cellX == x && u.cellZ == z && u.troops() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest cell this side holds, else its seat, else where it stands.
     */
    public static int[] retreatCell(MinecraftServer server, List<WarMap.Cell> cells, String side, int fromX, int fromZ) {
        int[] best = null;
        int bestD = Integer.MAX_VALUE;
        // Prefer an uncontested cell; fall back to a contested one.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            // Pass 0 skips contested cells; pass 1 runs only when no uncontested owned cell
            // exists.
            for (WarMap.Cell cell : cells) {
                if (!side.equals(cell.owner())) {
                    continue;
                }
                if (pass == 0 && cell.contested()) {
                    continue;
                }
                // Manhattan distance; only strictly closer cells replace the best, so from (0, 0)
                // the cells (2, 1) and (−1, −2) both give 3 and the first listed stays.
                int d = Math.abs(cell.x() - fromX) + Math.abs(cell.z() - fromZ);
                if (d < bestD) {
                    bestD = d;
                    best = new int[]{cell.x(), cell.z()};
                }
            }
        }
        if (best != null) {
            return best;
        }
        // No owned cell at all: the side's seat, then the starting cell itself, so a retreat with
        // nowhere to go targets the cell it stands on.
        Identifier id = Identifier.tryParse(side);
        int[] seat = id == null ? null : WarTheatre.seatCell(server, id, fromX, fromZ);
        return seat == null ? new int[]{fromX, fromZ} : seat;
    }

    public static int[] retreatCell(MinecraftServer server, String side, int fromX, int fromZ) {
        return retreatCell(server, WarTheatre.cells(server), side, fromX, fromZ);
    }

    /** Give a body the nearest enemy soldier of its war as a target, if it has none. */
    private static void engage(ServerLevel level, Unit unit, Mob mob) {
        // A body that already fights a living target keeps it.
        if (mob.getTarget() != null && mob.getTarget().isAlive()) {
            return;
        }
        LivingEntity best = null;
        // Starting at the squared range means only candidates strictly inside ENGAGE_RANGE can
        // win.
        double bestD = ENGAGE_RANGE * ENGAGE_RANGE;
        // Candidates are living war bodies of the same war whose side differs; a body without a
        // side tag defaults to this unit's side and is therefore ignored.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(ENGAGE_RANGE),
                e -> e.isAlive() && e.getPersistentData().getBooleanOr(TAG, false)
                        && unit.warId.equals(e.getPersistentData().getStringOr("MurimWarId", ""))
                        && !unit.sect.equals(e.getPersistentData().getStringOr("MurimWarSect", unit.sect)))) {
            double d = other.distanceToSqr(mob);
            if (d < bestD) {
                bestD = d;
                best = other;
            }
        }
        if (best != null) {
            mob.setTarget(best);
        }
    }

    /** Post a spy on a cell, paid from the side's war chest. */
    public static WarMath.Outcome postSpy(MinecraftServer server, ServerPlayer player, int x, int z) {
        WarLedger ledger = WarLedger.get(server);
        WarState state = ledger.state();
        // Admins post for the side they view; others for their own sect, so a player without a
        // sect cannot post.
        Identifier sect = WarTableAccess.admin(player)
                ? Identifier.tryParse(viewerSect(player))
                : MurimAttachments.get(player).sect().orElse(null);
        if (sect == null) {
            return WarMath.Outcome.no(state, "no sect");
        }
        ensure(server);
        WarCampaign campaign = ledger.campaign();
        String id = sect.toString();
        // At most three spies per side.
        if (WarSpies.count(campaign.spies, id) >= 3) {
            return WarMath.Outcome.no(state, "your side already has 3 spies out");
        }
        WarSim.Purse purse = campaign.purses.get(id);
        // The purse counts thousandths of a tael, so 50000 is the 50 taels the refusal names.
        long cost = 50000L;
        if (purse == null || purse.treasury < cost) {
            return WarMath.Outcome.no(state, "the war chest cannot pay a spy (50 taels)");
        }
        // The chest is charged first; nothing after this point can refuse the spy.
        purse.treasury -= cost;
        // The id joins side, minute and cell, e.g. "a:b#spy120-3-4".
        String spyId = id + "#spy" + WarTicker.minuteIndex(server) + "-" + x + "-" + z;
        campaign.spies.add(new WarSpies.Spy(spyId, id, x, z, 80));
        WarLog.note(server, WarLog.Kind.SPY, firstWar(ledger, id),
                id, "", "posted", 0, x, z, 0, 0);
        ledger.setDirty();
        ledger.touchIntel();
        publish(server, false);
        return WarMath.Outcome.ok(state, "spy posted");
    }

    /** A spy is caught: remove it and its body and log it. */
    static void caught(MinecraftServer server, WarSpies.Spy spy, String by) {
        WarLedger ledger = WarLedger.get(server);
        ledger.campaign().spies.remove(spy);
        // The body, if one stands, is discarded and forgotten with the spy.
        java.util.UUID body = SPY_BODIES.remove(spy.id());
        if (body != null) {
            Entity e = server.overworld().getEntity(body);
            if (e != null && !e.isRemoved()) {
                e.discard();
            }
        }
        // The enemy named in the log is the other side of the first active war the spy's side is
        // in.
        String enemy = "";
        for (WarState.War war : ledger.state().wars()) {
            if (war.end() != WarEnd.ACTIVE) {
                continue;
            }
            if (war.attacker().toString().equals(spy.sect())) {
                enemy = war.defender().toString();
            } else if (war.defender().toString().equals(spy.sect())) {
                enemy = war.attacker().toString();
            }
            if (!enemy.isEmpty()) {
                break;
            }
        }
        WarLog.note(server, WarLog.Kind.SPY_CAUGHT, firstWar(ledger, spy.sect()),
                spy.sect(), enemy, by, 0, spy.x(), spy.z(), 0, 0);
        ledger.setDirty();
        ledger.touchIntel();
    }

    /** Spy id to the entity standing for it. */
    private static final Map<String, java.util.UUID> SPY_BODIES = new HashMap<>();

    /** Keep a disguised villager body standing for each spy a player is near. */
    private static void spyBodies(MinecraftServer server, WarLedger ledger) {
        ServerLevel level = server.overworld();
        List<WarMap.Cell> cells = null;
        for (WarSpies.Spy spy : ledger.campaign().spies) {
            BlockPos at = center(ledger, spy.x(), spy.z(), 64);
            java.util.UUID body = SPY_BODIES.get(spy.id());
            Entity e = body == null ? null : level.getEntity(body);
            // A spy without a body needs a player within PRESENCE; one with a body keeps it until
            // nobody is within PRESENCE_OUT.
            boolean near = near(level, at,
                    e == null ? PRESENCE : PRESENCE_OUT);
            // Nobody near: the body is removed and the id forgotten, so a new body spawns when a
            // player returns.
            if (!near) {
                if (e != null) {
                    e.discard();
                }
                SPY_BODIES.remove(spy.id());
                continue;
            }
            // A standing body only refreshes its glow from the spy's exposed flag.
            if (e != null && e.isAlive()) {
                e.setGlowingTag(spy.exposed());
                continue;
            }
            // A dead or unloaded body is forgotten before a replacement is tried.
            if (body != null) {
                SPY_BODIES.remove(spy.id());
            }
            // Bodies stand 6 blocks east and 4 north of the cell centre, and only in a chunk
            // already loaded.
            int bx = at.getX() + 6;
            int bz = at.getZ() - 4;
            ChunkAccess chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
            if (chunk == null) {
                continue;
            }
            // One block above the motion-blocking surface, never below the chunk's minimum y + 1.
            int by = Math.max(chunk.getMinY() + 1,
                    chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, bx & 15, bz & 15) + 1);
            // Dress the spy in the colours of whoever holds the cell.
            if (cells == null) {
                // Map cells are fetched at most once per call, and only when a body must be
                // spawned.
                cells = WarTheatre.cells(server);
            }
            // The alliance itself is disguised as its arts sect; the cell's owner, when set,
            // replaces the spy's own side as the cover.
            String cover = MurimAlliance.ID.toString().equals(spy.sect())
                    ? MurimAlliance.ARTS_SECT.toString() : spy.sect();
            for (WarMap.Cell c : cells) {
                if (c.x() == spy.x() && c.z() == spy.z() && !c.owner().isEmpty()) {
                    cover = MurimAlliance.ID.toString().equals(c.owner())
                            ? MurimAlliance.ARTS_SECT.toString() : c.owner();
                }
            }
            SectVillager v = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
            Identifier disguise = Identifier.tryParse(cover);
            if (v != null && disguise != null) {
                v.snapTo(bx + 0.5, by, bz + 0.5, 0.0F, 0.0F);
                v.setSect(disguise);
                v.finalizeSpawn(level, level.getCurrentDifficultyAt(v.blockPosition()),
                        EntitySpawnReason.EVENT, null);
                SpyBodies.dress(v, "war", spy.id());
                // The spy id on the body is what straySpy(), unmask() and the watcher look up.
                v.getPersistentData().putString(SPY_TAG, spy.id());
                // Remembered before adding so a failed add can be undone.
                SPY_BODIES.put(spy.id(), v.getUUID());
                if (!level.addFreshEntity(v)) {
                    SPY_BODIES.remove(spy.id());
                }
            }
        }
    }

    /** Whether a spy body is not the one currently standing for its spy. */
    public static boolean straySpy(Entity entity) {
        // A tagged body is stray when the map has no body for its spy or holds a different uuid.
        String id = entity.getPersistentData().getStringOr(SPY_TAG, "");
        return !id.isEmpty() && !entity.getUUID().equals(SPY_BODIES.get(id));
    }

    /** A player accuses a spy body; caught only when the player's side is hostile to the spy's. */
    public static boolean unmask(MinecraftServer server, ServerPlayer player, Entity target) {
        String id = target.getPersistentData().getStringOr(SPY_TAG, "");
        if (id.isEmpty()) {
            return false;
        }
        WarLedger ledger = WarLedger.get(server);
        String mine = viewerSect(player);
        for (WarSpies.Spy spy : java.util.List.copyOf(ledger.campaign().spies)) {
            if (!spy.id().equals(id)) {
                continue;
            }
            // Only a viewer with a side hostile to the spy's side catches it; anyone else's
            // accusation fails.
            if (!mine.isEmpty() && WarSim.hostile(ledger.state(), mine, spy.sect())) {
                caught(server, spy, player.getGameProfile().name());
                player.sendSystemMessage(Component.translatable("murimcraft.war.spy.caught"), true);
                return true;
            }
            // The spy exists but is not hostile to the accuser: nothing happens.
            return false;
        }
        // No spy with this id is left, e.g. it was caught already.
        return false;
    }

    /** Hooks the war spies into the shared spy-body checks. */
    public static final SpyBodies.Watcher SPY_WATCHER =
            new SpyBodies.Watcher() {
                @Override
                public SpyBodies.Verdict accuse(ServerPlayer player, Entity target) {
                    // Bodies without the spy tag are passed on to other watchers.
                    if (target.getPersistentData().getStringOr(SPY_TAG, "").isEmpty()) {
                        return SpyBodies.Verdict.PASS;
                    }
                    return unmask(player.level().getServer(), player, target)
                            ? SpyBodies.Verdict.CAUGHT
                            : SpyBodies.Verdict.IGNORED;
                }

                @Override public boolean suspicion(ServerPlayer player, Entity target) {
                    // Whether a hostile spy's body stands within 64 blocks of the target.
                    MinecraftServer server = player.level().getServer();
                    String mine = viewerSect(player);
                    // No side or no spy bodies standing: never suspicious.
                    if (mine.isEmpty() || SPY_BODIES.isEmpty()) {
                        return false;
                    }
                    WarLedger ledger = WarLedger.get(server);
                    for (WarSpies.Spy spy : ledger.campaign().spies) {
                        java.util.UUID body = SPY_BODIES.get(spy.id());
                        Entity e = body == null ? null
                                : server.overworld().getEntity(body);
                        // 4096 is 64 squared, so a body within 64 blocks of the target counts.
                        if (e != null && e.distanceToSqr(target) <= 4096.0
                                && WarSim.hostile(ledger.state(), mine, spy.sect())) {
                            return true;
                        }
                    }
                    return false;
                }
            };

    /** The strongest hostile army in this block's cell that is fought on the road. */
    public static Unit roadFoe(MinecraftServer server, Identifier sect, int blockX, int blockZ) {
        // Road fights concern foes not in presence, or in presence only as a mass battle.
        return standingFoe(server, sect, blockX, blockZ, u -> !u.present || u.mass);
    }

    public static boolean threatAt(MinecraftServer server, Identifier sect, int blockX, int blockZ) {
        // Any hostile army in the cell counts, present or not.
        return standingFoe(server, sect, blockX, blockZ, u -> true) != null;
    }

    public static boolean watchedFoeAt(MinecraftServer server, Identifier sect, int blockX, int blockZ) {
        // Only foes that are embodied normally and watched by a player.
        return standingFoe(server, sect, blockX, blockZ, u -> u.present && u.watched && !u.mass) != null;
    }

    private static Unit standingFoe(MinecraftServer server, Identifier sect, int blockX, int blockZ,
            Predicate<Unit> which) {
        WarLedger ledger = WarLedger.get(server);
        if (ledger.campaign().units.isEmpty()) {
            return null;
        }
        int x = WarSurface.cellOf(blockX);
        int z = WarSurface.cellOf(blockZ);
        Unit best = null;
        for (Unit u : ledger.campaign().units) {
            // Commanders, routed units and empty units are skipped; among hostile armies in the
            // cell the one with the most troops wins, ties to the earlier unit.
            if (!u.commander && !u.routed && u.troops() > 0 && u.cellX == x && u.cellZ == z && which.test(u)
                    && WarSim.hostile(ledger.state(), sect.toString(), u.sect)
                    && (best == null || u.troops() > best.troops())) {
                best = u;
            }
        }
        return best;
    }

    public static void roadEngaged(Unit foe, Identifier sect) {
        // Counts a second of road fighting and remembers the attacking side.
        foe.skirmishSeconds++;
        foe.skirmishFoe = sect.toString();
    }

    /** One of the foe's soldiers fell to a road fight. */
    public static void roadKill(MinecraftServer server, Unit foe, Identifier sect) {
        if (foe.troops() <= 0) {
            return;
        }
        int before = foe.troops();
        // A present mass foe loses through MassBattle; otherwise only pooled troops can be taken,
        // so a foe with all troops embodied loses nothing here.
        if (foe.present && foe.mass) {
            MassBattle.roadLoss(server, foe, 1);
        } else if (foe.pool > 0) {
            WarSim.take(foe, 1);
        }
        // No actual loss means no kill credit.
        if (foe.troops() >= before) {
            return;
        }
        foe.skirmishLost++;
        // One kill of weight 1.0 for the road side against the foe's side.
        WarHooks.kill(server, sect, Identifier.parse(foe.sect), 1.0);
        WarLedger.get(server).setDirty();
        WarLedger.get(server).touchIntel();
    }

    /** The foe killed one of the road fighters. */
    public static void roadKilled(MinecraftServer server, Unit foe, Identifier sect) {
        foe.kills++;
        WarHooks.kill(server, Identifier.parse(foe.sect), sect, 1.0);
        WarLedger.get(server).setDirty();
        WarLedger.get(server).touchIntel();
    }

    public static boolean hostileBody(MinecraftServer server, Identifier sect, Entity body) {
        CompoundTag data = body.getPersistentData();
        // Only living tagged bodies with a recorded side count; hostility comes from the war
        // state.
        if (body.isAlive() && data.getBooleanOr(TAG, false)) {
            String other = data.getStringOr("MurimWarSect", "");
            return !other.isEmpty() && WarSim.hostile(WarLedger.get(server).state(), sect.toString(), other);
        }
        return false;
    }

    public static boolean roadMember(MinecraftServer server, Entity body) {
        for (RoadWatch w : ROAD_WATCHES) {
            if (w.member(server, body)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A road fighter's side and block position, as reported by a RoadWatch.
     */
    public record Watched(Identifier sect, int x, int z) {}

    /**
     * Copy-on-write, so watches can be registered while presence iterates them.
     */
    private static final List<RoadWatch> ROAD_WATCHES = new CopyOnWriteArrayList<>();
    /**
     * Leave radius, wider than PRESENCE, so a player at the edge does not make units spawn and
     * fold every second.
     */
    public static final int PRESENCE_OUT = 80;
    public static final int GLOBAL_BODIES = 400;
    /**
     * Bodies spawned per presence pass across all units; with a battle size above 48, a unit fills
     * over several seconds.
     */
    public static final int SPAWN_BUDGET = 48;
    /**
     * Ticks a unit waits after losing a body before it may top up; 200 ticks is 10 seconds. A unit
     * with no bodies spawns without waiting.
     */
    public static final int TOPUP_TICKS = 200;

    public static void roadWatch(RoadWatch watch) {
        ROAD_WATCHES.add(watch);
    }

    /** Pull into presence the off-screen armies standing where road fighters are. */
    private static boolean pullByPatrols(ServerLevel level, WarLedger ledger, Set<Unit> near) {
        // No watches or no players: nothing to pull in.
        if (ROAD_WATCHES.isEmpty() || level.players().isEmpty()) {
            return false;
        }
        List<Watched> fighters = new ArrayList<>();
        for (RoadWatch w : ROAD_WATCHES) {
            fighters.addAll(w.watched(level));
        }
        if (fighters.isEmpty()) {
            return false;
        }
        boolean pulled = false;
        for (Unit unit : ledger.campaign().units) {
            if (near.contains(unit) || unit.commander || unit.routed || unit.troops() <= 0) {
                continue;
            }
            for (Watched f : fighters) {
                // A unit is pulled in when any hostile road fighter stands in its cell.
                if (WarSurface.cellOf(f.x()) == unit.cellX && WarSurface.cellOf(f.z()) == unit.cellZ
                        && WarSim.hostile(ledger.state(), f.sect().toString(), unit.sect)) {
                    BlockPos at = position(ledger, unit, 64);
                    // If the spot cannot be embodied the unit stays off screen, and the search for
                    // it ends.
                    if (!Offscreen.embodiable(level, at.getX(), at.getZ())) {
                        break;
                    }
                    near.add(unit);
                    pulled = true;
                    break;
                }
            }
        }
        return pulled;
    }

    /** A war soldier died: book the loss. */
    public static void onUnitDied(MinecraftServer server, Entity victim) {
        // Untagged deaths are not war soldiers.
        if (!victim.getPersistentData().getBooleanOr(TAG, false)) {
            return;
        }
        WarLedger ledger = WarLedger.get(server);
        for (Unit unit : ledger.campaign().units) {
            // The first unit owning the body books the loss; remove() both tests and drops it.
            if (unit.spawned.remove(victim.getUUID())) {
                ledger.campaign().bodies.remove(victim.getUUID());
                if (unit.mass) {
                    MassSoldiers.bodyDied(unit, victim.getUUID());
                }
                // Delays refilling this unit by TOPUP_TICKS from the death.
                unit.topUpAt = victim.level().getGameTime() + TOPUP_TICKS;
                Integer type = unit.bodyType.remove(victim.getUUID());
                // A body without a recorded type counts as elite for a commander, else as type 0.
                unit.lost[type == null ? unit.commander ? UnitType.ELITES.ordinal() : 0 : type]++;
                // A dead rider's horse goes back to the stable.
                if (victim.level() instanceof ServerLevel sl && WarKit.unmount(sl, victim)) {
                    // A dead rider's horse returns, capped at the unit's pooled cavalry count.
                    unit.horses = Math.min(unit.types[UnitType.CAVALRY.ordinal()], Math.max(0, unit.horses) + 1);
                }
                unit.casualties++;
                // The commander has fallen only when no body and no pool is left; vacancy is set
                // to 30.
                if (unit.commander && unit.spawned.isEmpty() && unit.pool <= 0) {
                    unit.lastFallen = unit.leader.name();
                    unit.fallen++;
                    unit.vacancy = 30;
                }
                ledger.setDirty();
                publish(server, false);
                return;
            }
        }
    }

    /** Credit a kill to the army of the soldier who made it. */
    public static void creditKill(MinecraftServer server, Entity killer) {
        if (!killer.getPersistentData().getBooleanOr(TAG, false)) {
            return;
        }
        WarLedger ledger = WarLedger.get(server);
        for (Unit unit : ledger.campaign().units) {
            // The kill goes to the first unit listing the killer's body.
            if (unit.spawned.contains(killer.getUUID())) {
                unit.kills++;
                ledger.setDirty();
                ledger.touchIntel();
                return;
            }
        }
    }

    private static long scoreSum(WarLedger ledger, String warId) {
        // Sum of the war's score parts, 0 when the war is gone; apply() takes differences of it
        // around the hooks.
        return ledger.state().war(warId).map(war -> war.parts().sum()).orElse(0L);
    }

    public static int countTagged(ServerLevel level) {
        int n = 0;
        // Scans every entity of the level, so cost grows with the world's entity count.
        for (Entity entity : level.getAllEntities()) {
            if (entity.getPersistentData().getBooleanOr(TAG, false) && entity.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** Reconcile the armies with the loaded world now. */
    public static void refresh(MinecraftServer server) {
        // Runs the same reconciliation the per-second tick does, outside its schedule.
        presence(server);
    }

    /** The units, as a copy. */
    public List<Unit> units() {
        // A copy, so callers cannot change the campaign's list.
        return List.copyOf(units);
    }

    /**
     * Resets lastTokenHash so the next presence pass republishes tokens unless the new hash
     * happens to be 0.
     */
    public void clear() {
        units.clear();
        purses.clear();
        orders.clear();
        walls.clear();
        spies.clear();
        sightings.clear();
        bodies.clear();
        lastTokenHash = 0;
    }

    public Data snapshot() {
        List<SavedUnit> saved = new ArrayList<>();
        for (Unit unit : units) {
            saved.add(new SavedUnit(unit.warId, unit.sect, unit.commander, unit.pool, unit.morale, unit.supply,
                    unit.cellX, unit.cellZ, unit.order.name().toLowerCase(Locale.ROOT), unit.targetX, unit.targetZ,
                    unit.casualties, List.copyOf(unit.spawned), unit.kills, SimData.of(unit),
                    Optional.ofNullable(unit.route)));
        }
        Map<String, SavedPurse> money = new HashMap<>();
        // Purses are saved as plain values; the live Purse objects are not kept.
        purses.forEach((sect, p) -> money.put(sect, new SavedPurse(p.treasury, p.food, p.bankrupt, p.starving)));
        List<SavedWall> wall = new ArrayList<>();
        // Wall keys are split back into x from the high 32 bits and z from the low 32.
        walls.forEach((k, v) -> wall.add(new SavedWall((int) (k >> 32), (int) k.longValue(), v)));
        List<WarSpies.Saved> spy = new ArrayList<>();
        for (WarSpies.Spy sp : spies) {
            spy.add(WarSpies.Saved.of(sp));
        }
        // Orders are passed as the live list; the Data constructor copies it.
        return new Data(saved, money, orders, wall, spy, sightings.snapshot());
    }

    /** A cell's wall integrity in percent. */
    public int wall(int x, int z) {
        // Stored in thousandths of a percent, default 100000 for an undamaged cell; integer
        // division gives e.g. 73500 → 73.
        return walls.getOrDefault(WarSim.key(x, z), 100000) / 1000;
    }

    public List<WarSpies.Spy> spies() {
        return List.copyOf(spies);
    }

    public List<WarOrders.Pending> orders() {
        return List.copyOf(orders);
    }

    public void spendForTest(String sect, long milli) {
        // A side without a purse is ignored; the treasury may go negative.
        WarSim.Purse purse = purses.get(sect);
        if (purse != null) {
            purse.treasury -= milli;
        }
    }

    public Map<String, WarSim.Purse> purses() {
        // Read-only view of the live map; the Purse objects in it can still change.
        return Collections.unmodifiableMap(purses);
    }

    public void load(Data data) {
        // load() replaces everything: it clears first, so loading is never a merge.
        clear();
        for (SavedUnit saved : data.units()) {
            Unit unit = new Unit(saved.warId(), saved.sect(), saved.commander());
            unit.pool = saved.pool();
            unit.morale = saved.morale();
            unit.supply = saved.supply();
            unit.cellX = saved.cellX();
            unit.cellZ = saved.cellZ();
            // An unknown saved order name becomes HOLD.
            unit.order = order(saved.order());
            unit.targetX = saved.targetX();
            unit.targetZ = saved.targetZ();
            unit.casualties = saved.casualties();
            unit.kills = saved.kills();
            // spawned is filled before SimData.into so saved body types pair with body ids by
            // index.
            unit.spawned.addAll(saved.spawned());
            saved.sim().into(unit);
            unit.route = saved.route().orElse(null);
            if (unit.route != null) {
                // The revision continues from the saved route so the next request gets a higher
                // one.
                unit.routeRevision = unit.route.revision();
            }
            units.add(unit);
        }
        data.purses().forEach((sect, p) -> purses.put(sect,
                new WarSim.Purse(p.treasury(), p.food(), p.bankrupt(), p.starving())));
        orders.addAll(data.orders());
        for (WarSpies.Saved sp : data.spies()) {
            spies.add(sp.spy());
        }
        sightings.load(data.sightings());
        for (SavedWall w : data.walls()) {
            // Integrity is clamped to 0–100000 on load.
            walls.put(WarSim.key(w.x(), w.z()), Math.max(0, Math.min(100000, w.integrity())));
        }
    }

    public static List<WarToken> tokens(MinecraftServer server) {
        // Positions are read from bodies first so tokens show where embodied troops stand.
        ensure(server);
        WarLedger ledger = WarLedger.get(server);
        readPositions(server.overworld(), ledger);
        List<WarToken> out = new ArrayList<>();
        for (Unit unit : ledger.campaign().units) {
            out.add(token(ledger, unit));
        }
        return List.copyOf(out);
    }

    static WarToken token(WarLedger ledger, Unit unit) {
        // Tokens built here always show the order.
        return token(ledger, unit, true);
    }

    /** The wire form of one unit; {@code withOrder} decides whether its order is shown. */
    static WarToken token(WarLedger ledger, Unit unit, boolean withOrder) {
        // Tokens carry the block offset of the unit's position from its cell centre, plus troops,
        // main type and order key.
        BlockPos at = position(ledger, unit, 64);
        BlockPos c = center(ledger, unit.cellX, unit.cellZ, 64);
        return new WarToken(unit.sect, unit.commander, unit.cellX, unit.cellZ,
                unit.troops(), unit.main().id(),
                at.getX() - c.getX(), at.getZ() - c.getZ(),
                withOrder ? unit.order.id() : "",
                withOrder ? unit.targetX : unit.cellX,
                withOrder ? unit.targetZ : unit.cellZ,
                unit.standing()
                        ? TableRts.realmKey(unit.realmArmy)
                        : unit.commander
                                ? TableRts.commanderKey(unit.warId, unit.sect)
                                : TableRts.warKey(unit.warId, unit.sect));
    }

    /** Put a war's army on a cell, marching toward a target. */
    public static void stage(MinecraftServer server, String warId, String sect, int x, int z, int tx, int tz, int march,
            int woundPerMille) {
        ensure(server);
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.warId.equals(warId) && unit.sect.equals(sect) && !unit.commander) {
                unit.cellX = x;
                unit.cellZ = z;
                unit.targetX = tx;
                unit.targetZ = tz;
                // A target equal to the start cell makes the army hold; anything else is a MOVE.
                unit.order = tx == x && tz == z ? OrderKind.HOLD : OrderKind.MOVE;
                unit.march = march;
                unit.route = null;
                for (int k = 0; k < UnitType.COUNT; k++) {
                    // Wounds are set per type as woundPerMille per soldier: 10 infantry at 300
                    // gives 3000.
                    unit.wounds[k] = unit.types[k] * woundPerMille;
                }
            }
        }
    }

    /** Put two armies of a war in contact on neighbouring cells. */
    public static void stageBattle(MinecraftServer server, String warId, String west, String east, int x, int z,
            int pool, boolean advance) {
        ensure(server);
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.warId.equals(warId) && !unit.commander) {
                boolean w = unit.sect.equals(west);
                if (!w && !unit.sect.equals(east)) {
                    continue;
                }
                // West stands on x and east on x + 1; with advance each targets the other's cell,
                // without it each holds its own. Both start in contact with the same untyped pool.
                unit.cellX = w ? x : x + 1;
                unit.cellZ = z;
                unit.targetX = advance ? w ? x + 1 : x : unit.cellX;
                unit.targetZ = z;
                unit.order = advance ? OrderKind.MOVE : OrderKind.HOLD;
                unit.march = 0;
                unit.contact = 1;
                unit.pool = Math.max(0, pool);
                Arrays.fill(unit.types, 0);
                Arrays.fill(unit.wounds, 0);
            }
        }
    }

    public static void routeForTest(MinecraftServer server, String warId, String sect, ArmyRoute route) {
        // Installs the route on the side's army and clears column and contact so it follows the
        // route at once.
        ensure(server);
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.warId.equals(warId) && unit.sect.equals(sect) && !unit.commander) {
                unit.route = route;
                unit.column = null;
                unit.contact = 0;
            }
        }
    }

    /**
     * Fight the same battle abstractly and as a mass battle from the same
     * start; answers both sides' troops after each.
     */
    public static int[] massVersusAbstractForTest(MinecraftServer server, String warId, int minutes) {
        ensure(server);
        WarLedger ledger = WarLedger.get(server);
        // Every army of the war is pinned to a direct hold on its own cell so neither fight moves.
        for (Unit u : ledger.campaign().units) {
            if (u.warId.equals(warId) && !u.commander) {
                u.order = OrderKind.HOLD;
                u.direct = true;
                u.planKind = -1;
                u.route = null;
                u.targetX = u.cellX;
                u.targetZ = u.cellZ;
            }
        }
        // Snapshot and state are restored between runs so both fights start from the same
        // position.
        Data before = ledger.campaign().snapshot();
        WarState stateBefore = ledger.state();
        int[] abs = fightForTest(server, warId, minutes, false);
        ledger.campaign().load(before);
        ledger.update(stateBefore);
        int[] mass = fightForTest(server, warId, minutes, true);
        // Answer order: abstract first army, second army, then mass first, second.
        return new int[]{abs[0], abs[1], mass[0], mass[1]};
    }

    private static int[] fightForTest(MinecraftServer server, String warId, int minutes, boolean mass) {
        WarLedger ledger = WarLedger.get(server);
        List<Unit> army = new ArrayList<>();
        for (Unit u : ledger.campaign().units) {
            if (u.warId.equals(warId) && !u.commander) {
                army.add(u);
            }
        }
        long now = server.overworld().getGameTime();
        // Each minute runs 60 mass seconds 20 ticks apart before the abstract step; the mass
        // variant needs at least two armies and pairs the first two as foes.
        for (int m = 0; m < minutes; m++) {
            if (mass) {
                for (Unit u : army) {
                    u.present = true;
                    u.mass = true;
                }
                army.get(0).massFoe = army.get(1);
                army.get(1).massFoe = army.get(0);
                for (int s = 0; s < 60; s++) {
                    MassBattle.secondForTest(server, army, now + m * 1200L + s * 20L);
                }
            }
            abstractStep(server);
            // Presence and mass state are cleared after every minute so the next minute starts
            // fresh.
            for (Unit u : army) {
                u.present = false;
                if (mass) {
                    MassBattle.clear(u);
                }
            }
        }
        return new int[]{army.get(0).troops(), army.get(1).troops()};
    }

    public static void setBodyCapForTest(int cap) {
        // Overrides the global cap on non-puppet bodies; it is static and stays until set again.
        bodyCap = cap;
    }

    public static void relocateForTest(MinecraftServer server, int dx, int dz) {
        for (Unit unit : WarLedger.get(server).campaign().units) {
            // Shifts cells and targets together, so orders keep pointing at the same relative
            // cell.
            unit.cellX += dx;
            unit.cellZ += dz;
            unit.targetX += dx;
            unit.targetZ += dz;
        }
    }

    /** Put every unit of a war on one cell, holding. */
    public static void assemble(MinecraftServer server, String warId, int x, int z) {
        // Every unit of the war, commanders included, goes to one cell and holds.
        ensure(server);
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.warId.equals(warId)) {
                unit.cellX = x;
                unit.cellZ = z;
                unit.targetX = x;
                unit.targetZ = z;
                unit.order = OrderKind.HOLD;
            }
        }
    }

    /** Living (non-puppet) soldier bodies the world may hold at once. */
    private static int bodyCap = GLOBAL_BODIES;
    /**
     * Radius in blocks within which an enemy makes a column deploy or flag itself engaged.
     */
    static final double DEPLOY_R = 24.0;
    /**
     * Fallback cell on both axes when a war gives a side no seat to start from.
     */
    public static final int RESERVE_CELL = 1028;
    /**
     * Ticks between two intel sends to one viewer; 40 ticks is two seconds.
     */
    static final int INTEL_GAP = 40;

    /** Units of the same war sharing a cell with a present unit become present too. */
    private static void bubble(List<Unit> units, Set<Unit> near) {
        // Iterates a copy of near; units added here are not revisited, which suffices because an
        // added unit shares its war and cell with a unit already present.
        for (Unit unit : List.copyOf(near)) {
            for (Unit other : units) {
                if (other != unit && other.warId.equals(unit.warId) && other.cellX == unit.cellX
                        && other.cellZ == unit.cellZ) {
                    near.add(other);
                }
            }
        }
    }

    /**
     * Reconcile the armies with the loaded world: a unit near a player takes
     * bodies, one with nobody near folds back into its tally.
     */
    private static void presence(MinecraftServer server) {
        ensure(server);
        WarLedger ledger = WarLedger.get(server);
        if (ledger.campaign().units.isEmpty()) {
            return;
        }
        ServerLevel level = server.overworld();
        int battle = WarTicker.battleSize(server);
        boolean changed = false;
        List<Unit> units = ledger.campaign().units;
        Set<String> massBubbles = MassBattle.massBubbles(server, units, battle);
        int rSync = MassSync.radius(server);
        Set<Unit> near = new HashSet<>();
        for (Unit unit : units) {
            BlockPos at = position(ledger, unit, 64);
            // A unit already in the world leaves at a wider radius than it enters.
            boolean was = unit.present || !unit.spawned.isEmpty();
            // Units in a mass battle bubble use the mass sync radius to enter and that plus 16
            // blocks to leave; others PRESENCE and PRESENCE_OUT.
            boolean massy = massBubbles.contains(MassBattle.bubble(unit));
            int in = massy ? rSync : PRESENCE;
            int out = massy ? rSync + 16 : PRESENCE_OUT;
            if (near(level, at, was ? out : in)) {
                near.add(unit);
            }
        }
        bubble(units, near);
        for (Unit unit : units) {
            // watched records player proximity alone, set before patrol pulls add more units.
            unit.watched = near.contains(unit);
        }
        // Units pulled in by road fighters bring their cell-mates with them through a second
        // bubble pass.
        if (pullByPatrols(level, ledger, near)) {
            bubble(units, near);
        }
        MassBattle.decide(server, new ArrayList<>(near), battle);
        for (Unit unit : units) {
            boolean in = near.contains(unit);
            // Units not near lose presence and mass state; those with bodies fold back into their
            // tally.
            unit.present = in;
            if (!in) {
                MassBattle.clear(unit);
            }
            if (!in && !unit.spawned.isEmpty()) {
                fold(level, ledger.campaign(), unit);
                changed = true;
            }
        }
        // Living bodies counted against bodyCap exclude mass units, whose puppets count against
        // the puppet cap.
        int alive = 0;
        for (Unit unit : units) {
            if (!unit.mass) {
                alive += unit.spawned.size();
            }
        }
        MassBattle.refresh(server);
        int massCap = MassBattle.puppetCap(level);
        int puppets = MassBattle.puppets(units);

        // Nearest player first; ties broken by a stable key.
        List<Unit> order = new ArrayList<>(near);
        // Units nearest to a player spawn first; the war, side and commander string breaks ties so
        // the order is stable between seconds.
        order.sort(java.util.Comparator
                .comparingDouble((Unit u) -> nearest(level,
                        position(ledger, u, 64)))
                .thenComparing(u -> u.warId + u.sect + u.commander));
        int budget = SPAWN_BUDGET;
        long now = level.getGameTime();
        for (Unit unit : order) {
            // One body for a commander, battle size for an army; a commander in a mass bubble
            // without a body waits until a player is within 64 blocks, 4096 squared.
            int cap = unit.commander ? 1 : battle;
            // A commander of a mass battle only takes a body when a player is within 64 blocks.
            if (unit.commander && unit.spawned.isEmpty() && massBubbles.contains(MassBattle.bubble(unit))
                    && nearest(level, position(ledger, unit, 64)) > 4096.0) {
                continue;
            }
            boolean fresh = unit.spawned.isEmpty();
            boolean room = unit.mass ? puppets < massCap : alive < bodyCap;
            // Spawning needs pooled troops, room under the unit's cap, either no bodies yet or the
            // top-up delay passed, budget left, and room under the relevant global cap.
            if (unit.pool > 0 && unit.spawned.size() < cap && (fresh || now >= unit.topUpAt) && budget > 0 && room) {
                // The allowance is the smaller of the remaining budget and what is left of the
                // global cap, e.g. budget 48 and cap 400 with 390 alive gives 10.
                int allowance = Math.min(budget, unit.mass
                        ? massCap - puppets : bodyCap - alive);
                int before = unit.spawned.size();
                changed |= materialise(level, ledger, unit, battle, allowance);
                // Budget and counts are reduced by the bodies that actually stood, not by the
                // allowance.
                int added = unit.spawned.size() - before;
                budget -= added;
                if (unit.mass) {
                    puppets += added;
                } else {
                    alive += added;
                }
            }
            if (!unit.mass) {
                // Only normally embodied units are walked here; mass units are left to MassBattle.
                steerLiving(level, ledger, unit);
            }
        }
        // After spawning and steering: read positions back, then assault, siege, spy bodies and
        // sightings run on the updated cells.
        readPositions(level, ledger);
        CoreAssault.second(server, ledger);
        realSiege(server, ledger);
        spyBodies(server, ledger);
        EnemySightings.scan(server, ledger);
        // Publishes when a unit folded or the token hash of cells and troops moved.
        if (changed || tokenHash(ledger) != ledger.campaign().lastTokenHash) {
            ledger.campaign().lastTokenHash = tokenHash(ledger);
            ledger.setDirty();
            publish(server, false);
        }
        WarSurfaceCapture.sampleLoaded(level, ledger);
    }

    private static void realSiege(MinecraftServer server, WarLedger ledger) {
        // Null cells make the siege load map cells only when a crew is found.
        realSiege(server, ledger, null);
    }

    /** One second of siege work with cells the caller already has. */
    public static void realSiegeSecond(MinecraftServer server, List<WarMap.Cell> cells) {
        realSiege(server, WarLedger.get(server), cells);
    }

    /** Siege crews standing in a hostile fortified cell wear down its walls. */
    private static void realSiege(MinecraftServer server, WarLedger ledger, List<WarMap.Cell> cells) {
        WarState state = ledger.state();
        ServerLevel level = server.overworld();
        for (Unit unit : ledger.campaign().units) {
            if (unit.spawned.isEmpty() || unit.commander) {
                continue;
            }
            int crews = 0;
            // Counts resolved bodies recorded as siege type; dead or unloaded ones do no work.
            for (java.util.UUID id : unit.spawned) {
                Entity body = resolve(ledger.campaign(), level, id);
                if (body != null && Integer.valueOf(UnitType.SIEGE.ordinal())
                        .equals(unit.bodyType.get(id))) {
                    crews++;
                }
            }
            if (crews == 0) {
                continue;
            }
            if (cells == null) {
                cells = WarTheatre.cells(server);
            }
            for (WarMap.Cell cell : cells) {
                // Only the unit's own cell, fortified and owned by a hostile side, is worn.
                if (cell.x() != unit.cellX || cell.z() != unit.cellZ
                        || unit.sect.equals(cell.owner())
                        || !WarSim.fortified(cell, state)
                        || !WarSim.hostile(state, unit.sect, cell.owner())) {
                    continue;
                }
                // Each second removes crews × 1500 / 60 thousandths of a percent, e.g. 4 crews
                // take 100, or 0.1% per second; the wall never drops below 0.
                int now = ledger.campaign().walls.getOrDefault(
                        WarSim.key(cell.x(), cell.z()), 100000);
                ledger.campaign().walls.put(WarSim.key(cell.x(), cell.z()),
                        Math.max(0, now - crews * 1500 / 60));
                ledger.setDirty();
            }
        }
    }

    /**
     * Where a unit stands in blocks: a realm army's placed spot, its route
     * position, its muster front, else its cell centre advanced along the
     * march.
     */
    static BlockPos position(WarLedger ledger, Unit unit, int y) {
        // A placed realm army stands where it was put, ignoring route and cell.
        if (unit.standing() && unit.realmPlaced) {
            return new BlockPos(unit.realmX, y, unit.realmZ);
        }
        ArmyRoute route = unit.liveRoute();
        if (route != null) {
            Pt at = route.position();
            return new BlockPos((int) Math.floor(at.x()), y, (int) Math.floor(at.z()));
        }
        MusterPoint gate = unit.mustering();
        if (gate != null) {
            Pt front = gate.front();
            return new BlockPos((int) Math.floor(front.x()), y, (int) Math.floor(front.z()));
        }
        // Otherwise the cell centre moved march blocks (clamped 0–63) along the heading, e.g.
        // heading (1, 0) and march 20 is 20 blocks east of centre.
        BlockPos c = center(ledger, unit.cellX, unit.cellZ, y);
        int[] h = WarSim.heading(unit);
        int m = Math.max(0, Math.min(63, unit.march));
        return c.offset(h[0] * m, 0, h[1] * m);
    }

    /**
     * Offset of the {@code i}-th of {@code n} bodies from the unit's point,
     * facing along {@code heading}: three abreast when marching, a wider
     * block otherwise; the commander stands behind.
     */
    static int[] slot(int i, int n, int[] heading, boolean marching, boolean commander) {
        int hx = heading[0];
        int hz = heading[1];
        // A zero heading is treated as facing +z.
        if (hx == 0 && hz == 0) {
            hz = 1;
        }
        // (px, pz) is the heading turned a quarter, the across-the-line direction.
        int px = -hz;
        int pz = hx;
        if (commander) {
            // The commander stands three blocks behind the point, whatever i and n are.
            return new int[]{-hx * 3, -hz * 3};
        }
        // Marching: three abreast with rows four blocks apart; otherwise 3 to 8 wide with rows two
        // blocks apart; columns are always two blocks apart.
        int width = marching ? 3 : Math.min(8, Math.max(3, n));
        int col = i % width - width / 2;
        int row = i / width;
        int spacing = marching ? 2 : 1;
        // Example: marching east (1, 0), i = 4: col = 4 % 3 − 1 = 0, row = 1, offset (−4, 0), one
        // row behind.
        return new int[]{px * col * 2 - hx * row * spacing * 2,
                pz * col * 2 - hz * row * spacing * 2};
    }

    /**
     * Offset of the {@code k}-th body of a type in its formation: elites in
     * front, archers and siege behind, cavalry on alternating flanks.
     */
    static int[] formation(UnitType type, int k, int[] heading) {
        int hx = heading[0];
        int hz = heading[1];
        if (hx == 0 && hz == 0) {
            hz = 1;
        }
        int px = -hz;
        int pz = hx;
        int across;
        int back;
        switch (type) {
            case ELITES:
                // Elites four abreast ahead of the point: k = 5 gives across −1 and back −4, i.e.
                // four blocks forward.
                across = (k % 4 - 2) * 2 + 1;
                back = -2 - k / 4 * 2;
                break;
            case ARCHERS:
                // Archers eight abreast from six blocks behind.
                across = (k % 8 - 4) * 2 + 1;
                back = 6 + k / 8 * 2;
                break;
            case SIEGE:
                // Siege four abreast, three blocks apart, from ten blocks behind.
                across = (k % 4 - 2) * 3 + 1;
                back = 10 + k / 4 * 3;
                break;
            case CAVALRY: {
                // Cavalry alternate flanks ten or more blocks out: k = 3 gives side −1, n = 1,
                // across −12, back 1.
                int side = k % 2 == 0 ? 1 : -1;
                int n = k / 2;
                across = side * (10 + n % 3 * 2);
                back = n / 3 * 2 + n % 3;
                break;
            }
            default:
                // Infantry and any other type: eight abreast on the point, rows two blocks apart.
                across = (k % 8 - 4) * 2 + 1;
                back = k / 8 * 2;
                break;
        }
        return new int[]{px * across - hx * back, pz * across - hz * back};
    }

    /** Squared horizontal distance to the nearest player, or MAX_VALUE with none. */
    private static double nearest(ServerLevel level, BlockPos at) {
        // Squared horizontal distance; Double.MAX_VALUE with no player, which sorts last and fails
        // the 4096 check.
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - at.getX();
            double dz = player.getZ() - at.getZ();
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }

    /**
     * Spawn up to {@code allowance} of the unit's pool as bodies around its
     * position; answers whether any stood.
     */
    private static boolean materialise(ServerLevel level, WarLedger ledger, Unit unit,
            int battle, int allowance) {
        BlockPos at = position(ledger, unit, 64);
        // y comes from a nearby player, else the surface of a loaded chunk, else 64.
        at = new BlockPos(at.getX(), standY(level, at), at.getZ());
        // Only in chunks that are already loaded.
        ChunkAccess loaded = level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
        if (loaded == null) {
            return false;
        }
        int cap = unit.commander ? 1 : battle;
        // want = min(pool, cap − bodies, allowance): pool 30, cap 20 with 5 standing, allowance 10
        // gives 10.
        int want = Math.min(Math.min(unit.pool, cap - unit.spawned.size()), allowance);
        Identifier sect = Identifier.tryParse(unit.sect);
        if (sect == null || want <= 0) {
            return false;
        }
        Doctrine doctrine = doctrine(level.getServer(), unit.sect);
        // The unit's type split is normalised against its doctrine before body types are picked
        // from it.
        WarSim.normalise(unit, doctrine);
        int[] order = WarBodies.order(unit.types, want);
        int[] heading = WarSim.heading(unit);
        // A mustering unit without a route faces along the muster; an ordered one waits for its route.
        MusterPoint gate = unit.contact == 0 ? unit.mustering() : null;
        // Only a unit out of contact musters; without a live route an ordered army spawns nothing
        // yet, while a holding one or a commander faces along the muster.
        if (gate != null && unit.liveRoute() == null) {
            if (!unit.commander && unit.order != OrderKind.HOLD) {
                return false;
            }
            heading = new int[]{gate.dirX(), gate.dirZ()};
        }
        // Any non-zero heading counts as marching for slot layout.
        boolean marching = heading[0] != 0 || heading[1] != 0;
        boolean spawnedAny = false;
        // Bodies of each type already standing, so new ones take the next formation places.
        int[] ofKind = new int[UnitType.COUNT];
        // Counts existing bodies per type so new ones continue each type's formation places.
        for (Integer t : unit.bodyType.values()) {
            if (t != null && t >= 0 && t < UnitType.COUNT) {
                ofKind[t]++;
            }
        }
        // Slots are numbered from the current body count so new bodies fill places behind existing
        // ones.
        int start = unit.spawned.size();
        // A mass army's non-commander bodies are puppets placed by squad.
        boolean puppets = unit.mass && !unit.commander;
        if (puppets) {
            MassBattle.ready(ledger, unit);
        }
        // Bodies of a unit on a live route and out of contact take column slots.
        ArmyRoute onRoad = unit.contact == 0 ? unit.liveRoute() : null;
        Detachment roadColumn = onRoad == null ? null
                : style(level.getServer(), unit, columnFor(unit, onRoad, true));
        for (int i = 0; i < want; i++) {
                UnitType type = UnitType.values()[order[i]];
                boolean column = marching && unit.contact == 0;
                MassBattle.Squad squad = null;
                double[] exact = null;
                int[] off;
                if (puppets) {
                    squad = MassBattle.pick(unit, type);
                    // No squad for this type: the body is skipped and the next is tried.
                    if (squad == null) {
                        continue;
                    }
                    exact = MassBattle.target(unit, MassBattle.of(unit),
                            squad, squad.bodies.size(), level);
                    off = new int[]{(int) Math.floor(exact[0]) - at.getX(),
                            (int) Math.floor(exact[1]) - at.getZ()};
                } else if (roadColumn != null) {
                    ColumnLayout.Slot sl = roadColumn.slot(start + i);
                    off = new int[]{(int) Math.floor(sl.x()) - at.getX(),
                            (int) Math.floor(sl.z()) - at.getZ()};
                } else {
                    // A marching army out of contact, or a commander, uses slot(); otherwise
                    // formation() by type.
                    off = column || unit.commander
                            ? slot(start + i, start + want, heading, column, unit.commander)
                            : formation(type, ofKind[type.ordinal()], heading);
                }
                // Counted even when the body then fails to stand, so later ones of this type shift
                // on.
                ofKind[type.ordinal()]++;
                int bx = at.getX() + off[0];
                int bz = at.getZ() + off[1];
                ChunkAccess chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
                // Chunk not loaded: this body is skipped.
                if (chunk == null) {
                    continue;
                }
                int by = Math.max(chunk.getMinY() + 1,
                        chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, bx & 15, bz & 15) + 1);
                // Cavalry ride only while horses remain and never as puppets; clearance is then
                // tested for a horse's size.
                boolean mounted = type == UnitType.CAVALRY && unit.horses > 0 && !puppets;
                EntityType<?> kind = mounted ? EntityTypes.HORSE
                        : MurimVillages.WARRIOR.get();
                // A mass target with a fifth value supplies the y; otherwise the lowest clear spot
                // up to two blocks above the surface.
                if (exact != null && exact.length > 4) {
                    by = (int) Math.round(exact[4]);
                } else {
                    by = clearStand(level, kind, bx + 0.5, by, bz + 0.5);
                }
                LivingEntity body = puppets
                        ? WarBodies.puppet(level, sect, type, doctrine,
                                exact[0], by, exact[1])
                        : WarBodies.create(level, sect, type, unit.commander,
                                unit.commander ? unit.leader : null, doctrine,
                                exact != null ? exact[0] : bx + 0.5,
                                by,
                                exact != null ? exact[1] : bz + 0.5);
                // A failed creation ends the whole spawn for this pass.
                if (body == null) {
                    break;
                }
                // Tags give the body's war, side, rank and type to hostility checks, kill credit
                // and folding.
                body.getPersistentData().putBoolean(TAG, true);
                body.getPersistentData().putString("MurimWarId", unit.warId);
                body.getPersistentData().putString("MurimWarSect", unit.sect);
                body.getPersistentData().putBoolean("MurimWarCommander", unit.commander);
                body.getPersistentData().putString("MurimWarType", type.id());
                if (body instanceof Mob mob) {
                    mob.setPersistenceRequired();
                }
                double hp = WarSim.health(unit, type);
                // The body carries its share of the type's wounds.
                int share = unit.types[type.ordinal()] <= 0 ? 0
                        : unit.wounds[type.ordinal()] / unit.types[type.ordinal()];
                // Each body takes an even share of its type's wounds: 1200 over 4 infantry gives
                // 300 each.
                unit.wounds[type.ordinal()] = Math.max(0, unit.wounds[type.ordinal()] - share);
                // Health never starts below 1.
                body.setHealth((float) Math.max(1.0, body.getMaxHealth() * hp));
                unit.spawned.add(body.getUUID());
                unit.bodyType.put(body.getUUID(), type.ordinal());
                if (!level.addFreshEntity(body)) {
                    // Not standing: give the strength back.
                    unit.spawned.remove(body.getUUID());
                    // A body the level refused returns its wound share and leaves no trace in the
                    // unit.
                    unit.bodyType.remove(body.getUUID());
                    unit.wounds[type.ordinal()] += share;
                } else {
                    if (squad != null && body instanceof WarPuppet puppet) {
                        MassBattle.embodied(unit, squad, puppet);
                    } else if (body instanceof Mob armed) {
                        WarBodies.arm(armed);
                    }
                    // Cached so the body can still be resolved when the level no longer returns
                    // it.
                    ledger.campaign().bodies.put(body.getUUID(), body);
                    if (type == UnitType.CAVALRY && unit.horses > 0
                            && body instanceof Mob rider && WarKit.mount(level, rider)) {
                        // A horse is spent only when mounting succeeds.
                        unit.horses--;
                    }
                    if (type == UnitType.ARCHERS) {
                        // Up to 12 arrows per archer from the unit's store; a negative store
                        // counts as empty.
                        int give = Math.min(12, Math.max(0, unit.arrows));
                        WarKit.quiver(body, give);
                        unit.arrows = Math.max(0, unit.arrows) - give;
                    }
                    // The soldier leaves the pool only once it stands, so pool + spawned stays
                    // unchanged.
                    unit.types[type.ordinal()]--;
                    unit.pool--;
                    spawnedAny = true;
                }
        }
        return spawnedAny;
    }

    /** Fold every body of a unit back into its tally. */
    static void fold(ServerLevel level, WarCampaign campaign, Unit unit) {
        // Iterates a copy because foldBody removes ids from spawned.
        for (java.util.UUID id : List.copyOf(unit.spawned)) {
            // The cache is tried first, then the level.
            Entity entity = campaign.bodies.get(id);
            if (entity == null) {
                entity = level.getEntity(id);
            }
            // An unloaded body still counts as alive; a destroyed one does not.
            boolean alive = entity != null && entity.isAlive()
                    && (!entity.isRemoved() || entity.getRemovalReason() != null
                    && !entity.getRemovalReason().shouldDestroy());
            // A missing, dead or destroyed body returns nothing; living or merely unloaded ones go
            // back to the pool.
            foldBody(campaign, unit, id, alive ? entity : null);
        }
        unit.spawned.clear();
        unit.present = false;
        MassBattle.clear(unit);
    }

    /**
     * Return one body to the tally with its horse, arrows and wounds; a
     * missing body returns nothing.
     */
    static void foldBody(WarCampaign campaign, Unit unit, java.util.UUID id,
            Entity entity) {
        // The id is removed from cache, type map and spawned even when the body is gone, so that
        // soldier is lost for good.
        campaign.bodies.remove(id);
        Integer type = unit.bodyType.remove(id);
        unit.spawned.remove(id);
        if (entity == null) {
            return;
        }
        // An untyped body returns as elite for a commander, else infantry.
        int t = type == null ? unit.commander ? UnitType.ELITES.ordinal() : UnitType.INFANTRY.ordinal() : type;
        unit.types[t]++;
        unit.pool++;
        if (entity.level() instanceof ServerLevel sl && WarKit.unmount(sl, entity)) {
            unit.horses = Math.max(0, unit.horses) + 1;
        }
        if (t == UnitType.ARCHERS.ordinal()) {
            unit.arrows = Math.max(0, unit.arrows) + WarKit.arrows(entity);
        }
        if (entity instanceof LivingEntity living && living.getMaxHealth() > 0) {
            // Missing health adds to the type's wounds: a body at 30% health adds 700, capped at
            // 600 per soldier of the type.
            double missing = 1 - Math.max(0F, Math.min(1F, living.getHealth() / living.getMaxHealth()));
            unit.wounds[t] = Math.min(unit.types[t] * 600,
                    unit.wounds[t] + (int) Math.round(missing * 1000));
        }
        if (!entity.isRemoved()) {
            entity.discard();
        }
    }

    /** A war body left the world without being destroyed: fold it back now. */
    public static void onBodyLeft(MinecraftServer server, Entity entity) {
        if (!entity.getPersistentData().getBooleanOr(TAG, false)) {
            return;
        }
        Entity.RemovalReason reason = entity.getRemovalReason();
        // Only non-destroying removals, such as unloading, are folded here.
        if (reason == null || reason.shouldDestroy()) {
            return;
        }
        WarLedger ledger = WarLedger.get(server);
        for (Unit unit : ledger.campaign().units) {
            if (unit.spawned.contains(entity.getUUID())) {
                foldBody(ledger.campaign(), unit, entity.getUUID(), entity);
                ledger.setDirty();
                return;
            }
        }
    }

    /** Whether a war body belongs to no unit any more. */
    public static boolean orphan(MinecraftServer server, Entity entity) {
        if (!entity.getPersistentData().getBooleanOr(TAG, false)) {
            return false;
        }
        // Officers are judged by MassOfficers' list, not by unit membership.
        if (entity.getPersistentData().getBooleanOr("MurimWarOfficer", false)) {
            return !MassOfficers.listed(server, entity.getUUID());
        }
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.spawned.contains(entity.getUUID())) {
                return false;
            }
        }
        return true;
    }

    /** Fold every body and remove every spy body (shutdown). */
    public static void foldAll(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        boolean any = false;
        for (Unit unit : ledger.campaign().units) {
            // Units without bodies still have mass state cleared.
            if (unit.spawned.isEmpty()) {
                MassBattle.clear(unit);
                continue;
            }
            fold(server.overworld(), ledger.campaign(), unit);
            any = true;
        }
        for (java.util.UUID body : SPY_BODIES.values()) {
            Entity e = server.overworld().getEntity(body);
            if (e != null && !e.isRemoved()) {
                e.discard();
            }
        }
        SPY_BODIES.clear();
        if (any) {
            ledger.setDirty();
        }
    }

    /** Steer every body of a unit toward its objective, in column on a route. */
    private static boolean steerLiving(ServerLevel level, WarLedger ledger, Unit unit) {
        boolean steered = false;
        // Only a unit out of contact follows a column; in contact the bodies fight free of it.
        ArmyRoute road = unit.contact == 0 ? unit.liveRoute() : null;
        Detachment column = road == null ? null
                : style(level.getServer(), unit, columnFor(unit, road, false));
        // Dropping the column when there is no road means the next route gets a freshly built one.
        if (road == null) {
            unit.column = null;
        }
        int index = -1;
        double slowest = Double.MAX_VALUE;
        // The column moves at the pace of its slowest body.
        if (column != null) {
            column.setCount(unit.spawned.size());
            for (java.util.UUID id : unit.spawned) {
                if (resolve(ledger.campaign(), level, id) instanceof Mob m) {
                    slowest = Math.min(slowest, m.getAttributeValue(Attributes.MOVEMENT_SPEED));
                }
            }
            if (slowest < Double.MAX_VALUE) {
                // The anchor moves at anchorSpeed of the slowest body times the order's modifier.
                column.setSpeed(anchorSpeed(slowest, speed(unit.order)));
            }
        }
        // Deploying may free bodies to fight; only a column still marching and not engaged checks
        // for being stuck.
        boolean freed = column != null && deployStep(level, ledger, unit, column);
        if (column != null && !freed && !column.engaged()) {
            repairStep(level, unit, column);
        }
        for (java.util.UUID id : unit.spawned) {
            // index follows the body's place in spawned, which is also its column slot.
            index++;
            if (resolve(ledger.campaign(), level, id) instanceof Mob mob) {
                WarBodies.arm(mob);
                // Attack orders or freed columns look for a target each second.
                if (unit.order == OrderKind.ATTACK || freed) {
                    engage(level, unit, mob);
                }
                // Bodies with a target fight it; the rest keep moving.
                if (unit.order != OrderKind.ATTACK && !freed
                        || mob.getTarget() == null) {
                    // Non-attacking bodies are always steered, attackers only when they have no
                    // target; freed bodies get no column, so they leave their slots.
                    steer(mob, goal(ledger, unit, mob.getBlockY()),
                            unit.order == OrderKind.HOLD,
                            speed(unit.order), unit.order == OrderKind.ATTACK || freed,
                            unit.liveRoute(), freed ? null : column, index);
                }
                steered = true;
            }
        }
        return steered;
    }

    /** Whether the unit's doctrine marches in a column that deploys to fight. */
    static boolean deploys(MinecraftServer server, Unit unit) {
        return doctrine(server, unit.sect).march == Doctrine.March.COLUMN;
    }

    /**
     * Deploy the column when a foe is near or the route ends; answers whether
     * the bodies are released to fight.
     */
    private static boolean deployStep(ServerLevel level, WarLedger ledger, Unit unit, Detachment column) {
        long now = level.getGameTime();
        // Doctrines that do not deploy just flag the column engaged while a foe is within
        // DEPLOY_R, checked every 10 ticks.
        if (!deploys(level.getServer(), unit)) {
            if (now % 10L == 0L) {
                column.setEngaged(foe(level, unit, column, DEPLOY_R) != null);
            }
            return column.engaged();
        }
        // A deployed column stands down, checked every 20 ticks, when no foe is within 36 blocks
        // and the route has not ended; dropping the column rebuilds it on the next pass.
        if (column.deployed()) {
            if (now % 20L == 0L && !column.arrived() && foe(level, unit, column, 36.0) == null) {
                Murimcraft.LOGGER.info("MURIM_DEPLOY enemy gone sect={} anchor s={}", unit.sect, column.s());
                unit.column = null;
                return false;
            }
            return column.release(now);
        }
        // Undeployed columns look for a foe every 10 ticks; they deploy on a foe within DEPLOY_R
        // or at the route's end.
        if (now % 10L != 0L) {
            return false;
        }
        double[] foe = foe(level, unit, column, DEPLOY_R);
        if (foe == null && !column.arrived()) {
            return false;
        }
        Pt at = column.route().pointAt(column.s());
        // Body kinds are listed in spawned order so each deployed slot knows its type; untyped
        // bodies count as type 0.
        int[] kinds = new int[unit.spawned.size()];
        int i = 0;
        for (UUID id : unit.spawned) {
            Integer kind = unit.bodyType.get(id);
            kinds[i++] = kind == null ? 0 : kind;
        }
        double[] tangent = column.route().tangentAt(column.s());
        column.setCount(unit.spawned.size());
        Murimcraft.LOGGER.info("MURIM_DEPLOY sect={} anchor={},{} foe={} soldiers={}",
                unit.sect, (int) at.x(), (int) at.z(),
                foe == null ? "route end" : (int) foe[0] + "," + (int) foe[1], kinds.length);
        // Face the foe, or straight ahead at the route's end.
        column.deploy(foe == null ? at.x() + tangent[0] * 8.0 : foe[0], foe == null ? at.z() + tangent[1] * 8.0 : foe[1],
                now, kinds);
        // Deploying never frees bodies in the same tick; release comes on later calls.
        return false;
    }

    /** The centre of the enemy soldiers within {@code r} of the column's anchor, or null. */
    private static double[] foe(ServerLevel level, Unit unit, Detachment column, double r) {
        Pt at = column.route().pointAt(column.s());
        double sx = 0.0;
        double sz = 0.0;
        int n = 0;
        // A box query followed by a circle check; enemy commanders are left out of the centre.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at.x() - r, level.getMinY(), at.z() - r, at.x() + r, level.getMaxY(), at.z() + r),
                e -> e.isAlive() && e.getPersistentData().getBooleanOr(TAG, false)
                        && unit.warId.equals(e.getPersistentData().getStringOr("MurimWarId", ""))
                        && !unit.sect.equals(e.getPersistentData().getStringOr("MurimWarSect", unit.sect)))) {
            if (Math.hypot(other.getX() - at.x(), other.getZ() - at.z()) > r
                    || other.getPersistentData().getBooleanOr("MurimWarCommander", false)) {
                continue;
            }
            sx += other.getX();
            sz += other.getZ();
            n++;
        }
        return n == 0 ? null : new double[]{sx / n, sz / n};
    }

    /** Apply the doctrine's loose or closed march to a column. */
    private static Detachment style(MinecraftServer server, Unit unit, Detachment d) {
        // The seed is derived only from war and side, so it is the same on every call for a unit.
        d.setLoose(doctrine(server, unit.sect).march == Doctrine.March.LOOSE,
                unit.warId.hashCode() * 31L + unit.sect.hashCode());
        return d;
    }

    /**
     * The unit's column on this route: kept while it matches the route, else
     * rebuilt. A non-fresh column is anchored half its depth ahead.
     */
    static Detachment columnFor(Unit unit, ArmyRoute route, boolean fresh) {
        Detachment d = unit.column;
        // Rebuilt when there is none, or its route's revision or goal differs from this route.
        if (d == null || d.revision() != route.revision()
                || d.route().goalX() != route.goalX()
                || d.route().goalZ() != route.goalZ()) {
            double s = route.s();
            if (!fresh) {
                int rows = ColumnLayout.rows(route, s, unit.spawned.size(), 3);
                // A rebuilt column starts (rows − 1) blocks ahead: 10 rows put the anchor 9 blocks
                // forward; a fresh one starts at the route position.
                s += (rows - 1) * 2.0 / 2.0;
            }
            if (!fresh) {
                Murimcraft.LOGGER.info("MURIM_COLUMN rebuilt sect={} route rev={} (was {}) anchor s={}",
                        unit.sect, route.revision(), d == null ? "none" : d.revision(), s);
            }
            d = new Detachment(route, s);
            d.setCount(unit.spawned.size());
            unit.column = d;
        }
        return d;
    }

    /** The column anchor's speed for a body movement attribute and order modifier. */
    public static double anchorSpeed(double movementAttribute, double modifier) {
        // Scales the attribute by 0.783 and the modifier: attribute 0.5 retreating at 1.25 gives
        // about 0.489.
        return 0.783 * movementAttribute * modifier;
    }

    /** Send a body toward a goal, or keep it there when holding. */
    public static void steer(Mob mob, BlockPos goal, boolean hold) {
        // Short forms default to speed 1.0, no attack, no route and no column.
        steer(mob, goal, hold, 1.0);
    }

    public static void steer(Mob mob, BlockPos goal, boolean hold, double speed) {
        steer(mob, goal, hold, speed, false);
    }

    public static void steer(Mob mob, BlockPos goal, boolean hold, double speed,
            boolean attack) {
        steer(mob, goal, hold, speed, attack, null);
    }

    public static void steer(Mob mob, BlockPos goal, boolean hold, double speed,
            boolean attack, ArmyRoute route) {
        steer(mob, goal, hold, speed, attack, route, null, 0);
    }

    /**
     * Stamp the goal on the body; a sect villager with a march goal takes the
     * order itself, anything else is walked by its navigation (or its
     * mount's) in hops of at most 12 blocks.
     */
    public static void steer(Mob mob, BlockPos goal, boolean hold, double speed,
            boolean attack, ArmyRoute route, Detachment column, int index) {
        // The goal is stamped before anything else so goalOf() works for every body.
        mob.getPersistentData().putLong(GOAL, goal.asLong());
        // A sect villager with a march goal, not riding, is handed the whole order including route
        // and column slot.
        if (mob instanceof SectVillager sv
                && sv.marchGoal() != null
                && !sv.isPassenger()) {
            sv.marchGoal().order(goal, speed, hold, attack, route, column, index);
            return;
        }
        // A rider's mount does the walking.
        Mob mover = mob.getVehicle() instanceof Mob vehicle ? vehicle : mob;
        PathNavigation nav = mover.getNavigation();
        // Holding within 6 blocks Manhattan of the goal stops navigation.
        if (hold && mover.blockPosition().distManhattan(goal) <= 6) {
            nav.stop();
            return;
        }
        // Follow range is raised to at least 24, which bounds how far navigation searches.
        AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null && follow.getBaseValue() < 24.0) {
            follow.setBaseValue(24.0);
        }
        double dx = goal.getX() + 0.5 - mob.getX();
        double dz = goal.getZ() + 0.5 - mob.getZ();
        double len = Math.hypot(dx, dz);
        double x = goal.getX() + 0.5;
        double z = goal.getZ() + 0.5;
        double y = goal.getY();
        // Goals beyond 12 blocks are approached in 12-block hops at the mob's own height: a goal
        // 30 blocks east becomes a point 12 blocks east.
        if (len > 12.0) {
            x = mob.getX() + dx / len * 12.0;
            z = mob.getZ() + dz / len * 12.0;
            y = mob.getY();
        }
        nav.moveTo(x, y, z, speed);
    }

    public static BlockPos goalOf(Entity entity) {
        long packed = entity.getPersistentData().getLong(GOAL).orElse(0L);
        return BlockPos.of(packed);
    }

    public static Entity bodyForTest(MinecraftServer server, java.util.UUID id) {
        return resolve(WarLedger.get(server).campaign(), server.overworld(), id);
    }

    /** The live body for an id, from the level or the cache; drops dead ones from the cache. */
    static Entity resolve(WarCampaign campaign, ServerLevel level, java.util.UUID id) {
        // The level is tried first, then the cache; any body that is removed or dead is dropped
        // from the cache and null returned.
        Entity entity = level.getEntity(id);
        if (entity == null) {
            entity = campaign.bodies.get(id);
        }
        if (entity != null && !entity.isRemoved() && entity.isAlive()) {
            return entity;
        }
        campaign.bodies.remove(id);
        return null;
    }

    /** Move each unit's cell and route progress to where its bodies actually stand. */
    private static void readPositions(ServerLevel level, WarLedger ledger) {
        for (Unit unit : ledger.campaign().units) {
            int ax;
            int az;
            // An initialised mass army is placed at its battle anchor; others at the average of
            // their resolvable bodies.
            if (unit.mass && !unit.commander
                    && unit.massUnit instanceof MassBattle.MUnit mu
                    && mu.init) {
                // A mass army is where its battle anchor is.
                ax = (int) Math.floor(mu.ax);
                az = (int) Math.floor(mu.az);
            } else {
                if (unit.spawned.isEmpty()) {
                    continue;
                }
                int n = 0;
                int sx = 0;
                int sz = 0;
                for (java.util.UUID id : unit.spawned) {
                    Entity entity = resolve(ledger.campaign(), level, id);
                    if (entity == null) {
                        continue;
                    }
                    sx += entity.getBlockX();
                    sz += entity.getBlockZ();
                    n++;
                }
                if (n == 0) {
                    continue;
                }
                // Integer average of block positions, e.g. bodies at x 10, 11 and 13 give 11.
                ax = sx / n;
                az = sz / n;
            }
            unit.cellX = WarSurface.cellOf(ax);
            unit.cellZ = WarSurface.cellOf(az);
            ArmyRoute route = unit.liveRoute();
            if (route != null) {
                // Re-project onto the route within a band around the current progress.
                unit.route = route.at(route.project(ax, az, route.s() - ROUTE_BEHIND, route.s() + ROUTE_AHEAD));
                // On a route the cell follows the projected position, not the bodies' average.
                unit.march = 0;
                Pt at = unit.route.position();
                unit.cellX = WarSurface.cellOf((int) Math.floor(at.x()));
                unit.cellZ = WarSurface.cellOf((int) Math.floor(at.z()));
                continue;
            }
            BlockPos c = center(ledger, unit.cellX, unit.cellZ, 64);
            int[] h = WarSim.heading(unit);
            // Off route, march is the distance along the heading from the centre, clamped 0–63;
            // e.g. heading (0, 1) and bodies 70 blocks south give 63.
            int along = (ax - c.getX()) * h[0] + (az - c.getZ()) * h[1];
            unit.march = Math.max(0, Math.min(63, along));
        }
    }

    /**
     * The y to stand bodies at: a player's within 64 blocks, else the
     * surface of a loaded chunk, else the given y.
     */
    static int standY(ServerLevel level, BlockPos center) {
        // Any player within 64 blocks sets the height, keeping bodies at that player's level.
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - center.getX();
            double dz = player.getZ() - center.getZ();
            if (dx * dx + dz * dz <= 4096.0) {
                return player.getBlockY();
            }
        }
        ChunkAccess chunk = level.getChunkSource().getChunkNow(center.getX() >> 4, center.getZ() >> 4);
        if (chunk == null) {
            return center.getY();
        }
        // Surface height at the point, at least the chunk's minimum y + 1.
        return Math.max(chunk.getMinY() + 1,
                chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, center.getX() & 15, center.getZ() & 15));
    }

    /** Whether any player stands within {@code radius} of a point. */
    private static boolean near(ServerLevel level, BlockPos center, int radius) {
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - center.getX();
            double dz = player.getZ() - center.getZ();
            if (dx * dx + dz * dz <= (double) radius * radius) {
                return true;
            }
        }
        return false;
    }

    /** Move one cell toward the target, x first. */
    private static void stepToward(Unit unit) {
        // Moves along x until aligned, then z, one cell per call; holding units never move.
        int tx = unit.targetX;
        int tz = unit.targetZ;
        if (unit.order == OrderKind.HOLD) {
            return;
        }
        if (unit.cellX != tx) {
            unit.cellX += Integer.signum(tx - unit.cellX);
        } else if (unit.cellZ != tz) {
            unit.cellZ += Integer.signum(tz - unit.cellZ);
        }
    }

    /** Retire units of ended wars and drop idle fronts; answers whether anything changed. */
    static boolean disband(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        WarState state = ledger.state();
        boolean changed = retireEnded(server, ledger, state);
        // Idle fronts are dropped; the identity comparison tells whether any were.
        WarState cleared = state.withoutIdleFronts();
        if (cleared != state) {
            ledger.update(cleared);
            changed = true;
        }
        if (changed) {
            // A zero hash makes the next presence pass republish.
            ledger.campaign().lastTokenHash = 0;
            ledger.setDirty();
        }
        return changed;
    }

    /**
     * Bring the units in line with the wars: retire ended ones, raise missing
     * sides, and fill in establishment, leaders and war chests.
     */
    private static void ensure(MinecraftServer server) {
        if (disband(server)) {
            publish(server, false);
        }
        WarLedger ledger = WarLedger.get(server);
        WarState state = ledger.state();
        StandingArmies.bind(server, ledger);

        // A side is missing when a war has no army for it; commanders are not checked.
        boolean missing = false;
        for (WarState.War war : state.wars()) {
            if (war.end() != WarEnd.ACTIVE) {
                continue;
            }
            missing |= find(ledger, war.id(), war.attacker().toString(), false) == null
                    || find(ledger, war.id(), war.defender().toString(), false) == null;
        }
        int battle = WarTicker.battleSize(server);
        if (missing) {
            // Sides are raised only when some active war is missing one; ensureSide skips sides
            // already present.
            for (WarState.War war : state.wars()) {
                if (war.end() != WarEnd.ACTIVE) {
                    continue;
                }
                ensureSide(server, ledger, war, war.attacker(), battle, true);
                ensureSide(server, ledger, war, war.defender(), battle, false);
            }
        }
        for (Unit unit : ledger.campaign().units) {
            Doctrine doctrine = doctrine(server, unit.sect);
            WarSim.normalise(unit, doctrine);
            WarState.War war = state.war(unit.warId).orElse(null);
            if (war == null) {
                continue;
            }
            // An army's establishment is set once, never below its current troops.
            if (!unit.commander && unit.establishment <= 0) {
                unit.establishment = Math.max(unit.troops(),
                        WarSim.establishment(war.size(), doctrine, battle));
            }
            if (unit.commander && !unit.leader.present()) {
                unit.leader = WarCommander.generate(
                        unit.warId, unit.sect, war.size(), doctrine, unit.fallen);
            }
            // Each side gets one purse, from its first army found without one; standing armies do
            // not open purses.
            if (!unit.commander && !unit.standing()
                    && war.end() == WarEnd.ACTIVE
                    && !ledger.campaign().purses.containsKey(unit.sect)) {
                ledger.campaign().purses.put(unit.sect,
                        WarSim.chest(war.size(), doctrine, unit.establishment));
            }
        }
    }

    /** A sect's war doctrine: its faction's, else the sect fallback. */
    public static Doctrine doctrine(MinecraftServer server, String sect) {
        Identifier id = Identifier.tryParse(sect);
        if (id == null) {
            // Unparsable sides use the alliance doctrine.
            return Doctrine.ALLIANCE;
        }
        return Factions.ofSect(server.registryAccess(), id)
                .map(faction -> Doctrine.ofFaction(faction.toString()))
                .orElse(Doctrine.ofSectFallback(sect));
    }

    /** Drop units whose war has ended, folding their bodies out first. */
    private static boolean retireEnded(MinecraftServer server, WarLedger ledger, WarState state) {
        Set<String> active = new HashSet<>();
        for (WarState.War war : state.wars()) {
            if (war.end() == WarEnd.ACTIVE) {
                active.add(war.id());
            }
        }
        WarCampaign campaign = ledger.campaign();
        boolean removed = false;
        Iterator<Unit> it = campaign.units.iterator();
        while (it.hasNext()) {
            Unit unit = it.next();
            if (active.contains(unit.warId)) {
                continue;
            }
            // Bodies are folded before removal so no tagged body stays listed under a removed
            // unit.
            if (!unit.spawned.isEmpty()) {
                fold(server.overworld(), campaign, unit);
            }
            if (unit.standing()) {
                StandingArmies.release(server, unit);
            }
            it.remove();
            removed = true;
        }
        // Refunding realm chests counts as a change too.
        if (refundRealmChests(server, campaign, state)) {
            removed = true;
        }
        if (removed) {
            ledger.setDirty();
        }
        return removed;
    }

    /**
     * A realm side pays its war chest out of its treasury, as far as the
     * treasury reaches; other sides get the chest as given.
     */
    static WarSim.Purse fundChest(MinecraftServer server, String side, WarSim.Purse chest) {
        if (!WarSides.realmSide(Identifier.tryParse(side))) {
            return chest;
        }
        Treasury treasury = RealmLedger.get(server).treasury(side).orElse(null);
        if (treasury == null) {
            return chest;
        }
        // Money is taken as far as the treasury pays and food up to what it holds; the realm
        // ledger is marked dirty.
        long taels = treasury.payTaels(Math.max(0, chest.treasury));
        long food = Math.min(Math.max(0, chest.food), treasury.foodMilli());
        treasury.changeFood(-food);
        RealmLedger.get(server).setDirty();
        return new WarSim.Purse(taels, food, chest.bankrupt, chest.starving);
    }

    /** Return the chests of realm sides no longer at war to their treasuries. */
    private static boolean refundRealmChests(MinecraftServer server, WarCampaign campaign, WarState state) {
        Set<String> fighting = new HashSet<>();
        for (WarState.War war : state.wars()) {
            if (war.end() != WarEnd.ACTIVE) {
                continue;
            }
            fighting.add(war.attacker().toString());
            fighting.add(war.defender().toString());
        }
        boolean closed = false;
        Iterator<Map.Entry<String, WarSim.Purse>> it = campaign.purses.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WarSim.Purse> e = it.next();
            // Purses of sides still fighting, or of sides that are not realms, are kept.
            if (fighting.contains(e.getKey()) || !WarSides.realmSide(Identifier.tryParse(e.getKey()))) {
                continue;
            }
            RealmLedger ledger = RealmLedger.get(server);
            Treasury treasury = ledger.treasury(e.getKey()).orElse(null);
            if (treasury == null) {
                continue;
            }
            // The whole chest goes back, taels and non-negative food, and the purse is closed.
            treasury.addTaels(e.getValue().treasury);
            treasury.changeFood(Math.max(0, e.getValue().food));
            ledger.setDirty();
            it.remove();
            closed = true;
        }
        return closed;
    }

    /** Raise an army and a commander for a side of a war that has none. */
    private static void ensureSide(MinecraftServer server, WarLedger ledger,
            WarState.War war, Identifier sect, int battle, boolean attacker) {
        if (find(ledger, war.id(), sect.toString(), false) != null) {
            return;
        }
        // A standing army already fights this war for the side.
        if (StandingArmies.fields(ledger, war.id(), sect.toString())) {
            return;
        }
        Doctrine doctrine = doctrine(server, sect.toString());
        // Start at the seat, then at the side's last listed front, if any.
        int[] cell = seat(server, war, sect);
        // Start on the side's front, if it holds one.
        for (WarState.Front front : ledger.state().fronts()) {
            if (front.owner().equals(sect)) {
                cell = new int[]{front.x(), front.z()};
            }
        }
        Unit army = new Unit(war.id(), sect.toString(), false);
        // The pool starts at full establishment, split into types by doctrine.
        army.establishment = WarSim.establishment(war.size(), doctrine, battle);
        army.pool = army.establishment;
        int[] split = doctrine.split(army.pool);
        System.arraycopy(split, 0, army.types, 0, split.length);
        army.cellX = army.targetX = cell[0];
        army.cellZ = army.targetZ = cell[1];

        Unit commander = new Unit(war.id(), sect.toString(), true);
        commander.pool = 1;
        commander.types[UnitType.ELITES.ordinal()] = 1;
        commander.leader = WarCommander.generate(war.id(), sect.toString(), war.size(), doctrine, 0);
        WarSim.Purse chest = fundChest(server, sect.toString(),
                WarSim.chest(war.size(), doctrine, army.establishment));
        // A side already holding a purse from another war adds this chest to it; a negative
        // treasury is reset to 0 first.
        WarSim.Purse purse = ledger.campaign().purses.get(sect.toString());
        if (purse == null) {
            ledger.campaign().purses.put(sect.toString(), chest);
        } else {
            purse.treasury = Math.max(purse.treasury, 0) + chest.treasury;
            purse.food += chest.food;
        }
        commander.cellX = commander.targetX = cell[0];
        commander.cellZ = commander.targetZ = cell[1];

        // Attackers march on the defender's seat.
        if (attacker) {
            int[] enemy = seat(server, war, war.defender());
            army.order = commander.order = OrderKind.ATTACK;
            army.targetX = commander.targetX = enemy[0];
            army.targetZ = commander.targetZ = enemy[1];
        } else {
            // A realm defender moves to its border facing the attacker.
            int[] band = RealmReach.frontDeploy(server, sect.toString(),
                    war.attacker().toString());
            // A defender without a realm band keeps holding at its start.
            if (band != null) {
                army.order = commander.order = OrderKind.MOVE;
                army.targetX = commander.targetX = WarSurface.cellOf(band[0]);
                army.targetZ = commander.targetZ = WarSurface.cellOf(band[1]);
            }
        }
        // Both units share the muster point and remember the cell they mustered from.
        MusterPoint gate = WarMuster.find(server, sect.toString(), cell,
                enemyCell(server, war, sect));
        if (gate != null) {
            for (Unit u : new Unit[]{army, commander}) {
                u.muster = gate;
                u.musterCellX = u.cellX;
                u.musterCellZ = u.cellZ;
            }
        }
        ledger.campaign().units.add(army);
        ledger.campaign().units.add(commander);
    }

    /** The other side's seat cell. */
    private static int[] enemyCell(MinecraftServer server, WarState.War war,
                                   Identifier sect) {
        // warSeats holds the attacker's seat at index 0 and the defender's at 1.
        return WarTheatre.warSeats(server, war)[
                sect.equals(war.attacker()) ? 1 : 0];
    }

    public static void ensureForTest(MinecraftServer server) {
        ensure(server);
    }

    public static MusterPoint musterOf(Unit unit) {
        return unit.muster;
    }

    public static void musterForTest(MinecraftServer server, String warId, String sect,
                                     MusterPoint muster) {
        ensure(server);
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (unit.warId.equals(warId) && unit.sect.equals(sect)) {
                unit.muster = muster;
                unit.musterCellX = unit.cellX;
                unit.musterCellZ = unit.cellZ;
                unit.march = 0;
                unit.route = null;
                unit.column = null;
                unit.contact = 0;
            }
        }
    }

    /** Find a unit by war, side and kind, if it exists yet. */
    static Unit find(WarLedger ledger, String warId, String sect, boolean commander) {
        // The first match in list order; null when none.
        for (Unit unit : ledger.campaign().units) {
            if (unit.warId.equals(warId) && unit.sect.equals(sect)
                    && unit.commander == commander) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Where a side's units start: its seat, else a realm muster cell, else
     * two cells off the enemy's seat, else the reserve cell.
     */
    private static int[] seat(MinecraftServer server, WarState.War war, Identifier sect) {
        int[][] pair = WarTheatre.warSeats(server, war);
        int mine = sect.equals(war.attacker()) ? 0 : 1;
        // A copy of the seat, so callers can change it freely.
        if (pair[mine] != null) {
            return pair[mine].clone();
        }
        int[] realm = RealmMuster.cell(server, sect.toString(), pair[1 - mine]);
        if (realm != null) {
            return realm;
        }
        if (pair[1 - mine] != null) {
            // Two cells off the enemy seat: attackers west of it, defenders east, e.g. enemy (5,
            // 5) gives (3, 5) for an attacker.
            return new int[]{pair[1 - mine][0] + (mine == 0 ? -2 : 2), pair[1 - mine][1]};
        }
        return new int[]{RESERVE_CELL, RESERVE_CELL};
    }

    /** The lowest y, up to two blocks above {@code y}, where the entity fits. */
    private static int clearStand(ServerLevel level, EntityType<?> type, double x, int y, double z) {
        // Tries y, y + 1 and y + 2 for a collision-free box; falls back to y.
        for (int up = 0; up <= 2; up++) {
            if (level.noCollision(type.getDimensions().makeBoundingBox(x, y + up, z))) {
                return y + up;
            }
        }
        return y;
    }

    /** The block at the centre of a war cell. */
    static BlockPos center(WarLedger ledger, int cellX, int cellZ, int y) {
        // A cell spans four chunks; its centre is the middle block of its third chunk: cell 1 →
        // chunk 6 → block 104.
        int cx = cellX * 4 + 2;
        int cz = cellZ * 4 + 2;
        return new BlockPos(cx * 16 + 8, y, cz * 16 + 8);
    }

    public static BlockPos cellCenter(MinecraftServer server, int cellX, int cellZ, int y) {
        return center(WarLedger.get(server), cellX, cellZ, y);
    }

    /** Where bodies walk: the assault point, else the target cell's centre. */
    static BlockPos goal(WarLedger ledger, Unit unit, int y) {
        if (unit.assault != null) {
            return unit.assault;
        }
        return center(ledger, unit.targetX, unit.targetZ, y);
    }

    /** Send atlas samples and visible tokens to every watcher, then the intel. */
    private static void publish(MinecraftServer server, boolean full) {
        WarLedger ledger = WarLedger.get(server);
        // Nothing is built when nobody watches.
        if (ledger.subscribers().isEmpty()) {
            return;
        }
        // A full send covers the whole wide area; otherwise up to 64 changed samples are drained.
        List<WarAtlas.Sample> samples = full
                ? ledger.atlas().in(ledger.atlas().wide(ledger.state()))
                : ledger.atlas().drainDirty(64);
        for (UUID id : ledger.subscribers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            // Each viewer gets only the tokens visible to their side.
            List<WarToken> tokens = visible(server, player);
            // At least one packet, then batches of 256 samples.
            for (int from = 0; from == 0 || from < samples.size(); from += 256) {
                // 600 samples go out as 0–255, 256–511 and 512–599; only the first packet of a
                // full send is flagged full, and an empty list still sends one packet with the
                // tokens.
                List<WarAtlas.Sample> part = samples.subList(from, Math.min(samples.size(), from + 256));
                Broadcast.send(player, new WarMapSync(full && from == 0, ledger.atlas().revision(),
                        WarSurface.cellOf(player.getBlockX()), WarSurface.cellOf(player.getBlockZ()), tokens, List.copyOf(part)));
            }
        }
        publishIntel(server);
    }

    /** What each viewer was last sent. */
    private static final Map<UUID, WarIntelSync> INTEL_SENT = new HashMap<>();
    /** When each viewer was last sent intel. */
    private static final Map<UUID, Long> INTEL_AT = new HashMap<>();
    /** Viewers waiting out the gap before their next send. */
    private static final Set<UUID> INTEL_PENDING = new HashSet<>();

    /** Send changed intel to each watcher, at most once per {@link #INTEL_GAP} ticks. */
    public static void publishIntel(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        // Clears the dirty flag up front; the flag only serves to wake this method.
        ledger.consumeIntelDirty();
        // State for viewers who stopped watching is pruned.
        INTEL_SENT.keySet().retainAll(ledger.subscribers());
        INTEL_AT.keySet().retainAll(ledger.subscribers());
        INTEL_PENDING.retainAll(ledger.subscribers());
        if (ledger.subscribers().isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        for (UUID id : List.copyOf(ledger.subscribers())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            Long at = INTEL_AT.get(id);
            // Within INTEL_GAP of the last send the viewer is queued instead; a last send time in
            // the future is ignored.
            if (at != null && now - at < INTEL_GAP && now >= at) {
                INTEL_PENDING.add(id);
                continue;
            }
            INTEL_PENDING.remove(id);
            WarIntelSync intel = WarIntel.build(server, player);
            // Unchanged intel is not resent and does not restart the gap.
            if (intel.equals(INTEL_SENT.get(id))) {
                continue;
            }
            Broadcast.send(player, intel);
            INTEL_SENT.put(id, intel);
            INTEL_AT.put(id, now);
        }
    }

    /** Start a player watching; a full snapshot now, deltas after. */
    public static void watch(MinecraftServer server, ServerPlayer player) {
        WarLedger ledger = WarLedger.get(server);
        ledger.subscribers().add(player.getUUID());
        // Forgetting the last send makes the next intel go out at once.
        INTEL_SENT.remove(player.getUUID());
        INTEL_AT.remove(player.getUUID());
        ledger.rememberName(player.getStringUUID(), player.getName().getString());
        ensure(server);
        publish(server, true);
    }

    public static void unwatch(MinecraftServer server, ServerPlayer player) {
        WarLedger.get(server).subscribers().remove(player.getUUID());
    }

    /**
     * The tokens a player may see: own units always, others only where the
     * side can see; an admin sees all.
     */
    public static List<WarToken> visible(MinecraftServer server, ServerPlayer player) {
        ensure(server);
        WarLedger ledger = WarLedger.get(server);
        boolean all = WarTableAccess.admin(player);
        String sect = viewerSect(player);
        List<WarToken> out = new ArrayList<>();
        for (Unit unit : ledger.campaign().units) {
            if (unit.troops() <= 0) {
                continue;
            }
            // Own units always, others where revealed; only admins and the owning side see orders.
            if (all || unit.sect.equals(sect) || revealed(ledger, sect, unit.cellX, unit.cellZ)) {
                out.add(token(ledger, unit, all || unit.sect.equals(sect)));
            }
        }
        return List.copyOf(out);
    }

    /** Put every unit of a side on one cell, holding. */
    public static void station(MinecraftServer server, String sect, int x, int z) {
        ensure(server);
        // Every unit of the side in any war, commanders included, is placed and set to hold.
        for (Unit unit : WarLedger.get(server).campaign().units) {
            if (!unit.sect.equals(sect)) {
                continue;
            }
            unit.cellX = x;
            unit.cellZ = z;
            unit.targetX = x;
            unit.targetZ = z;
            unit.order = OrderKind.HOLD;
        }
    }

    public static List<WarToken> visibleIn(MinecraftServer server, ServerPlayer player, int minX, int minZ, int maxX,
            int maxZ, int cap) {
        // Without alsoSeen, only the side's own sight counts.
        return visibleIn(server, player, minX, minZ, maxX, maxZ, cap, (x, z) -> false);
    }

    /** Visible tokens inside a cell window, up to {@code cap}; {@code alsoSeen} adds seen cells. */
    public static List<WarToken> visibleIn(MinecraftServer server, ServerPlayer player, int minX, int minZ, int maxX,
            int maxZ, int cap, BiPredicate<Integer, Integer> alsoSeen) {
        WarLedger ledger = WarLedger.get(server);
        boolean all = WarTableAccess.admin(player);
        String sect = viewerSect(player);
        List<WarToken> out = new ArrayList<>();
        for (Unit unit : ledger.campaign().units) {
            if (out.size() >= cap) {
                break;
            }
            // Skipped: empty units, cells outside the half-open window [min, max), and for
            // non-admins foreign units whose cell is neither revealed nor seen by alsoSeen.
            if (unit.troops() <= 0 || unit.cellX < minX || unit.cellX >= maxX || unit.cellZ < minZ || unit.cellZ >= maxZ
                    || !all && !unit.sect.equals(sect) && !revealed(ledger, sect, unit.cellX, unit.cellZ)
                    && !alsoSeen.test(unit.cellX, unit.cellZ)) {
                continue;
            }
            out.add(token(ledger, unit, all || unit.sect.equals(sect)));
        }
        return List.copyOf(out);
    }

    /** The war side a player sees for: their sect's side, else their enlistment, else empty. */
    static String viewerSect(ServerPlayer player) {
        // The sect's war side first; without a sect, the player's enlistment; else empty.
        Identifier sect = MurimAttachments.get(player).sect().orElse(null);
        if (sect != null) {
            return WarSides.side(WarLedger.get(player.level().getServer()).state(), sect).toString();
        }
        return WarLedger.get(player.level().getServer()).state()
                .enlistment(player.getStringUUID())
                .map(Identifier::toString).orElse("");
    }

    public static boolean revealedTo(MinecraftServer server, String side, int x, int z) {
        return revealed(WarLedger.get(server), side, x, z);
    }

    static boolean revealed(WarLedger ledger, String sect, int x, int z) {
        return revealed(ledger.campaign().units, ledger.state(), sect, x, z, ledger.campaign().spies);
    }

    /** Seen by own troops, own fronts, or own spies. */
    static boolean revealed(List<Unit> units, WarState state, String sect, int x, int z,
            List<WarSpies.Spy> spies) {
        // Spies reveal only for a non-empty side.
        return revealed(units, state, sect, x, z)
                || !sect.isEmpty() && WarSpies.reveals(spies, sect, x, z);
    }

    /** Seen by own troops in the cell or an own front on it. */
    static boolean revealed(List<Unit> units, WarState state, String sect, int x, int z) {
        // An empty side sees nothing.
        if (sect.isEmpty()) {
            return false;
        }
        for (Unit unit : units) {
            if (unit.sect.equals(sect) && unit.cellX == x && unit.cellZ == z && unit.troops() > 0) {
                return true;
            }
        }
        for (WarState.Front front : state.fronts()) {
            if (front.x() == x && front.z() == z && front.owner().toString().equals(sect)) {
                return true;
            }
        }
        return false;
    }

    private static int tokenHash(WarLedger ledger) {
        // A 31-based hash over cells and troops in list order; it changes when a unit moves or
        // gains or loses troops.
        int hash = 1;
        for (Unit unit : ledger.campaign().units) {
            hash = 31 * hash + unit.cellX;
            hash = 31 * hash + unit.cellZ * 17;
            hash = 31 * hash + unit.troops();
        }
        return hash;
    }

    private static OrderKind order(String kind) {
        // Unknown names fall back to HOLD.
        OrderKind order = OrderKind.of(kind);
        return order == null ? OrderKind.HOLD : order;
    }

/**
 * An order's kind, serialized by its lowercase name.
 *
 * <p>MOVE, ATTACK and REINFORCE need a target cell; HOLD and RETREAT do not.
 */
public enum OrderKind {
    /**
     * Constant order matters: planKind stores an OrderKind ordinal that plan() reads back.
     */
    MOVE,
    ATTACK,
    HOLD,
    RETREAT,
    REINFORCE;

    /** Lowercase wire name, parsed back by {@link #of(String)}. */
    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Whether the order needs a target cell. */
    public boolean needsCell() {
        return this == MOVE || this == ATTACK || this == REINFORCE;
    }

    /** Parse a wire name; null when unknown. */
    public static OrderKind of(String id) {
        if (id == null) {
            return null;
        }
        for (OrderKind kind : values()) {
            if (kind.id().equals(id)) {
                return kind;
            }
        }
        return null;
    }
}

    /** The answer to an order: ok, a translation key and its args. */
    public record OrderAnswer(boolean ok, String key, List<Object> args) {

        /** The answer as text: its translation key and arguments. */
        public String message() {
            return net.minecraft.network.chat.Component.translatable(key, args.toArray()).getString();
        }

        /**
         * Arguments go into List.of, so a null argument throws.
         */
        static OrderAnswer no(String key, Object... args) {
            return new OrderAnswer(false, key, List.of(args));
        }

        static OrderAnswer yes(String key, Object... args) {
            return new OrderAnswer(true, key, List.of(args));
        }
    }

    /** Give the route planner a road graph to use in tests. */
    public static void routeGraphForTest(RoadGraphView view) {
        WarRoutes.viewForTest(view);
    }

    /** Plan a route between two block positions. */
    public static CompletableFuture<Optional<Route>> planRealmRoute(ServerLevel level, double sx, double sz, double gx, double gz) {
        return WarRoutes.plan(level, sx, sz, gx, gz);
    }

    /** One army or commander of one side in one war. */
    public static final class Unit implements OffscreenActor {
        /**
         * Identity of the unit: war, side and army-or-commander are fixed at construction.
         */
        final String warId;
        final String sect;
        final boolean commander;
        /**
         * Soldiers not embodied; troops() adds the bodies in spawned.
         */
        int pool;
        int morale = 80;
        int supply = 80;
        int cellX;
        int cellZ;
        OrderKind order = OrderKind.HOLD;
        int targetX;
        int targetZ;
        int casualties;
        int kills;
        /**
         * Ids of bodies standing in the world; folding and death remove them.
         */
        final List<UUID> spawned = new ArrayList<>();
        boolean present;
        transient boolean watched;
        transient int skirmishSeconds;
        transient int skirmishLost;
        transient String skirmishFoe = "";
        transient boolean skirmishHeld;
        /**
         * Pooled soldiers per type; embodied ones are tracked in bodyType instead.
         */
        final int[] types = new int[UnitType.COUNT];
        final int[] lost = new int[UnitType.COUNT];
        final Map<UUID, Integer> bodyType = new HashMap<>();
        /**
         * Wounds per type in thousandths of a soldier's health; foldBody caps them at 600 per
         * soldier.
         */
        final int[] wounds = new int[UnitType.COUNT];
        int fatigue;
        /**
         * Blocks advanced along the heading from the cell centre, 0–63, used only without a route.
         */
        int march;
        ArmyRoute route;
        /**
         * Target last asked of the route planner; MIN_VALUE means not asked.
         */
        int askedX = Integer.MIN_VALUE;
        int askedZ = Integer.MIN_VALUE;
        /**
         * Bumped on every request or repair; columns compare it with their route's revision.
         */
        int routeRevision;
        transient BlockedEdges blocked = new BlockedEdges();
        transient int stalled;
        /**
         * Far below zero so now − repairAt exceeds the cooldown on the first stall without
         * overflowing.
         */
        transient long repairAt = -4611686018427387904L;
        transient RouteCost profileChoice;
        transient MusterPoint muster;
        transient int musterCellX;
        transient int musterCellZ;
        int dwell;
        int momentum;
        int contact;
        int lossRem;
        int attrRem;
        int establishment;
        int raised;
        int deserted;
        boolean routed;
        boolean cut;
        long exLosses;
        long exSupply;
        long exDebt;
        long exCommander;
        long exRout;
        WarCommander leader = WarCommander.NONE;
        int vacancy;
        int fallen;
        String lastFallen = "";
        String terrain = "plains";
        int lastLost;
        int lastKilled;
        int battleLost;
        /**
         * −1 until an order is recorded.
         */
        int orderRank = -1;
        int orderMinute;
        int playerMinute = NO_PLAYER_ORDER;
        boolean direct;
        /**
         * −1 means no plan; otherwise an OrderKind ordinal.
         */
        int planKind = -1;
        int planX;
        int planZ;
        transient FieldCommand.Formation formation = FieldCommand.Formation.LINE;
        transient FieldCommand.Stance stance = FieldCommand.Stance.FOLLOW;
        transient int dugIn;
        transient int fortX = Integer.MIN_VALUE;
        transient int fortZ;
        transient boolean holdFire;
        transient boolean brokeOff;
        transient String fieldWhy = "";
        transient String orderBy = "";
        transient boolean orderReleased;
        /**
         * Horses and arrows start at −1; code adding to them clamps to 0 first.
         */
        int horses = -1;
        int arrows = -1;
        /**
         * Game tick before which no top-up spawn happens.
         */
        long topUpAt;
        transient boolean mass;
        transient BlockPos assault;
        transient Unit massFoe;
        transient double massAcc;
        transient int massLoss;
        transient Object massUnit;
        /**
         * Key of the realm standing army this unit is; empty for war armies.
         */
        String realmArmy = "";
        transient int[] realmSeen;
        transient int realmMoraleSeen = -1;
        transient double realmGear = 1.0;
        transient boolean realmPlaced;
        transient boolean realmFought;
        transient int realmX;
        transient int realmZ;
        transient Detachment column;

        public String realmArmy() {
            // Commanders never report a realm army.
            return commander ? "" : realmArmy;
        }

        /** Whether this is a realm's standing army. */
        boolean standing() {
            return !commander && !realmArmy.isEmpty();
        }

        Detachment massRoad() {
            // The column on the live route, created fresh when none exists; without a live route
            // the column is dropped.
            ArmyRoute r = liveRoute();
            if (r == null) {
                column = null;
                return null;
            }
            return WarCampaign.columnFor(this, r, column == null);
        }

        public boolean deployed() {
            // Mass units report phase 1 or above as deployed, phase 2 or above as released.
            if (massUnit instanceof MassBattle.MUnit mu) {
                return mu.phase >= 1;
            }
            Detachment c = column;
            return c != null && c.deployed();
        }

        public boolean released() {
            if (massUnit instanceof MassBattle.MUnit mu) {
                return mu.phase >= 2;
            }
            Detachment c = column;
            return c != null && c.released();
        }

        public boolean isMass() {
            return mass;
        }

        public boolean massContact() {
            return massFoe != null;
        }

        /** The muster point, cleared once the unit has moved off its muster cell. */
        MusterPoint mustering() {
            // Calling this drops the muster once the unit has left its muster cell or started
            // marching, so it is not a pure getter.
            if (muster != null && (cellX != musterCellX || cellZ != musterCellZ || march != 0)) {
                muster = null;
            }
            return muster;
        }

        public MusterPoint muster() {
            return mustering();
        }

        public ArmyRoute route() {
            return liveRoute();
        }

        /** Minutes left on the route, or -1 with none. */
        public double routeEta() {
            ArmyRoute r = liveRoute();
            // ETA from the same pace routes are requested with, basePace × 32.
            return r == null ? -1.0 : r.etaMinutes(WarSim.basePace(this) * 32.0);
        }

        /** The route, only while it is valid and leads to the current target. */
        ArmyRoute liveRoute() {
            ArmyRoute r = route;
            // A hold, a goal other than the current target or an invalid route yields null, even
            // though the field keeps the route.
            return r != null && order != OrderKind.HOLD && r.goalX() == targetX && r.goalZ() == targetZ && r.valid() ? r
                    : null;
        }

        Unit(String warId, String sect, boolean commander) {
            this.warId = warId;
            this.sect = sect;
            this.commander = commander;
        }

        public int troops() {
            return pool + spawned.size();
        }

        public String sect() {
            return sect;
        }

        public boolean commander() {
            return commander;
        }

        public int cellX() {
            return cellX;
        }

        public int cellZ() {
            return cellZ;
        }

        public int march() {
            return march;
        }

        /** Convert {@code n} troops to a kind, infantry first. */
        public void forceKind(UnitType kind, int n) {
            // Takes from infantry first, then from the lowest other type with troops; a unit with
            // only 3 infantry and 2 archers given forceKind(CAVALRY, 4) moves 3 infantry and 1
            // archer. Stops early when nothing is left to convert.
            for (int k = 0; k < n; k++) {
                int from = types[UnitType.INFANTRY.ordinal()] > 0 ? UnitType.INFANTRY.ordinal() : -1;
                for (int t = 0; from < 0 && t < UnitType.COUNT; t++) {
                    if (t != kind.ordinal() && types[t] > 0) {
                        from = t;
                    }
                }
                if (from < 0) {
                    return;
                }
                types[from]--;
                types[kind.ordinal()]++;
            }
        }

        public int horses() {
            return horses;
        }

        public int arrows() {
            return arrows;
        }

        public int[] wounds() {
            return wounds.clone();
        }

        public int pool() {
            return pool;
        }

        public int casualties() {
            return casualties;
        }

        @Override
        public String actorId() {
            // E.g. "war:w1:a:b:army" for side "a:b" in war "w1".
            return "war:" + warId + ":" + sect + (commander ? ":commander" : ":army");
        }

        @Override
        public Collection<UUID> bodies() {
            // Returns the live list, not a copy.
            return spawned;
        }

        public List<UUID> spawned() {
            return List.copyOf(spawned);
        }

        public String columnReport(long tick) {
            if (massUnit instanceof MassBattle.MUnit mu) {
                return String.format(Locale.ROOT,
                        "mass phase=%d deploy_age=%d foe_d=%.1f anchor=%.1f,%.1f heading=%.2f,%.2f",
                        mu.phase, mu.phase >= 1 ? tick - mu.deployAt : -1L,
                        mu.nd == Double.MAX_VALUE ? -1.0 : mu.nd, mu.ax, mu.az, mu.hx, mu.hz);
            }
            return column == null ? "no column" : column.describe(tick);
        }

        public double[] deployFacing(long tick) {
            // Mass units answer seven values, columns three; null before deployment.
            if (massUnit instanceof MassBattle.MUnit mu) {
                return mu.phase >= 1 ? new double[]{mu.hx, mu.hz, tick - mu.deployAt, mu.ax, mu.az, mu.nx, mu.nz} : null;
            }
            Detachment c = column;
            if (c != null && c.deployed()) {
                double[] f = c.facing();
                return new double[]{f[0], f[1], c.deployAge(tick)};
            }
            return null;
        }

        public double[] lineSlot(ServerLevel level, UUID id) {
            if (massUnit instanceof MassBattle.MUnit) {
                return MassBattle.lineSlot(level, this, id);
            }
            Detachment c = column;
            int i = spawned.indexOf(id);
            if (c != null && c.deployed() && i >= 0) {
                ColumnLayout.Slot slot = c.slot(i);
                return new double[]{slot.x(), slot.z()};
            }
            return null;
        }

        public String warId() {
            return warId;
        }

        public int morale() {
            return morale;
        }

        public int supply() {
            return supply;
        }

        public OrderKind order() {
            return order;
        }

        public int targetX() {
            return targetX;
        }

        public int targetZ() {
            return targetZ;
        }

        public int kills() {
            return kills;
        }

        public int living() {
            return spawned.size();
        }

        public boolean present() {
            return present;
        }

        public int[] skirmish() {
            return new int[]{skirmishSeconds, skirmishLost, skirmishHeld ? 1 : 0};
        }

        /** Troops by type, pooled and embodied together. */
        public int[] totals() {
            // Copies the pooled split and adds one per body by its type, untyped bodies as elite
            // or infantry.
            int[] out = types.clone();
            for (UUID id : spawned) {
                Integer t = bodyType.get(id);
                out[t == null ? commander ? UnitType.ELITES.ordinal() : UnitType.INFANTRY.ordinal() : t]++;
            }
            return out;
        }

        public int[] lost() {
            return lost.clone();
        }

        public int fatigue() {
            return fatigue;
        }

        public boolean routed() {
            return routed;
        }

        public boolean cut() {
            return cut;
        }

        public int establishment() {
            return establishment;
        }

        public int raised() {
            return raised;
        }

        public int deserted() {
            return deserted;
        }

        public int momentum() {
            return momentum;
        }

        public WarCommander leader() {
            return leader;
        }

        public int vacancy() {
            return vacancy;
        }

        public int fallen() {
            return fallen;
        }

        public String lastFallen() {
            return lastFallen;
        }

        public String terrain() {
            return terrain;
        }

        public int lastLost() {
            return lastLost;
        }

        public int lastKilled() {
            return lastKilled;
        }

        public int contact() {
            return contact;
        }

        public boolean direct() {
            return direct;
        }

        public FieldCommand.Formation formation() {
            return formation;
        }

        public FieldCommand.Stance stance() {
            return stance;
        }

        public int dugIn() {
            return dugIn;
        }

        public boolean holdFire() {
            return holdFire;
        }

        public String fieldWhy() {
            return fieldWhy;
        }

        public OrderKind plan() {
            // Out-of-range plan ordinals read as no plan.
            return planKind >= 0 && planKind < OrderKind.values().length ? OrderKind.values()[planKind] : null;
        }

        /** The type carrying the most attack weight; commanders are elites. */
        public UnitType main() {
            if (commander) {
                return UnitType.ELITES;
            }
            int[] t = totals();
            UnitType best = UnitType.INFANTRY;
            double weight = -1.0;
            for (UnitType type : UnitType.values()) {
                // Weight is soldiers × attack × quality of the type's realm; a later type must
                // beat the best by more than 1e-9, so ties keep the earlier type.
                double w = t[type.ordinal()] * type.attack * UnitType.quality(type.realm);
                if (w > weight + 1e-09) {
                    weight = w;
                    best = type;
                }
            }
            return best;
        }
    }

    /** The simulation state of a unit, saved beside its basic fields. */
    public record SimData(List<Integer> types, List<Integer> lost, List<Integer> bodies, List<Integer> numbers,
            List<Long> exhaustion, WarCommander leader, String lastFallen, String terrain, List<Integer> wounds,
            String realm) {
        public static final SimData EMPTY = new SimData(List.of(), List.of(), List.of(), List.of(), List.of(),
                WarCommander.NONE, "", "plains", List.of(), "");
        /**
         * Every field is optional with a default, so saves lacking any of them still decode.
         */
        public static final Codec<SimData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.listOf().optionalFieldOf("types", List.of()).forGetter(SimData::types),
                Codec.INT.listOf().optionalFieldOf("lost", List.of()).forGetter(SimData::lost),
                Codec.INT.listOf().optionalFieldOf("bodies", List.of()).forGetter(SimData::bodies),
                Codec.INT.listOf().optionalFieldOf("n", List.of()).forGetter(SimData::numbers),
                Codec.LONG.listOf().optionalFieldOf("ex", List.of()).forGetter(SimData::exhaustion),
                WarCommander.CODEC.optionalFieldOf("leader", WarCommander.NONE).forGetter(SimData::leader),
                Codec.STRING.optionalFieldOf("last_fallen", "").forGetter(SimData::lastFallen),
                Codec.STRING.optionalFieldOf("terrain", "plains").forGetter(SimData::terrain),
                Codec.INT.listOf().optionalFieldOf("wounds", List.of()).forGetter(SimData::wounds),
                Codec.STRING.optionalFieldOf("realm", "").forGetter(SimData::realm)).apply(i, SimData::new));

        static SimData of(Unit u) {
            // Body types are saved in spawned order, untyped ones as elite or 0.
            List<Integer> bodies = new ArrayList<>();
            for (UUID id : u.spawned) {
                bodies.add(u.bodyType.getOrDefault(id, u.commander ? UnitType.ELITES.ordinal() : 0));
            }
            // The numbers list is positional and into() reads the same indices, so new values must
            // be appended at the end.
            return new SimData(ints(u.types), ints(u.lost), bodies,
                    List.of(u.fatigue, u.march, u.dwell, u.momentum, u.contact, u.lossRem, u.attrRem,
                            u.establishment, u.raised, u.deserted, u.routed ? 1 : 0, u.cut ? 1 : 0, u.vacancy,
                            u.fallen, u.lastLost, u.lastKilled, u.battleLost, u.orderRank, u.orderMinute,
                            u.horses, u.arrows, u.playerMinute, u.direct ? 1 : 0, u.planKind, u.planX, u.planZ),
                    List.of(u.exLosses, u.exSupply, u.exDebt, u.exCommander, u.exRout), u.leader, u.lastFallen,
                    u.terrain, ints(u.wounds), u.realmArmy);
        }

        void into(Unit u) {
            // Lists shorter than UnitType.COUNT leave the remaining types at zero; saved wounds
            // below zero load as 0.
            for (int k = 0; k < Math.min(UnitType.COUNT, types.size()); k++) {
                u.types[k] = types.get(k);
            }
            for (int k = 0; k < Math.min(UnitType.COUNT, lost.size()); k++) {
                u.lost[k] = lost.get(k);
            }
            for (int k = 0; k < Math.min(UnitType.COUNT, wounds.size()); k++) {
                u.wounds[k] = Math.max(0, wounds.get(k));
            }
            // Body types pair with spawned ids by index and are clamped to a valid type.
            for (int k = 0; k < Math.min(u.spawned.size(), bodies.size()); k++) {
                u.bodyType.put(u.spawned.get(k), Math.max(0, Math.min(UnitType.COUNT - 1, bodies.get(k))));
            }
            // Slots missing from the saved list keep the unit's defaults.
            int[] n = new int[26];
            // Defaults: slots 17 orderRank, 19 horses, 20 arrows and 23 planKind are −1, slot 21
            // playerMinute is NO_PLAYER_ORDER.
            n[17] = -1;
            n[23] = -1;
            n[19] = -1;
            n[20] = -1;
            n[21] = Integer.MIN_VALUE;
            for (int k = 0; k < Math.min(n.length, numbers.size()); k++) {
                n[k] = numbers.get(k);
            }
            u.fatigue = n[0];
            u.march = n[1];
            u.dwell = n[2];
            u.momentum = n[3];
            u.contact = n[4];
            u.lossRem = n[5];
            u.attrRem = n[6];
            u.establishment = n[7];
            u.raised = n[8];
            u.deserted = n[9];
            u.routed = n[10] != 0;
            u.cut = n[11] != 0;
            u.vacancy = n[12];
            u.fallen = n[13];
            u.lastLost = n[14];
            u.lastKilled = n[15];
            u.battleLost = n[16];
            u.orderRank = n[17];
            u.orderMinute = n[18];
            u.horses = n[19];
            u.arrows = n[20];
            u.playerMinute = n[21];
            u.direct = n[22] != 0;
            u.planKind = n[23];
            u.planX = n[24];
            u.planZ = n[25];
            long[] e = new long[5];
            for (int k = 0; k < Math.min(e.length, exhaustion.size()); k++) {
                e[k] = exhaustion.get(k);
            }
            u.exLosses = e[0];
            u.exSupply = e[1];
            u.exDebt = e[2];
            u.exCommander = e[3];
            u.exRout = e[4];
            u.leader = leader;
            u.lastFallen = lastFallen;
            u.terrain = terrain;
            u.realmArmy = realm;
        }

        private static List<Integer> ints(int[] values) {
            List<Integer> out = new ArrayList<>(values.length);
            for (int v : values) {
                out.add(v);
            }
            return out;
        }
    }

    /**
     * A purse as saved; every field defaults when absent.
     */
    public record SavedPurse(long treasury, long food, boolean bankrupt, boolean starving) {
        public static final Codec<SavedPurse> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("treasury", 0L).forGetter(SavedPurse::treasury),
                Codec.LONG.optionalFieldOf("food", 0L).forGetter(SavedPurse::food),
                Codec.BOOL.optionalFieldOf("bankrupt", false).forGetter(SavedPurse::bankrupt),
                Codec.BOOL.optionalFieldOf("starving", false).forGetter(SavedPurse::starving))
                .apply(i, SavedPurse::new));
    }

    /**
     * War, sect, commander, pool and cell are required; the rest default.
     */
    public record SavedUnit(String warId, String sect, boolean commander, int pool, int morale, int supply, int cellX,
            int cellZ, String order, int targetX, int targetZ, int casualties, List<UUID> spawned, int kills,
            SimData sim, Optional<ArmyRoute> route) {
        public static final Codec<SavedUnit> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("war").forGetter(SavedUnit::warId),
                Codec.STRING.fieldOf("sect").forGetter(SavedUnit::sect),
                Codec.BOOL.fieldOf("commander").forGetter(SavedUnit::commander),
                Codec.INT.fieldOf("pool").forGetter(SavedUnit::pool),
                Codec.INT.optionalFieldOf("morale", 80).forGetter(SavedUnit::morale),
                Codec.INT.optionalFieldOf("supply", 80).forGetter(SavedUnit::supply),
                Codec.INT.fieldOf("x").forGetter(SavedUnit::cellX),
                Codec.INT.fieldOf("z").forGetter(SavedUnit::cellZ),
                Codec.STRING.optionalFieldOf("order", "hold").forGetter(SavedUnit::order),
                Codec.INT.optionalFieldOf("tx", 0).forGetter(SavedUnit::targetX),
                Codec.INT.optionalFieldOf("tz", 0).forGetter(SavedUnit::targetZ),
                Codec.INT.optionalFieldOf("casualties", 0).forGetter(SavedUnit::casualties),
                UUIDUtil.CODEC.listOf().optionalFieldOf("spawned", List.of()).forGetter(SavedUnit::spawned),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(SavedUnit::kills),
                SimData.CODEC.optionalFieldOf("sim", SimData.EMPTY).forGetter(SavedUnit::sim),
                ArmyRoute.CODEC.optionalFieldOf("route").forGetter(SavedUnit::route))
                .apply(i, (warId, sect, commander, pool, morale, supply, cellX, cellZ, order, targetX, targetZ,
                        casualties, spawned, kills, sim, route) -> new SavedUnit(warId, sect, commander, pool, morale,
                        supply, cellX, cellZ, order, targetX, targetZ, casualties, spawned, kills, sim, route)));

        public SavedUnit(String warId, String sect, boolean commander, int pool, int morale, int supply, int cellX,
                int cellZ, String order, int targetX, int targetZ, int casualties, List<UUID> spawned, int kills,
                SimData sim) {
            // Units without a route use this form.
            this(warId, sect, commander, pool, morale, supply, cellX, cellZ, order, targetX, targetZ, casualties,
                    spawned, kills, sim, Optional.empty());
        }

        public SavedUnit {
            // The body list is copied so later changes to the unit do not alter a snapshot.
            spawned = List.copyOf(spawned);
        }
    }

    public record SavedWall(int x, int z, int integrity) {
        public static final Codec<SavedWall> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("x").forGetter(SavedWall::x),
                Codec.INT.fieldOf("z").forGetter(SavedWall::z),
                Codec.INT.fieldOf("integrity").forGetter(SavedWall::integrity)).apply(i, SavedWall::new));
    }

    /** The whole campaign as saved. */
    public record Data(List<SavedUnit> units, Map<String, SavedPurse> purses, List<WarOrders.Pending> orders,
            List<SavedWall> walls, List<WarSpies.Saved> spies, List<EnemySightings.Saved> sightings) {
        public static final Data EMPTY = new Data(List.of(), Map.of());
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                SavedUnit.CODEC.listOf().optionalFieldOf("units", List.of()).forGetter(Data::units),
                Codec.unboundedMap(Codec.STRING, SavedPurse.CODEC).optionalFieldOf("purses", Map.of())
                        .forGetter(Data::purses),
                WarOrders.Pending.CODEC.listOf().optionalFieldOf("orders", List.of()).forGetter(Data::orders),
                SavedWall.CODEC.listOf().optionalFieldOf("walls", List.of()).forGetter(Data::walls),
                WarSpies.Saved.CODEC.listOf().optionalFieldOf("spies", List.of()).forGetter(Data::spies),
                EnemySightings.Saved.CODEC.listOf().optionalFieldOf("sightings", List.of()).forGetter(Data::sightings))
                .apply(i, (units, purses, orders, walls, spies, sightings) -> new Data(units, purses, orders, walls,
                        spies, sightings)));

        public Data {
            // All collections are copied, so a snapshot is not changed by later campaign changes.
            units = List.copyOf(units);
            purses = Map.copyOf(purses);
            orders = List.copyOf(orders);
            walls = List.copyOf(walls);
            spies = List.copyOf(spies);
            sightings = List.copyOf(sightings);
        }

        public Data(List<SavedUnit> units, Map<String, SavedPurse> purses) {
            this(units, purses, List.of(), List.of(), List.of(), List.of());
        }
    }

    /** Something that fights war armies on the road outside the campaign's own bodies. */
    public interface RoadWatch {
        /**
         * Road fighters currently on the road in this level.
         */
        List<Watched> watched(ServerLevel level);

        /**
         * Whether a body belongs to this watch's fighters.
         */
        boolean member(MinecraftServer server, Entity body);
    }

    /**
     * Live unit list; snapshot() and load() convert it to and from saved form.
     */
    private final List<Unit> units = new ArrayList<>();

    /**
     * Gives package code the live list, not a copy like units().
     */
    List<Unit> live() {
        return units;
    }

    Map<String, WarSim.Purse> livePurses() {
        return purses;
    }

    /**
     * Sorted by side id, so iteration order is stable.
     */
    private final Map<String, WarSim.Purse> purses = new TreeMap<>();
    /** Bodies by id, for bodies the level no longer returns. */
    private final Map<UUID, Entity> bodies = new HashMap<>();
    private final List<WarOrders.Pending> orders = new ArrayList<>();
    /** Wall integrity per cell key, in thousandths of a percent. */
    final Map<Long, Integer> walls = new TreeMap<>();
    final List<WarSpies.Spy> spies = new ArrayList<>();
    final EnemySightings sightings = new EnemySightings();
    private int lastTokenHash;
}
