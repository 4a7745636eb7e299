package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.battle.Agent;
import com.syrobex.murimcraft.war.battle.BattleGrid;
import com.syrobex.murimcraft.war.mass.Chain;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.LocalOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The field executive of an engaged mass army. It appoints the chain's posts,
 * spawns officer bodies for unheld posts as players approach, steps and turns
 * those bodies, and decides when a post falls. The field units remain
 * mathematical masses.
 */
final class MassOfficers {
    static final double NEAR = 24.0, FAR = 40.0;
    static final int CAP = 16;
    static final double LEADER_NEAR = 16.0, LEADER_FAR = 28.0;
    static final int LEADER_CAP = 12;
    /** How far a team leader stands off his team's lead figure. */
    static final double LEADER_AHEAD = 1.2;
    /** Radius handed to the company flank planner. */
    static final double FLANK_R = 40;
    /** Expected captain falls per whole company lost. */
    static final double CAPTAIN_RISK = 0.5;
    /** Expected battalion commander falls per whole unit lost. */
    static final double COMMANDER_RISK = 0.25;
    static final String OFFICER_TAG = "MurimWarOfficer";
    /** Below this line speed an officer stops instead of following the column. */
    static final double STAND_V = 0.015;
    /** Yaw deadband. An officer turns his head only for a real heading change so
     *  its interpolated view cannot shiver. */
    static final float HEAD_STEP = 8f;

    private MassOfficers() {}

    /** Per-engagement officer state. */
    static final class Field {
        final Chain chain = new Chain();
        int[] seen;                                    // last second's counts
        /** Per squad: the local order bits resolved this second. */
        final Map<Integer, Integer> locals = new HashMap<>();
        /** Each company's order-conflict shares, resolved once per second. */
        Chain.Shares shares = Chain.Shares.NONE;
        final Map<Integer, Mob> bodies = new HashMap<>();
        final Set<UUID> dead = new HashSet<>();
    }

    /** The once-per-sim-second officer pass for every engaged mass unit. */
    static void second(ServerLevel level, WarLedger ledger, List<WarCampaign.Unit> mass, long now) {
        for (WarCampaign.Unit u : mass) {
            MassBattle.MUnit mu = MassBattle.of(u);
            if (!mu.init) continue;
            Field f = mu.field;
            f.chain.sync(mu.count);
            appointments(level, u, f);
            // Replacement can name posts that the chain does not hold yet. Calling post() here
            // makes them exist before the risk, death and adapt passes look them up.
            for (int post : f.chain.replace(now)) f.chain.post(post); // make sure each replaced post exists
            risk(level, u, mu, f, now);
            playerDeaths(level, u, mu, f, now);
            adapt(ledger, u, mu, f, mass);
            refresh(u, mu);
        }
    }

    /** Resolve field offices onto chain posts and apply player-held posts. */
    private static void appointments(ServerLevel level, WarCampaign.Unit u, Field f) {
        // Standing appointments by uuid.
        Map<String, UUID> held = u.standing()
                ? FieldOfficers.get(level.getServer()).of(u.realmArmy) : Map.of();
        UUID general = null;
        if (u.standing()) {
            general = RealmLedger.get(level.getServer()).army(u.realmArmy)
                    .flatMap(a -> a.general()).orElse(null);
        }
        // The general's post, at level 0, always takes the realm army's general. Every other post
        // takes the standing office stored under its chain key, or null when that office is not
        // held.
        for (Chain.Post p : f.chain.posts())
            p.player = Chain.level(p.id) == 0 ? general : held.get(Chain.key(p.id));
        // Posts held through field orders override the standing offices.
        Map<Integer, UUID> test = FieldOrders.HELD.get(u);
        // This runs after the standing pass, so a post held through field orders overwrites
        // whatever office was assigned above.
        if (test != null) test.forEach((post, id) -> f.chain.post(post).player = id);
    }

