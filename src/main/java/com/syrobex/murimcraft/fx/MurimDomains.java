package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Keeps live 영역펼치기 fields per level and tracks which players have been
 * shown each one.
 *
 * The close is delivered to the players who were shown the open, not only to
 * whoever is near when the field ends, so no client is left rendering a field
 * that no longer exists.
 *
 * Who sees a field is decided by {@link Broadcast#viewers} and
 * {@link Broadcast#seesSphere}. Visibility is re-checked when tracking or
 * chunk watching changes, when a player leaves a level, and on a fixed beat
 * of {@link #RESEND_TICKS}.
 */
public final class MurimDomains {
    /**
     * Fields are sent within this distance of their centre or source; it is not used within this
     * class.
     */
    public static final double RANGE = 128;

    /** How often every viewer is re-delivered, regardless of whether anything changed. */
    static final int RESEND_TICKS = 20;

    /**
     * One open field: the last state sent, the id of the entity it belongs to (-1 for none), and
     * the UUIDs of players who have been sent the open and not yet a close.
     */
    private static final class Live {
        DomainState state;
        int entityId;
        final Set<UUID> shown = new HashSet<>();

        Live(DomainState state, int entityId) {
            this.state = state;
            this.entityId = entityId;
        }
    }

    /** dimension → domain id → state the server currently holds open. */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> open = new HashMap<>();

    /**
     * Holds only static state; not meant to be instantiated.
     */
    private MurimDomains() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> timed(() -> onTick(e)));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> timed(() -> onTrack(e)));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StopTracking e) -> timed(() -> onUntrack(e)));
        NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.Sent e) -> timed(() -> onChunk(e)));
        NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.UnWatch e) -> timed(() -> onUnchunk(e)));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> timed(() -> {
            if (e.getEntity() instanceof ServerPlayer sp)
                leftLevel(sp);
        }));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> timed(() -> {
            if (e.getEntity() instanceof ServerPlayer sp)
                leftLevel(sp);
        }));
        // A second logout listener, so the shown sets are emptied after the closes from leftLevel
        // have been sent.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> forget(e.getEntity().getUUID()));
        // Drop every field when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> open.clear());
    }

    /**
     * Times the listener body under the domains section; the finally makes sure the section is
     * closed even when the body throws.
     */
    private static void timed(Runnable work) {
        long t0 = TickTimings.open();
        try {
            work.run();
        } finally {
            TickTimings.close(Section.DOMAINS, t0);
        }
    }

    // ---- control --------------------------------------------------------

    public static void open(ServerLevel level, int id, DomainState.Style style,
                            Vec3 centre, float radius, float strength) {
        open(level, id, style, centre, radius, strength, null);
    }

    /**
     * @param id     caller-chosen; opening again with the same id replaces the
     *               field's state.
     * @param source the entity the field belongs to, or null for none.
     */
    public static void open(ServerLevel level, int id, DomainState.Style style,
                            Vec3 centre, float radius, float strength, @Nullable Entity source) {
        // The radius is held at 1 or more and the strength is clamped to 0..1, so a 0.5 radius
        // becomes 1 and a strength of 3 becomes 1.
        var s = new DomainState(id, style, centre, Math.max(1, radius), Math.clamp(strength, 0.0F, 1.0F), true);
        // The Live is created only on first open; on a re-open the existing one keeps its shown
        // set, so deliver can close the field for players who were shown it and no longer see it.
        var live = open.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .computeIfAbsent(id, k -> new Live(s, source == null ? -1 : source.getId()));
        // The state is replaced on every open, even when the Live was just created with it.
        live.state = s;
        // Re-opening without a source keeps the entity id set by an earlier open.
        if (source != null)
            live.entityId = source.getId();
        deliver(level, live, true);
    }

    /**
     * Closing an id that is not open does nothing and sends nothing.
     */
    public static void close(ServerLevel level, int id) {
        var m = open.get(level.dimension());
        // The entry is removed before delivery, so nothing adds viewers back to it while its close
        // goes out.
        var live = m == null ? null : m.remove(id);
        if (live != null)
            deliver(level, live, false);
    }

    public static boolean isOpen(ServerLevel level, int id) {
        return open.getOrDefault(level.dimension(), Map.of()).containsKey(id);
    }

    /** The open field whose edge is nearest {@code pos}. */
    public static Optional<DomainState> nearest(ServerLevel level, Vec3 pos) {
        // Orders by distance to the edge, which is negative inside a field, so a player inside a
        // large field can rank it ahead of a smaller one with a nearer centre.
        return open.getOrDefault(level.dimension(), Map.of()).values().stream()
                .map(live -> live.state)
                .min(Comparator.comparingDouble(s -> s.centre().distanceTo(pos) - s.radius()));
    }

    // ---- delivery -------------------------------------------------------

    private static boolean sees(ServerLevel level, Live live, ServerPlayer player) {
        // Players in another level, or ones already removed, never count as seeing a field.
        if (player.level() != level || player.isRemoved())
            return false;
        return Broadcast.seesSphere(player, live.state.centre(), live.state.radius());
    }

    /**
     * With show true, the field is sent to everyone who sees it now and the close goes to those
     * who had it and no longer do. With show false, every player in shown gets the close and shown
     * ends up empty.
     */
    private static void deliver(ServerLevel level, Live live, boolean show) {
        Set<UUID> now = new HashSet<>();

        if (show) {
            // A source entity that is no longer loaded in this level is passed as null.
            Entity source = live.entityId < 0 ? null : level.getEntity(live.entityId);
            for (var p : Broadcast.viewers(level, live.state.centre(), source))
                if (now.add(p.getUUID()))
                    Broadcast.send(p, live.state);

            // Players the viewer list missed who can still see the sphere.
            for (var p : level.players())
                if (!now.contains(p.getUUID()) && sees(level, live, p) && now.add(p.getUUID()))
                    Broadcast.send(p, live.state);
        }

        // The close is built once and reused for every player who drops out.
        var closing = live.state.closing();
        for (UUID id : live.shown) {
            if (now.contains(id))
                continue;
            // Looked up on the whole server, so a player who moved to another level still gets the
            // close.
            var p = level.getServer().getPlayerList().getPlayer(id);
            // Players who are no longer online are skipped.
            if (p != null)
                Broadcast.send(p, closing);
        }
        // Shown is rebuilt from this pass, which keeps it equal to the set of players holding the
        // open.
        live.shown.clear();
        if (show)
            live.shown.addAll(now);
    }

    /**
     * One player's view of one field may have changed. If they were shown it
     * and can no longer see it, they are sent the close.
     */
    private static void recheck(ServerLevel level, Live live, ServerPlayer player) {
        // Only players who were sent the open can need a close; others are left alone.
        if (!live.shown.contains(player.getUUID()))
            return;
        if (!sees(level, live, player)) {
            live.shown.remove(player.getUUID());
            Broadcast.send(player, live.state.closing());
        }
    }

    /**
     * The player left a level. Every field they were shown outside the level
     * they are in now is closed for them.
     */
    private static void leftLevel(ServerPlayer player) {
        UUID id = player.getUUID();
        for (var e : open.entrySet()) {
            // Fields in the player's new level are kept; the tick re-delivery and chunk events
            // decide those.
            if (e.getKey() == player.level().dimension())
                continue;
            for (Live live : e.getValue().values())
                if (live.shown.remove(id))
                    Broadcast.send(player, live.state.closing());
        }
    }

    /**
     * Leaves no UUIDs of logged-out players in shown sets, so no close is sent to them later.
     */
    private static void forget(UUID player) {
        for (var m : open.values())
            for (Live live : m.values())
                live.shown.remove(player);
    }

    // ---- tracking -------------------------------------------------------

    /**
     * The player started tracking an entity. Fields belonging to that entity
     * are sent to them if they can see them.
     */
    private static void onTrack(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (!(player.level() instanceof ServerLevel level))
            return;
        var m = open.get(level.dimension());
        if (m == null)
            return;
        // Only fields whose entity id is that of the tracked entity are sent; fields with no
        // source (-1) never match.
        int target = event.getTarget().getId();
        for (Live live : m.values()) {
            if (live.entityId == target && sees(level, live, player)) {
                live.shown.add(player.getUUID());
                Broadcast.send(player, live.state);
            }
        }
    }

    /**
     * The player stopped tracking an entity. Fields belonging to that entity
     * are re-checked for them.
     */
    private static void onUntrack(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (!(player.level() instanceof ServerLevel level))
            return;
        var m = open.get(level.dimension());
        if (m == null)
            return;
        int target = event.getTarget().getId();
        for (Live live : m.values())
            if (live.entityId == target)
                recheck(level, live, player);
    }

    /**
     * A chunk was sent to the player. Fields centred in that chunk are sent to
     * them if they can see them.
     */
    private static void onChunk(ChunkWatchEvent.Sent event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        var player = event.getPlayer();
        var m = open.get(level.dimension());
        if (m == null)
            return;
        ChunkPos pos = event.getPos();
        for (Live live : m.values()) {
            // Matches only the chunk that holds the centre, so a large field reaches a player
            // through this path only when that one chunk arrives.
            if (pos.equals(ChunkPos.containing(BlockPos.containing(live.state.centre())))
                    && sees(level, live, player)) {
                live.shown.add(player.getUUID());
                Broadcast.send(player, live.state);
            }
        }
    }

    private static void onUnchunk(ChunkWatchEvent.UnWatch event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        var m = open.get(level.dimension());
        if (m == null)
            return;
        // The chunk is gone from the player's view; a field centred in it is closed only if the
        // player can no longer see the sphere.
        var player = event.getPlayer();
        ChunkPos pos = event.getPos();
        for (Live live : m.values())
            if (pos.equals(ChunkPos.containing(BlockPos.containing(live.state.centre()))))
                recheck(level, live, player);
    }

    // ---- ticking --------------------------------------------------------

    private static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        // Runs on every 20th game tick of each level; game time is counted per level.
        if (level.getGameTime() % RESEND_TICKS != 0)
            return;
        var m = open.get(level.dimension());
        if (m != null)
            m.values().forEach(live -> deliver(level, live, true));
    }
}
