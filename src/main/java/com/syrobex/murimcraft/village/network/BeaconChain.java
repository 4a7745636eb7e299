package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The secret road's beacon chain: campfire mounts at the road's stations stay dark until a
 * hostile is seen. An intruder — hostile to the Cult or sworn to another faction — within
 * {@link #SIGHT} of a mount ignites it; the fire carries along the chain, each mount lighting
 * the next after {@link #RELAY_TICKS}. Every lit mount sends the Cult's idle warriors within
 * {@link #ALERT} after the intruder, and burns out on its own after {@link #BURN_TICKS}.
 *
 * <p>A mount only burns if its campfire is still there; a missing campfire stays dark.
 *
 * All memory is per-level and in-memory.
 */
public final class BeaconChain {

    /// Seen-from distance: across a village square, not across the region.
    public static final double SIGHT = 48.0;
    /// Who answers the fire: Cult warriors within this of a lit mount stir and hunt.
    public static final double ALERT = 96.0;
    /// Each mount's link to the next cannot stretch past this.
    public static final double RELAY_REACH = 900.0;
    /// Mount to mount, about five seconds.
    public static final long RELAY_TICKS = 100;
    /// A lit mount burns for five minutes, then goes out by itself.
    public static final long BURN_TICKS = 6000;

    private BeaconChain() {
    }

    /// A station's beacon sits at the east edge of the station's chunk, four blocks above the station.
    public static BlockPos post(WorldRoads.Station st) {
        // Shifting right then left by four floors to the chunk's corner, so x0 = -3 gives -16 and
        // post x -1.
        int cx = st.x0() >> 4 << 4;
        int cz = st.z0() >> 4 << 4;
        return new BlockPos(cx + 15, st.y() + 4, cz);
    }

    /// The chain: each beacon links to its nearest neighbour that lies closer to the Cult's
    /// centre, within {@link #RELAY_REACH}. Null = no such beacon (the end of the chain).
    static Map<BlockPos, BlockPos> links(WorldRoads.Graph g) {
        var beacons = new ArrayList<BlockPos>();
        for (var r : g.roads) {
            var p = r.plannedOrNull();
            if (p != null) for (var st : p.stations()) beacons.add(post(st));
        }
        var next = new HashMap<BlockPos, BlockPos>();
        // A graph without inputs measures Cult distance with seed 0.
        long seed = g.inputs == null ? 0 : g.inputs.seed();
        for (var b : beacons) {
            double d = CultTerritory.distance(seed, b.getX(), b.getZ());
            BlockPos best = null;
            // Starts at the squared reach, so only beacons nearer than 900 blocks can be chosen.
            double bestD = RELAY_REACH * RELAY_REACH;
            for (var o : beacons) {
                // Only strictly closer beacons qualify, so links never loop and a beacon at the
                // minimum distance ends the chain.
                if (o.equals(b) || CultTerritory.distance(seed, o.getX(), o.getZ()) >= d) continue;
                double dd = o.distSqr(b);
                if (dd < bestD) { bestD = dd; best = o; }
            }
            next.put(b, best);
        }
        return next;
    }

    /// Who counts as an intruder: a non-creative, non-spectator player who is hostile to the Cult
    /// or affiliated with another faction.
    static boolean intruder(ServerPlayer p) {
        if (p.isCreative() || p.isSpectator()) return false;
        if (Factions.attitude(p, Factions.DEMONIC) == Standing.Attitude.HOSTILE) return true;
        // Any affiliation other than the Cult counts, even with no hostile standing.
        return Factions.affiliation(p).filter(f -> !f.equals(Factions.DEMONIC)).isPresent();
    }

    private record Relay(BlockPos at, long due, UUID intruder) {
    }

    /**
     * Weak keys let an unloaded level and its fire state be collected; the inner maps are not
     * synchronized.
     */
    private static final Map<ServerLevel, Map<BlockPos, Long>> LIT = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, List<Relay>> RELAYS = Collections.synchronizedMap(new WeakHashMap<>());

    /// One tick of the chain: ignite on sight, carry the fire along its links, douse by itself.
    static void tick(ServerLevel level, WorldRoads.Graph g, Map<BlockPos, BlockPos> links) {
        long now = level.getGameTime();
        var lit = LIT.computeIfAbsent(level, l -> new HashMap<>());
        var relays = RELAYS.computeIfAbsent(level, l -> new ArrayList<>());
        // Sight: each unlit beacon measures from its own post.
        for (var p : level.players()) {
            if (!intruder(p)) continue;
            for (var b : links.keySet()) {
                // Lit beacons are skipped, so a player in sight does not reset the burn timer each
                // tick.
                if (lit.containsKey(b) || b.distToCenterSqr(p.position()) >= SIGHT * SIGHT) continue;
                light(level, b, p.getUUID(), links, lit, relays, now);
            }
        }
        // Relays that are due light their target, unless it already burns.
        for (var r : List.copyOf(relays)) {
            if (r.due > now) continue;
            relays.remove(r);
            // A relay reaching a burning mount stops there, so the fire cannot circle back.
            if (!lit.containsKey(r.at)) light(level, r.at, r.intruder, links, lit, relays, now);
        }
        // Burnt-out fires go dark.
        for (var e : List.copyOf(lit.entrySet())) {
            if (e.getValue() > now) continue;
            lit.remove(e.getKey());
            setLit(level, e.getKey(), false);
        }
    }

    /// Ignite one mount: the sound, who stirs, and who carries the fire onward. Returns whether a
    /// fire now stands at the post.
    static boolean light(ServerLevel level, BlockPos b, UUID intruder, Map<BlockPos, BlockPos> links,
                         Map<BlockPos, Long> lit, List<Relay> relays, long now) {
        // An unloaded chunk or missing campfire leaves the mount unrecorded, and its relay is
        // dropped since it was already removed.
        if (!level.hasChunkAt(b) || !setLit(level, b, true)) return false;
        lit.put(b, now + BURN_TICKS);
        level.playSound(null, b, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 4.0f, 0.7f);
        // Warriors stir only while the intruder is still in this level; the fire spreads
        // regardless.
        if (level.getEntity(intruder) instanceof ServerPlayer p) {
            // The box is a cube around the post, but the filter measures distance to the player,
            // so only warriors within ALERT of both stir.
            for (var v : level.getEntitiesOfClass(SectVillager.class, new AABB(b).inflate(ALERT),
                    v -> v.isWarrior() && v.sect().equals(DivineCult.SECT) && v.getTarget() == null
                            && v.distanceToSqr(p) < ALERT * ALERT)) {
                v.setTarget(p);
            }
        }
        BlockPos next = links.get(b);
        if (next != null) relays.add(new Relay(next, now + RELAY_TICKS, intruder));
        return true;
    }

    /// The post burns as a campfire (or not at all): light it, douse it in place. Returns false
    /// when no campfire stands at the post.
    static boolean setLit(ServerLevel level, BlockPos b, boolean on) {
        var s = level.getBlockState(b);
        if (!s.is(Blocks.CAMPFIRE)) return false;
        if (s.getValue(CampfireBlock.LIT) != on) {
            // Flag 3 updates neighbours and sends the change to clients; an unchanged state is not
            // rewritten.
            level.setBlock(b, s.setValue(CampfireBlock.LIT, on), 3);
        }
        return true;
    }

    /// Ignite `b` now, as if the intruder had been seen there.
    public static boolean sight(ServerLevel level, BlockPos b, ServerPlayer intruder, Map<BlockPos, BlockPos> links) {
        var lit = LIT.computeIfAbsent(level, l -> new HashMap<>());
        var relays = RELAYS.computeIfAbsent(level, l -> new ArrayList<>());
        // Dropping the entry forces a relight and a fresh burn time even if already lit.
        lit.remove(b); // forget any earlier burn so the mount relights
        return light(level, b, intruder.getUUID(), links, lit, relays, level.getGameTime());
    }

    /// Advance relays and dousing to `now`, the tick's other half.
    public static void advance(ServerLevel level, Map<BlockPos, BlockPos> links, long now) {
        var lit = LIT.computeIfAbsent(level, l -> new HashMap<>());
        var relays = RELAYS.computeIfAbsent(level, l -> new ArrayList<>());
        for (var r : List.copyOf(relays)) {
            if (r.due <= now) {
                relays.remove(r);
                if (!lit.containsKey(r.at)) light(level, r.at, r.intruder, links, lit, relays, now);
            }
        }
        for (var e : List.copyOf(lit.entrySet())) {
            if (e.getValue() <= now) {
                lit.remove(e.getKey());
                setLit(level, e.getKey(), false);
            }
        }
    }
}
