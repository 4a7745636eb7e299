// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client attacked the entity with that id. */
public record ServerboundAttackPacket(int entityId) implements Packet<Object> {
}
