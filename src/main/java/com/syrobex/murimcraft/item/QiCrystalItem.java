/*
 * Makes a consumable crystal that, on the server, adds a fixed amount of qi to the player's QiData
 * attachment. Where the bonus is positive, it also adds qi purity. One crystal is used per use,
 * the actual gain is reported in chat, and enchant particles are shown. Use is refused while qi is
 * already at its maximum.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Qi Crystal — right-click to absorb a fixed quantity of qi.
 * Different tiers provide different amounts.
 */
public class QiCrystalItem extends Item {

    private final int qiAmount;
    private final float purityBonus;
    private final String description;

    public QiCrystalItem(Properties properties, int qiAmount, float purityBonus, String description) {
        super(properties);
        this.qiAmount = qiAmount;
        this.purityBonus = purityBonus;
        this.description = description;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success at once; every change to data and the stack happens on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        QiData qiData = player.getData(HPAttachments.QI_DATA.get());

        // Only a full Qi Sea stops use; any room at all lets the whole crystal be spent.
        if (qiData.getQi() >= qiData.getMaxQi()) {
            player.sendSystemMessage(Component.literal("Your Qi Sea is already full.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }

        int qiBefore = qiData.getQi();
        qiData.addQi(qiAmount);
        // Measures the real change instead of repeating qiAmount, so if addQi caps at the maximum,
        // the message shows the capped gain; at 90 of 100 with a 25 crystal that would be +10.
        int qiAdded = qiData.getQi() - qiBefore;

        // A zero or negative bonus leaves purity alone.
        if (purityBonus > 0f) {
            qiData.addQiPurity(purityBonus);
        }

        // Consume the crystal
        ItemStack stack = player.getItemInHand(hand);
        stack.shrink(1);

        player.sendSystemMessage(Component.literal("+" + qiAdded + " qi absorbed.")
                .withStyle(ChatFormatting.AQUA));

        if (level instanceof ServerLevel sl) {
            // Fifteen enchant particles centred one block above the player's feet, spread 0.5 /
            // 0.8 / 0.5 blocks with speed 0.1.
            sl.sendParticles(ParticleTypes.ENCHANT,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    15, 0.5, 0.8, 0.5, 0.1);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltipAdder, TooltipFlag flag) {
        tooltipAdder.accept(Component.literal(description).withStyle(ChatFormatting.GRAY));
        // The tooltip lists the full qiAmount, not what a nearly full Qi Sea would really gain.
        tooltipAdder.accept(Component.literal("Right-click to absorb " + qiAmount + " qi.")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
    }
}
