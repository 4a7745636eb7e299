package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.BlockMotion;
import com.syrobex.murimcraft.war.battle.Agent;
import com.syrobex.murimcraft.war.battle.BattleGrid;
import com.syrobex.murimcraft.war.battle.CoarseRoute;
import com.syrobex.murimcraft.war.battle.FlowField;
import com.syrobex.murimcraft.war.battle.Gait;
import com.syrobex.murimcraft.war.battle.HopPath;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.LocalOrder;
import com.syrobex.murimcraft.war.mass.MassNet;
import com.syrobex.murimcraft.war.mass.SquadLayout;
import com.syrobex.murimcraft.war.mass.WarPuppet;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The figures inside a mass unit: keeping the agent lists in line with the
 * unit's counts and bodies, choosing melee targets, steering over the battle
 * grid, and mirroring agents that have a body onto their puppet.
 */
final class MassSoldiers {

  private MassSoldiers() {}

  // ── Tunes ──────────────────────────────────────────────────────────

  static final int RING = 3;
  /** Stand-off distance from a target when closing to swing. */
  static final double REACH = 1.7;
  /** Melee search radius for a charging or engaged unit. */
  static final double MELEE_R = 12.0;
  static final double LEASH = 16.0;
  static final double CHASE = 24.0;
  /** Separation radius against friends and against foes. */
  static final double SEP_FRIEND = 0.9;
  static final double SEP_FOE = 1.3;
  /** Separation radius against players. */
  static final double SEP_PLAYER = 1.1;
  /** Within this distance of a player a figure thinks every tick. */
  static final double MID = 64.0;
  /** Ticks without progress before a hop path is computed. */
  static final int STUCK_TICKS = 30;
  /** How long a computed hop path is followed. */
  static final int HOP_TICKS = 100;
  /** Maximum yaw change per tick while moving and while standing. */
  static final float TURN_MOVING = 24.0F;
  static final float TURN_STANDING = 14.0F;
  /** Distance at which a hop waypoint counts as reached. */
  static final double ARRIVE = 0.45;

  /** Picks a victim: a figure being attacked by someone in reach, chosen at
      random among those, else the one nearest to (fx, fz). */
  static Agent victim(MassBattle.MUnit mu, int type, Boolean bodies, double fx, double fz,
                      RandomSource rnd) {
    Agent best = null, struck = null;
    double bestD = Double.MAX_VALUE;
    int seen = 0;
    for (var list : mu.troop.values())
      for (Agent a : list)
        if (a.alive && (type < 0 || a.type == type) && (bodies == null || (a.body != null) == bodies)) {
          // Reservoir sampling in a single pass: the n-th struck candidate replaces the pick with
          // chance 1/n, so every struck figure ends up equally likely to be chosen.
          if (a.attackers > 0 && attackerInReach(a) != null && rnd.nextInt(++seen) == 0) struck = a; // reservoir, one pass
          double d = Math.hypot(a.x - fx, a.z - fz);
          if (d < bestD) { bestD = d; best = a; }
        }
    return struck != null ? struck : best;
  }

  /** The closest live attacker of {@code a} within 2.5 blocks. */
  static Agent attackerInReach(Agent a) {
    Agent best = null;
    double bd = 2.5;
    for (Agent o : ATTACKERS.getOrDefault(a, List.of()))
      if (o.alive && (o.dist(a) < bd)) { bd = o.dist(a); best = o; }
    return best;
  }

  /** Lets the attacker in reach deliver the blow and returns the direction it came from. */
  static int deathBlow(ServerLevel level, MassBattle.MUnit enemy,
                       Agent victim, double fx, double fz) {
    Agent killer = attackerInReach(victim);
    if (killer == null || enemy == null) return MassNet.Event.dir(victim.x - fx, victim.z - fz);
    strike(level, enemy, killer, victim);
    return MassNet.Event.dir(victim.x - killer.x, victim.z - killer.z);
  }

  /** Height for figures on water: the unit's last dry height, else the anchor's ground. */
  private static double groundOf(BattleGrid grid, MassBattle.MUnit mu) {
    if (!Double.isNaN(mu.groundY)) return mu.groundY;
    int ax = Mth.floor(mu.ax), az = Mth.floor(mu.az);
    // When the anchor column is flagged 0x40, height 64 is used.
    return (grid.flags(ax, az) & 0x40) == 0 ? grid.height(ax, az) : 64;
  }

  // ── Spawn ──────────────────────────────────────────────────────────

  /** Creates an agent at (x, z), moved to the nearest standable block within four. */
  private static Agent spawn(BattleGrid grid, MassBattle.MUnit mu, int type, double x, double z, float yaw) {
    int[] at = grid.nearestStandable(Mth.floor(x), Mth.floor(z), 4);
    if (at != null && (at[0] != Mth.floor(x) || at[1] != Mth.floor(z))) { x = at[0] + 0.5; z = at[1] + 0.5; }
    // Ids cycle through 1..32766 and are never 0. After a wrap a new id can repeat one that is
    // still in use.
    mu.agentSeq = (mu.agentSeq % 32766) + 1;
    int bx = Mth.floor(x), bz = Mth.floor(z);
    // Figures spawned on a 0x40 column take the unit's ground height rather than the column
    // height.
    double y = (grid.flags(bx, bz) & 0x40) != 0 ? groundOf(grid, mu) : grid.height(bx, bz);
    return new Agent(mu.agentSeq, type, x, y, z, yaw);
  }

