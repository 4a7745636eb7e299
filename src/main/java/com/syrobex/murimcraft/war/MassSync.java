/*
 * Decides each tick, for each player in a level, which mass-battle units and squads that player
 * tracks, and sends them full frames, throttled deltas, queued events and soldier rows. tick first
 * closes streams for units that are no longer live. It then refreshes each unit's visible-squad
 * mask and sends a full frame when the mask, squad keys or route change, or otherwise a delta on a
 * cadence set by movement. The Sent records in SENT hold what each player last received and are
 * shared by tick, agents and the query methods. event fills EVENTS between ticks, and send counts
 * every packet.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.war.battle.Agent;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.MassNet;
import com.syrobex.murimcraft.war.mass.RowHold;
import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.Detachment;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Streams mass-battle units to nearby players as full frames, deltas, events and soldier rows.
 */
public final class MassSync {
    /** Longest tracking range, in blocks. */
    public static final int R_SYNC = 12 * 16;
    /** Enter/leave hysteresis radius. */
    public static final int R_OUT = 16;
    /**
     * Delta cadence in ticks: a unit that moves, drifts along its road or is in contact gets a
     * delta at least every FAST ticks, and a still one every SLOW ticks. A change in flags,
     * action, sizes or locals sends one sooner.
     */
    static final int FAST = 5;
    static final int SLOW = 20;

    /**
     * Soldier-row cadence in ticks per squad, chosen by the horizontal distance from the player to
     * the squad's middle agent: under AGENTS_NEAR blocks every 4 ticks, under AGENTS_MID every 12,
     * otherwise every 40. For example, a squad 60 blocks away is resent at most every 12 ticks.
     */
    static final int AGENTS_FAST = 4;
    static final int AGENTS_MIDDLE = 12;
    static final int AGENTS_SLOW = 40;
    static final double AGENTS_NEAR = 40;
    static final double AGENTS_MID = 96;

    /**
     * Called with each soldier-row packet just before it is sent.
     */
    public interface AgentsTap {
        void accept(ServerPlayer p, WarCampaign.Unit u, MassNet.SquadAgents a, long now);
    }

    /**
     * When non-null, tick also totals into HELD_SAVED the wire bytes that held rows saved.
     */
    public static AgentsTap agentsTapForTest;

    private MassSync() {
    }

    /** Per-player, per-unit state of what was last sent. */
    private static final class Sent {
        /**
         * Bit i set means squad i was visible, with i counted across all unit types in type order.
         * A tracked entry never stores zero, because tick removes the entry instead.
         */
        long vmask;
        /**
         * A change in the key hash forces a full frame, and a change in the size hash forces a
         * delta that carries the sizes.
         */
        int keysHash;
        int sizesHash;
        int localsHash;
        /**
         * Compared by identity with the unit's current route object, so a new route instance
         * causes a full frame to be resent.
         */
        Object route;
        /**
         * Game tick and flags|action<<8 state of the last full or delta frame, used to decide when
         * the next delta is due.
         */
        long lastDelta = Long.MIN_VALUE;
        int lastFlags = -1;
        /**
         * Per squad key, the tick at which soldier rows were last sent. Per agent id, the RowHold
         * record of what that agent's row last carried.
         */
        final Map<Integer, Long> agentsAt = new HashMap<>();
        final Map<Integer, RowHold.Row> rows = new HashMap<>();
    }

    /**
     * Maps player UUID to unit net id to Sent. Entries for players not found in the ticked level
     * are dropped at the end of each tick.
     */
    private static final Map<UUID, Map<Integer, Sent>> SENT = new HashMap<>();
    /**
     * Maps unit net id to the events queued by event since the last tick.
     */
    private static final Map<Integer, List<MassNet.Event>> EVENTS = new HashMap<>();

    /**
     * Per-player byte and packet totals since countedSince, used by the per-second rate methods.
     */
    private static final Map<UUID, Long> BYTES = new HashMap<>();
    private static final Map<UUID, Long> PACKETS = new HashMap<>();
    private static long countedSince = Long.MIN_VALUE;
    /**
     * Events emitted per cause index 0..3. Causes outside that range are still queued but not
     * counted.
     */
    private static final long[] EMITTED = new long[4];

