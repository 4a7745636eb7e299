package com.syrobex.murimcraft.perf;

import com.syrobex.murimcraft.fx.MurimParticleBurst;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;

/**
 * The client half of the traffic meter: counts what reaches the client, by packet type and, for a
 * particle burst, by burst kind – a burst carrying a source id is marked "+src". Only on when the
 * harness system property is set.
 */
public final class ClientNetTally {
    /**
     * Read once at class load; setting the property later has no effect.
     */
    public static final boolean ON = System.getProperty("murimcraft.harness") != null;

    private static final Map<String, long[]> BY_KIND = new HashMap<>();
    private static long total;

    private ClientNetTally() {}

    /**
     * Synchronized, since the map and total are shared with drain().
     */
    public static synchronized void received(Packet<?> packet) {
        if (packet instanceof ClientboundBundlePacket bundle) {
            // A bundle is counted as its sub-packets only; the bundle itself adds nothing.
            for (Packet<?> p : bundle.subPackets()) count(p);
            return;
        }
        count(packet);
    }

    private static void count(Packet<?> p) {
        String kind = p instanceof ClientboundCustomPayloadPacket c ? "payload:" + c.payload().type().id().getPath() : p.type().id().getPath();
        if (p instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof MurimParticleBurst b) {
            // The burst kind and source marker split one payload type into several rows.
            kind = kind + "#" + b.kind() + (b.sourceId() >= 0 ? "+src" : "");
        }
        BY_KIND.computeIfAbsent(kind, k -> new long[1])[0]++;
        total++;
    }

    public static synchronized String drain() {
        StringBuilder b = new StringBuilder("total=").append(total);
        // Rows are ordered by count, highest first, and cut to ten, while the total still covers
        // every packet.
        BY_KIND.entrySet().stream().sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
                .limit(10).forEach(e -> b.append(' ').append(e.getKey()).append('=').append(e.getValue()[0]));
        // Draining resets the counts, so each report covers only the span since the last one.
        BY_KIND.clear();
        total = 0;
        return b.toString();
    }
}
