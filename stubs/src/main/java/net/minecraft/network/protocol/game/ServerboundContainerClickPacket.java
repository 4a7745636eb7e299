// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

/** The client clicked a slot of its open menu: the slot's index, the button (0 main, 1 other) and the kind of click. */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput)
        implements Packet<Object> {
}