    /**
     * The server view distance in chunks times 16, capped at R_SYNC; a non-positive view distance
     * falls back to R_SYNC. For example, view 10 gives 160 and view 16 gives 192.
     */
    public static int radius(MinecraftServer server) {
        int view = server.getPlayerList().getViewDistance();
        return view <= 0 ? R_SYNC : Math.min(R_SYNC, view * 16);
    }

    /** Queues a squad event for the next sync tick. */
    static void event(MassBattle.MUnit mu, int key, int figure, int cause,
                      int dir, int strength) {
        if (cause >= 0 && cause < EMITTED.length) EMITTED[cause] += 1;
        // Resolves the soldier id from the squad's agent list, sending -1 when the list is missing
        // or figure is out of range. figure itself is clamped to 0..63, and dir and strength keep
        // only their low byte.
        List<Agent> list = mu.troop.get(key);
        int soldier = list != null && figure >= 0 && figure < list.size()
                ? list.get(figure).id : -1;
        EVENTS.computeIfAbsent(mu.net, k -> new ArrayList<>()).add(new MassNet.Event(
                mu.net, key, Math.max(0, Math.min(63, figure)),
                cause, dir & 0xFF, strength & 0xFF, soldier));
    }

    /** Flushes stale streams and pending events when no mass units are ticking. */
    static void idle(MinecraftServer server) {
        // With nothing tracked and nothing queued, no tick is needed.
        if (SENT.isEmpty() && EVENTS.isEmpty()) return;
        // With an empty unit list, tick sends the empty frame for every tracked stream, removes
        // it, and then clears the queued events.
        tick(server, server.overworld(), List.of(), server.overworld().getGameTime());
    }

