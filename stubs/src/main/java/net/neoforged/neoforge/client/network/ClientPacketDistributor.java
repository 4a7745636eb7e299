// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.network;

import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the client to the server. */
public final class ClientPacketDistributor {
    /** The server-side player of this client (set by the start). */
    public static volatile Supplier<ServerPlayer> serverPlayer = () -> null;

    private ClientPacketDistributor() {
    }

    /** Runs the server handler of each payload, as sent by this client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = serverPlayer.get();
        NetworkRegistry.deliverToServer(payload, sender);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.deliverToServer(p, sender);
        }
    }
}
