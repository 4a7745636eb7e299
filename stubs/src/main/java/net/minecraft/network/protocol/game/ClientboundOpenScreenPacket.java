// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** Tells the client that the server opened a menu for its player, with the extra data the menu's client factory reads. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> menuType, Component title, byte[] extraData)
        implements Packet<ClientGamePacketListener> {
}
