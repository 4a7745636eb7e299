package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.war.battle.Agent;
import com.syrobex.murimcraft.war.battle.BattleGrid;
import com.syrobex.murimcraft.war.battle.FlowField;
import com.syrobex.murimcraft.war.mass.Chain;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.LocalOrder;
import com.syrobex.murimcraft.war.mass.MassGovernor;
import com.syrobex.murimcraft.war.mass.MassNet;
import com.syrobex.murimcraft.war.mass.MassTiers;
import com.syrobex.murimcraft.war.mass.SquadAction;
import com.syrobex.murimcraft.war.mass.SquadLayout;
import com.syrobex.murimcraft.war.mass.WarPuppet;
import com.syrobex.murimcraft.war.route.Detachment;
import com.syrobex.murimcraft.war.route.Pt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Mass battles: units fought as formed blocks with a shared brain, whose squads are embodied as
 * puppets only where the distance tiering allows it.
 */
public final class MassBattle {
    static final double RADIUS = 10.0D;
    static final double STEP = 0.2D;
    static final double CATCH = 0.4D;
    private static int netSeq;
    private static long lastTick;
    /** Pace multiplier of a unit falling back under a retreat order. */
    static final double REAR_GUARD_PACE = 0.55D;

    private MassBattle() {
    }

    /** One squad of a troop type and the puppet bodies embodying it. */
    static final class Squad {
        final int type;
        final int j;
        final List<UUID> bodies = new ArrayList<>();
        long since;
        boolean active;
        /** Near-bracket tick carried between tier passes, {@link Long#MIN_VALUE} when unset. */
        long nearAt = Long.MIN_VALUE;

        Squad(int type, int j) {
            this.type = type;
            this.j = j;
        }
    }

    /** A mass unit's runtime brain, hung off {@link WarCampaign.Unit#massUnit}. */
    static final class MUnit {
        /** Anchor of the block, metres. */
        double ax;
        double az;
        /** Unit heading, a unit vector. Defaults to +z until movement turns it. */
        double hx = 0.0D;
        double hz = 1.0D;
        boolean init;
        boolean contact;
        double ex;
        double ez;
        /** Goal block centre, refreshed every second. */
        double gx;
        double gz;
        /** Distance to the contacted foe, {@link Double#MAX_VALUE} when not in contact. */
        double foeD;
        /** 0 marching, 1 deploying, 2 deployed. */
        int phase;
        long deployAt;
        /** Last seated fraction and whether it was still rising, so deployment ends once dressing stalls. */
        double dressSit = -1.0D;
        boolean dressRising;
        /** Distance to and position of the nearest enemy unit from the last contact scan. */
        double nd = Double.MAX_VALUE;
        double nx;
        double nz;
        /** {@link #contact} at the previous scan, for hysteresis. */
        boolean was;
        /** Squads by key. */
        final Map<Integer, Squad> squads = new HashMap<>();
        /** Squad keys the tiering allows to be embodied, refreshed by {@link #tiers}. */
        final Set<Integer> allowed = new HashSet<>();
        /** Headcount per troop type, refreshed from the ledger. */
        final int[] count = new int[UnitType.COUNT];
        /** Bodies to their index in the unit's spawned list. */
        final Map<UUID, Integer> idx = new HashMap<>();
        /** Walking speed of the unit. */
        double speed = 0.0D;
        /** Network id of the unit. */
        final int net = MassBattle.nextNet();
        /** Previous anchor and column position, and the per-tick displacement derived from them. */
        double pax = Double.NaN;
        double paz;
        double ps;
        double vx;
        double vz;
        double ds;
        final Map<Integer, Float> hurt = new HashMap<>();
        final Map<Integer, double[]> displace = new HashMap<>();
        final Map<Integer, Long> burning = new HashMap<>();
        double moraleAcc;
        int[] realms;
        Optional<ElementTable.Element> element;
        /** Current squad action. */
        int action = 0;
        /** Tick {@link #action} last changed. */
        long actionAt;
        /** Tick contact began (-1 while out of contact) and the action held at that moment. */
        long contactAt = -1L;
        int contactAction = -1;
        /** Nearest enemy unit from the last contact scan. */
        WarCampaign.Unit nearest;
        /** Last known position of the nearest enemy, NaN until one is seen. */
        double fx = Double.NaN;
        double fz;
        /** Whether the archers loose this tick, read by {@link #volleys}. */
        boolean shooting;
        /** Fractional volley kills carried between volleys. */
        double volleyAcc;
        final MassOfficers.Field field = new MassOfficers.Field();
        /** Agents by squad key. */
        final TreeMap<Integer, List<Agent>> troop = new TreeMap<>();
        final Map<UUID, Agent> byBody = new HashMap<>();
        int agentSeq;
        int troopSig;
        double groundY = Double.NaN;
        FlowField flow;
        WarCampaign.Unit flowFoe;
        List<double[]> route;
        int routeAt;
        long routeTick;
        double routeGx = Double.NaN;
        double routeGz;
    }

    /** Cycling per-unit network id in 1..65535. */
    private static synchronized int nextNet() {
        // Ids cycle through 1..65535 and never yield 0: after 65535 the modulo gives 0 and the +1
        // wraps to 1. Example: netSeq 65535 gives 65535 % 65535 + 1 = 1. Synchronized because
        // MUnit field initialisers call this.
        netSeq = netSeq % 0xFFFF + 1;
        return netSeq;
    }

    /** Pack a squad key: troop type times 64 plus the squad index within the troop. */
    static int key(int type, int j) {
        // Squad indices must stay below 64 or keys of neighbouring types collide. Example: type 2,
        // squad 5 packs to 133. Callers keep j below 64, and a unit id is later added as unitNo *
        // 4096 on top.
        return type * 64 + j;
    }

    /** Per-unit mass brain, created on first use. */
    static MUnit of(WarCampaign.Unit u) {
        if (u.massUnit == null) {
            u.massUnit = new MUnit();
        }
        return (MUnit) u.massUnit;
    }

    /** Mark the non-commander units of a bubble as mass when any of them already is, or when none has
     *  bodies yet and their combined headcount exceeds the threshold rule. */
    static void decide(MinecraftServer server, List<WarCampaign.Unit> near, int battle) {
        int budget = server.overworld().getGameRules().get(MurimGameRules.MASS_THRESHOLD.get());
        Map<String, List<WarCampaign.Unit>> bubbles = new HashMap<>();
        for (WarCampaign.Unit u : near) {
            bubbles.computeIfAbsent(u.warId + "/" + u.cellX + "/" + u.cellZ, k -> new ArrayList<>()).add(u);
        }
        for (List<WarCampaign.Unit> group : bubbles.values()) {
            boolean anyMass = false, fresh = true;
            int embodied = 0;
            for (WarCampaign.Unit u : group) {
                anyMass |= u.mass;
                if (!u.commander) {
                    fresh &= u.spawned.isEmpty();
                    embodied += Math.min(u.troops(), battle);
                }
            }
            if (anyMass || fresh && embodied > budget) {
                for (WarCampaign.Unit u : group) {
                    if (!u.commander) {
                        u.mass = true;
                    }
                }
            }
        }
    }

    /** The bubble a unit sits in, key format shared with {@link #decide}. */
    static String bubble(WarCampaign.Unit u) {
        return u.warId + "/" + u.cellX + "/" + u.cellZ;
    }