  /** Brings the agent lists in line with the unit's counts and spawned bodies. */
  static void reconcile(ServerLevel level, BattleGrid grid, WarCampaign.Unit u, MassBattle.MUnit mu) {
    // Detach agents whose body is no longer spawned.
    for (var list : mu.troop.values())
      for (Agent a : list)
        if (a.body != null && !u.spawned.contains(a.body)) { mu.byBody.remove(a.body); a.body = null; }
    for (int t = 0; t < UnitType.COUNT; t++) {
      int n = Math.max(0, mu.count[t]);
      int squads = FigureLayout.squads(n);
      // Body-less agents freed from dropped squads or trimmed lists, reused by the refill pass.
      List<Agent> spill = new ArrayList<>();
      for (var it = mu.troop.entrySet().iterator(); it.hasNext();) {
        var e = it.next();
        // Squads whose index is at or beyond the new squad count are dropped. Their body-less
        // agents go to the spill, and agents with bodies are picked up again through their squad's
        // body list.
        if (FigureLayout.keyType(e.getKey()) == t && FigureLayout.keyIndex(e.getKey()) >= squads) {
          for (Agent a : e.getValue()) if (a.body == null) spill.add(a);
          it.remove();
        }
      }
      for (int j = 0; j < squads; j++) {
        int key = FigureLayout.key(t, j);
        int size = FigureLayout.size(n, j);
        var list = mu.troop.computeIfAbsent(key, k -> new ArrayList<>());
        MassBattle.Squad sq = mu.squads.get(MassBattle.key(t, j));
        var out = new ArrayList<Agent>(Math.max(size, list.size()));
        // Agents with bodies come first, in the squad's body order.
        if (sq != null) for (UUID id : sq.bodies) {
          if (!u.spawned.contains(id)) continue;
          Agent a = mu.byBody.get(id);
          if (a == null) {                                          // first sight of this body
            Entity e = level.getEntity(id);
            if (!(e instanceof WarPuppet m) || !m.isAlive()) continue;
            a = spawn(grid, mu, t, m.getX(), m.getZ(), m.getYRot());
            attach(mu, a, id);
          }
          // A body whose agent belongs to another type is left out of this squad's list.
          if (a.type != t) continue;
          // The agent is taken out of the old list and the spill so that it is placed once only.
          list.remove(a);
          spill.remove(a);
          out.add(a);
        }
        for (Agent a : list) if (a.body == null) out.add(a);
        // Trim surplus body-less agents from the end.
        while (out.size() > size) {
          // Trimming stops at the first agent with a body, so bodies are never dropped. Such a
          // list can stay longer than its size.
          Agent last = out.get(out.size() - 1);
          if (last.body != null) break;
          spill.add(out.remove(out.size() - 1));
        }
        list.clear();
        list.addAll(out);
      }
      for (int j = 0; j < squads; j++) { // refill pass
        int key = FigureLayout.key(t, j);
        int size = FigureLayout.size(n, j);
        var list = mu.troop.get(key);
        while (list.size() < size) {
          // Freed agents are reused before new ones are spawned, so figures keep their ids and
          // positions when counts only shift between squads.
          Agent a = spill.isEmpty() ? null : spill.remove(spill.size() - 1);
          if (a == null) {
            double[] s = MassBattle.formation(u, mu, t, j, list.size());
            a = spawn(grid, mu, t, s[0], s[1], Agent.yawOf(s[2], s[3]));
          }
          list.add(a);
        }
      }
    }
    // Slot addresses follow the list.
    for (var e : mu.troop.entrySet()) {
      var list = e.getValue();
      for (int k = 0; k < list.size(); k++) {
        Agent a = list.get(k);
        a.key = e.getKey();
        a.k = k;
      }
    }
  }

  // ── Death ──────────────────────────────────────────────────────────

  /** A figure falls and the ranks close over it. */
  static void died(MassBattle.MUnit mu, int t, int j, int k, int lastJ) {
    var list = mu.troop.get(FigureLayout.key(t, j));
    if (list == null || k >= list.size()) return;
    Agent dead = list.get(k);
    dead.alive = false;
    if (dead.body != null) mu.byBody.remove(dead.body);
    // closeRanks gives the old indices in their new order, and the fallen index is left out. The
    // list shrinks by one.
    int[] from = SquadLayout.closeRanks(list.size(), k);
    var next = new ArrayList<Agent>(from.length);
    for (int f : from) next.add(list.get(f));
    list.clear();
    list.addAll(next);
    // Pull up a body-less figure from the last squad.
    if (lastJ > j) {
      var last = mu.troop.get(FigureLayout.key(t, lastJ));
      if (last != null && !last.isEmpty() && last.get(last.size() - 1).body == null)
        list.add(last.remove(last.size() - 1));
    }
    // Indices are renumbered after closing ranks and the pull-up, because slot addresses depend on
    // them.
    for (int i = 0; i < list.size(); i++) list.get(i).k = i;
  }

  /** A body died: its agent dies and leaves its list. */
  static void bodyDied(WarCampaign.Unit u, UUID id) {
    if (!(u.massUnit instanceof MassBattle.MUnit mu)) return;
    Agent a = mu.byBody.remove(id);
    if (a == null) return;
    a.alive = false;
    var list = mu.troop.get(a.key);
    if (list != null) list.remove(a);
  }

  static Agent at(MassBattle.MUnit mu, int t, int j, int k) {
    var list = mu.troop.get(FigureLayout.key(t, j));
    return list != null && k >= 0 && k < list.size() ? list.get(k) : null;
  }

  /** The first agent of the squad without a body. */
  static Agent firstVisual(MassBattle.MUnit mu, int t, int j) {
    var list = mu.troop.get(FigureLayout.key(t, j));
    if (list == null) return null;
    for (Agent a : list) if (a.body == null) return a;
    return null;
  }

  static void attach(MassBattle.MUnit mu, Agent a, UUID body) {
    a.body = body;
    mu.byBody.put(body, a);
  }

  // ── Looks ──────────────────────────────────────────────────────────