    /**
     * Only units whose MUnit is initialised are live: they are the only ones that keep a stream
     * open.
     */
    static void tick(MinecraftServer server, ServerLevel level, List<WarCampaign.Unit> mass, long now) {
        // The first tick opens the rate window used by bytesPerSecond and packetsPerSecond.
        if (countedSince == Long.MIN_VALUE) countedSince = now;
        Map<Integer, WarCampaign.Unit> byNet = new HashMap<>();
        for (WarCampaign.Unit u : mass) {
            MassBattle.MUnit mu = MassBattle.of(u);
            if (mu.init) byNet.put(mu.net, u);
        }

        // Masks are recomputed only on ticks where now % 10 == 5, or for a unit the player has no
        // stream for yet. Other ticks reuse the stored mask.
        boolean vPass = now % 10 == 5;
        int r = radius(server);
        Set<UUID> online = new HashSet<>();
        // Base frames are built once per unit per tick and shared by all players; only the
        // per-player visibility bits added by withV differ.
        Map<Integer, MassNet.Frame> frames = new HashMap<>();
        for (ServerPlayer p : level.players()) {
            online.add(p.getUUID());
            Map<Integer, Sent> sent = SENT.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
            List<MassNet.Frame> due = new ArrayList<>();

            // A stream for a unit that is not live this tick is closed with an empty frame (flags
            // 8, no keys or sizes) and then forgotten.
            for (var it = sent.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                if (byNet.containsKey(e.getKey())) continue;
                send(p, new MassNet.SquadFull(new MassNet.Frame(e.getKey(), 8,
                        0, 0, 0, (byte) 0, (byte) 0, 0, 0, (byte) 0, 0,
                        new int[0], new int[0]), "", Optional.empty(), 1, false, 0),
                        MassNet.SquadFull.STREAM_CODEC);
                it.remove();
            }

            for (WarCampaign.Unit u : mass) {
                MassBattle.MUnit mu = MassBattle.of(u);
                if (!mu.init) continue;
                Sent s = sent.get(mu.net);
                long mask = s == null ? 0L : s.vmask;
                if (vPass || s == null) mask = vset(p, u, mu, MassBattle.shape(u), mask, r);
                // With no visible squad, an existing stream is closed with the same empty frame,
                // and an untracked unit is simply skipped.
                if (mask == 0L) {
                    if (s != null) {
                        send(p, new MassNet.SquadFull(new MassNet.Frame(mu.net, 8,
                                0, 0, 0, (byte) 0, (byte) 0, 0, 0, (byte) 0, 0,
                                new int[0], new int[0]), "", Optional.empty(), 1, false, 0),
                                MassNet.SquadFull.STREAM_CODEC);
                        sent.remove(mu.net);
                    }
                    continue;
                }

                MassNet.Frame base = frames.computeIfAbsent(mu.net, k -> frame(u, mu, now));
                Detachment road = u.massRoad();
                // The route is held as an Object so it can be compared by identity; it is cast to
                // ArmyRoute only when sent.
                Object route = road == null ? null : road.route();
                int keys = Arrays.hashCode(base.keys()), sizes = Arrays.hashCode(base.sizes());
                // A full frame is needed for a new stream, a changed mask, changed squad keys or a
                // different route object. It also clears the per-agent row records, so later rows
                // are judged against fresh state.
                if (s == null || s.vmask != mask || s.keysHash != keys || s.route != route) {
                    if (s == null) sent.put(mu.net, s = new Sent());
                    s.rows.clear();
                    s.vmask = mask; s.keysHash = keys; s.sizesHash = sizes; s.route = route;
                    // Recording the send tick and state here stops the delta branch from firing on
                    // the next tick.
                    s.lastDelta = now; s.lastFlags = base.flags() | (base.action() << 8);
                    MassNet.Frame f = withV(base, mask);
                    // Route, file count, loose flag and seed come from the road. Without a road
                    // the frame carries no route, 1 file, not loose and seed 0.
                    send(p, new MassNet.SquadFull(f, u.sect, Optional.ofNullable(
                            road == null ? null : (ArmyRoute) route),
                            road == null ? 1 : road.files(),
                            road != null && road.loose(),
                            road == null ? 0L : road.seed()), MassNet.SquadFull.STREAM_CODEC);
                    continue;
                }

                // Contact counts as moving, so an engaged unit stays on the fast cadence.
                boolean moving = base.vx() != 0 || base.vz() != 0 || base.ds() != 0
                        || base.contact();
                int every = moving ? FAST : SLOW;
                boolean resize = s.sizesHash != sizes;
                int locals = Arrays.hashCode(base.locals());
                // localsHash is updated on every pass, so one change in locals triggers exactly
                // one delta.
                boolean reordered = s.localsHash != locals;
                s.localsHash = locals;
                int state = base.flags() | (base.action() << 8);
                // Compares only the low three bits of action (bits 8..10 of state). When they are
                // unchanged, the delta goes out through withoutActionTick.
                boolean acted = ((state >> 8) & 7) != ((s.lastFlags >> 8) & 7);
                // For example, a moving unit last sent at tick 100 gets its next delta at 105,
                // unless flags, action, sizes or locals change first.
                if (now - s.lastDelta >= every || state != s.lastFlags || resize || reordered) {
                    s.lastDelta = now; s.lastFlags = state; s.sizesHash = sizes;
                    // A resize resends the sizes with visibility bits. Otherwise keys and sizes
                    // are emptied and bit 8 is cleared, which keeps the delta small.
                    MassNet.Frame d = resize ? withV(base, mask)
                            : base.with(base.flags() & ~8, new int[0], new int[0]);
                    due.add(acted ? d : d.withoutActionTick());
                }
            }

            List<MassNet.Event> events = new ArrayList<>();
            // Events reach only players tracking the unit, and within a tick they are sent before
            // the delta and before soldier rows.
            for (var e : EVENTS.entrySet()) if (sent.containsKey(e.getKey())) events.addAll(e.getValue());
            if (!events.isEmpty()) send(p, new MassNet.SquadEvents(events), MassNet.SquadEvents.STREAM_CODEC);
            if (!due.isEmpty()) send(p, new MassNet.SquadDelta(due), MassNet.SquadDelta.STREAM_CODEC);

            for (WarCampaign.Unit u : mass) {
                MassBattle.MUnit mu = MassBattle.of(u);
                Sent s = sent.get(mu.net);
                // Soldier rows need a stream with visible squads and at least one agent list.
                if (s == null || s.vmask == 0L || mu.troop.isEmpty()) continue;
                MassNet.SquadAgents a = agents(u, mu, s, p, now);
                if (a != null) {
                    if (agentsTapForTest != null) {
                        agentsTapForTest.accept(p, u, a, now);
                        // Rebuilds the packet with the held mark (0x20) cleared on every row, and
                        // adds the wire-size difference against the real packet to HELD_SAVED.
                        List<MassNet.Soldier> full = new ArrayList<>(a.soldiers().size());
                        for (var w : a.soldiers()) full.add(w.held()
                                ? new MassNet.Soldier(w.id(), w.x(), w.y(), w.z(), w.vx(), w.vz(),
                                w.yaw(), w.head(), w.flags() & ~0x20) : w);
                        HELD_SAVED += MassNet.wireBytes(new MassNet.SquadAgents(
                                a.unit(), a.tick(), a.ox(), a.oz(),
                                a.keys(), a.counts(), full), MassNet.SquadAgents.STREAM_CODEC)
                                - MassNet.wireBytes(a, MassNet.SquadAgents.STREAM_CODEC);
                    }
                    send(p, a, MassNet.SquadAgents.STREAM_CODEC);
                }
            }
        }
        // Events last one tick: any that were not delivered are dropped.
        EVENTS.clear();
        // Streams of players not found in this level are discarded, so their next tick starts from
        // full frames.
        SENT.keySet().retainAll(online);
    }