    /** The bubbles that hold or merit mass units: any bubble with a mass unit, plus bubbles whose
     *  non-commander headcount exceeds the threshold while none of their non-mass units has bodies. */
    static Set<String> massBubbles(MinecraftServer server, List<WarCampaign.Unit> units, int battle) {
        int budget = server.overworld().getGameRules().get(MurimGameRules.MASS_THRESHOLD.get());
        Map<String, int[]> sum = new HashMap<>();
        Set<String> out = new HashSet<>();
        for (WarCampaign.Unit u : units) {
            String b = bubble(u);
            if (u.mass) {
                out.add(b);
            }
            if (u.commander) {
                continue;
            }
            int[] s = sum.computeIfAbsent(b, k -> new int[2]); // [troops, anySpawned]
            s[0] += Math.min(u.troops(), battle);
            if (!u.spawned.isEmpty() && !u.mass) {
                s[1] = 1; // bodies already walking, never convert them
            }
        }
        for (Map.Entry<String, int[]> e : sum.entrySet()) {
            if (e.getValue()[1] == 0 && e.getValue()[0] > budget) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** Drop the unit's mass state, booking its wounds and clearing its officers first. */
    static void clear(WarCampaign.Unit u) {
        if (u.massUnit instanceof MUnit mu) {
            MassHits.bookWounds(u, mu);
            MassOfficers.clear(mu);
        }
        u.mass = false;
        u.massFoe = null;
        u.massUnit = null;
        u.massAcc = 0.0D;
        u.massLoss = 0;
    }

    /** Puppets currently embodied across mass units. */
    static int puppets(List<WarCampaign.Unit> units) {
        int n = 0;
        for (WarCampaign.Unit u : units) {
            if (u.mass) {
                n += u.spawned.size();
            }
        }
        return n;
    }

    /** The first allowed squad of a troop still owed a body, null when none is. */
    static Squad pick(WarCampaign.Unit u, UnitType type) {
        MUnit mu = of(u);
        for (int j = 0; j < 64; j++) {
            int k = key(type.ordinal(), j);
            if (!mu.allowed.contains(k)) {
                continue;
            }
            Squad s = mu.squads.get(k);
            if (s == null) {
                mu.squads.put(k, s = new Squad(type.ordinal(), j));
            }
            if (s.bodies.size() < Math.max(1, FigureLayout.size(mu.count[type.ordinal()], j))) {
                return s;
            }
        }
        return null;
    }

    /** Where a squad's next body should stand: its first visual agent when there is one, else the
     *  formation slot. */
    static double[] target(WarCampaign.Unit u, MUnit mu, Squad squad, int figure, ServerLevel level) {
        Agent a = MassSoldiers.firstVisual(mu, squad.type, squad.j);
        if (a == null && level != null && mu.init) {
            MassSoldiers.reconcile(level, BattleGrid.of(level), u, mu); // no agent yet, fill them now
            a = MassSoldiers.firstVisual(mu, squad.type, squad.j);
        }
        if (a != null) {
            return new double[]{a.x, a.z, -Math.sin(Math.toRadians(a.yaw)), Math.cos(Math.toRadians(a.yaw)), a.y};
        }
        return formation(u, mu, squad.type, squad.j, figure);
    }

    /** A figure's agent position and facing, else its formation slot. */
    static double[] slot(WarCampaign.Unit u, MUnit mu, int type, int j, int figure) {
        Agent a = MassSoldiers.at(mu, type, j, figure);
        if (a != null) {
            return new double[]{a.x, a.z, -Math.sin(Math.toRadians(a.yaw)), Math.cos(Math.toRadians(a.yaw))};
        }
        return formation(u, mu, type, j, figure);
    }

    /** The layout of one slot in the unit's current mode, then a rout offset or the officers' local
     *  order on top. */
    static double[] formation(WarCampaign.Unit u, MUnit mu, int type, int j, int figure) {
        Detachment column = u.massRoad();
        int mode = mode(u, mu);
        double[] t = FigureLayout.slot(mode, shape(u),
                column == null ? null : column.route(), column == null ? 0.0D : column.s(),
                column == null ? 1 : column.files(), column != null && column.loose(),
                column == null ? 0L : column.seed(), mu.ax, mu.az, mu.hx, mu.hz, mu.count, type, j, figure);
        if (mu.action == 6) {
            // A routing squad keeps no slot: everyone runs the other way with a per-figure offset.
            double[] o = FigureLayout.routOffset(mu.net, key(type, j), figure,
                    Math.max(0L, lastTick - mu.actionAt), mu.hx, mu.hz);
            t[0] += o[0];
            t[1] += o[1];
            t[2] = -t[2];
            t[3] = -t[3];
        } else if (mode == 2) {
            int bits = MassOfficers.bits(mu, type, j);
            if (bits != 0) {
                int shape = shape(u);
                double[] c = FigureLayout.centre(shape, mu.ax, mu.az, mu.hx, mu.hz, mu.count, type, j);
                LocalOrder.apply(t, bits, true, shape,
                        figure, c[0], c[1], mu.hx, mu.hz, type);
            }
        }
        return t;
    }

    /** Where a whole squad stands: the mean of its agents, else its formation block centre. Used to
     *  bracket squads by distance for tiering. */
    static double[] squadCentre(WarCampaign.Unit u, MUnit mu, int t, int j) {
        List<Agent> list = mu.troop.get(FigureLayout.key(t, j));
        if (list == null || list.isEmpty()) {
            return FigureLayout.centre(shape(u), mu.ax, mu.az, mu.hx, mu.hz, mu.count, t, j);
        }
        double x = 0.0D;
        double z = 0.0D;
        for (Agent a : list) {
            x += a.x;
            z += a.z;
        }
        return new double[]{x / list.size(), z / list.size()};
    }

    /** Which layout a unit stands in: 0 on a road, 1 marching, 2 otherwise. */
    static int mode(WarCampaign.Unit u, MUnit mu) {
        if (u.massRoad() != null && !mu.contact && mu.phase == 0 && mu.action != 6
                && !fallingBack(u, mu)) {
            return 0;
        }
        return marching(u, mu) ? 1 : 2;
    }

    /** On the move toward a goal still more than three metres off, out of contact and undeployed. */
    static boolean marching(WarCampaign.Unit u, MUnit mu) {
        return !mu.contact && mu.phase == 0 && u.order != WarCampaign.OrderKind.HOLD && !u.commander
                && mu.action != 6 && !fallingBack(u, mu)
                && arrivedDistance(u, mu) > 3.0D;
    }

    /** The shape of the unit's formation. */
    static int shape(WarCampaign.Unit u) {
        return u.formation.shape();
    }

    /** Retreating unbeaten in breakaway formation. */
    static boolean breakaway(WarCampaign.Unit u) {
        return u.order == WarCampaign.OrderKind.RETREAT && !u.routed
                && u.formation == FieldCommand.Formation.BREAKAWAY;
    }

    /** Retreating unbeaten in formation with an enemy closer than 36 metres. */
    static boolean fallingBack(WarCampaign.Unit u, MUnit mu) {
        return u.order == WarCampaign.OrderKind.RETREAT && !u.routed
                && u.formation != FieldCommand.Formation.BREAKAWAY
                && mu.nd < 36.0D;
    }

    /** In skirmish formation with archers, not retreating and not fortifying. */
    static boolean skirmishing(WarCampaign.Unit u, MUnit mu) {
        return u.formation == FieldCommand.Formation.SKIRMISH
                && u.order != WarCampaign.OrderKind.RETREAT
                && u.stance != FieldCommand.Stance.FORTIFY
                && mu.count[UnitType.ARCHERS.ordinal()] > 0;
    }

    /** Attacking, or moving toward a goal still more than three metres off. */
    static boolean advancing(WarCampaign.Unit u, MUnit mu) {
        return u.order == WarCampaign.OrderKind.ATTACK
                || u.order == WarCampaign.OrderKind.MOVE && arrivedDistance(u, mu) > 3.0D;
    }

    private static double arrivedDistance(WarCampaign.Unit u, MUnit mu) {
        return Math.hypot(mu.gx - mu.ax, mu.gz - mu.az);
    }

    /** Record a freshly spawned puppet as a body of its squad. */
    static void embodied(WarCampaign.Unit u, Squad squad, WarPuppet body) {
        Agent a = MassSoldiers.firstVisual(of(u), squad.type, squad.j);
        if (a != null) {
            MassSoldiers.attach(of(u), a, body.getUUID());
        }
        squad.bodies.add(body.getUUID());
        if (squad.since == 0L) {
            squad.since = body.level().getGameTime();
        }
        of(u).idx.put(body.getUUID(), u.spawned.size() - 1);
    }

    /** Per-tick driver of all present mass units. */
    public static void tick(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        List<WarCampaign.Unit> mass = null;
        for (WarCampaign.Unit u : ledger.campaign().units()) {
            if (u.mass && u.present && !u.commander) {
                if (mass == null) {
                    mass = new ArrayList<>();
                }
                mass.add(u);
            }
        }
        // the governor samples before the early return so it can relax once the units are gone
        long puppetNanos = WarPuppet.tickNanos;
        WarPuppet.tickNanos = 0L;
        // Sampling continues while the governor still holds cuts, so it can step back down once
        // mass units are gone. Without that second condition the cuts would stay frozen at their
        // last level.
        if (!governorPinnedForTest && (mass != null || GOVERNOR.steps() > 0)) {
            // The cost sampled is the previous mass tick plus this tick's puppet time, in
            // milliseconds, because this tick's own cost is not known until the finally block.
            GOVERNOR.sample((lastCost + puppetNanos) / 1.0E6D + injectForTest);
        }
        lastCost = 0L;
        if (mass == null) {
            MassSync.idle(server);
            MassHits.idle();
            PuppetReflex.idle();
            return;
        }
        long t0 = TickTimings.open();
        try {
            ServerLevel level = server.overworld();
            long now = level.getGameTime();
            lastTick = now;
            // Tiers, contacts and the once-a-second clash use different phases of the tick counter
            // (5 of 10, 0 of 5, 3 of 20), so they rarely all land on the same tick.
            if (now % 10L == 5L) {
                tiers(server, ledger, level, mass, now);
            }
            if (now % 5L == 0L) {
                // Contacts must run before brain() on the ticks where both happen, because brain
                // reads nd, contact and massFoe from the scan.
                contacts(mass);
            }
            if (now % 20L == 3L) {
                // Officers run before the clash so Chain factors read this second's officer
                // shares.
                MassOfficers.second(level, ledger, mass, now);
                second(server, ledger, level, mass, now);
            }
            volleys(ledger, level, mass, now);
            for (WarCampaign.Unit u : mass) {
                MUnit mu = of(u);
                if (!mu.init) {
                    init(ledger, u, mu);
                }
                if (now % 20L == 0L || mu.speed <= 0.0D) {
                    mu.speed = MassSoldiers.walk(level, u, mu);
                }
                brain(ledger, level, u, mu, now);
                track(u, mu);
            }
            MassSoldiers.tick(level, mass, now);
            MassOfficers.tick(level, ledger, mass, now);
            if (now % 4L == 1L) {
                PuppetReflex.tick(level, ledger, mass, now);
            }
            MassHits.tick(server, level, mass, now);
            MassHazards.tick(level, mass, now);
            MassSync.tick(server, level, mass, now);
        } finally {
            TickTimings.close(Section.MASS, t0);
            // Measured after TickTimings closes and read back by the next tick's governor sample.
            lastCost = System.nanoTime() - t0;
        }
    }

    /** Scales the puppet cap and active squads to the measured cost. */
    static final MassGovernor GOVERNOR = new MassGovernor();
    /** Nanoseconds the last mass tick took. */
    private static long lastCost;
    /** Synthetic milliseconds added to every governor sample, load testing only. */
    public static double injectForTest;
    /** Stops the governor from sampling, load testing only. */
    public static boolean governorPinnedForTest;

    /** The governor's cap on the puppet rule. */
    static int puppetCap(ServerLevel level) {
        return GOVERNOR.cap(level.getGameRules().get(MurimGameRules.MASS_PUPPETS.get()));
    }

    /** {steps, cap, activeNear, meanMs}. */
    public static double[] governor(ServerLevel level) {
        return new double[]{(double) GOVERNOR.steps(), puppetCap(level), GOVERNOR.activeNear(),
                GOVERNOR.mean()};
    }

    /** One-line governor state with the server's average tick time. */
    public static String governorLine(ServerLevel level) {
        double[] g = governor(level);
        return String.format(Locale.ROOT, " governor[cuts=%d cap=%d near=%.0f mean_ms=%.2f server_tick_ms=%.1f]",
                (int) g[0], (int) g[1], g[2], g[3], level.getServer().getAverageTickTimeNanos() / 1.0E6D);
    }

    /** Reset the governor and the injection, load testing between scenes. */
    public static void resetGovernorForTest() {
        GOVERNOR.reset();
        injectForTest = 0.0D;
    }

    /** Record this tick's anchor and column displacement. */
    private static void track(WarCampaign.Unit u, MUnit mu) {
        Detachment column = u.massRoad();
        double s = column == null ? 0.0D : column.s();
        // pax is NaN on the first tick and after placeForTest, so no displacement is derived from
        // a stale previous anchor.
        if (!Double.isNaN(mu.pax)) {
            mu.vx = mu.ax - mu.pax;
            mu.vz = mu.az - mu.paz;
            mu.ds = s - mu.ps;
            // Jumps of more than two metres are not movement.
            if (Math.hypot(mu.vx, mu.vz) > 2.0D || Math.abs(mu.ds) > 2.0D) {
                mu.ds = mu.vz = mu.vx = 0.0D;
            }
        }
        mu.pax = mu.ax;
        mu.paz = mu.az;
        mu.ps = s;
    }

    /** Place the brain at the unit's campaign position and heading and read its headcount. */
    private static void init(WarLedger ledger, WarCampaign.Unit u, MUnit mu) {
        BlockPos at = WarCampaign.position(ledger, u, 64);
        mu.ax = at.getX() + 0.5D;
        mu.az = at.getZ() + 0.5D;
        int[] h = WarSim.heading(u);
        if (h[0] != 0 || h[1] != 0) {
            mu.hx = h[0];
            mu.hz = h[1];
        }
        mu.init = true;
        refreshCounts(u, mu);
    }

    private static void refreshCounts(WarCampaign.Unit u, MUnit mu) {
        int[] t = u.totals();
        System.arraycopy(t, 0, mu.count, 0, UnitType.COUNT);
        mu.idx.clear();
        int i = 0;
        for (UUID id : u.spawned) {
            mu.idx.put(id, i++);
        }
    }

    /** Initialise the unit's brain now if it has not been yet. */
    static void ready(WarLedger ledger, WarCampaign.Unit u) {
        MUnit mu = of(u);
        if (!mu.init) {
            init(ledger, u, mu);
        }
    }

    /** Run the tiering pass outside the regular cadence. */
    static void refresh(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        List<WarCampaign.Unit> mass = new ArrayList<>();
        for (WarCampaign.Unit u : ledger.campaign().units()) {
            if (u.mass && u.present && !u.commander) {
                mass.add(u);
            }
        }
        if (mass.isEmpty()) {
            return;
        }
        ServerLevel level = server.overworld();
        long t0 = TickTimings.open();
        try {
            tiers(server, ledger, level, mass, level.getGameTime());
        } finally {
            TickTimings.close(Section.MASS, t0);
        }
    }

    /** Choose which squads may be embodied and which are active, by distance to the players; the
     *  bodies of squads no longer allowed are folded back into the ledger. */
    private static void tiers(MinecraftServer server, WarLedger ledger, ServerLevel level,
                              List<WarCampaign.Unit> mass, long now) {
        List<MassTiers.Viewer> viewers = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive()) {
                continue;
            }
            Vec3 v = p.getDeltaMovement();
            viewers.add(new MassTiers.Viewer(p.getX(), p.getZ(), v.x, v.z));
        }
        int cap = puppetCap(level);
        // Every squad is a candidate, with bodies or without.
        List<MassTiers.Squad> cands = new ArrayList<>();
        int unitNo = 0;
        for (WarCampaign.Unit u : mass) {
            MUnit mu = of(u);
            if (!mu.init) {
                init(WarLedger.get(server), u, mu);
            }
            for (Squad s : mu.squads.values()) {
                // Bodies no longer listed as spawned are dropped before counting, so a dead or
                // folded puppet does not keep its squad embodied.
                s.bodies.removeIf(id -> !u.spawned.contains(id));
            }
            // Squads with no bodies are kept only while still allowed, so pick() can reuse them.
            mu.squads.values().removeIf(s -> s.bodies.isEmpty() && !mu.allowed.contains(key(s.type, s.j)));
            refreshCounts(u, mu);
            for (int t = 0; t < UnitType.COUNT; t++) {
                int total = mu.count[t];
                // Ceiling division into squads of 48. Example: 100 troops make 3 squads of 48, 48
                // and 4.
                int squads = (total + 48 - 1) / 48;
                for (int j = 0; j < squads; j++) {
                    double[] c = squadCentre(u, mu, t, j);
                    Squad s = mu.squads.get(key(t, j));
                    boolean has = s != null && !s.bodies.isEmpty();
                    // Candidate ids pack the unit's position in the mass list times 4096 over the
                    // squad key. This holds only while keys stay below 4096, that is below 64
                    // troop types. The ids are only valid within this pass, because list order can
                    // change between ticks.
                    cands.add(new MassTiers.Squad(unitNo * 4096 + key(t, j), c[0], c[1], RADIUS,
                            Math.min(48, total - j * 48), has, has ? s.since : 0L));
                }
            }
            unitNo++;
        }
        Set<Integer> chosen = MassTiers.choose(cands, viewers, cap, now);
        Set<Integer> was = new HashSet<>();
        Map<Integer, Long> nearAt = new HashMap<>();
        unitNo = 0;
        for (WarCampaign.Unit u : mass) {
            for (Map.Entry<Integer, Squad> e : of(u).squads.entrySet()) {
                int id = unitNo * 4096 + e.getKey();
                if (e.getValue().active) {
                    was.add(id);
                }
                if (e.getValue().nearAt != Long.MIN_VALUE) {
                    nearAt.put(id, e.getValue().nearAt);
                }
            }
            unitNo++;
        }
        Set<Integer> active = MassTiers.active(cands, chosen, viewers, was, nearAt, now,
                GOVERNOR.activeNear(), GOVERNOR.activeFar());
        unitNo = 0;
        for (WarCampaign.Unit u : mass) {
            MUnit mu = of(u);
            mu.allowed.clear();
            for (MassTiers.Squad c : cands) {
                if (c.id() / 4096 == unitNo && chosen.contains(c.id())) {
                    mu.allowed.add(c.id() % 4096);
                }
            }
            // Squads no longer allowed give their bodies back to the ledger.
            for (Map.Entry<Integer, Squad> e : List.copyOf(mu.squads.entrySet())) {
                Squad s = e.getValue();
                if (!mu.allowed.contains(e.getKey()) && !s.bodies.isEmpty()) {
                    // Copies the list because foldBody may touch the unit's bodies while this loop
                    // runs.
                    for (UUID id : List.copyOf(s.bodies)) {
                        Entity body = WarCampaign.resolve(ledger.campaign(), level, id);
                        WarCampaign.foldBody(ledger.campaign(), u, id, body);
                    }
                    s.bodies.clear();
                    mu.squads.remove(e.getKey());
                    ledger.setDirty();
                }
            }
            for (Map.Entry<Integer, Squad> e : mu.squads.entrySet()) {
                Squad s = e.getValue();
                // since stays 0 until the squad first holds a body. The tiering reads it as how
                // long the squad has been embodied.
                if (!s.bodies.isEmpty() && s.since == 0L) {
                    s.since = now;
                }
                int id = unitNo * 4096 + e.getKey();
                s.active = active.contains(id);
                Long near = nearAt.get(id);
                // nearAt is only written back when the tiering produced one, so a missing entry
                // keeps the squad's previous value.
                if (near != null) {
                    s.nearAt = near;
                }
            }
            unitNo++;
        }
    }

