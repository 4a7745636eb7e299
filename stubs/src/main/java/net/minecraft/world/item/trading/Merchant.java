// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

/** Something a player trades with. */
public interface Merchant {
    void setTradingPlayer(Player player);

    Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    default int getVillagerXp() {
        return 0;
    }

    default void overrideXp(int xp) {
    }

    default boolean showProgressBar() {
        return false;
    }

    default SoundEvent getNotifyTradeSound() {
        return null;
    }

    boolean isClientSide();

    /**
     * Opens the trade menu for the player, who becomes the trading player; a server player's client is sent the
     * offers. The menu's closing ends the trade.
     */
    default void openTradingScreen(Player player, Component name, int level) {
        setTradingPlayer(player);
        OptionalInt id = player.openMenu(new SimpleMenuProvider((i, inventory, p) -> new MerchantMenu(i, inventory, this), name));
        MerchantOffers offers = getOffers();
        // The level argument is never sent; Minecraft's packet also carries level, XP and
        // progress-bar flags.
        if (id.isPresent() && !offers.isEmpty() && player instanceof ServerPlayer served && served.connection != null) {
            served.connection.send(new ClientboundMerchantOffersPacket(id.getAsInt(), offers.copy()));
        }
    }

    default boolean stillValid(Player player) {
        return getTradingPlayer() == player;
    }
}