    /** Convert the last second's casualties into officer deaths. */
    private static void risk(ServerLevel level, WarCampaign.Unit u, MassBattle.MUnit mu,
                             Field f, long now) {
        int[] before = f.seen;
        // The counts are cloned so the next second compares against a snapshot and not against the
        // live array, which keeps changing.
        f.seen = mu.count.clone();
        // The first second of an engagement only records a baseline. With nothing to compare
        // against, no officer can fall yet.
        if (before == null) return;
        int lostAll = 0, menBefore = 0;
        RandomSource rnd = level.getRandom();
        // Captains: each company's captain risks a fall in proportion to the
        // losses of his kind.
        for (int t = 0; t < UnitType.COUNT; t++) {
            int lost = before[t] - mu.count[t];
            menBefore += before[t];
            if (lost <= 0 || before[t] <= 0) continue;
            lostAll += lost;
            // Each lost man has a CAPTAIN_RISK / before[t] chance of taking a captain with him, so
            // a captain survives with probability (1 - CAPTAIN_RISK/before)^lost. For example,
            // with 200 men, 20 lost and risk 0.5, p = 1 - 0.9975^20, about 0.049, and each company
            // of that kind rolls against it separately.
            double p = 1 - Math.pow(1 - CAPTAIN_RISK / before[t], lost);
            for (int c = 0; c < Chain.companies(before[t]); c++) {
                int co = Chain.company(t, c);
                Chain.Post post = f.chain.find(co);
                if (post != null && post.player == null && !post.leaderless()
                        && rnd.nextDouble() < p) fall(level, u, mu, f, co, now);
            }
        }
        if (lostAll <= 0 || menBefore <= 0) return;
        // Battalion commanders are judged more slowly, against the losses of
        // the whole unit.
        double p = 1 - Math.pow(1 - COMMANDER_RISK / menBefore, lostAll);
        // The post list is copied because fall() can change the chain while the loop is still
        // walking it.
        for (Chain.Post post : List.copyOf(f.chain.posts())) {
            if (Chain.level(post.id) != 1 || post.player != null || post.leaderless()
                    || rnd.nextDouble() >= p) continue;
            fall(level, u, mu, f, post.id, now);
        }
    }

    /** A player holding a post below the general must stay alive. His death
     *  makes the post fall once. */
    private static void playerDeaths(ServerLevel level, WarCampaign.Unit u, MassBattle.MUnit mu,
                                     Field f, long now) {
        for (Chain.Post p : List.copyOf(f.chain.posts())) {
            if (p.player == null || Chain.level(p.id) == 0) continue;
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(p.player);
            // A player counts as dead while dying, or once removed with the reason KILLED. A
            // player who is offline, or removed for any other reason, is not counted as dead.
            boolean dead = sp != null && (sp.isDeadOrDying() || sp.isRemoved()
                    && sp.getRemovalReason() == Entity.RemovalReason.KILLED);
            // The player's uuid stays in f.dead for as long as he is dead. His post therefore
            // falls only once per death, and the entry is cleared when he is seen alive again.
            if (!dead) { f.dead.remove(p.player); continue; }
            if (f.dead.add(p.player) && !p.leaderless()) fall(level, u, mu, f, p.id, now);
        }
    }

    /** One command-post fall: report it, vacate its slot, reduce morale. */
    static void fall(ServerLevel level, WarCampaign.Unit u, MassBattle.MUnit mu,
                     Field f, int post, long now) {
        Chain.Post p = f.chain.post(post);
        // The name is read before chain.fall, because the fall can move the post on to a new
        // generation and so a new name.
        String name = name(u, f.chain, post);
        int loss = f.chain.fall(post, now);
        // A fall that costs nothing does nothing: there is no message, the body is kept and morale
        // is unchanged.
        if (loss <= 0) return;
        // Morale is floored at zero.
        u.morale = Math.max(0, u.morale - loss);
        Mob body = f.bodies.remove(post);
        if (body != null && !body.isRemoved() && body.isAlive()) body.discard();
        double[] at = spot(u, mu, f, post);
        Component msg = Component.translatable("murimcraft.war.officer.fallen", title(post), name,
                label(post), Component.translatable(Chain.level(post) == 3
                        ? "murimcraft.war.officer.fallen.team"
                        : "murimcraft.war.officer.fallen.company"));
        for (ServerPlayer sp : level.players()) {
            // Only players near the post, or the player who held it, are told.
            boolean near = at != null && Math.hypot(sp.getX() - at[0], sp.getZ() - at[1]) <= 64;
            if (near || sp.getUUID().equals(p.player)) sp.sendSystemMessage(msg);
        }
        refresh(u, mu);
    }

