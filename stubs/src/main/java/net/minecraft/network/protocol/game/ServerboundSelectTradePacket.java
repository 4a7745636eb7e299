// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client picked the offer at that index in its open trade menu. */
public record ServerboundSelectTradePacket(int item) implements Packet<Object> {
}
