// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class AbstractVillager extends AgeableMob implements Merchant {
    protected MerchantOffers offers;
    private final net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(8);
    private Player tradingPlayer;

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public MerchantOffers getOffers() {
        // On the client this stub returns an empty offer list, whereas Minecraft throws rather
        // than load villager offers there.
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof net.minecraft.server.level.ServerLevel server) {
                updateTrades(server);
            }
        }
        return offers;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    /**
     * This body is empty here, whereas in Minecraft the method is abstract and each subclass fills
     * in its offers.
     */
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {
    }

    protected net.minecraft.sounds.SoundEvent getTradeUpdatedSound(boolean valid) {
        return null;
    }

    protected void rewardTradeXp(MerchantOffer offer) {
    }

    public net.minecraft.world.SimpleContainer getInventory() {
        return inventory;
    }

    /** Keeps what its inventory holds, slot by slot. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // This stub saves only the inventory, whereas Minecraft also writes the offers when they
        // have been created.
        super.addAdditionalSaveData(output);
        inventory.storeAsItemList(output.list("Inventory", ItemStack.OPTIONAL_CODEC));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.fromItemList(input.listOrEmpty("Inventory", ItemStack.OPTIONAL_CODEC));
    }

    @Override
    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    @Override
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    @Override
    /** A trade was made: the offer counts one more use and the villager is rewarded for it. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public boolean isClientSide() {
        return level().isClientSide();
    }
}
