// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client pressed a button of its open menu's screen: the menu's id and the button's. */
public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<Object> {
}