  /** Updates the agents of all mass units for this tick. */
  static void tick(ServerLevel level, List<WarCampaign.Unit> mass, long now) {
    long t0 = System.nanoTime();
    BattleGrid grid = BattleGrid.of(level); grid.tick(now);
    // Cell lists are cleared and kept in SPARE for reuse, so the hash does not allocate new lists
    // every tick.
    for (var l : HASH.values()) { l.clear(); SPARE.add(l); }
    HASH.clear(); UNIT_OF.clear(); SIDE_OF.clear();
    List<ServerPlayer> players = new ArrayList<>(); // living, non-spectating players
    for (ServerPlayer p : level.players()) if (p.isAlive() && !p.isSpectator()) players.add(p);
    int agents = 0;
    for (WarCampaign.Unit u : mass) {
      MassBattle.MUnit mu = MassBattle.of(u);
      if (!mu.init) continue;
      // Reconcile when the counts or bodies change, and every ten ticks.
      int sig = Arrays.hashCode(mu.count) * 31 + u.spawned.size();
      if (sig != mu.troopSig || mu.troop.isEmpty() || (now + mu.net) % 10 == 0) {
        reconcile(level, grid, u, mu); mu.troopSig = sig;
      }
      for (var list : mu.troop.values())
        for (Agent a : list) {
          long c = cell(a.x, a.z);
          var l = HASH.get(c);
          if (l == null) HASH.put(c, l = SPARE.isEmpty() ? new ArrayList<>() : SPARE.remove(SPARE.size() - 1));
          l.add(a); UNIT_OF.put(a, mu); SIDE_OF.put(a, u); agents++;
        }
    }
    // Attacker counts from the targets as they stand at the start of this tick.
    ATTACKERS.clear();
    for (WarCampaign.Unit u : mass)
      for (var list : MassBattle.of(u).troop.values())
        for (Agent a : list) {
          a.attackers = a.attackersNext; a.attackersNext = 0;
          // A target is dropped if it is dead or no longer belongs to any mass unit in this tick's
          // tables.
          if (a.target != null && (!a.target.alive || !UNIT_OF.containsKey(a.target))) a.target = null;
          if (a.target != null) ATTACKERS.computeIfAbsent(a.target, k -> new ArrayList<>()).add(a);
        }
    // Both counts end up as this tick's number of attackers. An agent that nobody targets keeps
    // the zero that was written in the loop above.
    for (var e : ATTACKERS.entrySet()) e.getKey().attackersNext = e.getValue().size();
    for (var e : ATTACKERS.entrySet()) e.getKey().attackers = e.getValue().size();

    for (WarCampaign.Unit u : mass) {
      MassBattle.MUnit mu = MassBattle.of(u);
      if (!mu.init || mu.troop.isEmpty()) continue;
      WarCampaign.Unit foe = mu.nearest;
      // A flow field is kept only while an initialised enemy unit is within 112 blocks. Otherwise
      // it is cleared.
      if (foe != null && foe.massUnit instanceof MassBattle.MUnit mf && mf.init && mu.nd < 112.0) {
        field(grid, u, mu, foe, mf, now);
      } else {
        mu.flow = null;
      }
      for (var e : mu.troop.entrySet()) {
        var list = e.getValue();
        int t = FigureLayout.keyType(e.getKey()), j = FigureLayout.keyIndex(e.getKey());
        MassBattle.Squad sq = mu.squads.get(MassBattle.key(t, j));
        for (Agent a : list) {
          boolean near = nearPlayer(a, players, MID);
          // The id offset spreads the thinking of far figures over four ticks.
          if (near || (a.id + now) % 4 == 0)               // far from players, every fourth tick
            think(level, grid, u, mu, a, t, j, now);
          steer(level, grid, u, mu, a, t, j, players, now);
          if (a.body != null) mirror(level, sq, a, now);
        }
      }
    }
    lastAgents = agents;
    lastNanos = System.nanoTime() - t0;
  }
  static int lastAgents;
  static long lastNanos;

  private static boolean nearPlayer(Agent a, List<ServerPlayer> players, double r) {
    for (var p : players) if (Math.abs(p.getX() - a.x) < r && Math.abs(p.getZ() - a.z) < r) return true;
    return false;
  }

  // ── Thinking ───────────────────────────────────────────────────────

  private static void field(BattleGrid grid, WarCampaign.Unit u, MassBattle.MUnit mu,
                            WarCampaign.Unit foe, MassBattle.MUnit mf, long now) {
    // Reuse the field built for the same foe while it is fresh.
    if (mu.flow != null && mu.flowFoe == foe && now - mu.flow.builtAt < 40) return;
    // A field for the same foe is always reused when it is under 40 ticks old. From 40 to 60 ticks
    // it is rebuilt only on ticks where now + net is a multiple of 20. After 60 ticks it is always
    // rebuilt.
    if (mu.flow != null && mu.flowFoe == foe && (now + mu.net) % 20 != 0 && now - mu.flow.builtAt < 60) return;
    // Sources: the enemy's agents, or its anchor if it has none.
    int n = 0;
    for (var l : mf.troop.values()) n += l.size();
    // There are at least two slots, so the anchor fallback fits when the enemy has no agents.
    int[] src = new int[Math.max(2, 2 * n)];
    int i = 0;
    for (var l : mf.troop.values())
      for (Agent a : l) { src[i++] = Mth.floor(a.x); src[i++] = Mth.floor(a.z); }
    if (i == 0) { src[i++] = Mth.floor(mf.ax); src[i++] = Mth.floor(mf.az); }
    int cx = (int) Math.round((mu.ax + mf.ax) / 2), cz = (int) Math.round((mu.az + mf.az) / 2);
    // The field spans the anchor distance plus a 64-block margin, capped at 160. Anchors 50 apart
    // give 114.
    int size = (int) Math.min(160, Math.hypot(mu.ax - mf.ax, mu.az - mf.az) + 64);
    // Cells the field must reach: our own agents.
    int m = 0;
    for (var l : mu.troop.values()) m += l.size();
    int[] need = new int[2 * m];
    int q = 0;
    for (var l : mu.troop.values())
      for (Agent a : l) { need[q++] = Mth.floor(a.x); need[q++] = Mth.floor(a.z); }
    long t0 = System.nanoTime();
    // Sources and needs are passed as x,z pairs, so the counts are i / 2 and m.
    mu.flow = FlowField.build(grid, cx, cz, size, src, i / 2, need, m, now);
    fieldNanos += System.nanoTime() - t0;
    mu.flowFoe = foe;
  }
  /** ns spent building flow fields. */
  static long fieldNanos;
  /** ns spent in the coarse router. */
  static long routeNanos;
  /** Times a figure was lifted out of a block onto the surface. */
  public static long inBlockFixes;

  /** How far a figure in this order looks for a melee target; 0 means none. */
  private static double meleeRadius(WarCampaign.Unit u, MassBattle.MUnit mu, int t, int j, int k) {
    // Rout (action 6) and breakaway never look for melee targets. During phase 1 no target is
    // sought until the enemy is within 20.
    if (mu.action == 6 || MassBattle.breakaway(u)) return 0;
    if (mu.phase == 1 && mu.nd > 20.0) return 0;
    boolean archer = t == UnitType.ARCHERS.ordinal();
    double r = archer ? 2.5
        : (mu.action == 4 || mu.action == 5 || mu.contact)
            ? MELEE_R : (MassBattle.advancing(u, mu) && mu.nd < 40) ? 8 : 4;
    if (MassBattle.fallingBack(u, mu)) r = Math.min(r, 3);
    // A squad's local order widens or narrows the radius.
    int bits = MassOfficers.bits(mu, t, j);
    if (bits != 0 && !archer) {
      LocalOrder o = LocalOrder.of(bits, LocalOrder.team(k), t);
      if (o == LocalOrder.PRESS || o == LocalOrder.ADVANCE || o == LocalOrder.CHARGE) r += 4;
      else if (o == LocalOrder.STAND_BACK) r = Math.min(r, 3);
      else if (o == LocalOrder.HOLD) r = Math.min(r, 4);
    }
    return r;
  }