    private static MassNet.SquadAgents agents(WarCampaign.Unit u, MassBattle.MUnit mu,
                                              Sent sent, ServerPlayer p, long now) {
        long mask = sent.vmask;
        // Every 200 ticks, row records not refreshed for over 300 ticks are pruned.
        if (now % 200 == 0) sent.rows.values().removeIf(r -> now - r.at() > 300);
        List<Integer> keys = new ArrayList<>(), counts = new ArrayList<>();
        List<MassNet.Soldier> rows = new ArrayList<>();
        // i is the squad's global index across all types, matching the bit order used by vset and
        // withV.
        for (int i = 0, t = 0; t < UnitType.COUNT; t++) {
            int n = FigureLayout.squads(mu.count[t]);
            for (int j = 0; j < n; i++, j++) {
                // Squads past index 63 are treated as visible, the same way withV marks them.
                if (i >= 64 || (mask >>> i & 1L) != 0L) {
                    List<Agent> list = mu.troop.get(FigureLayout.key(t, j));
                    if (list == null || list.isEmpty()) continue;
                    // Distance is measured to the middle agent of the list, not to the squad
                    // centre.
                    Agent mid = list.get(list.size() / 2);
                    double d = Math.hypot(mid.x - p.getX(), mid.z - p.getZ());
                    int every = d < AGENTS_NEAR ? AGENTS_FAST
                            : d < AGENTS_MID ? AGENTS_MIDDLE : AGENTS_SLOW;
                    Long at = sent.agentsAt.get(FigureLayout.key(t, j));
                    // Skips a squad sent fewer than every ticks ago. If now is earlier than the
                    // stored tick, the squad is resent.
                    if (at != null && now - at < every && now >= at) continue;
                    sent.agentsAt.put(FigureLayout.key(t, j), now);
                    // At most 64 rows go out per squad, and counts tells the client how many rows
                    // follow for each key.
                    int c = Math.min(64, list.size());
                    keys.add(FigureLayout.key(t, j)); counts.add(c);
                    for (int k = 0; k < c; k++) {
                        Agent a = list.get(k);
                        // Row flags: gait in bits 0-1, the low two pose bits in bits 2-3, 0x10 for
                        // an untargeted agent with pose bit 2 clear standing within 0.35 blocks of
                        // its formation slot, and 0x20 for a held row.
                        int flags = (a.gait & 3)
                                | ((a.pose << 2) & 0xC);
                        if (a.target == null && (a.pose & 2) == 0) {
                            double[] f = MassBattle.formation(u, mu, t, j, k);
                            if (Math.hypot(f[0] - a.x, f[1] - a.z) < 0.35) flags |= 0x10;
                        }
                        RowHold.Row row = sent.rows.computeIfAbsent(a.id, x -> new RowHold.Row());
                        // RowHold.holds decides from the row record, the tick and the player's
                        // distance whether this row is marked held. Otherwise RowHold.sent records
                        // the new values together with the unit anchor.
                        if (RowHold.holds(row, now, a.x, a.y, a.z, a.vx, a.vz, a.yaw, a.head,
                                flags, Math.hypot(a.x - p.getX(), a.z - p.getZ()))) {
                            flags |= 0x20; HELD_ROWS++;
                        } else RowHold.sent(row, now, (float) mu.ax, (float) mu.az,
                                a.x, a.y, a.z, a.vx, a.vz, a.yaw, a.head, flags);
                        rows.add(new MassNet.Soldier(a.id, a.x, a.y, a.z, a.vx, a.vz,
                                a.yaw, a.head, flags));
                    }
                }
            }
        }
        // Returns null when no squad was due, so tick sends nothing. The packet carries only the
        // low 16 bits of now.
        return keys.isEmpty() ? null : new MassNet.SquadAgents(mu.net, (int) (now & 0xFFFF),
                (float) mu.ax, (float) mu.az, keys.stream().mapToInt(Integer::intValue).toArray(),
                counts.stream().mapToInt(Integer::intValue).toArray(), rows);
    }

