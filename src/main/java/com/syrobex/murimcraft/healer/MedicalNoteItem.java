package com.syrobex.murimcraft.healer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * A medical note written after a cure: studying it raises healer mastery by one
 * ({@link HealerMastery#studied}) and uses the note up.
 */
public class MedicalNoteItem extends Item {

    public MedicalNoteItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server raises mastery and spends the note; the client returns SUCCESS too but
        // changes nothing.
        if (player instanceof ServerPlayer sp) {
            HealerAttachments.updateMastery(sp, HealerMastery::studied);
            player.getItemInHand(hand).consume(1, player);
            // The true flag shows the message on the action bar rather than in chat.
            sp.sendSystemMessage(Component.translatable("murimcraft.healer.note.studied")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return InteractionResult.SUCCESS;
    }
}