  private static void think(ServerLevel level, BattleGrid grid, WarCampaign.Unit u, MassBattle.MUnit mu,
                            Agent a, int t, int j, long now) {
    double r = meleeRadius(u, mu, t, j, a.k);
    if (r <= 0) { a.target = null; return; }
    // Keep the current target while it is alive and near enough; farther if its side is routed.
    Agent cur = a.target, best = null;
    if (cur != null) {
      double d = a.dist(cur);
      WarCampaign.Unit side = SIDE_OF.get(cur);
      boolean running = side != null && side.routed;
      // The hold range is at least 3.2 times 1.25. With r = 4 a target is kept out to 5 blocks, or
      // out to 8 if its side is routed.
      if (cur.alive && d <= Math.max(r, 3.2) * (running ? 2.0 : 1.25)) return;
      a.target = null;                                     // it moved on, or died
    }
    // If the nearest enemy unit is farther than r + 40, the cell scan below is skipped.
    if (mu.nd > r + 40) return;                            // nothing near enough to bother
    // A new target is searched for only one tick in four for each agent, offset by id.
    if ((a.id + now) % 4 != 0) return;
    double bestScore = Double.MAX_VALUE;
    double[] mark = mark(mu, t, j);
    // Nearest foe, penalised when it already draws several attackers.
    int cr = (int) Math.ceil(r / 2);
    long c0x = Math.floorDiv(Mth.floor(a.x), 2), c0z = Math.floorDiv(Mth.floor(a.z), 2);
    for (long dx = -cr; dx <= cr; dx++) for (long dz = -cr; dz <= cr; dz++) {
      // This is the same key layout as cell().
      var l0 = HASH.get((c0x + dx) << 32 ^ ((c0z + dz) & 0xffffffffL));
      if (l0 == null) continue;
      for (Agent o : l0) {
        WarCampaign.Unit side = SIDE_OF.get(o);
        if (side == null || !hostile(u, side)) continue;
        double d = a.dist(o);
        if (d > r) continue;
        // Each attacker beyond two adds 3 to the score. A foe 3 away with 3 attackers scores 6
        // before the bonuses.
        double score = d + Math.max(0, o.attackers - 2) * 3.0;
        // Prefer whoever is already attacking me.
        if (o.target == a) score -= 1.5;
        // Prefer a target with one or two attackers.
        if (o.attackers > 0 && o.attackers < 3) score -= 0.8;
        // Prefer foes near the mark.
        if (mark != null && Math.hypot(o.x - mark[0], o.z - mark[1]) < 6) score -= 2.0;
        // Four attackers is full.
        if (o.attackers >= 4) continue;
        if (score < bestScore) { bestScore = score; best = o; }
      }
    }
    a.target = best;
  }

  /** The nearest enemy unit's anchor, used to focus a squad's targets. */
  private static double[] mark(MassBattle.MUnit mu, int t, int j) {
    if (mu.nearest == null || !(mu.nearest.massUnit instanceof MassBattle.MUnit mf) || !mf.init) return null;
    return new double[]{mf.ax, mf.az};
  }

  static boolean hostile(WarCampaign.Unit a, WarCampaign.Unit b) {
    return a != b && a.warId.equals(b.warId) && !a.sect.equals(b.sect);
  }

  // ── Steering ───────────────────────────────────────────────────────