    /** Bit mask of the squads whose centre lies within the sync radius of the player. */
    private static long vset(ServerPlayer p, WarCampaign.Unit u, MassBattle.MUnit mu,
                             int shape, long was, int r) {
        // The mask is rebuilt from scratch each call; was only chooses the radius for each bit.
        long mask = 0L;
        int i = 0;
        for (int t = 0; t < UnitType.COUNT; t++) {
            for (int n = FigureLayout.squads(mu.count[t]), j = 0; j < n; i++, j++) {
                // Past 64 squads the mask cannot grow, so the bits computed so far are returned.
                if (i >= 64) return mask;
                double[] c = MassBattle.squadCentre(u, mu, t, j);
                // Distance less a 10-block margin; squads already visible get R_OUT of
                // hysteresis so they do not flicker at the boundary.
                double d = Math.hypot(c[0] - p.getX(), c[1] - p.getZ()) - 10;
                // For example, with r 160 a squad whose centre is 172 blocks away has d 162: a
                // hidden squad stays out, and a visible one stays in because 162 is at most 176.
                boolean in = (was >>> i & 1L) != 0L ? d <= r + R_OUT : d <= r;
                if (in) mask |= 1L << i;
            }
        }
        return mask;
    }

    /**
     * Lists every squad's key and size in type order with no visibility bits; withV adds those per
     * player.
     */
    private static MassNet.Frame frame(WarCampaign.Unit u, MassBattle.MUnit mu, long now) {
        int mode = MassBattle.mode(u, mu);
        Detachment road = u.massRoad();
        // flags ORs in the mode, 4 for contact, and 8 to mark a frame that carries keys and sizes.
        int flags = mode | (mu.contact ? 4 : 0) | 8;
        List<Integer> keys = new ArrayList<>(), sizes = new ArrayList<>();
        for (int t = 0; t < UnitType.COUNT; t++)
            for (int n = FigureLayout.squads(mu.count[t]), j = 0; j < n; j++) {
                keys.add(FigureLayout.key(t, j));
                sizes.add(FigureLayout.size(mu.count[t], j));
            }
        // Walk speed is 1.15 times the unit speed, at least 0.2, sent in steps of 0.0025 and
        // clamped to 0..255. For example, speed 0.3 gives 0.345, sent as 138.
        double walk = Math.max(0.2, mu.speed * 1.15);
        // The action field packs the action, 8 for shooting and the shape from bit 4. actionAt is
        // cut to 16 bits and nd is clamped to 0..255.
        return new MassNet.Frame(mu.net, flags, (float) mu.ax, (float) mu.az,
                MassNet.Frame.angle(mu.hx, mu.hz), MassNet.Frame.vel(mu.vx), MassNet.Frame.vel(mu.vz),
                (int) Math.max(0, Math.min(255, Math.round(walk / 0.0025))),
                road == null ? 0F : (float) road.s(), MassNet.Frame.vel(mu.ds), (int) now,
                keys.stream().mapToInt(Integer::intValue).toArray(),
                sizes.stream().mapToInt(Integer::intValue).toArray(),
                mu.action | (mu.shooting ? 8 : 0)
                        | MassBattle.shape(u) << 4,
                (int) (mu.actionAt & 0xFFFF), (int) Math.min(255, Math.round(Math.min(mu.nd, 255.0))),
                locals(mu));
    }

    /**
     * Packs each entry as the key shifted into the high 16 bits with the value's low 16 bits, so
     * key 3 and value 5 give 196613. Sorting makes the hash in tick independent of map order.
     */
    private static int[] locals(MassBattle.MUnit mu) {
        if (mu.field.locals.isEmpty()) return MassNet.Frame.NO_LOCALS;
        int[] out = new int[mu.field.locals.size()];
        int i = 0;
        for (var e : mu.field.locals.entrySet()) out[i++] = e.getKey() << 16
                | e.getValue() & 0xFFFF;
        Arrays.sort(out);
        return out;
    }

