// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.trading.MerchantOffers;

/** The offers of the trade menu the server opened for the client's player. */
public record ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers)
        implements Packet<ClientGamePacketListener> {
}
