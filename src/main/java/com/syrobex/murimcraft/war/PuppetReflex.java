package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.MassNet;
import com.syrobex.murimcraft.war.mass.WarPuppet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The fight-in-place reflex of mass-battle figures.
 *
 * Figures of a mass unit near a hostile fighter (a player, or a body of a
 * present war unit) turn to face him, step in, and the closest few strike.
 * Real {@link WarPuppet}s act through their own entity; figures without a
 * puppet strike through the damage pipeline directly.
 */
final class PuppetReflex {

    private PuppetReflex() {}

    /**
     * A living thing the figures may fight, and the war unit it belongs to
     * ({@code null} for a player).
     */
    private record Fighter(LivingEntity entity, WarCampaign.Unit heroOf) {}

    /** Ground reach, in blocks, within which a figure takes on a fighter. */
    static final double REACH = 3.0;

    /** How close a figure must be to strike. */
    static final double STRIKE = 2.5;

    static final double STEP_OUT = 1.5;

    /** How far off his target a puppet stops when stepping in. */
    static final double STAND = 1.2;

    /** How many figures may engage one fighter at once. */
    static final int RING = 3;

    static final int EVERY = 4;

    /** Ticks a puppet keeps facing its target. */
    static final int HOLD = 8;

    /** Fighter entity id to the ids of the figures engaging him. */
    private static final Map<Integer, int[]> RINGS = new HashMap<>();

    static void idle() {
        RINGS.clear();
        NEXT.clear();
    }

    private record Engage(WarPuppet puppet, WarCampaign.Unit u, MassBattle.MUnit mu,
                          int key, int k, double x, double z,
                          double d2, boolean incumbent, int id, boolean active) {}

    /** Next tick at which a puppet-less figure may strike, by figure id. */
    private static final Map<Integer, Long> NEXT = new HashMap<>();

