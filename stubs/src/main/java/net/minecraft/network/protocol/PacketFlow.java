// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public PacketFlow getOpposite() {
        return this == SERVERBOUND ? CLIENTBOUND : SERVERBOUND;
    }
}
