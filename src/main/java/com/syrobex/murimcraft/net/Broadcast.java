/*
 * Server-side helpers that choose which players receive a packet and send it to them. viewers
 * gathers candidates from the chunk map, from the source entity's trackers and from every player
 * in the level, then keeps only those whose chunk tracking view covers the point; the other
 * senders build on it or on radius checks. send is the single path for custom payloads and, while
 * recording is on, logs each attempt to recorded, a static list shared by every level.
 */
package com.syrobex.murimcraft.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

import org.jspecify.annotations.Nullable;

public final class Broadcast {
    private Broadcast() {}

    /**
     * While true, each send call appends a Delivery to recorded; nothing in this class clears the
     * list.
     */
    public static boolean recording;

    /**
     * handedOff is false when the player had no connection or the connection lacked the payload's
     * channel; such deliveries are logged but not sent.
     */
    public record Delivery(UUID player, CustomPacketPayload payload, boolean handedOff) {}

    public static final List<Delivery> recorded = new ArrayList<>();

    /**
     * The LinkedHashSet drops players found by more than one source and keeps first-seen order.
     * The closing removeIf re-checks every candidate, so entries in another level, removed, or
     * without the point in their tracking view are dropped.
     */
    public static List<ServerPlayer> viewers(ServerLevel level, Vec3 at, @Nullable Entity source) {
        LinkedHashSet<ServerPlayer> out = new LinkedHashSet<>();
        if (level.getChunkSource() instanceof ServerChunkCache cache) {
            ChunkPos pos = ChunkPos.containing(BlockPos.containing(at));
            add(out, cache.chunkMap.getPlayers(pos, false));
            if (source != null && source.level() == level) add(out, cache.chunkMap.getPlayersWatching(source));
        }
        if (source instanceof ServerPlayer self && self.level() == level) out.add(self);
        for (ServerPlayer player : level.players()) if (inView(player, at)) out.add(player);
        out.removeIf(player -> player.level() != level || player.isRemoved() || !inView(player, at));
        return new ArrayList<>(out);
    }

    private static void add(Collection<ServerPlayer> out, Iterable<? extends ServerPlayer> players) {
        for (ServerPlayer player : players) out.add(player);
    }

    /**
     * Requested view distance clamped to at least 2 and at most the server's, with the server
     * figure floored at 2: server 10 with request 32 gives 10, request 1 gives 2, and server 1
     * always gives 2.
     */
    public static int viewChunks(ServerPlayer player) {
        int server = player.level().getServer().getPlayerList().getViewDistance();
        return Math.clamp(player.requestedViewDistance(), 2, Math.max(2, server));
    }

    public static boolean inView(ServerPlayer player, Vec3 at) {
        // Only the chunk column holding at is tested against the tracking view; height plays no
        // part.
        if (!(player.level() instanceof ServerLevel) || player.isRemoved()) return false;
        return player.getChunkTrackingView()
            .contains(SectionPos.blockToSectionCoord(at.x), SectionPos.blockToSectionCoord(at.z));
    }

    public static boolean seesSphere(ServerPlayer player, Vec3 centre, double radius) {
        if (inView(player, centre)) return true;
        if (!(player.level() instanceof ServerLevel) || player.isRemoved()) return false;
        double dx = player.getX() - centre.x;
        double dz = player.getZ() - centre.z;
        // Horizontal reach in blocks: radius 8 with a view of 10 chunks gives 8 + 160 = 168,
        // compared squared against the XZ distance. A negative radius counts as 0.
        double reach = Math.max(0.0, radius) + viewChunks(player) * 16.0;
        return dx * dx + dz * dz <= reach * reach;
    }

    public static boolean visibleTo(@Nullable IAttachmentHolder holder, @Nullable ServerPlayer to) {
        if (holder == null || to == null) return false;
        // A player always sees its own holder; other entities need the same level and their
        // position inside the viewer's tracking view; non-entity holders are never visible.
        if (holder == to) return true;
        if (holder instanceof Entity entity) {
            return entity.level() == to.level() && inView(to, entity.position());
        }
        return false;
    }

    public static void near(ServerLevel level, Vec3 at, double radius, CustomPacketPayload payload) {
        // The radius test uses full 3D distance, so height counts, and the tracking-view check
        // must also pass.
        double r2 = radius * radius;
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(at) <= r2 && inView(p, at)) send(p, payload);
    }

    public static void nearAny(ServerLevel level, List<Vec3> points, double radius, CustomPacketPayload payload) {
        double r2 = radius * radius;
        for (ServerPlayer p : level.players())
            for (Vec3 at : points) {
                // The break sends the payload at most once per player even when several points
                // qualify.
                if (p.distanceToSqr(at) <= r2 && inView(p, at)) {
                    send(p, payload);
                    break;
                }
            }
    }

    public static void tracking(Entity source, CustomPacketPayload payload) {
        if (!(source.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : viewers(level, source.position(), source)) send(player, payload);
    }

    public static void trackingChunk(ServerLevel level, Vec3 at, CustomPacketPayload payload) {
        for (ServerPlayer player : viewers(level, at, null)) send(player, payload);
    }

    public static void send(ServerPlayer p, CustomPacketPayload payload) {
        // The payload goes out only when the connection reports its channel; otherwise the call
        // does nothing beyond recording.
        boolean handedOff = p.connection != null && p.connection.hasChannel(payload);
        if (recording) recorded.add(new Delivery(p.getUUID(), payload, handedOff));
        if (handedOff) p.connection.send(payload);
    }

    // Sends one particle packet to the viewers of `at`. `radius > 0` further limits them to
    // those within radius of (x,y,z); <= 0 leaves chunk tracking alone to decide.
    public static void particles(ServerLevel level, @Nullable Entity source, Vec3 at, double radius,
                                 ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        List<ServerPlayer> viewers = viewers(level, at, source);
        // This radius is measured from (x,y,z), the spawn point, while viewers were picked around
        // at; the two need not match.
        if (radius > 0) {
            double r2 = radius * radius;
            viewers.removeIf(player -> player.distanceToSqr(x, y, z) > r2);
        }
        if (viewers.isEmpty()) return;
        // One packet is built and reused for all viewers. It is sent as a raw packet rather than
        // through send, so it is neither channel-checked nor recorded.
        ClientboundLevelParticlesPacket packet =
            new ClientboundLevelParticlesPacket(type, false, false, x, y, z,
                (float) dx, (float) dy, (float) dz, (float) speed, count);
        for (ServerPlayer player : viewers) {
            if (player.connection != null) player.connection.send((Packet<?>) packet);
        }
    }
}
