/*
 * A book item that, used on the server, sets a player's treatise flag the first time and reports
 * it, so that later uses only send a message. The player's smithing rank is measured before and
 * after the flag is set, and both values go to PatternKnowledge.rankUp to handle any tier gained.
 * On the client nothing changes, but SUCCESS is still returned.
 */
package com.syrobex.murimcraft.forge;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * 锻造宝典：使用后记下 treatise 标记，并按新旧档位处理升档。
 */
public final class SmithTreatiseItem extends Item {
    public SmithTreatiseItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            if (SmithMastery.of(sp).treatise()) {
                sp.sendSystemMessage(Component
                        .translatable("murimcraft.smithy.treatise.known"));
            } else {
                // The old rank must be read before the update, or rankUp would get the same rank
                // twice and see no change.
                int before = Smithing.rank(sp);
                SmithMastery.update(sp, SmithMastery::withTreatise);
                sp.sendSystemMessage(Component
                        .translatable("murimcraft.smithy.treatise.read")
                        .withStyle(ChatFormatting.GOLD));
                PatternKnowledge.rankUp(sp, before, Smithing.rank(sp));
                level.playSound(null, sp.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                        SoundSource.PLAYERS, 0.8f, 0.9f);
            }
        }
        // SUCCESS is returned on both sides and in both branches, including when the treatise was
        // already known.
        return InteractionResult.SUCCESS;
    }

}
