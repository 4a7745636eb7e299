package com.syrobex.murimcraft.perf;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.connection.ConnectionType;

// The server's outbound meter for one watched player: bundles are unwrapped to their sub-packets,
// entity packets are tagged with the entity type, and only custom payloads are sized in bytes.
public final class PacketTally {
    public static volatile boolean on;
    public static volatile UUID player;
    public static final Map<String, long[]> BY_KIND = new HashMap<>();
    public static long total;
    public static long bytes;
    public static long largest;
    public static String largestKind = "";

    private PacketTally() {}

    /** Last position seen per entity id, to spot movement packets for tiny moves. */
    private static final Map<Integer, Vec3> LAST_POS = new HashMap<>();

    public static synchronized void reset(UUID who) {
        BY_KIND.clear();
        total = 0;
        bytes = 0;
        largest = 0;
        largestKind = "";
        LAST_POS.clear();
        player = who;
        // A null player turns the meter off, and every reset clears the old counts along with it.
        on = who != null;
    }

    public static synchronized void sent(UUID to, Packet<?> packet, Level level) {
        if (!on || !to.equals(player)) {
            return;
        }
        if (packet instanceof ClientboundBundlePacket bundle) {
            // A bundle counts as two delimiter packets of zero bytes, one at each end, then each
            // sub-packet on its own.
            count("bundle_delimiter", 2, 0); // the wrapper frame, not a payload worth sizing
            for (Packet<?> p : bundle.subPackets()) {
                count(kind(p, level), 1, size(p));
            }
            return;
        }
        count(kind(packet, level), 1, size(packet));
    }

    /**
     * Names an entity packet by the entity type it concerns, and marks a positional move of less than
     * 0.05 blocks since the last one as "~tiny".
     */
    private static String kind(Packet<?> p, Level level) {
        Entity e =
                p instanceof ClientboundMoveEntityPacket m ? m.getEntity(level)
                : p instanceof ClientboundRotateHeadPacket r ? r.getEntity(level)
                : p instanceof ClientboundSetEntityMotionPacket v ? level.getEntity(v.id())
                : p instanceof ClientboundEntityPositionSyncPacket q ? level.getEntity(q.id()) : null;
        if (e == null) {
            return kind(p);
        }
        // The tag is the entity type's path without its namespace, appended after the packet type.
        String k = kind(p) + "@" + EntityType.getKey(e.getType()).getPath();
        if (p instanceof ClientboundMoveEntityPacket move && move.hasPosition()) {
            // The position is recorded for every move that carries a position, so the first move
            // of an entity is never marked tiny.
            var was = LAST_POS.put(e.getId(), e.position());
            // The entity's position is its server-side one at send time, compared with the
            // position stored at its last positional move.
            if (was != null && was.distanceTo(e.position()) < 0.05) {
                k += "~tiny";
            }
        }
        return k;
    }

    private static void count(String kind, int n, long size) {
        // c[0] counts packets and c[1] counts bytes.
        long[] c = BY_KIND.computeIfAbsent(kind, k -> new long[2]);
        c[0] += n;
        c[1] += size;
        total += n;
        bytes += size;
        // The strict comparison keeps the first kind seen at a given largest size.
        if (size > largest) {
            largest = size;
            largestKind = kind;
        }
    }

    private static long size(Packet<?> p) {
        return p instanceof ClientboundCustomPayloadPacket c ? payloadBytes(c.payload()) : 0;
    }

    /** The registries used to encode payloads for sizing; without them nothing is sized. */
    public static volatile RegistryAccess registries;
    private static final Map<Class<?>, Field> CODECS = new HashMap<>();

    /** Bytes this payload encodes to through its static STREAM_CODEC, or 0 when it can't be sized. */
    public static synchronized long payloadBytes(Object payload) {
        if (registries == null) {
            return 0;
        }
        // Classes without a static public STREAM_CODEC are cached as null; computeIfAbsent stores
        // no null value, so they are looked up again each time.
        Field f = CODECS.computeIfAbsent(payload.getClass(), k -> {
            try {
                Field x = k.getField("STREAM_CODEC");
                return Modifier.isStatic(x.getModifiers()) ? x : null;
            } catch (NoSuchFieldException e) {
                return null;
            }
        });
        if (f == null) {
            return 0;
        }
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf =
                    new RegistryFriendlyByteBuf(raw, registries, ConnectionType.NEOFORGE);
            @SuppressWarnings("unchecked")
            StreamCodec<RegistryFriendlyByteBuf, Object> codec =
                    (StreamCodec<RegistryFriendlyByteBuf, Object>) f.get(null);
            codec.encode(buf, payload);
            // The writer index after encoding equals the encoded byte count, since the buffer
            // starts empty.
            return raw.writerIndex();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0; // a payload whose encoder refuses an offline buffer: unsized, not fatal
        } finally {
            // The buffer is released on every path, including when encoding fails.
            raw.release();
        }
    }

    private static String kind(Packet<?> p) {
        if (p instanceof ClientboundCustomPayloadPacket c) {
            // The full identifier is kept here with its namespace, unlike the client tally, which
            // shows only the path.
            return "payload:" + c.payload().type().id();
        }
        return p.type().id().toString();
    }

    public static synchronized String top(int n) {
        StringBuilder b = new StringBuilder();
        BY_KIND.entrySet().stream()
                .sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
                .limit(n)
                .forEach(e -> b.append(e.getKey()).append('=').append(e.getValue()[0])
                        .append('/').append(e.getValue()[1]).append("B ")); // count/bytes
        return b.toString().trim();
    }
}