  private static void steer(ServerLevel level, BattleGrid grid, WarCampaign.Unit u, MassBattle.MUnit mu,
                            Agent a, int t, int j, List<ServerPlayer> players, long now) {
    double kind = Gait.factor(t);
    double[] slot = MassBattle.formation(u, mu, t, j, a.k);

    // ── the wish ────────────────────────────────────────────────────
    double dvx = 0, dvz = 0, vmax = 0.13 * kind;
    float face = Float.NaN;             // NaN = choose by velocity later
    a.pose &= ~3;
    // A recent reflex on the body overrides the figure's own steering.
    WarPuppet body = a.body == null ? null
        : level.getEntity(a.body) instanceof WarPuppet m && m.isAlive() ? m : null;
    boolean puppetReflex = false;
    // A reflex keeps control for 20 ticks past reflexUntil.
    if (body != null && now < body.reflexUntil + 20L) {
      puppetReflex = true;
      double rx = Double.isNaN(body.reflexX) ? a.x : body.reflexX;
      // reflexX alone marks whether a reflex point exists, and reflexZ is read with it.
      double rz = Double.isNaN(body.reflexX) ? a.z : body.reflexZ;
      double[] v = seek(a, rx, rz, 0.13 * kind, 0.3);
      dvx = v[0];
      dvz = v[1];
      face = body.reflexYaw;
      a.pose |= 1;
    } else if (mu.action == 6 || MassBattle.breakaway(u)) {
      double ax, az;                    // direction to run
      if (MassBattle.breakaway(u)) {    // breaking away heads for its goal
        ax = mu.gx - a.x;
        az = mu.gz - a.z;
      } else {
        // Flee from the nearby foes, refreshed every ten ticks; without any, from the unit's threat.
        double[] foes = null;
        // Fleeing agents refresh the point they flee from every ten ticks. A NaN fromX forces a
        // refresh.
        if (now - a.fromAt >= 10 || Double.isNaN(a.fromX)) {
          foes = foesNear(a, 16);
          a.fromAt = now; a.fromX = foes == null ? Double.NaN : foes[0]; a.fromZ = foes == null ? 0 : foes[1];
        }
        foes = Double.isNaN(a.fromX) ? null : new double[]{a.fromX, a.fromZ};
        double fx = foes != null ? foes[0] : (Double.isNaN(mu.fx) ? a.x + mu.hx : mu.fx);
        double fz = foes != null ? foes[1] : (Double.isNaN(mu.fx) ? a.z + mu.hz : mu.fz);
        ax = a.x - fx;
        az = a.z - fz;
      }
      double l = Math.hypot(ax, az);
      if (l > 1e-6) {
        // Spread the fleeing figures in angle and vary their speed.
        double spread = (((a.id * 2654435761L) >>> 8) % 70 - 35) * Math.PI / 180;
        double c = Math.cos(spread), s = Math.sin(spread);
        double ux = ax / l, uz = az / l;
        // The speed varies by id mod 7, from 0.85 to 1.0 of the flee speed.
        double sp = 0.19 * kind * (0.85 + (a.id % 7) * 0.025);
        dvx = (ux * c - uz * s) * sp;
        dvz = (ux * s + uz * c) * sp;
      }
      vmax = 0.19 * kind;
      a.target = null;
      a.pose |= 2;
    } else if (a.target != null && a.target.alive) {
      Agent e = a.target;
      double d = a.dist(e);
      a.pose |= 1;
      double ux = (a.x - e.x) / Math.max(1e-6, d), uz = (a.z - e.z) / Math.max(1e-6, d);
      // With two or more attackers, ids mod 3 stand at -0.65, 0 or +0.65 radians around the
      // target. This keeps them from stacking on one spot.
      if (e.attackers >= 2) {
        // Stand off at an angle so several attackers spread around the target.
        double ang = ((a.id % 3) - 1) * 0.65;
        double c = Math.cos(ang), s = Math.sin(ang);
        double rx = ux * c - uz * s, rz = ux * s + uz * c;
        ux = rx; uz = rz;
      }
      // The stand-off point lies REACH blocks from the target, on the attacker's side.
      double px = e.x + ux * REACH, pz = e.z + uz * REACH;
      // Run in from afar, faster when charging; walk when close.
      boolean charge = mu.action == 4;
      // Beyond 6 blocks the figure runs (faster when charging), from 3 to 6 it walks, and closer
      // in it creeps at 0.09 × kind.
      double speed = d > 6 ? (charge ? 0.19 : 0.13) * kind : d > 3 ? 0.13 * kind : 0.075 * kind * 1.2;
      vmax = Math.max(vmax, speed);
      double[] dir = null;
      // The flow field is used only when it was built against this target's unit and the straight
      // way is blocked.
      if (d > 6 && mu.flow != null && mu.flowFoe == SIDE_OF.get(e) && blocked(grid, a, e.x - a.x, e.z - a.z)) {
        dir = mu.flow.arrow(grid, Mth.floor(a.x), Mth.floor(a.z));
      }
      if (dir != null) { dvx = dir[0] * speed; dvz = dir[1] * speed; }
      else if (d > REACH + 0.25) {
        double[] v = seek(a, px, pz, speed, 0.4);
        dvx = v[0]; dvz = v[1];
      } else {
        double[] v = seek(a, px, pz, 0.075 * 0.5, 0.6);
        dvx = v[0]; dvz = v[1];
        face = Agent.yawOf(e.x - a.x, e.z - a.z);
        fight(level, mu, a, e, now);
      }
      // Face the enemy when close and already nearly facing him.
      if (Math.abs(Mth.wrapDegrees(Agent.yawOf(e.x - a.x, e.z - a.z) - a.yaw)) < 60 && d < 4) face = Agent.yawOf(e.x - a.x, e.z - a.z);
    } else {
      // Head for the formation slot.
      double sx = slot[0] - a.x, sz = slot[1] - a.z;
      double ds = Math.hypot(sx, sz);
      double lineSpeed = Math.hypot(mu.vx, mu.vz);
      if (a.hop != null && now < a.hopUntil) {
        double[] v = followHop(a, 0.13 * kind);
        dvx = v[0]; dvz = v[1];
      } else if (ds < 0.3) {
        dvx = mu.vx; dvz = mu.vz;
      } else {
        // The slot approach keeps pace with the line: it is at most 0.04 + 0.06 per block of gap
        // above the line's speed, and at least 0.075 × kind above it.
        double speed = Math.min(ds > 8 ? 0.19 * kind : 0.13 * kind, lineSpeed + 0.04 + ds * 0.06);
        speed = Math.max(speed, lineSpeed + 0.075 * kind);
        // Far from the slot, advancing, and the way is blocked: follow the flow field.
        double[] dir = null;
        if (ds > 12 && mu.flow != null && advancingOn(u, mu) && blocked(grid, a, sx, sz))
          dir = mu.flow.arrow(grid, Mth.floor(a.x), Mth.floor(a.z));
        if (dir != null) {
          dvx = dir[0] * speed; dvz = dir[1] * speed;
        }
        // The slot is seeked only when no flow arrow applied. The line's velocity is blended in
        // fully at the slot and fades out by 3 blocks.
        if (dvx == 0 && dvz == 0) {
          double[] v = seek(a, slot[0], slot[1], speed, 0.45);
          dvx = v[0] + mu.vx * Math.max(0, 1 - ds / 3);
          dvz = v[1] + mu.vz * Math.max(0, 1 - ds / 3);
        }
      }
      // Standing in the slot takes the formation's facing.
      if (Math.hypot(dvx, dvz) < 0.02) face = Agent.yawOf(slot[2], slot[3]);
    }

    // ── separation: from other agents and from players ──
    double sepX = 0, sepZ = 0;
    long c0x = Math.floorDiv(Mth.floor(a.x), 2), c0z = Math.floorDiv(Mth.floor(a.z), 2);
    WarCampaign.Unit mine = SIDE_OF.get(a);
    for (long dx = -1; dx <= 1; dx++) for (long dz = -1; dz <= 1; dz++) {
      var l0 = HASH.get((c0x + dx) << 32 ^ ((c0z + dz) & 0xffffffffL));
      if (l0 == null) continue;
      for (Agent o : l0) {
        if (o == a || !o.alive) continue;
        double ox = a.x - o.x, oz = a.z - o.z, d = Math.hypot(ox, oz);
        boolean friend = SIDE_OF.get(o) == mine;
        // Fleeing figures push away only from friends, so they can pass through foes.
        if (friend || (a.pose & 2) == 0) { // fleeing figures ignore foes
          double r = friend ? SEP_FRIEND : SEP_FOE;
          if (d >= r) continue;
          // Figures on the same point are split diagonally by their id bits. 0.014 is about the
          // length of (0.01, 0.01).
          if (d < 1e-4) { ox = (a.id & 1) == 0 ? 0.01 : -0.01; oz = (a.id & 2) == 0 ? 0.01 : -0.01; d = 0.014; }
          // The push grows linearly from 0 at the radius to 0.09 at contact. The player push goes
          // up to 0.15.
          double push = (r - d) / r * 0.09;
          sepX += ox / d * push; sepZ += oz / d * push;
        }
      }
    }
    for (ServerPlayer p : players) {
      double ox = a.x - p.getX(), oz = a.z - p.getZ(), d = Math.hypot(ox, oz);
      // Players more than 2 blocks above or below do not push.
      if (d >= SEP_PLAYER || Math.abs(p.getY() - a.y) > 2) continue;
      double push = (SEP_PLAYER - d) / SEP_PLAYER * 0.15;
      sepX += ox / Math.max(0.05, d) * push; sepZ += oz / Math.max(0.05, d) * push;
      // Slow, if you are walking towards him.
      if (dvx * ox + dvz * oz < 0) { dvx *= 0.2; dvz *= 0.2; }
    }
    dvx += sepX; dvz += sepZ;

    // ── clamp: cannot move faster than the wish says ─────────────────────────────────────
    double dl = Math.hypot(dvx, dvz);
    // The clamp comes after separation, so pushes cannot exceed the speed the wish allows.
    if (dl > vmax) { dvx *= vmax / dl; dvz *= vmax / dl; dl = vmax; }

    // ── steer off walls by turning the wish ─────────────────
    if (dl > 0.02 && blocked1(grid, a, dvx, dvz)) {
      // Even ids try turning one way first and odd ids the other, so a crowd at a wall splits
      // instead of all going one way.
      double side = (a.id & 1) == 0 ? 1 : -1;
      for (double deg : new double[]{30, -30, 60, -60, 90, -90}) {
        double r = Math.toRadians(deg * side);
        double c = Math.cos(r), s = Math.sin(r);
        double rx = dvx * c - dvz * s, rz = dvx * s + dvz * c;
        if (!blocked1(grid, a, rx, rz)) { dvx = rx; dvz = rz; break; }
      }
    }

    // ── acceleration: velocity changes toward the wish by a limited step ─────────────────
    double ex = dvx - a.vx, ez = dvz - a.vz, el = Math.hypot(ex, ez);
    // When the wish is slower than the current speed, the step is 0.05, so figures brake faster
    // than they speed up (0.03).
    double lim = Math.hypot(dvx, dvz) < a.speed() ? 0.05 : 0.03;
    if (el > lim) { ex *= lim / el; ez *= lim / el; }
    a.vx += ex; a.vz += ez;
    move(grid, a);
    // Only dry ground updates the unit's height for figures on water.
    if ((grid.flags(Mth.floor(a.x), Mth.floor(a.z)) & 0x40) == 0) mu.groundY = a.y;

    // ── stuck: plan a hop path toward the target or the slot
    if (now % 10 == a.id % 10) {
      double moved = Math.hypot(a.x - a.lastX, a.z - a.lastZ);
      boolean wants = Math.hypot(dvx, dvz) > 0.04;
      // Less than 0.25 blocks in ten ticks while wanting to move counts as no progress.
      a.stuck = wants && moved < 0.25 ? a.stuck + 10 : 0;
      a.lastX = a.x; a.lastZ = a.z;
      if (a.stuck >= STUCK_TICKS && (a.hop == null || now >= a.hopUntil)) {
        double gx = a.target != null ? a.target.x : slot[0];
        double gz = a.target != null ? a.target.z : slot[1];
        a.hop = HopPath.find(grid, Mth.floor(a.x), Mth.floor(a.z), Mth.floor(gx), Mth.floor(gz));
        a.hopAt = 0;
        a.hopUntil = now + HOP_TICKS; a.stuck = 0;
      }
    }

    // Face the direction of travel when moving, else the chosen facing.
    double sp = a.speed();
    // Above 0.06 the figure faces its travel direction. Between 0.025 and 0.06 it does so only
    // when no facing was chosen. Slower than that it keeps the chosen facing or its own yaw.
    float want = sp > 0.025 && (Float.isNaN(face) || sp > 0.06) ? Agent.yawOf(a.vx, a.vz)
               : Float.isNaN(face) ? a.yaw : face;
    // A reflex facing always wins.
    if (puppetReflex && !Float.isNaN(face)) want = face;
    float turn = sp > 0.02 ? TURN_MOVING : TURN_STANDING;
    a.yaw += Mth.clamp(Mth.wrapDegrees(want - a.yaw), -turn, turn);
    // Look at the target within ±70 degrees; otherwise at a nearby enemy within ±50 unless fleeing.
    Agent look = a.target;
    float headWant = 0;
    if (look != null)
      headWant = Mth.clamp(Mth.wrapDegrees(Agent.yawOf(look.x - a.x, look.z - a.z) - a.yaw), -70, 70);
    else if (mu.nd < 32 && !Double.isNaN(mu.nx) && (a.pose & 2) == 0)
      headWant = Mth.clamp(Mth.wrapDegrees(Agent.yawOf(mu.nx - a.x, mu.nz - a.z) - a.yaw), -50, 50);
    // The head turns at most 12 degrees per tick.
    a.head += Mth.clamp(headWant - a.head, -12, 12);
    a.gait = Gait.of(sp);
  }