    /**
     * Runs the reflex for one tick: gathers fighters, lets each figure pick its nearest hostile
     * one, then keeps at most RING figures per fighter, letting them step in and strike. The rings
     * and strike timers carry over to the next tick.
     */
    static void tick(ServerLevel level, WarLedger ledger, List<WarCampaign.Unit> mass, long now) {
        // Collect everyone the figures may fight: living players, and the
        // bodies of present war units.
        List<Fighter> fighters = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && p.isAlive()) fighters.add(new Fighter(p, null));
        }
        for (WarCampaign.Unit h : ledger.campaign().units()) {
            if (!h.present || h.spawned.isEmpty()) continue;
            // Of mass units, only a commander's bodies count as fighters.
            if (h.mass && !h.commander) continue;
            for (UUID id : h.spawned) {
                if (WarCampaign.resolve(ledger.campaign(), level, id) instanceof LivingEntity body && body.isAlive()) {
                    fighters.add(new Fighter(body, h));
                }
            }
        }
        // With nobody to fight there are no rings to keep, and stale strike timers would only pile
        // up, so both maps are emptied.
        if (fighters.isEmpty()) {
            RINGS.clear();
            NEXT.clear();
            return;
        }

        Map<Integer, List<Engage>> wanting = new HashMap<>();
        Map<Integer, LivingEntity> byId = new HashMap<>();
        // Hostility per (sect, fighter), evaluated once per tick.
        Map<String, Boolean> hostile = new HashMap<>();
        for (WarCampaign.Unit u : mass) {
            MassBattle.MUnit mu = MassBattle.of(u);
            Identifier sect = Identifier.tryParse(u.sect);
            // Units not yet set up, or with action 6, take no part in the reflex.
            if (sect == null || !mu.init || mu.action == 6) continue;
            for (int t = 0; t < UnitType.COUNT; t++) for (int j = 0, s = FigureLayout.squads(mu.count[t]); j < s; j++) {
                int key = MassBattle.key(t, j);
                MassBattle.Squad sq = mu.squads.get(key);
                boolean spec = sq != null && sq.active;
                // Skip squads with no fighter anywhere near their centre.
                double[] c = MassBattle.squadCentre(u, mu, t, j);
                boolean near = false;
                // The check uses 17 blocks from the squad centre, so squads far from every fighter
                // cost no per-figure work this tick.
                for (Fighter f : fighters) near |= Math.hypot(f.entity().getX() - c[0], f.entity().getZ() - c[1]) <= 17;
                if (!near) continue;
                // Live puppets first, then the remaining slots as puppet-less figures.
                int k = 0;
                // The figure index k counts live puppets first, so the puppet-less loop below
                // takes the slots from k up to the squad size.
                if (sq != null) for (java.util.UUID id : sq.bodies) {
                    if (!(level.getEntity(id) instanceof WarPuppet p) || !p.isAlive()) continue;
                    want(level, u, mu, sect, fighters, hostile, wanting, byId,
                        p, key, k++, p.getX(), p.getY(), p.getZ(), p.getId(), spec);
                }
                int size = FigureLayout.size(mu.count[t], j);
                for (; k < size; k++) {
                    double[] at = MassBattle.slot(u, mu, t, j, k);
                    double y = MassHits.ground(level, at[0], at[1]);
                    // A slot with no ground under it (NaN) yields no figure this tick.
                    if (Double.isNaN(y)) continue;
                    want(level, u, mu, sect, fighters, hostile, wanting, byId,
                        null, key, k, at[0], y, at[1],
                        -1 - ((mu.net << 15) | MassHits.fig(key, k)), false);
                }
            }
        }
        Map<Integer, int[]> rings = new HashMap<>();
        for (Map.Entry<Integer, List<Engage>> e : wanting.entrySet()) {
            LivingEntity target = byId.get(e.getKey());
            List<Engage> list = e.getValue();
            // Figures already in the ring keep their place; the rest by distance.
            list.sort((a, b) -> a.incumbent != b.incumbent ? (a.incumbent ? -1 : 1)
                    : Double.compare(a.d2, b.d2));
            int n = Math.min(RING, list.size()); int[] ring = new int[n];
            for (int i = 0; i < list.size(); i++) {
                Engage g = list.get(i);
                double dx = target.getX() - g.x(), dz = target.getZ() - g.z();
                // The floor of 1e-6 keeps the division below finite when a figure stands right on
                // its target.
                double len = Math.max(1e-6, Math.hypot(dx, dz));
                // Every active puppet faces its target, in the ring or not.
                WarPuppet p = g.puppet();
                if (p != null && g.active()) {
                    // The yaw is atan2(-dx, dz) in degrees, which matches Minecraft's yaw where 0
                    // faces +Z. For example, a target straight along +X gives -90.
                    p.reflexYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    p.reflexUntil = now + HOLD;
                }
                if (i >= RING) {
                    // Outside the ring: no step-in target.
                    if (p != null && g.active()) p.reflexX = Double.NaN;
                    continue;
                }
                ring[i] = g.id();
                if (p != null && g.active()) {
                    // The puppet walks to STAND blocks short of the target. For example, at 4
                    // blocks it aims 2.8 blocks ahead, and at 1 block it stays put.
                    double go = Math.max(0, len - STAND);
                    p.reflexX = p.getX() + dx / len * go;
                    p.reflexZ = p.getZ() + dz / len * go;
                }
                if (len > STRIKE) continue;
                if (p != null) {
                    if (p.tickCount >= p.reflexAt) {
                        // The next swing comes 20 to 30 ticks later. The jitter from id and tick
                        // keeps neighbouring figures from striking in step.
                        p.reflexAt = p.tickCount + 20 + Math.floorMod(p.getId() * 7 + p.tickCount, 11);
                        p.swing(net.minecraft.world.InteractionHand.MAIN_HAND, p.getMainHandItem().getAttackAnimation(), false);
                        p.doHurtTarget(level, target);
                    }
                } else {
                    Long next = NEXT.get(g.id());
                    if (next == null || now >= next) {
                        // This uses the same 20 to 30 tick spacing as puppets, but keyed by figure
                        // id and world time, since no entity tickCount exists here.
                        NEXT.put(g.id(), now + 20L + Math.floorMod(g.id() * 7 + (int) now, 11));
                        strike(level, g, target);
                    }
                }
            }
            rings.put(e.getKey(), ring);
        }

        // The new rings fully replace the old ones, so a fighter nobody engaged this tick drops
        // out of RINGS.
        RINGS.clear();
        RINGS.putAll(rings);
        // Old timers are pruned only once the map passes 4096 entries. An expired timer behaves
        // the same as a missing one, so dropping it changes nothing.
        if (NEXT.size() > 4096) NEXT.entrySet().removeIf(en -> en.getValue() < now);
    }

    /**
     * Registers this figure against the nearest hostile fighter within reach,
     * if there is one.
     */
    private static void want(ServerLevel level, WarCampaign.Unit u, MassBattle.MUnit mu,
                             Identifier sect, List<Fighter> fighters, Map<String, Boolean> hostile,
                             Map<Integer, List<Engage>> wanting, Map<Integer, LivingEntity> byId,
                             WarPuppet p, int key, int k,
                             double x, double y, double z, int id, boolean spec) {
        // 9.0 is REACH squared, so only fighters within 3 blocks on the ground qualify, and each
        // closer find narrows the bound.
        Fighter best = null; double bestD = 9.0;
        for (Fighter f : fighters) {
            LivingEntity e = f.entity();
            double dx = e.getX() - x, dz = e.getZ() - z, d2 = dx * dx + dz * dz;
            // The height check comes before the hostility check, so the costlier regard lookup
            // runs only for fighters in range.
            if (d2 > bestD || Math.abs(e.getY() - y) > 3) continue;
            if (!hostile(level, u, sect, f, hostile)) continue;
            bestD = d2; best = f;
        }
        if (best == null) return;
        int fid = best.entity().getId();
        byId.put(fid, best.entity());
        int[] ring = RINGS.get(fid);
        // A figure counts as an incumbent when its id was in this fighter's ring last tick.
        boolean inc = ring != null && java.util.Arrays.stream(ring).anyMatch(r -> r == id);
        wanting.computeIfAbsent(fid, q -> new ArrayList<>()).add(new Engage(p, u, mu, key, k, x, z, bestD, inc, id, spec));
    }

    /** One blow from a puppet-less figure: damage through the pipeline, then the swing event. */
    private static void strike(ServerLevel level, Engage g, LivingEntity e) {
        int type = FigureLayout.keyType(g.key());
        // Elites hit for a base of 10.5 and all other types for 7. Elements and realms then adjust
        // it in the pipeline.
        float base = type == UnitType.ELITES.ordinal() ? 10.5f : 7f;
        ElementTable table = CombatDamage.elements(level);
        DamagePipeline.Hit hit =
            DamagePipeline.Hit.plain(base)
                .withElements(MassHits.element(table, g.mu(), g.u()),
                              CombatDamage.element(table, e))
                .withRealms(MassHits.realm(level.getServer(), g.mu(), g.u(), type),
                            CombatDamage.realm(e));
        float dealt = DamagePipeline.apply(table, hit).amount();
        // The swing event below is still sent when the pipeline reduces the blow to nothing.
        if (dealt > 0) e.hurtServer(level, level.damageSources().generic(), dealt);
        MassSync.event(g.mu(), g.key(), g.k(), 3, MassNet.Event.dir(e.getX() - g.x(), e.getZ() - g.z()), 0);
        STRUCK.merge(e.getId(), 1, Integer::sum);
    }

    /** How many puppet-less blows each entity has taken, by entity id. */
    static final Map<Integer, Integer> STRUCK = new HashMap<>();

    /**
     * Is this fighter an enemy of this unit?
     *
     * A war unit's body is hostile when it is in the same war on another sect;
     * anyone else is hostile when the unit's sect regards him as hostile. The
     * answer is cached per (sect, fighter) for the tick.
     */
    private static boolean hostile(ServerLevel level, WarCampaign.Unit u, Identifier sect,
                                   Fighter f, Map<String, Boolean> cache) {
        // Unit bodies are judged by war and sect alone and are never cached. Only the regard
        // lookup for players is cached.
        if (f.heroOf() != null) return f.heroOf().warId.equals(u.warId) && !f.heroOf().sect.equals(u.sect);
        String key = u.sect + "|" + f.entity().getId();
        Boolean known = cache.get(key);
        if (known == null) cache.put(key, known = SectVillager.regard(level, sect, f.entity()) == Standing.Attitude.HOSTILE);
        return known;
    }

    /** The ids of the figures currently engaging this fighter. */
    static int[] ring(Entity combatant) {
        // Fighters with no ring get an empty array, never null.
        return RINGS.getOrDefault(combatant.getId(), new int[0]);
    }
}
