// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the server to clients. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Puts each payload on the player's connection; the one client of the process (the local player's) runs
     * its handler. A player without a connection (a fake player) receives nothing.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.ensureHooked();
        if (player.connection == null) {
            return;
        }
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) {
            player.connection.send(p);
        }
    }
}
