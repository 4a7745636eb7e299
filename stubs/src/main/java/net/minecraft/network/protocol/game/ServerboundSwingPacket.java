// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client's swing of a hand (a left click), sent to the server. */
public record ServerboundSwingPacket(InteractionHand hand) implements Packet<Object> {
    public InteractionHand getHand() {
        return hand;
    }
}