    /** [bodies of non-mass units, embodied squads, squads without bodies, active embodied squads]
     *  across present units. */
    public static int[] tierCounts(MinecraftServer server) {
        int h = 0, p = 0, s = 0, a = 0;
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            if (!u.present) {
                continue;
            }
            if (!u.mass) {
                h += u.spawned.size();
                continue;
            }
            MUnit mu = of(u);
            // A unit without an initialised brain falls back to ledger totals, so the counts still
            // cover units whose first tick has not yet come.
            int[] c = mu.init ? mu.count : u.totals();
            for (int t = 0; t < UnitType.COUNT; t++) {
                int squads = (c[t] + 48 - 1) / 48;
                for (int j = 0; j < squads; j++) {
                    Squad q = mu.squads.get(key(t, j));
                    if (q != null && !q.bodies.isEmpty()) {
                        p++;
                        if (q.active) {
                            a++;
                        }
                    } else {
                        s++;
                    }
                }
            }
        }
        return new int[]{h, p, s, a};
    }

    // ---------- contact ----------

    /** Centre distance at which two opposing units come into contact. */
    static final double CONTACT = 4.5D;
    /** Distance past which units already in contact part. */
    static final double PART = 7.0D;
    /** Standoff between opposing centres in contact. */
    static final double MEET = 1.6D;
    /** Ticks of dressing after which a stalled deployment ends. */
    static final int DEPLOY_HOLD = 20 * 20;
    /** Metres from its slot within which a body counts as seated. */
    static final double DEPLOY_SEATED = 1.5D;
    /** Range within which a holding unit turns to face the nearest enemy. */
    static final double FACE_R = 128.0D;

    /** Find each unit's nearest enemy in the same war and its contact foe, if any. */
    private static void contacts(List<WarCampaign.Unit> mass) {
        for (WarCampaign.Unit u : mass) {
            MUnit mu = of(u);
            // The previous contact is saved before clearing, so hysteresis compares against the
            // last scan.
            mu.was = mu.contact;
            mu.contact = false;
            u.massFoe = null;
            mu.foeD = Double.MAX_VALUE;
            mu.nd = Double.MAX_VALUE;
            mu.nearest = null;
        }
        for (int i = 0; i < mass.size(); i++) {
            WarCampaign.Unit a = mass.get(i);
            for (int j = i + 1; j < mass.size(); j++) {
                WarCampaign.Unit b = mass.get(j);
                // Units are compared only within one war and across different sects, so allies
                // never contact each other.
                if (!a.warId.equals(b.warId) || a.sect.equals(b.sect)) {
                    continue; // one war, opposite sects
                }
                MUnit ma = of(a);
                MUnit mb = of(b);
                if (!ma.init || !mb.init) {
                    continue;
                }
                double d = Math.hypot(ma.ax - mb.ax, ma.az - mb.az);
                if (d < ma.nd) {
                    ma.nd = d;
                    ma.nx = mb.ax;
                    ma.nz = mb.az;
                    ma.nearest = b;
                }
                if (d < mb.nd) {
                    mb.nd = d;
                    mb.nx = ma.ax;
                    mb.nz = ma.az;
                    mb.nearest = a;
                }
                // Hysteresis: a pair already in contact parts only past 7 metres, while a new
                // contact needs 4.5. Example: a pair at 5 metres stays engaged but does not engage
                // fresh. The scan uses the two units' own previous flags, not whether they were in
                // contact with each other.
                if (d > (ma.was && mb.was ? PART : CONTACT)) {
                    continue;
                }
                // Each unit keeps only its closest foe within range; a unit can still be another's
                // foe without that being mutual.
                if (d < ma.foeD) {
                    ma.foeD = d;
                    a.massFoe = b;
                    ma.contact = true;
                    ma.ex = mb.ax;
                    ma.ez = mb.az;
                }
                if (d < mb.foeD) {
                    mb.foeD = d;
                    b.massFoe = a;
                    mb.contact = true;
                    mb.ex = ma.ax;
                    mb.ez = ma.az;
                }
            }
        }
    }

    /** One unit's movement each tick: goal refresh, action, then rout, fall back, contact, deploy,
     *  skirmish, road, hold or march. */
    private static void brain(WarLedger ledger, ServerLevel level, WarCampaign.Unit u, MUnit mu, long now) {
        // A goal of exactly 0,0 is taken as unset, so orderForTest zeroes it to force a re-read on
        // the next tick.
        if (now % 20L == 0L || mu.gx == 0.0D && mu.gz == 0.0D) {
            BlockPos g = WarCampaign.goal(ledger, u, 64);
            mu.gx = g.getX() + 0.5D;
            mu.gz = g.getZ() + 0.5D;
        }
        if (mu.nearest != null && mu.nearest.massUnit instanceof MUnit mo && mo.init) {
            mu.fx = mo.ax;
            mu.fz = mo.az;
        }
        act(level, u, mu, now);
        // Routing in breakaway: run for the goal, facing away from it.
        if (mu.action == 6 && breakaway(u)) {
            double dx = mu.gx - mu.ax;
            double dz = mu.gz - mu.az;
            double len = Math.hypot(dx, dz);
            if (len > 3.0D) {
                mu.hx = -dx / len;
                mu.hz = -dz / len;
                double step = Math.min(len, mu.speed * 1.75D);
                mu.ax += dx / len * step;
                mu.az += dz / len * step;
            }
            return;
        }
        if (fallingBack(u, mu)) {
            // Withdrawal: face the foe while the block backs toward the goal at a slow pace.
            double fx = mu.contact && u.massFoe != null && u.massFoe.massUnit instanceof MUnit mf
                    && mf.init ? mf.ax : mu.nx;
            double fz = mu.contact && u.massFoe != null && u.massFoe.massUnit instanceof MUnit mf
                    && mf.init ? mf.az : mu.nz;
            double ex = fx - mu.ax;
            double ez = fz - mu.az;
            double el = Math.hypot(ex, ez);
            if (el > 1e-6D) {
                mu.hx = ex / el;
                mu.hz = ez / el;
            }
            // Falling back counts as deployed, so the unit keeps its line layout rather than the
            // march column.
            mu.phase = 2;
            double dx = mu.gx - mu.ax;
            double dz = mu.gz - mu.az;
            double len = Math.hypot(dx, dz);
            if (len > 3.0D) {
                double step = Math.min(len, mu.speed * REAR_GUARD_PACE);
                mu.ax += dx / len * step;
                mu.az += dz / len * step;
            }
            return;
        }
        if (mu.action == 6) {
            // Routing: run directly away from the last known foe position.
            double dx = mu.ax - (Double.isNaN(mu.fx) ? mu.ax + mu.hx : mu.fx);
            double dz = mu.az - (Double.isNaN(mu.fx) ? mu.az + mu.hz : mu.fz);
            double len = Math.hypot(dx, dz);
            if (len > 1e-6D) {
                mu.hx = -dx / len;
                mu.hz = -dz / len;
                double step = MassSoldiers.kindWalk(u, mu) * 1.75D;
                mu.ax -= mu.hx * step;
                mu.az -= mu.hz * step;
            }
            return;
        }
        if (mu.contact) {
            // Face the foe and close half the gap beyond the standoff each tick.
            if (u.massFoe != null && u.massFoe.massUnit instanceof MUnit mf && mf.init) {
                mu.ex = mf.ax;
                mu.ez = mf.az;
            }
            double dx = mu.ex - mu.ax;
            double dz = mu.ez - mu.az;
            double len = Math.hypot(dx, dz);
            if (len > 1e-6D) {
                mu.hx = dx / len;
                mu.hz = dz / len;
            }
            mu.phase = 2;
            // A holding unit does not chase a retreating foe.
            boolean letGo = u.order == WarCampaign.OrderKind.HOLD && u.massFoe != null
                    && u.massFoe.order == WarCampaign.OrderKind.RETREAT;
            if (len > MEET && !letGo) {
                // Half the gap beyond the 1.6 m standoff each tick, capped by speed. Example: 4 m
                // apart closes (4 - 1.6) / 2 = 1.2 m.
                double step = Math.min((len - MEET) / 2.0D, mu.speed);
                mu.ax += mu.hx * step;
                mu.az += mu.hz * step;
            }
            return;
        }
        if (deploy(ledger, level, u, mu, now)) {
            return;
        }
        if (skirmishing(u, mu) && mu.nd <= 36.0D) {
            kite(u, mu);
            return;
        }
        // On a road the anchor follows the detachment along its route.
        Detachment column = u.massRoad();
        if (column != null) {
            // The column is told the body count before its pace is set.
            column.setCount(u.spawned.size());
            if (now % 20L == 0L || column.speed() <= 0.0D) {
                column.setSpeed(columnPace(level, u, mu));
            }
            column.sync(now);
            double[] t = column.route().tangentAt(column.s());
            Pt at = column.route().pointAt(column.s());
            mu.ax = at.x();
            mu.az = at.z();
            if (t[0] != 0.0D || t[1] != 0.0D) {
                mu.hx = t[0];
                mu.hz = t[1];
            }
            return;
        }
        // Holding without an assault: stand, turning to face a near enemy.
        if (u.order == WarCampaign.OrderKind.HOLD && u.assault == null) {
            if (mu.nd < FACE_R) {
                double dx = mu.nx - mu.ax;
                double dz = mu.nz - mu.az;
                double len = Math.hypot(dx, dz);
                if (len > 1e-6D) {
                    mu.hx = dx / len;
                    mu.hz = dz / len;
                }
            }
            return;
        }
        double gx = mu.gx;
        double gz = mu.gz;
        if (u.order == WarCampaign.OrderKind.ATTACK) {
            // Attacking steers at the nearest enemy mass unit within 32 metres instead of the goal.
            double best = 32.0D;
            for (WarCampaign.Unit o : ledger.campaign().units()) {
                if (o == u || !o.mass || !o.present || o.commander
                        || !o.warId.equals(u.warId) || o.sect.equals(u.sect)) {
                    continue;
                }
                if (o.massUnit instanceof MUnit mo && mo.init) {
                    double d = Math.hypot(mo.ax - mu.ax, mo.az - mu.az);
                    if (d < best) {
                        best = d;
                        gx = mo.ax;
                        gz = mo.az;
                    }
                }
            }
        }
        double[] wp = MassSoldiers.waypoint(level, mu, gx, gz, now);
        double left = Math.hypot(gx - mu.ax, gz - mu.az); // distance to the goal itself, not the waypoint
        double dx = wp[0] - mu.ax;
        double dz = wp[1] - mu.az;
        double len = Math.hypot(dx, dz);
        if (len <= 1e-6D) {
            return;
        }
        turn(mu, dx / len, dz / len);
        // Within 3 metres of the true goal the unit only turns and does not step, which matches
        // marching()'s arrival rule.
        if (left <= 3.0D) {
            return;
        }
        double step = Math.min(len, mu.speed * WarCampaign.speed(u.order) * SquadAction.speed(mu.action));
        mu.ax += mu.hx * step;
        mu.az += mu.hz * step;
    }

    /** Turn the heading toward a target direction by at most eight degrees. */
    private static void turn(MUnit mu, double hx, double hz) {
        double a = Math.atan2(mu.hz, mu.hx);
        double b = Math.atan2(hz, hx);
        // The difference is wrapped into -pi..pi so the turn takes the short way round.
        double d = Math.atan2(Math.sin(b - a), Math.cos(b - a));
        double max = Math.toRadians(8);
        double na = a + Math.max(-max, Math.min(max, d));
        mu.hx = Math.cos(na);
        mu.hz = Math.sin(na);
    }

    /** Track contact timing, pick the squad action for this tick and decide whether archers shoot. */
    private static void act(ServerLevel level, WarCampaign.Unit u, MUnit mu, long now) {
        if (mu.contact) {
            if (mu.contactAt < 0L) {
                mu.contactAt = now;
                mu.contactAction = mu.action;
            }
        } else {
            mu.contactAt = -1L;
            mu.contactAction = -1;
        }
        double cav = mu.nearest == null ? 0.0D : cavalryShare(mu.nearest);
        // A bracing formation acts as if facing full cavalry.
        if (u.formation.braces()) {
            cav = Math.max(cav, 1.0D);
        }
        SquadAction.In in = new SquadAction.In(
                u.routed, mu.contactAt < 0L ? -1 : (int) Math.min(Integer.MAX_VALUE, now - mu.contactAt),
                mu.nd, cav, WarCampaign.deploys(level.getServer(), u), mu.phase,
                u.order == WarCampaign.OrderKind.HOLD, advancing(u, mu), marching(u, mu),
                !u.stance.charges() && u.stance != FieldCommand.Stance.FOLLOW,
                skirmishing(u, mu), breakaway(u));
        int next = SquadAction.next(mu.action, in);
        if (next != mu.action) {
            mu.action = next;
            mu.actionAt = now;
        }
        // Negative arrows mean an unlimited supply, so only exactly zero stops shooting.
        mu.shooting = mu.count[UnitType.ARCHERS.ordinal()] > 0
                && u.arrows != 0 && !u.holdFire && SquadAction.shoots(mu.action, mu.nd);
    }

    /** Share of a unit's headcount that is cavalry. */
    static double cavalryShare(WarCampaign.Unit u) {
        int[] t = u.massUnit instanceof MUnit m && m.init ? m.count : u.totals();
        int all = 0;
        for (int n : t) {
            all += n;
        }
        return all == 0 ? 0.0D : (double) t[UnitType.CAVALRY.ordinal()] / all;
    }

    /** The deploy gate: with an enemy near and the unit allowed to deploy, it faces the enemy, dresses
     *  its ranks until seated or stalled, then advances or kites once deployed. Returns {@code true}
     *  while the gate governs the unit's movement. */
    private static boolean deploy(WarLedger ledger, ServerLevel level, WarCampaign.Unit u, MUnit mu, long now) {
        // Deployment triggers within 24 metres and releases only beyond 36 (24 times 1.5) once
        // started, so units near the edge do not flicker. A NaN distance counts as within range.
        if (!(mu.nd > 24.0D * (mu.phase == 0 ? 1.0D : 1.5D)) && WarCampaign.deploys(level.getServer(), u)) {
            double dx = mu.nx - mu.ax;
            double dz = mu.nz - mu.az;
            double len = Math.hypot(dx, dz);
            if (len > 1e-6D) {
                mu.hx = dx / len;
                mu.hz = dz / len;
            }
            if (mu.phase == 0) {
                mu.phase = 1;
                mu.deployAt = now;
                mu.dressSit = -1.0D;
                mu.dressRising = true;
                for (Squad sq : mu.squads.values()) {
                    dealToLine(level, u, mu, sq);
                }
            }
            if (mu.phase == 1) {
                if (now % 10L == 0L || mu.dressSit < 0.0D) {
                    double sit = seated(level, u, mu);
                    // Seating counts as rising only if it gains more than 0.02 per sample; smaller
                    // gains are treated as a stall.
                    mu.dressRising = sit > mu.dressSit + 0.02D;
                    mu.dressSit = sit;
                }
                long age = now - mu.deployAt;
                // Deployment ends when the enemy is within 20 metres, 80% of bodies are seated, no
                // progress has been made after 400 ticks, or 800 ticks have passed regardless.
                if (mu.nd <= 20.0D || mu.dressSit >= 0.8D || age >= DEPLOY_HOLD && !mu.dressRising
                        || age >= 2L * DEPLOY_HOLD) {
                    mu.phase = 2;
                }
            }
            if (mu.phase == 2 && skirmishing(u, mu)) {
                kite(u, mu);
            } else if (mu.phase == 2 && len > MEET && advancing(u, mu)) {
                double step = Math.min(len - MEET,
                        mu.speed * WarCampaign.speed(WarCampaign.OrderKind.ATTACK) * SquadAction.speed(mu.action));
                mu.ax += mu.hx * step;
                mu.az += mu.hz * step;
            }
            return true;
        }
        // Leaving deploy range resets the phase to marching, so the next approach deals the squads
        // to the line again.
        mu.phase = 0;
        return false;
    }

    /** Keep between 14 and 22 metres from the nearest enemy, closing the gap only while advancing. */
    private static void kite(WarCampaign.Unit u, MUnit mu) {
        double dx = mu.nx - mu.ax;
        double dz = mu.nz - mu.az;
        double len = Math.hypot(dx, dz);
        if (len <= 1e-6D) {
            return;
        }
        mu.hx = dx / len;
        mu.hz = dz / len;
        double step = 0.0D;
        if (len < 14.0D) {
            // Inside 14 metres it backs off by up to one speed step; between 14 and 22 it stands.
            step = -Math.min(14.0D - len, mu.speed);
        } else if (len > 22.0D && advancing(u, mu)) {
            step = Math.min(len - 22.0D, mu.speed);
        }
        mu.ax += mu.hx * step;
        mu.az += mu.hz * step;
    }

    /** Reorder a squad's living bodies so each takes the line slot the layout assigns it; dead or
     *  missing bodies go to the back. */
    private static void dealToLine(ServerLevel level, WarCampaign.Unit u, MUnit mu, Squad sq) {
        List<UUID> live = new ArrayList<>();
        List<UUID> dead = new ArrayList<>();
        for (UUID id : sq.bodies) {
            (level.getEntity(id) instanceof WarPuppet m && m.isAlive() ? live : dead).add(id);
        }
        int n = live.size();
        // With fewer than two live bodies there is nothing to reorder, and the dead keep their
        // places.
        if (n < 2) {
            return;
        }
        double[] fx = new double[n];
        double[] fz = new double[n];
        double[] sx = new double[n];
        double[] sz = new double[n];
        for (int i = 0; i < n; i++) {
            Entity e = level.getEntity(live.get(i));
            fx[i] = e.getX();
            fz[i] = e.getZ();
            double[] p = SquadLayout.formed(shape(u), mu.count, sq.type, sq.j, i, mu.ax, mu.az, mu.hx, mu.hz);
            sx[i] = p[0];
            sz[i] = p[1];
        }
        int[] out = SquadLayout.assign(fx, fz, sx, sz, mu.hx, mu.hz);
        UUID[] sorted = new UUID[n];
        for (int i = 0; i < n; i++) {
            // assign maps each body to a slot index, and sorted[] inverts this so list position
            // equals slot position.
            sorted[out[i]] = live.get(i);
        }
        sq.bodies.clear();
        sq.bodies.addAll(Arrays.asList(sorted));
        sq.bodies.addAll(dead);
    }

    /** Fraction of the unit's agents, or else of its living bodies, standing within
     *  {@link #DEPLOY_SEATED} of their slot; 1 when there is none. */
    private static double seated(ServerLevel level, WarCampaign.Unit u, MUnit mu) {
        if (!mu.troop.isEmpty()) {
            int n = 0;
            int in = 0;
            for (Map.Entry<Integer, List<Agent>> e : mu.troop.entrySet()) {
                int t = FigureLayout.keyType(e.getKey());
                int j = FigureLayout.keyIndex(e.getKey());
                for (Agent a : e.getValue()) {
                    double[] f = formation(u, mu, t, j, a.k);
                    n++;
                    if (Math.hypot(f[0] - a.x, f[1] - a.z) <= DEPLOY_SEATED) {
                        in++;
                    }
                }
            }
            return n == 0 ? 1.0D : (double) in / n;
        }
        int n = 0;
        int in = 0;
        for (Squad sq : mu.squads.values()) {
            int k = 0;
            for (UUID id : sq.bodies) {
                if (!(level.getEntity(id) instanceof WarPuppet m) || !m.isAlive()) {
                    continue;
                }
                double[] p = SquadLayout.formed(shape(u), mu.count,
                        sq.type, sq.j, k++, mu.ax, mu.az, mu.hx, mu.hz);
                n++;
                if (Math.hypot(p[0] - m.getX(), p[1] - m.getZ()) <= DEPLOY_SEATED) {
                    in++;
                }
            }
        }
        return n == 0 ? 1.0D : (double) in / n;
    }

    /** The formed slot of a unit's living body once it deploys, {@code null} when it holds none. */
    static double[] lineSlot(ServerLevel level, WarCampaign.Unit u, UUID id) {
        if (u.massUnit instanceof MUnit mu && mu.phase >= 1) {
            if (!mu.troop.isEmpty()) {
                for (Map.Entry<Integer, List<Agent>> e : mu.troop.entrySet()) {
                    for (Agent a : e.getValue()) {
                        // Agents win over bodies: with any agents present, a body with no agent
                        // gets no slot.
                        if (!id.equals(a.body)) {
                            continue;
                        }
                        double[] f = formation(u, mu, FigureLayout.keyType(e.getKey()),
                                FigureLayout.keyIndex(e.getKey()), a.k);
                        return new double[]{f[0], f[1]};
                    }
                }
                return null;
            }
            for (Squad sq : mu.squads.values()) {
                int k = 0;
                for (UUID b : sq.bodies) {
                    if (!(level.getEntity(b) instanceof WarPuppet m) || !m.isAlive()) {
                        continue;
                    }
                    if (b.equals(id)) {
                        double[] p = SquadLayout.formed(shape(u), mu.count,
                                sq.type, sq.j, k, mu.ax, mu.az, mu.hx, mu.hz);
                        return new double[]{p[0], p[1]};
                    }
                    // k counts only living bodies, matching the indexing used by seated().
                    k++;
                }
            }
            return null;
        }
        return null;
    }

    /** Detachment pace: the unit's walking speed scaled by its order. */
    static double columnPace(ServerLevel level, WarCampaign.Unit u, MUnit mu) {
        return MassSoldiers.walk(level, u, mu) * WarCampaign.speed(u.order);
    }

    private static double pace(ServerLevel level, WarCampaign.Unit u, MUnit mu) {
        // The slowest of the troop types present and of the living bodies.
        double slow = Double.MAX_VALUE;
        int[] c = mu.init ? mu.count : u.totals();
        for (UnitType t : UnitType.values()) {
            if (t.ordinal() < c.length && c[t.ordinal()] > 0) {
                slow = Math.min(slow, WarBodies.walk(t));
            }
        }
        for (UUID id : u.spawned) {
            if (level.getEntity(id) instanceof WarPuppet m) {
                slow = Math.min(slow, m.getAttributeValue(Attributes.MOVEMENT_SPEED));
            }
        }
        return slow < Double.MAX_VALUE ? slow : 0.5D;
    }

    /** Close the ranks over every gone body, reordering the squad's bodies list as
     *  {@link SquadLayout#closeRanks} says. */
    private static void closeRanks(ServerLevel level, WarCampaign.Unit u, Squad s) {
        int n = s.bodies.size();
        // Walks backwards so indices below i remain valid after each reorder; closeRanks returns
        // the new order as indices into the current list.
        for (int i = n - 1; i >= 0; i--) {
            UUID id = s.bodies.get(i);
            Entity e = level.getEntity(id);
            boolean gone = !u.spawned.contains(id) || e instanceof WarPuppet m && !m.isAlive();
            if (gone) {
                int[] from = SquadLayout.closeRanks(s.bodies.size(), i);
                List<UUID> next = new ArrayList<>(from.length);
                for (int f : from) {
                    next.add(s.bodies.get(f));
                }
                s.bodies.clear();
                s.bodies.addAll(next);
            }
        }
    }

    // ---------- combat ----------

    /** Cached strengths per engaged pair, recomputed after 1200 ticks. */
    private static final Map<String, double[]> POWER = new HashMap<>();
    private static final Map<String, Long> POWER_AT = new HashMap<>();
    /** Throw strength of a melee death. */
    static final int SWING_THROW = 40;
    /** Throw strength of a death under a charge. */
    static final int SHOCK_THROW = 96;
    /** Throw strength of an arrow death. */
    static final int ARROW_THROW = 20;
    /** Volley kills per archer per volley at full exposure. */
    static final double VOLLEY_KILL = 0.008D;

    /** The once-a-second clash for every engaged pair: strengths, charge shock, formation and chain
     *  factors give each side's losses, which are then dealt. */
    private static void second(MinecraftServer server, WarLedger ledger, ServerLevel level,
                               List<WarCampaign.Unit> mass, long now) {
        WarSim.Theatre theatre = null;
        for (int i = 0; i < mass.size(); i++) {
            WarCampaign.Unit a = mass.get(i);
            if (a.massFoe == null) {
                continue;
            }
            for (int j = i + 1; j < mass.size(); j++) {
                WarCampaign.Unit b = mass.get(j);
                // A pair fights when either names the other as foe, and is skipped only when both
                // have routed.
                if (a.massFoe != b && b.massFoe != a || a.routed && b.routed) {
                    continue;
                }
                MUnit ma = of(a);
                MUnit mb = of(b);
                // The key uses identity hashes, so two pairs may collide. The cache is keyed per
                // ordered pair (a before b in list order).
                String pair = System.identityHashCode(a) + ":" + System.identityHashCode(b);
                Long at = POWER_AT.get(pair);
                // Strengths are recomputed after 1200 ticks or if game time ran backwards.
                if (at == null || now - at >= 1200L || now < at) {
                    if (theatre == null) {
                        theatre = WarCampaign.theatre(server);
                    }
                    POWER.put(pair,
                            WarSim.strengths(a, b, ledger.state(), ledger.campaign().units(), theatre));
                    POWER_AT.put(pair, now);
                }
                double[] p = POWER.get(pair);
                double fa = 1.0D;
                double fb = 1.0D;
                // Each charger's shock multiplies both sides' losses: the struck line's losses go
                // up and the charger takes its reflected share.
                if (shocking(mb, now)) {
                    double[] s = shock(b, ma);
                    fa *= s[0];        // line struck
                    fb *= s[1];        // charger reflected
                }
                if (shocking(ma, now)) {
                    double[] s = shock(a, mb);
                    fb *= s[0];
                    fa *= s[1];
                }
                double ga = fa * WarSim.formationLoss(a, b);
                double gb = fb * WarSim.formationLoss(b, a);
                // Chain factors by the side each unit is struck on.
                int sideAB = LocalOrder.sideOf(ma.hx, ma.hz, mb.ax - ma.ax, mb.az - ma.az);
                int sideBA = LocalOrder.sideOf(mb.hx, mb.hz, ma.ax - mb.ax, ma.az - mb.az);
                ga *= Chain.taken(ma.field.shares, sideAB) * Chain.dealt(mb.field.shares, sideBA);
                gb *= Chain.taken(mb.field.shares, sideBA) * Chain.dealt(ma.field.shares, sideAB);
                int lossA = WarSim.massSecond(a, b, p[0], p[1], ledger.campaign().units(), ga);
                int lossB = WarSim.massSecond(b, a, p[1], p[0], ledger.campaign().units(), gb);
                // A side that had its losses raised by a shock shows the heavier throw.
                deal(ledger, level, a, ma, mb, lossA, fa > 1.0D ? SHOCK_THROW : SWING_THROW, true);
                deal(ledger, level, b, mb, ma, lossB, fb > 1.0D ? SHOCK_THROW : SWING_THROW, true);
            }
        }
        // All cached strengths are dropped every 1200 ticks on the clash phase, so pairs that no
        // longer meet do not accumulate.
        if (now % 1200L == 3L) {
            POWER.clear();
            POWER_AT.clear();
        }
    }

    /** Deal road losses as real deaths. */
    static void roadLoss(MinecraftServer server, WarCampaign.Unit u, int n) {
        MUnit mu = of(u);
        deal(WarLedger.get(server), server.overworld(), u, mu, mu, n, SWING_THROW, false);
    }

    /** A charge's multipliers on this second's losses: {line, charger}. */
    private static double[] shock(WarCampaign.Unit charger, MUnit line) {
        double cav = cavalryShare(charger);
        // Action 3 is treated as braced when read at the moment of contact, not at the current
        // tick.
        boolean braced = line.contactAction == 3;
        double full = SquadAction.shock(cav, braced)
                // a wedge hits an unbraced line harder
                * (charger.formation == FieldCommand.Formation.WEDGE && !braced ? 1.25D : 1.0D);
        return Chain.shock(full, SquadAction.reflect(cav, true), braced ? 1.0D : line.field.shares.hold());
    }

    /** Within 60 ticks of a contact made while charging. */
    private static boolean shocking(MUnit mu, long now) {
        return mu.contactAction == 4 && mu.contactAt >= 0L
                && now - mu.contactAt < 60L;
    }

    /** Archer volleys at the nearest enemy unit, out of contact only. */
    private static void volleys(WarLedger ledger, ServerLevel level, List<WarCampaign.Unit> mass, long now) {
        for (WarCampaign.Unit u : mass) {
            MUnit mu = of(u);
            if (!mu.shooting || mu.contact || !SquadAction.volleyTick(mu.net, now)
                    || !(mu.nearest instanceof WarCampaign.Unit foe) || !(foe.massUnit instanceof MUnit mf)
                    || !mf.init) {
                continue;
            }
            // Archers held by officers do not loose. Example: 200 archers with 0.25 held give 150.
            int archers = (int) Math.round(mu.count[UnitType.ARCHERS.ordinal()] * (1.0D - mu.field.shares.held()));
            if (archers <= 0) {
                continue;
            }
            double exposure = 0.0D;
            int all = 0;
            for (UnitType t : UnitType.values()) {
                exposure += mf.count[t.ordinal()] * t.exposure;
                all += mf.count[t.ordinal()];
            }
            exposure = all == 0 ? 0.0D : exposure / all;
            // Fractional kills carry over between volleys. Example: 150 archers at exposure 0.5
            // add 0.6 per volley, so one kill every other volley.
            mu.volleyAcc += archers * VOLLEY_KILL * exposure;
            int n = (int) mu.volleyAcc;
            mu.volleyAcc -= n;
            // Limited arrows run down; a negative supply is unlimited.
            if (u.arrows > 0) {
                // Each volley spends at least one arrow, and one more per 20 archers.
                u.arrows = Math.max(0, u.arrows - Math.max(1, archers / 20));
            }
            if (n <= 0) {
                continue;
            }
            int before = foe.troops();
            deal(ledger, level, foe, mf, mu, n, ARROW_THROW, false);
            // Kills are credited from the drop in the ledger headcount, so body deaths that only
            // remove puppets are not counted here.
            u.kills += before - foe.troops();
        }
    }

    /** Deal {@code n} deaths to a unit, killing living bodies in proportion to bodies versus pool and
     *  taking the rest from the ledger headcount. */
    private static void deal(WarLedger ledger, ServerLevel level, WarCampaign.Unit u, MUnit mu,
                             MUnit enemy, int n, int throwStrength, boolean minute) {
        if (n <= 0) {
            return;
        }
        if (minute) {
            u.massLoss += n;
        }
        RandomSource rnd = level.getRandom();
        // Blows come from the enemy's anchor, or from straight ahead when it has none.
        double fx = enemy.init ? enemy.ax : mu.ax + mu.hx;
        double fz = enemy.init ? enemy.az : mu.az + mu.hz;
        for (int k = 0; k < n; k++) {
            int bodies = u.spawned.size();
            int pool = u.pool;
            if (bodies + pool <= 0) {
                return;
            }
            // A death falls on a body with probability bodies over bodies plus pool. Example: 10
            // bodies and 90 pool gives 10%.
            if (bodies > 0 && rnd.nextInt(bodies + pool) < bodies) {
                Agent va = MassSoldiers.victim(mu, -1, true, fx, fz, rnd);
                WarPuppet victim = va != null && va.body != null
                        && level.getEntity(va.body) instanceof WarPuppet vp && vp.isAlive()
                        ? vp : front(level, u, mu, rnd);
                if (victim != null) {
                    int dir = va != null && va.body != null && va.body.equals(victim.getUUID())
                            ? MassSoldiers.deathBlow(level, enemy, va, fx, fz)
                            : MassNet.Event.dir(victim.getX() - fx, victim.getZ() - fz);
                    victim.fall(dir, throwStrength);
                    // Damage is Float.MAX_VALUE, with a hard kill as fallback for anything that
                    // survives it.
                    victim.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
                    if (victim.isAlive()) {
                        victim.kill(level);
                    }
                    // A body death does not touch the ledger here; only a pool death calls take.
                    continue;
                }
            }
            int[] before = u.totals();
            WarSim.take(u, 1);
            ledger.setDirty();
            // totals are read before and after take so fell() can see which troop type lost the
            // man.
            fell(level, u, mu, enemy, before, rnd, fx, fz, throwStrength);
        }
    }

    /** Show a headcount death: pick the falling figure of the type that lost a man, send its death
     *  event, close the gap in the per-figure maps and agents, and lower the count. */
    private static void fell(ServerLevel level, WarCampaign.Unit u, MUnit mu, MUnit enemy, int[] before,
                             RandomSource rnd, double fx, double fz, int throwStrength) {
        int[] after = u.totals();
        for (int t = 0; t < UnitType.COUNT; t++) {
            if (after[t] >= before[t] || before[t] <= 0) {
                continue;
            }
            // Example: 100 men of one type make the last squad index 2 and its last figure index
            // 3.
            int lastJ = (before[t] - 1) / 48; // the type's last squad
            int lastK = FigureLayout.size(before[t], lastJ) - 1;
            int j = lastJ;
            int n = FigureLayout.size(before[t], j);
            Squad sq = mu.squads.get(key(t, j));
            int p = sq == null ? 0 : sq.bodies.size();
            int front = Math.min(12, n);
            // Without an agent victim, a figure is chosen among the first 12 not embodied; if all
            // front ones are embodied, the last figure is used.
            int k = p < front ? p + rnd.nextInt(front - p) : Math.max(p, n - 1);
            Agent va = MassSoldiers.victim(mu, t, false, fx, fz, rnd);
            int dir;
            if (va != null && FigureLayout.keyType(va.key) == t
                    && va.k < FigureLayout.size(before[t], FigureLayout.keyIndex(va.key))) {
                j = FigureLayout.keyIndex(va.key);
                k = va.k;
                n = FigureLayout.size(before[t], j);
                dir = MassSoldiers.deathBlow(level, enemy, va, fx, fz);
            } else {
                double[] at = mu.init ? slot(u, mu, t, j, k) : new double[]{mu.ax, mu.az};
                dir = MassNet.Event.dir(at[0] - fx, at[1] - fz);
            }
            // The per-figure maps are shifted down past the fallen figure so later figures keep
            // their entries.
            if (k < n) {
                MassSync.event(mu, key(t, j), k, 0, dir, throwStrength);
                MassHits.closeUp(mu.hurt, t, j, k, n, lastJ, lastK);
                MassHits.closeUp(mu.burning, t, j, k, n, lastJ, lastK);
                mu.displace.remove(MassHits.fig(key(t, j), k));
                MassHits.closeUp(mu.displace, t, j, k, n, lastJ, lastK);
                MassSoldiers.died(mu, t, j, k, lastJ);
            }
            if (mu.init) {
                mu.count[t] = Math.max(0, mu.count[t] - 1);
            }
            return;
        }
    }

    /** A living body among the first files of the squad nearest the contact point, null when none. */
    private static WarPuppet front(ServerLevel level, WarCampaign.Unit u, MUnit mu, RandomSource rnd) {
        Squad best = null;
        double bestD = Double.MAX_VALUE;
        for (Squad s : mu.squads.values()) {
            if (s.bodies.isEmpty()) {
                continue;
            }
            Entity first = level.getEntity(s.bodies.get(0));
            if (first == null) {
                continue;
            }
            double d = Math.hypot(first.getX() - mu.ex, first.getZ() - mu.ez);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        if (best == null) {
            return null;
        }
        // The starting pick is among the first 12 bodies, then the loop wraps until it finds a
        // living one.
        int pick = rnd.nextInt(Math.min(12, best.bodies.size()));
        for (int t = 0; t < best.bodies.size(); t++) {
            Entity e = level.getEntity(best.bodies.get((pick + t) % best.bodies.size()));
            if (e instanceof WarPuppet v && v.isAlive() && v.getHealth() > 0.0F) {
                return v;
            }
        }
        return null;
    }

    static void secondForTest(MinecraftServer server, List<WarCampaign.Unit> mass, long now) {
        second(server, WarLedger.get(server), server.overworld(), mass, now);
    }

    public static long inBlockFixesForTest() {
        return MassSoldiers.inBlockFixes;
    }

    public static List<Agent> soldiersForTest(WarCampaign.Unit u) {
        return MassSoldiers.agents(u);
    }

    /** {agents, lastMs, fieldMs, routeMs} of the soldier simulation. */
    public static double[] soldierCost() {
        return new double[]{MassSoldiers.lastAgents, MassSoldiers.lastNanos / 1.0E6D,
                MassSoldiers.fieldNanos / 1.0E6D, MassSoldiers.routeNanos / 1.0E6D};
    }

    /** A text dump of every unit's mass state and the players' positions. */
    public static String debug(MinecraftServer server) {
        StringBuilder b = new StringBuilder();
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            b.append(String.format("[%s%s present=%s mass=%s spawned=%d pool=%d cell=%d,%d", u.sect,
                    u.commander ? " C" : "", u.present, u.mass, u.spawned.size(), u.pool, u.cellX, u.cellZ));
            if (u.massUnit instanceof MUnit mu) {
                b.append(String.format(" init=%s anchor=%.0f,%.0f allowed=%s", mu.init, mu.ax, mu.az,
                        mu.allowed));
                List<Agent> men = MassSoldiers.agents(u);
                if (!men.isEmpty()) {
                    Agent m0 = men.get(0);
                    double[] f0 = formation(u, mu, m0.type, FigureLayout.keyIndex(m0.key), m0.k);
                    double off = 0.0D;
                    double offMax = 0.0D;
                    int engaged = 0;
                    for (Agent m : men) {
                        double[] f = formation(u, mu, m.type, FigureLayout.keyIndex(m.key), m.k);
                        double d = Math.hypot(f[0] - m.x, f[1] - m.z);
                        off += d;
                        offMax = Math.max(offMax, d);
                        if (m.target != null) {
                            engaged++;
                        }
                    }
                    Agent worst = null;
                    double wd = -1.0D;
                    for (Agent m : men) {
                        double[] f = formation(u, mu, m.type, FigureLayout.keyIndex(m.key), m.k);
                        double d = Math.hypot(f[0] - m.x, f[1] - m.z);
                        if (d > wd) {
                            wd = d;
                            worst = m;
                        }
                    }
                    if (worst != null) {
                        b.append(String.format(Locale.ROOT, " worst=%.1f,%.1f,%.1f v=%.3f stuck=%d hop=%s gait=%d",
                                worst.x, worst.y, worst.z, worst.speed(), worst.stuck, worst.hop != null,
                                worst.gait));
                    }
                    b.append(String.format(Locale.ROOT,
                            " men=%d engaged=%d off_place_mean=%.1f max=%.1f action=%s mode=%d first=%.1f,%.1f,%.1f its_place=%.1f,%.1f",
                            men.size(), engaged, off / men.size(), offMax, SquadAction.name(mu.action),
                            mode(u, mu), m0.x, m0.y, m0.z, f0[0], f0[1]));
                }
            }
            b.append("] ");
        }
        for (ServerPlayer p : server.overworld().players()) {
            b.append(String.format("{player %.0f,%.0f}", p.getX(), p.getZ()));
        }
        return b.toString();
    }

    /** Body counts per "sect/squadKey" of every mass unit. */
    public static Map<String, Integer> squadStates(MinecraftServer server) {
        Map<String, Integer> out = new HashMap<>();
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            if (u.mass && u.massUnit instanceof MUnit mu) {
                for (Map.Entry<Integer, Squad> e : mu.squads.entrySet()) {
                    out.put(u.sect + "/" + e.getKey(), e.getValue().bodies.size());
                }
            }
        }
        return out;
    }

    /** The unit's puppets loaded in the overworld. */
    public static List<Entity> puppetsOf(MinecraftServer server, WarCampaign.Unit u) {
        List<Entity> out = new ArrayList<>();
        ServerLevel level = server.overworld();
        for (UUID id : u.spawned) {
            Entity e = level.getEntity(id);
            if (e instanceof WarPuppet) {
                out.add(e);
            }
        }
        return out;
    }

    /** The unit's initialised brain, null when it has none. */
    private static MUnit brainOf(WarCampaign.Unit u) {
        return u.massUnit instanceof MUnit mu && mu.init ? mu : null;
    }

    /** Move the unit's anchor and snap every agent to its formation slot. */
    public static boolean placeForTest(WarCampaign.Unit u, double x, double z, double hx, double hz) {
        MUnit mu = brainOf(u);
        if (mu == null) {
            return false;
        }
        mu.ax = x;
        mu.az = z;
        double len = Math.hypot(hx, hz);
        if (len > 1e-6D) {
            mu.hx = hx / len;
            mu.hz = hz / len;
        }
        mu.pax = Double.NaN;
        for (Map.Entry<Integer, List<Agent>> e : mu.troop.entrySet()) {
            int t = FigureLayout.keyType(e.getKey());
            int j = FigureLayout.keyIndex(e.getKey());
            List<Agent> list = e.getValue();
            for (int k = 0; k < list.size(); k++) {
                Agent a = list.get(k);
                double[] f = formation(u, mu, t, j, k);
                a.x = a.lastX = f[0];
                a.z = a.lastZ = f[1];
                a.vz = a.vx = 0.0D;
                a.yaw = Agent.yawOf(f[2], f[3]);
                a.target = null;
                a.hop = null;
                a.y = Double.NaN;
            }
        }
        return true;
    }

    public static int action(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        return mu == null ? -1 : mu.action;
    }

    /** {ax, az, hx, hz}, null without a brain. */
    public static double[] anchor(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        return mu == null ? null : new double[]{mu.ax, mu.az, mu.hx, mu.hz};
    }

    /** Mean position of the {@code n} agents nearest a point, null without agents. */
    public static double[] frontNear(WarCampaign.Unit u, double fx, double fz, int n) {
        MUnit mu = brainOf(u);
        if (mu == null) {
            return null;
        }
        List<double[]> men = new ArrayList<>();
        for (List<Agent> list : mu.troop.values()) {
            for (Agent ag : list) {
                men.add(new double[]{ag.x, ag.z});
            }
        }
        if (men.isEmpty()) {
            return null;
        }
        // Sorting by squared distance gives the same order as true distance.
        men.sort(Comparator.comparingDouble(m -> (m[0] - fx) * (m[0] - fx) + (m[1] - fz) * (m[1] - fz)));
        double sx = 0.0D;
        double sz = 0.0D;
        int c = Math.min(n, men.size());
        for (int i = 0; i < c; i++) {
            sx += men.get(i)[0];
            sz += men.get(i)[1];
        }
        return new double[]{sx / c, sz / c};
    }

    /** {contactAt, contactAction}, both -1 without a brain. */
    public static long[] contactOf(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        return mu == null ? new long[]{-1L, -1L} : new long[]{mu.contactAt, mu.contactAction};
    }

    public static double lossForTest(WarCampaign.Unit u) {
        return u.massLoss + u.massAcc;
    }

    public static void routForTest(WarCampaign.Unit u, boolean routed) {
        u.routed = routed;
    }

    public static double[] slotForTest(WarCampaign.Unit u, int type, int j, int k) {
        MUnit mu = brainOf(u);
        return mu == null ? null : slot(u, mu, type, j, k);
    }

    /** {mean distance of agents from their slots, fastest agent speed}, null without agents. */
    public static double[] restForTest(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        if (mu != null && !mu.troop.isEmpty()) {
            double off = 0.0D;
            double fast = 0.0D;
            int n = 0;
            for (Map.Entry<Integer, List<Agent>> e : mu.troop.entrySet()) {
                int t = FigureLayout.keyType(e.getKey());
                int j = FigureLayout.keyIndex(e.getKey());
                for (Agent a : e.getValue()) {
                    double[] f = formation(u, mu, t, j, a.k);
                    off += Math.hypot(f[0] - a.x, f[1] - a.z);
                    fast = Math.max(fast, a.speed());
                    n++;
                }
            }
            // n is non-zero here because troop was checked non-empty, and list entries in troop
            // hold agents.
            return new double[]{off / n, fast};
        }
        return null;
    }

    public static double[] formationSlotForTest(WarCampaign.Unit u, int type, int j, int k) {
        MUnit mu = brainOf(u);
        return mu == null ? null : formation(u, mu, type, j, k);
    }

    public static String stateForTest(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        if (mu == null) {
            return "no brain";
        }
        return String.format(Locale.ROOT, "action=%s mode=%d contact=%b phase=%d order=%s line_v=%.3f routed=%b",
                SquadAction.name(mu.action), mode(u, mu), mu.contact, mu.phase, u.order,
                Math.hypot(mu.vx, mu.vz), u.routed);
    }

    public static int[] countsForTest(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        return mu == null ? u.totals() : mu.count.clone();
    }

    /** Turn the whole pool into one troop type. */
    public static void allKindForTest(WarCampaign.Unit u, UnitType kind) {
        Arrays.fill(u.types, 0);
        u.types[kind.ordinal()] = u.pool;
        Arrays.fill(u.wounds, 0);
        if (kind == UnitType.CAVALRY) {
            u.horses = u.pool;
        }
        if (kind == UnitType.ARCHERS) {
            u.arrows = -1;
        }
        if (u.massUnit instanceof MUnit mu && mu.init) {
            refreshCounts(u, mu);
        }
    }

    /** Set the order and target; the brain re-reads its goal on the next tick. */
    public static void orderForTest(WarCampaign.Unit u, WarCampaign.OrderKind order, int targetX, int targetZ) {
        u.order = order;
        u.targetX = targetX;
        u.targetZ = targetZ;
        if (u.massUnit instanceof MUnit mu) {
            mu.gz = mu.gx = 0.0D;
        }
    }

    public static void formationForTest(WarCampaign.Unit u, FieldCommand.Formation formation,
                                        FieldCommand.Stance stance) {
        u.formation = formation;
        u.stance = stance;
    }

    public static boolean shootingForTest(WarCampaign.Unit u) {
        MUnit mu = brainOf(u);
        return mu != null && mu.shooting;
    }

    public static Goal heroSweepForTest(Mob mob, String war, String sect) {
        return new HeroSweepGoal(mob, war, sect);
    }

    public static int struckForTest(Entity e) {
        return PuppetReflex.STRUCK.getOrDefault(e.getId(), 0);
    }

    public static int[] ring(Entity combatant) {
        return PuppetReflex.ring(combatant);
    }
}
