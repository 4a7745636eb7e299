package com.syrobex.murimcraft.alchemy;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The divine harvester's almanac: reading it raises the reader's herbalist mastery to the highest
 * tier. It is spent in the reading; a master learns nothing from it and keeps it.
 */
public class HerbalistAlmanacItem extends Item {

    public HerbalistAlmanacItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success and changes nothing; the server decides.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // A master is told and keeps the book, since FAIL skips the consume below.
        if (HerbalistAttachments.mastery(sp).tier() >= HerbalistMastery.MAX_TIER) {
            sp.sendSystemMessage(Component.translatable("murimcraft.herbalist.almanac.known"), true);
            return InteractionResult.FAIL;
        }
        // Raises the points to the highest tier's threshold, never lowering them, and only then
        // spends one almanac.
        HerbalistAttachments.update(sp, m -> m.withTier(HerbalistMastery.MAX_TIER));
        player.getItemInHand(hand).consume(1, player);
        sp.sendSystemMessage(Component.translatable("murimcraft.herbalist.almanac.read")
                .withStyle(ChatFormatting.GOLD));
        return InteractionResult.SUCCESS;
    }
}