    /* -- adaptation ----------------------------------------------------- */

    private static void adapt(WarLedger ledger, WarCampaign.Unit u, MassBattle.MUnit mu,
                              Field f, List<WarCampaign.Unit> mass) {
        Map<Integer, double[]> centres = new HashMap<>();
        List<Integer> companies = new ArrayList<>();
        for (Chain.Post p : f.chain.posts())
            if (Chain.level(p.id) == 2) companies.add(p.id);
        Map<Integer, LocalOrder> want = Map.of();
        // Companies plan flanks only in mode 2 and when the action is not 6. Otherwise want stays
        // empty, and every company is adapted with null.
        if (MassBattle.mode(u, mu) == 2 && mu.action != 6) {
            List<double[]> threats = new ArrayList<>();
            for (WarCampaign.Unit o : mass)
                if (o != u && !o.routed && o.warId.equals(u.warId)
                        && !o.sect.equals(u.sect) && o.massUnit instanceof MassBattle.MUnit mo
                        && mo.init) threats.add(new double[]{mo.ax, mo.az});
            for (int co : companies) {
                if (!f.chain.mayAdapt(co)) continue;
                double[] c = companyCentre(u, mu, co);
                if (c != null) centres.put(co, c);
            }
            want = Chain.flank(mu.ax, mu.az, mu.hx, mu.hz, threats, centres, FLANK_R);
        }
        for (int co : companies) f.chain.adapt(co, want.get(co));
    }

    /** Recompute every squad's local orders and the unit's order shares. */
    static void refresh(WarCampaign.Unit u, MassBattle.MUnit mu) {
        Field f = mu.field;
        f.locals.clear();
        List<LocalOrder> orders = new ArrayList<>();
        List<Integer> men = new ArrayList<>(), types = new ArrayList<>();
        for (int t = 0; t < UnitType.COUNT; t++) for (int j = 0; j < FigureLayout.squads(mu.count[t]); j++) {
            int bits = f.chain.bits(t, j);
            int size = FigureLayout.size(mu.count[t], j);
            if (bits != 0) f.locals.put(FigureLayout.key(t, j), bits);
            // Each squad becomes four team entries. The shares weigh each team's order by the
            // number of men in it and by its kind.
            for (int q = 0; q < 4; q++) {                // four teams per squad
                orders.add(LocalOrder.of(bits, q, t));
                men.add(teamSize(size, q));
                types.add(t);
            }
        }
        f.shares = Chain.shares(orders, men, types, MassBattle.shape(u));
    }

    static int teamSize(int size, int q) {
        int n = 0;
        // This counts the figure slots 0 to size-1 that LocalOrder assigns to team q.
        for (int k = 0; k < size; k++) if (LocalOrder.team(k) == q) n++;
        return n;
    }

    /** The local order bits resolved for a squad this second. */
    static int bits(MassBattle.MUnit mu, int type, int j) {
        return mu.field.locals.getOrDefault(FigureLayout.key(type, j), 0);
    }

    /* -- per-tick tracking ------------------------------------------------ */

