// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

/** A packet's kind: the side it travels to and its id. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
}
