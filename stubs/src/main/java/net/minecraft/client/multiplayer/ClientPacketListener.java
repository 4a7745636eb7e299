// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.flag.FeatureFlagSet;

/** The client's side of the game connection. Client and server share one process, so every channel is open. */
public class ClientPacketListener {
    /** Runs the packets this client sends on the server side; set by whoever runs the server (the start). */
    public static Consumer<Packet<?>> serverPacketHandler = packet -> {
    };

    private final Connection connection;
    private final RegistryAccess registryAccess;
    private final FeatureFlagSet enabledFeatures;

    public ClientPacketListener(Connection connection, RegistryAccess registryAccess, FeatureFlagSet enabledFeatures) {
        this.connection = connection;
        this.registryAccess = registryAccess;
        this.enabledFeatures = enabledFeatures;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /** Sends a packet to the server. */
    public void send(Packet<?> packet) {
        serverPacketHandler.accept(packet);
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        return this.enabledFeatures;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }
}