    static void tick(ServerLevel level, WarLedger ledger, List<WarCampaign.Unit> mass, long now) {
        // Slot 0 counts bodies of posts above team level, and slot 1 counts team leader bodies.
        // Each has its own cap, and both are shared across all engaged units.
        int[] total = new int[2];
        for (WarCampaign.Unit u : mass)
            for (int post : MassBattle.of(u).field.bodies.keySet()) total[counter(post)]++;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (p.isAlive() && !p.isSpectator()) players.add(p);
        for (WarCampaign.Unit u : mass) {
            MassBattle.MUnit mu = MassBattle.of(u);
            if (!mu.init) continue;
            Field f = mu.field;
            for (var e : List.copyOf(f.bodies.entrySet())) {
                Mob m = e.getValue();
                // A body that was killed makes its post fall. A body that was removed any other
                // way, such as by unloading, is only forgotten and does not fall.
                if (m.isDeadOrDying() || m.isRemoved() && m.getRemovalReason() == Entity.RemovalReason.KILLED) {
                    f.bodies.remove(e.getKey());
                    total[counter(e.getKey())]--;
                    fall(level, u, mu, f, e.getKey(), now);
                } else if (m.isRemoved()) {
                    f.bodies.remove(e.getKey());
                    total[counter(e.getKey())]--;
                }
            }
            // New bodies spawn only on one tick in ten, which spreads the cost of spawning. Bodies
            // that already exist are still stepped every tick.
            boolean pass = now % 10 == 7;
            for (Chain.Post p : List.copyOf(f.chain.posts())) {
                int lv = Chain.level(p.id);
                if (lv == 0) continue;
                int c = counter(p.id);
                int cap = c == 1 ? LEADER_CAP : CAP;
                double near = c == 1 ? LEADER_NEAR : NEAR;
                double far = c == 1 ? LEADER_FAR : FAR;
                Mob body = f.bodies.get(p.id);
                boolean wanted = p.player == null && !p.leaderless();
                // Nothing is computed for an empty post unless this is a spawn tick, the post
                // wants a body and the cap has room.
                if (body == null && (!pass || !wanted || total[c] >= cap)) continue;
                double[] at = wanted ? spot(u, mu, f, p.id) : null;
                double d = at == null ? Double.MAX_VALUE : nearest(players, at);
                if (body != null) {
                    // Having separate near and far distances gives a hysteresis band. A body
                    // spawns within near but is only discarded beyond far, so a player at the edge
                    // does not make it flicker in and out.
                    if (!wanted || d > far) { body.discard(); f.bodies.remove(p.id); total[c]--; }
                    else step(level, body, at, mu);
                } else if (pass && at != null && d <= near && total[c] < cap) {
                    Mob m = spawn(level, u, mu, f, p.id, at);
                    if (m != null) { f.bodies.put(p.id, m); total[c]++; }
                }
            }
        }
    }

    private static int counter(int post) { return Chain.level(post) == 3 ? 1 : 0; }

    /* -- lifecycle ---------------------------------------------------------- */