  /** Average position of the hostile agents within {@code r}, or null if there are none. */
  private static double[] foesNear(Agent a, double r) {
    WarCampaign.Unit mine = SIDE_OF.get(a);
    double sx = 0, sz = 0; int n = 0;
    int cr = (int) Math.ceil(r / 2);
    long c0x = Math.floorDiv(Mth.floor(a.x), 2), c0z = Math.floorDiv(Mth.floor(a.z), 2);
    for (long dx = -cr; dx <= cr; dx++) for (long dz = -cr; dz <= cr; dz++) {
      var l0 = HASH.get((c0x + dx) << 32 ^ ((c0z + dz) & 0xffffffffL));
      if (l0 == null) continue;
      for (Agent o : l0) {
        WarCampaign.Unit side = SIDE_OF.get(o);
        if (side == null || mine == null || !hostile(mine, side) || a.dist(o) > r) continue;
        sx += o.x; sz += o.z; n++;
      }
    }
    return n == 0 ? null : new double[]{sx / n, sz / n};
  }

  private static boolean advancingOn(WarCampaign.Unit u, MassBattle.MUnit mu) {
    return u.order == WarCampaign.OrderKind.ATTACK || mu.action == 4 || mu.contact;
  }

  // ── Primitives ─────────────────────────────────────────────────────

