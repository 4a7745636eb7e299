// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol;

/** A message between client and server; the stand-in hands packets over in the same process. */
public interface Packet<T> {
    /** The packet's kind, named after its class as the game names it (ClientboundSoundPacket: clientbound, "sound"). */
    default PacketType<? extends Packet<T>> type() {
        String name = getClass().getSimpleName();
        PacketFlow flow = name.startsWith("Serverbound") ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND;
        String bare = name.replaceFirst("^(Clientbound|Serverbound)", "").replaceFirst("Packet$", "");
        return new PacketType<>(flow, net.minecraft.resources.Identifier.withDefaultNamespace(
                bare.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT)));
    }

    /**
     * Empty here; each game packet calls its listener.
     */
    default void handle(T listener) {
    }
}
