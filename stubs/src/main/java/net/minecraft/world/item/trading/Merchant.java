// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.trading;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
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

    /** Opens the trade screen: the player becomes the trading player (there is no screen here). */
    default void openTradingScreen(Player player, net.minecraft.network.chat.Component name, int level) {
        setTradingPlayer(player);
    }

    default boolean stillValid(Player player) {
        return getTradingPlayer() == player;
    }
}