  private static double[] seek(Agent a, double x, double z, double speed, double slow) {
    double dx = x - a.x, dz = z - a.z, d = Math.hypot(dx, dz);
    if (d < 1e-4) return new double[]{0, 0};
    double s = d < slow ? speed * d / slow : speed;
    return new double[]{dx / d * s, dz / d * s};
  }

  /** Follows the hop path from the last waypoint reached. */
  private static double[] followHop(Agent a, double speed) {
    int[] h = a.hop;
    while (a.hopAt < h.length / 2
        && Math.hypot(h[2 * a.hopAt] + 0.5 - a.x, h[2 * a.hopAt + 1] + 0.5 - a.z) < ARRIVE) a.hopAt++;
    // A finished path is cleared, and the agent stands still for this tick.
    if (a.hopAt >= h.length / 2) { a.hop = null; return new double[]{0, 0}; }
    return seek(a, h[2 * a.hopAt] + 0.5, h[2 * a.hopAt + 1] + 0.5, speed, 0.3);
  }

  /** Is the next block in this direction out of one step's reach. */
  private static boolean blocked1(BattleGrid grid, Agent a, double dx, double dz) {
    double l = Math.hypot(dx, dz);
    int x0 = Mth.floor(a.x), z0 = Mth.floor(a.z);
    // The probe at 0.8 looks only at the next block. Moving inside the same block is never
    // blocked.
    int x1 = Mth.floor(a.x + dx / l * 0.8), z1 = Mth.floor(a.z + dz / l * 0.8);
    return (x1 != x0 || z1 != z0) && !grid.step(x0, z0, x1, z1);
  }

  /** Is either of the next two steps in this direction blocked. */
  private static boolean blocked(BattleGrid grid, Agent a, double dx, double dz) {
    double l = Math.hypot(dx, dz);
    if (l < 1e-6) return false;
    int x0 = Mth.floor(a.x), z0 = Mth.floor(a.z);
    // The probes at 1.2 and 2.4 check the next two blocks along the line.
    int x1 = Mth.floor(a.x + dx / l * 1.2), z1 = Mth.floor(a.z + dz / l * 1.2);
    int x2 = Mth.floor(a.x + dx / l * 2.4), z2 = Mth.floor(a.z + dz / l * 2.4);
    return !grid.step(x0, z0, x1, z1) || !grid.step(x1, z1, x2, z2);
  }

  private static void move(BattleGrid grid, Agent a) {
    if (Double.isNaN(a.y))
      a.y = (grid.flags(Mth.floor(a.x), Mth.floor(a.z)) & 0x40) != 0 ? 64 : grid.height(Mth.floor(a.x), Mth.floor(a.z));
    double nx = a.x + a.vx, nz = a.z + a.vz;
    int x0 = Mth.floor(a.x), z0 = Mth.floor(a.z), x1, z1 = Mth.floor(nz);
    x1 = Mth.floor(nx);
    if (x1 != x0 || z1 != z0) {
      // A diagonal that is blocked tries the x axis, then the z axis, and otherwise stops. The
      // velocity on the blocked axis is zeroed.
      if (!grid.step(x0, z0, x1, z1)) {
        // Slide along the open axis, or stop.
        if (x1 != x0 && grid.step(x0, z0, x1, z0)) { nz = a.z; a.vz = 0; z1 = z0; }
        else if (z1 != z0 && grid.step(x0, z0, x0, z1)) { nx = a.x; a.vx = 0; x1 = x0; }
        else { nx = a.x; nz = a.z; a.vz = 0; a.vx = 0; x1 = x0; z1 = z0; }
      }
    }
    a.x = nx; a.z = nz;
    if ((grid.flags(x1, z1) & 0x40) != 0) {
      // On water, drift toward the unit's last ground height.
      if (!Double.isNaN(UNIT_OF.get(a) == null ? Double.NaN : UNIT_OF.get(a).groundY))
        a.y += Mth.clamp(UNIT_OF.get(a).groundY - a.y, -0.5, 0.5);
      return;
    }
    int h = grid.height(x1, z1);
    // Figures step up to higher ground at once, but fall with speed growing by 0.08 per tick,
    // capped at 0.9.
    if (h >= a.y) { a.y = h; a.fall = 0; }
    else {
      // Fall with growing speed until the ground is reached.
      a.fall = Math.min(0.9, a.fall + 0.08);
      a.y = Math.max(h, a.y - a.fall);
    }
  }

  // ── Swinging ───────────────────────────────────────────────────────

  private static void fight(ServerLevel level, MassBattle.MUnit mu, Agent a, Agent e, long now) {
    if (now < a.nextStrike) return;
    // The figure strikes only when facing within 50 degrees of the target.
    if (Math.abs(Mth.wrapDegrees(Agent.yawOf(e.x - a.x, e.z - a.z) - a.yaw)) > 50) return; // not facing it
    strike(level, mu, a, e);
    // The cooldown is 18 to 34 ticks, fixed for each id by a hash.
    a.nextStrike = now + 18 + (int) (((a.id * 2654435761L) >>> 12) % 17);
  }

  /** One swing: sends the strike event, swings the body, and sometimes a reaction event for the target. */
  static void strike(ServerLevel level, MassBattle.MUnit mu, Agent a, Agent e) {
    a.strikeAt = level.getGameTime();
    int dir = MassNet.Event.dir(e.x - a.x, e.z - a.z);
    MassSync.event(mu, a.key, a.k, 3, dir, 0);
    if (a.body != null && level.getEntity(a.body) instanceof WarPuppet m && m.isAlive())
      m.swing(InteractionHand.MAIN_HAND, m.getMainHandItem().getAttackAnimation(), true);
    // Two swings in five also send an event for the target.
    MassBattle.MUnit me = UNIT_OF.get(e);
    // Ticks where (id + time) mod 5 is 0 or 1 send the target event, which is two swings in five.
    if (me != null && (a.id + level.getGameTime()) % 5 < 2) MassSync.event(me, e.key, e.k, 1, dir, 3);
  }

