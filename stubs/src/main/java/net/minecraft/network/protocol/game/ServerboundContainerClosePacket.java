// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client closed the screen of its open menu. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