    /**
     * Copies sizes and sets 0x80 on each visible squad, leaving keys shared with the base frame.
     * It also sets flag 8 so the frame carries keys and sizes.
     */
    private static MassNet.Frame withV(MassNet.Frame f, long mask) {
        int[] sizes = f.sizes().clone();
        for (int i = 0; i < sizes.length && i < 64; i++) {
            if ((mask >>> i & 1L) != 0L) sizes[i] |= 0x80;
        }
        // Squads past the mask's 64 bits are always marked visible.
        if (sizes.length > 64) {
            for (int i = 64; i < sizes.length; i++) sizes[i] |= 0x80;
        }
        return f.with(f.flags() | 8, f.keys(), sizes);
    }

    /**
     * Bytes sent by kind: 0 full frames, 1 deltas, 2 events, 3 everything else, such as soldier
     * rows.
     */
    public static final long[] KIND_BYTES = new long[4];
    /**
     * HELD_ROWS counts rows marked held. HELD_SAVED holds the bytes those marks saved, and grows
     * only while agentsTapForTest is set.
     */
    public static long HELD_ROWS;
    public static long HELD_SAVED;

    private static <T extends CustomPacketPayload> void send(ServerPlayer p, T payload,
                                                             StreamCodec<ByteBuf, T> codec) {
        // Every payload is counted, even when the player lacks the channel and nothing is
        // delivered.
        int bytes = MassNet.wireBytes(payload, codec);
        BYTES.merge(p.getUUID(), (long) bytes, Long::sum);
        PACKETS.merge(p.getUUID(), 1L, Long::sum);
        KIND_BYTES[payload instanceof MassNet.SquadFull ? 0
                : payload instanceof MassNet.SquadDelta ? 1
                : payload instanceof MassNet.SquadEvents ? 2 : 3] += bytes;
        // Skips players without a connection or without this payload's channel.
        if (p.connection != null && p.connection.hasChannel(payload.type())) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }

    /** Resets the traffic counters without touching stream state. */
    public static void resetCounters(MinecraftServer server) {
        BYTES.clear(); PACKETS.clear(); Arrays.fill(EMITTED, 0L);
        Arrays.fill(KIND_BYTES, 0L);
        HELD_SAVED = 0L;
        HELD_ROWS = 0L;
        // Restarts the rate window at the current overworld time.
        countedSince = server.overworld().getGameTime();
    }

    public static double bytesPerSecond(MinecraftServer server, ServerPlayer player) {
        // At least 1 tick to avoid dividing by zero; multiplying by 20 converts per tick to per
        // second. For example, 4000 bytes over 200 ticks is 400 bytes per second.
        long ticks = Math.max(1L, server.overworld().getGameTime() - countedSince);
        return BYTES.getOrDefault(player.getUUID(), 0L) * 20.0 / ticks;
    }

    public static long bytes(ServerPlayer player) {
        return BYTES.getOrDefault(player.getUUID(), 0L);
    }

    public static double packetsPerSecond(MinecraftServer server, ServerPlayer player) {
        long ticks = Math.max(1L, server.overworld().getGameTime() - countedSince);
        return PACKETS.getOrDefault(player.getUUID(), 0L) * 20.0 / ticks;
    }

    public static long emitted(int cause) {
        // A cause outside 0..3 reads as 0.
        return cause >= 0 && cause < EMITTED.length ? EMITTED[cause] : 0;
    }

    public static int vSquads(ServerPlayer player) {
        int n = 0;
        for (Sent s : SENT.getOrDefault(player.getUUID(), Map.of()).values()) {
            // Counts only squads within the 64-bit masks.
            n += Long.bitCount(s.vmask);
        }
        return n;
    }

    /** Streamed units currently tracked for this player. */
    public static int units(ServerPlayer player) {
        return SENT.getOrDefault(player.getUUID(), Map.of()).size();
    }

    public static void reset() {
        SENT.clear();
        EVENTS.clear();
        BYTES.clear();
        // The rate window reopens on the next tick.
        countedSince = Long.MIN_VALUE;
    }
}