  // ── Presence ───────────────────────────────────────────────────────

  /** Writes this agent's state onto its body, lifting it out of solid blocks. */
  private static void mirror(ServerLevel level, MassBattle.Squad sq, Agent a, long now) {
    if (!(level.getEntity(a.body) instanceof WarPuppet m) || !m.isAlive()) return;
    BlockPos feet = BlockPos.containing(a.x, a.y + 0.1, a.z);
    // Feet or head inside a solid block: lift to the surface and refresh the grid column.
    if (level.isLoaded(feet) && (BlockMotion.blocksMotion(level.getBlockState(feet)) || BlockMotion.blocksMotion(level.getBlockState(feet.above())))) {
      int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ());
      if (top > a.y) { a.y = top; a.fall = 0; inBlockFixes++; }
      // The grid column is invalidated even when no lift was needed, so its cached height is read
      // again.
      BattleGrid.of(level).invalidate(feet.getX(), feet.getZ());
    }
    // setPos is called only on change, to avoid needless position updates.
    if (m.getX() != a.x || m.getY() != a.y || m.getZ() != a.z) m.setPos(a.x, a.y, a.z);
    m.setYRot(a.yaw);
    m.yBodyRot = a.yaw;
    m.setYHeadRot(a.yaw + a.head);
    // Velocity is zeroed so the entity's own motion does not move it away from the agent's
    // position.
    if (m.getDeltaMovement().lengthSqr() != 0) m.setDeltaMovement(Vec3.ZERO);
    m.fallDistance = 0;
    m.setFree(false);
    m.setMassTag(FigureLayout.agentTag(UNIT_OF.get(a).net, a.id));
  }

  // ── The way ────────────────────────────────────────────────────────

  /** The next waypoint toward (gx, gz) on a coarse route, replanned when the
      goal has moved or the route has grown old. */
  static double[] waypoint(ServerLevel level, MassBattle.MUnit mu,
                           double gx, double gz, long now) {
    double d = Math.hypot(gx - mu.ax, gz - mu.az);
    // Within 24 blocks the goal is used directly, without a route.
    if (d < 24.0) return new double[]{gx, gz};
    // A route under 100 ticks old is kept. After that it is replanned when the goal has moved more
    // than 24 blocks, and always after 400 ticks.
    boolean replan = mu.route == null || Double.isNaN(mu.routeGx)
        || (now - mu.routeTick > 100 && (Math.hypot(gx - mu.routeGx, gz - mu.routeGz) > 24.0
            || now - mu.routeTick > 400));
    if (replan) {
      long t0 = System.nanoTime();
      mu.route = CoarseRoute.plan(BattleGrid.of(level), mu.ax, mu.az, gx, gz);
      routeNanos += System.nanoTime() - t0;
      mu.routeAt = 0; mu.routeTick = now; mu.routeGx = gx; mu.routeGz = gz;
    }
    List<double[]> r = mu.route;
    while (mu.routeAt < r.size() - 1 && Math.hypot(r.get(mu.routeAt)[0] - mu.ax, r.get(mu.routeAt)[1] - mu.az) < 3.0) mu.routeAt++;
    // An empty route falls back to the goal itself.
    return r.isEmpty() ? new double[]{gx, gz} : r.get(Math.min(mu.routeAt, r.size() - 1));
  }

  // ── Speeds ─────────────────────────────────────────────────────────

  /** Walking speed of the unit's slowest troop type. */
  static double kindWalk(WarCampaign.Unit u, MassBattle.MUnit mu) {
    double slow = Double.MAX_VALUE;
    int[] c = mu.init ? mu.count : u.totals();
    for (int t = 0; t < UnitType.COUNT && t < c.length; t++)
      if (c[t] > 0) slow = Math.min(slow, 0.075 * Gait.factor(t));
    // With no troops, the base walk of 0.075 is used.
    return slow < Double.MAX_VALUE ? slow : 0.075;
  }

  /** Walking speed of the unit's slowest troop type or body. */
  static double walk(ServerLevel level, WarCampaign.Unit u, MassBattle.MUnit mu) {
    double slow = Double.MAX_VALUE;
    int[] c = mu.init ? mu.count : u.totals();
    for (int t = 0; t < UnitType.COUNT && t < c.length; t++)
      if (c[t] > 0) slow = Math.min(slow, 0.075 * Gait.factor(t));
    for (UUID id : u.spawned) if (level.getEntity(id) instanceof WarPuppet m) {
      double attr = m.getAttributeValue(Attributes.MOVEMENT_SPEED);
      // A body's speed attribute is scaled against 0.5 with a floor of 0.2, so the slowest
      // possible walk is 0.015.
      slow = Math.min(slow, 0.075 * Math.max(0.2, attr / 0.5));
    }
    return slow < Double.MAX_VALUE ? slow : 0.075;
  }

  /** All of the unit's agents. */
  static List<Agent> agents(WarCampaign.Unit u) {
    var out = new ArrayList<Agent>();
    if (u.massUnit instanceof MassBattle.MUnit mu) for (var l : mu.troop.values()) out.addAll(l);
    return out;
  }

  // ── Spatial hash, rebuilt every tick ────
  private static final Long2ObjectOpenHashMap<List<Agent>> HASH = new Long2ObjectOpenHashMap<>();
  private static final List<List<Agent>> SPARE = new ArrayList<>();
  // Lookup side tables, rebuilt together with the hash.
  private static final Map<Agent, MassBattle.MUnit> UNIT_OF = new HashMap<>();
  private static final Map<Agent, WarCampaign.Unit> SIDE_OF = new HashMap<>();
  // Attackers of each target, rebuilt every tick.
  private static final Map<Agent, List<Agent>> ATTACKERS = new HashMap<>();

  /** Key of the two-block cell containing (x, z). */
  private static long cell(double x, double z) {
    // The x cell goes in the high 32 bits and the z cell in the low 32 bits. Masking z keeps
    // negative cells from spilling into x.
    return ((long) Math.floorDiv(Mth.floor(x), 2) << 32) ^ (Math.floorDiv(Mth.floor(z), 2) & 0xffffffffL);
  }

  /**
   * Clears the static tables and the battle grid so no agents carry over.
   */
  static void reset() {
    ATTACKERS.clear();
    HASH.clear(); UNIT_OF.clear(); SIDE_OF.clear();
    BattleGrid.reset();
  }
}
