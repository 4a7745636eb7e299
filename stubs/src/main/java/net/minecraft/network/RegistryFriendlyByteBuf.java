// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;

/** A buffer that also knows the registries, for registry-aware stream codecs. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess,
            net.neoforged.neoforge.network.connection.ConnectionType connectionType) {
        // Drops the connection type; NeoForge's class keeps it.
        this(source, registryAccess);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess access) {
        return buf -> new RegistryFriendlyByteBuf(buf, access);
    }
}