    /** Is this entity one of the field's own live officer bodies? The campaign's
     *  units are enumerated directly. */
    static boolean listed(MinecraftServer server, UUID id) {
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units())
            if (u.massUnit instanceof MassBattle.MUnit mu)
                for (Mob m : mu.field.bodies.values())
                    if (m.getUUID().equals(id)) return true;
        return false;
    }

    /** Discard a unit's bodies at its end. They are persistent world entities:
     *  left alive they would outlive the battle. */
    static void clear(MassBattle.MUnit mu) {
        for (Mob m : mu.field.bodies.values()) if (!m.isRemoved()) m.discard();
        mu.field.bodies.clear();
    }

    private static double nearest(List<ServerPlayer> players, double[] at) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : players)
            best = Math.min(best, Math.hypot(p.getX() - at[0], p.getZ() - at[1]));
        return best;
    }

    /* -- spawn & movement ------------------------------------------------------ */

    private static Mob spawn(ServerLevel level, WarCampaign.Unit u, MassBattle.MUnit mu,
                             Field f, int post, double[] at) {
        ChunkAccess chunk = level.getChunkSource()
                .getChunkNow((int) Math.floor(at[0]) >> 4, (int) Math.floor(at[1]) >> 4);
        // Officers spawn only in chunks that are already loaded. A missing chunk skips the spawn
        // rather than forcing the chunk to load.
        if (chunk == null) return null;
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(at[0]) & 15, (int) Math.floor(at[1]) & 15) + 1;
        UnitType type = kind(post, mu);
        Mob body = WarBodies.create(level, Identifier.parse(u.sect), type, true, null,
                WarCampaign.doctrine(level.getServer(), u.sect), at[0], y, at[1]);
        if (body == null) return null;
        body.setNoAi(true);
        body.setCustomName(Component.translatable("murimcraft.war.officer.name",
                title(post), name(u, f.chain, post)));
        // a team leader is one man among twelve: a name floating over him is
        // noise. Higher officers keep theirs.
        body.setCustomNameVisible(Chain.level(post) != 3);
        if (body instanceof SectVillager v) v.setRank(switch (Chain.level(post)) {
            case 1 -> "Battalion Commander";
            case 3 -> "Team Leader";
            default -> "Captain";
        });
        body.getPersistentData().putBoolean("MurimWarUnit", true);
        body.getPersistentData().putBoolean(OFFICER_TAG, true);
        body.getPersistentData().putString("MurimWarId", u.warId);
        body.getPersistentData().putString("MurimWarSect", u.sect);
        body.setPersistenceRequired();
        // The yaw follows the Minecraft convention atan2(-x, z), so the body faces the unit's
        // heading.
        float yaw = (float) Math.toDegrees(Math.atan2(-mu.hx, mu.hz));
        body.setYRot(yaw);
        body.setYHeadRot(yaw);
        // The body is put in the map before addFreshEntity and taken out again if adding it fails.
        // On success the caller puts the same body in again, which is harmless.
        f.bodies.put(post, body);
        if (!level.addFreshEntity(body)) { f.bodies.remove(post); return null; }
        return body;
    }

    /** The kind a post's body carries: a company and a team use their own;
     *  every other post uses elites. */
    private static UnitType kind(int post, MassBattle.MUnit mu) {
        if (Chain.level(post) == 2 || Chain.level(post) == 3) return UnitType.values()[Chain.typeOf(post)];
        return UnitType.ELITES;
    }

    /** Move one officer body toward its slot. */
    private static void step(ServerLevel level, Mob m, double[] t, MassBattle.MUnit mu) {
        BattleGrid grid = BattleGrid.of(level);
        double dx = t[0] - m.getX(), dz = t[1] - m.getZ();
        double d = Math.hypot(dx, dz);
        double line = Math.hypot(mu.vx, mu.vz);
        // The speed is zero inside 0.3 blocks. Otherwise it is the line speed plus a catch-up
        // term, capped at 0.13, or at 0.19 when more than 8 blocks behind. For example, with the
        // line at 0.05 and a gap of 2, the speed is min(0.13, 0.05 + 0.04 + 0.12) = 0.13.
        double speed = d < 0.3 ? 0 : Math.min(d > 8 ? 0.19 : 0.13, line + 0.04 + d * 0.06);
        double wx = d < 1e-4 ? mu.vx : dx / d * speed;
        double wz = d < 1e-4 ? mu.vz : dz / d * speed;
        if (d < 0.3) {
            // at the slot, adopt the column's own motion, or stop when it creeps
            boolean creep = line < STAND_V;
            wx = creep ? 0 : mu.vx; wz = creep ? 0 : mu.vz;
        }
        double[] v0 = WALK_V.computeIfAbsent(m, k -> new double[2]);
        Vec3 v = new Vec3(v0[0], 0, v0[1]);
        // The change in velocity is limited to 0.045 per tick, so the body eases into its new
        // speed and does not jump.
        double ex = wx - v.x, ez = wz - v.z, el = Math.hypot(ex, ez), lim = 0.045;
        if (el > lim) { ex *= lim / el; ez *= lim / el; }
        double vx = v.x + ex, vz = v.z + ez;
        double x = m.getX() + vx, z = m.getZ() + vz;
        int x0 = Mth.floor(m.getX()), z0 = Mth.floor(m.getZ());
        int x1 = Mth.floor(x), z1 = Mth.floor(z);
        // If the diagonal cell step is blocked, the body tries sliding along x alone, then along z
        // alone, and otherwise stays where it is.
        if ((x1 != x0 || z1 != z0) && !grid.step(x0, z0, x1, z1)) {
            if (x1 != x0 && grid.step(x0, z0, x1, z0)) { z = m.getZ(); vz = 0; z1 = z0; }
            else if (z1 != z0 && grid.step(x0, z0, x0, z1)) { x = m.getX(); vx = 0; x1 = x0; }
            else { x = m.getX(); z = m.getZ(); vx = vz = 0; x1 = x0; z1 = z0; }
        }
        int h = grid.height(x1, z1);
        // The body climbs straight up to higher ground but drops by at most 0.5 per tick.
        double y = h >= m.getY() ? h : Math.max(h, m.getY() - 0.5);
        if (x != m.getX() || z != m.getZ() || y != m.getY()) m.setPos(x, y, z);
        // deadband: publishing the same head yaw every tick makes its
        // interpolated display shiver
        double sp = Math.hypot(vx, vz);
        // A walking body faces its walk; a near-stationary one faces the
        // slot's ordered heading.
        float want = sp > 0.03 ? Agent.yawOf(vx, vz)
                : (float) Math.toDegrees(Math.atan2(-t[2], t[3]));
        // The body turns at most 20 degrees per tick.
        float yaw = m.getYRot() + Mth.clamp(Mth.wrapDegrees(want - m.getYRot()), -20, 20);
        m.setYRot(yaw);
        m.yBodyRot = yaw;
        // The head turns toward the nearest enemy only when that enemy is within 32 and known, and
        // it never turns more than 60 degrees off the body.
        float head = mu.nd < 32 && !Double.isNaN(mu.nx)
                ? Mth.clamp(Mth.wrapDegrees(Agent.yawOf(mu.nx - x, mu.nz - z) - yaw), -60, 60) : 0;
        if (Math.abs(Mth.wrapDegrees(yaw + head - m.getYHeadRot())) >= HEAD_STEP) m.setYHeadRot(yaw + head);
        v0[0] = vx;
        v0[1] = vz;
        // Motion is driven only through setPos and WALK_V, so any delta movement and fall distance
        // are cleared so that physics cannot add to them.
        m.setDeltaMovement(0, 0, 0);
        m.fallDistance = 0;
    }

    /**
     * Walk velocities are held in weak keys, so discarded bodies drop out of the map without any
     * explicit cleanup.
     */
    private static final Map<Mob, double[]> WALK_V = new WeakHashMap<>();

    /* -- geometry -------------------------------------------------------------- */

    /** A company's squad range as {type, first, end}, or null when it has none. */
    static int[] squadsOf(MassBattle.MUnit mu, int company) {
        int t = Chain.typeOf(company), c = Chain.companyIndex(company);
        int n = FigureLayout.squads(mu.count[t]);
        // Each company owns four consecutive squads of its kind. The last company may have fewer,
        // and one past the end has none.
        int j0 = c * 4, j1 = Math.min(n, j0 + 4);
        return j0 < j1 ? new int[]{t, j0, j1} : null;
    }

    /** The mean centre of a company's squads. */
    static double[] companyCentre(WarCampaign.Unit u, MassBattle.MUnit mu, int company) {
        int[] s = squadsOf(mu, company);
        if (s == null) return null;
        double x = 0, z = 0;
        int shape = MassBattle.shape(u);
        for (int j = s[1]; j < s[2]; j++) {
            double[] c = FigureLayout.centre(shape, mu.ax, mu.az, mu.hx, mu.hz, mu.count, s[0], j);
            x += c[0];
            z += c[1];
        }
        // Dividing by s[2]-s[1] is safe, because squadsOf returns null for an empty range.
        return new double[]{x / (s[2] - s[1]), z / (s[2] - s[1])};
    }

    /** The ground a post holds, read off its real lines. Captains stand by
     *  their own company; battalion commanders by their companies, further
     *  back. Null when the unit has no lines to read. */
    static double[] spot(WarCampaign.Unit u, MassBattle.MUnit mu, Field f, int post) {
        if (Chain.level(post) == 3) return leaderSpot(u, mu, post);
        List<Integer> cos = new ArrayList<>();
        if (Chain.level(post) == 2) cos.add(post);
        else if (Chain.level(post) == 1) {
            for (Chain.Post p : f.chain.posts())
                if (Chain.level(p.id) == 2 && f.chain.parent(p.id) == post && squadsOf(mu, p.id) != null)
                    cos.add(p.id);
            cos.sort(Integer::compare);
        } else return null;
        if (cos.isEmpty()) return null;
        if (MassBattle.mode(u, mu) != 2) {
            // Stand beside the first squad's lead figure: captains to one side,
            // battalion commanders to the other.
            int[] s = squadsOf(mu, cos.getFirst());
            if (s == null) return null;
            double[] t = MassBattle.formation(u, mu, s[0], s[1], 0);
            double side = Chain.level(post) == 2 ? +1.6 : -1.6;
            return new double[]{t[0] - mu.hz * side, t[1] + mu.hx * side, mu.hx, mu.hz};
        }
        // Captains centre on their company; battalion commanders on the mean
        // of their companies.
        double x = 0, z = 0;
        int n = 0;
        for (int co : cos) {
            double[] c = companyCentre(u, mu, co);
            if (c == null) continue;
            x += c[0];
            z += c[1];
            n++;
        }
        if (n == 0) return null;
        x /= n;
        z /= n;
        // Stand behind that centre, battalion commanders further back than captains.
        double back = 3.0 + (Chain.level(post) == 2 ? 1.5 : 4.0);
        double[] t = new double[]{x - mu.hx * back, z - mu.hz * back, mu.hx, mu.hz};
        if (Chain.level(post) == 2) {   // a captain follows his company's local order
            int[] s = squadsOf(mu, post);
            LocalOrder.apply(t, bits(mu, s[0], s[1]), true, MassBattle.shape(u),
                    42, x, z, mu.hx, mu.hz, s[0]);
        }
        return t;
    }

    /** Team leader at the front of a live team. */
    static double[] leaderSpot(WarCampaign.Unit u, MassBattle.MUnit mu, int post) {
        // A team post packs the squad into bits 2 to 7 and the team into bits 0 to 1.
        int t = Chain.typeOf(post), j = post >>> 2 & 63, q = post & 3;
        int n = FigureLayout.size(mu.count[t], j);
        int k = -1;
        // The search prefers column 1 of the team's three, then column 0, then column 2, and takes
        // the front-most live row of that column. The figure index is row*12 + team*3 + column,
        // and it must be below the live size n.
        for (int c : new int[]{1, 0, 2}) {
            for (int r = 0; r < 4 && k < 0; r++) {
                int fig = r * 12 + q * 3 + c;
                if (fig < n) k = fig;
            }
            if (k >= 0) break;
        }
        if (k < 0) return null;            // the team has no live figure
        double[] s = MassBattle.formation(u, mu, t, j, k);
        double fx = s[2], fz = s[3], len = Math.hypot(fx, fz);
        // If the figure has no facing of its own, the unit's heading is used. The length is kept
        // off zero so the division below is safe.
        if (len < 1e-9) {
            fx = mu.hx;
            fz = mu.hz;
            len = Math.max(1e-9, Math.hypot(fx, fz));
        }
        fx /= len;
        fz /= len;
        // In mode 2 the leader stands ahead of his figure; otherwise beside it.
        if (MassBattle.mode(u, mu) == 2) return new double[]{s[0] + fx * LEADER_AHEAD,
                s[1] + fz * LEADER_AHEAD, fx, fz};
        return new double[]{s[0] - fz * LEADER_AHEAD,
                s[1] + fx * LEADER_AHEAD, fx, fz};
    }

    /* -- presentation ---------------------------------------------------------- */

    static Component title(int post) {
        return Component.translatable(switch (Chain.level(post)) {
            case 0 -> "murimcraft.war.officer.general";
            case 1 -> "murimcraft.war.officer.battalion";
            case 2 -> "murimcraft.war.officer.captain";
            default -> "murimcraft.war.officer.leader";
        });
    }

    static Component label(int post) {
        return switch (Chain.level(post)) {
            case 0 -> Component.translatable("murimcraft.war.post.army");
            case 1 -> Component.translatable("murimcraft.war.post.battalion", Chain.index(post) + 1);
            case 2 -> Component.translatable("murimcraft.war.post.company",
                    kindName(Chain.typeOf(post)), Chain.index(post) + 1);
            default -> Component.translatable("murimcraft.war.post.team",
                    (post & 3) + 1, kindName(Chain.typeOf(post)), (post >>> 2 & 63) + 1);
        };
    }

    static Component kindName(int type) {
        UnitType[] ks = UnitType.values();
        // The type is clamped into range, so a bad index names the nearest kind and does not
        // throw.
        return Component.translatable("murimcraft.war.kind." + ks[Math.max(0, Math.min(UnitType.COUNT - 1, type))].id());
    }

    /** One stable name for a post and its generation. */
    static String name(WarCampaign.Unit u, Chain c, int post) {
        Chain.Post p = c.find(post);
        // The seed is built from the war, the sect, the army and the post key, so the same post
        // and generation always give the same name, and a new generation gives a new one.
        return WarCommander.officerName(u.warId + "|" + u.sect + "|" + u.realmArmy + "|" + Chain.key(post),
                p == null ? 0 : p.generation);
    }
}
