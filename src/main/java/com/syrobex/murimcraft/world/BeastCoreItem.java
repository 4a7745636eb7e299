/*
 * The beast core item shows its realm from the stored quality and checks twice that the player can
 * take its energy in. The check runs when use starts and again when use finishes, because the
 * player's state can change in between. Only a server player who passes both checks gets
 * BeastCore.begin before the base item logic finishes the stack. Name and tooltip both go through
 * BeastCore.realmId, so a bad quality value still renders.
 */
package com.syrobex.murimcraft.world;

import com.syrobex.murimcraft.cultivation.qi.QiTooltips;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * 兽核物品：食用后将核中能量纳入体内。
 */
public class BeastCoreItem extends Item {
    public BeastCoreItem(Properties p) {
        super(p);
    }

    public static int quality(ItemStack stack) {
        // A stack without a quality component reads as config.firstQuality, the lowest tier that
        // can drop (2 by default).
        return stack.getOrDefault(MurimItems.BEAST_CORE_QUALITY.get(), BeastCore.config.firstQuality());
    }

    @Override
    public Component getName(ItemStack stack) {
        // The realm name is a translation key built from the clamped realm id.
        return Component.translatable("item.murimcraft.beast_core.quality",
                Component.translatable("realm.murimcraft." + BeastCore.realmId(quality(stack))));
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext ctx,
            TooltipDisplay show,
            Consumer<Component> out,
            TooltipFlag flag) {
        // The tooltip shows the raw, unclamped quality beside the clamped realm name, so a value
        // of 12 appears as 12 with "natural".
        int realm = quality(stack);
        out.accept(Component.translatable(
                        "item.murimcraft.beast_core.realm",
                        realm,
                        Component.translatable("realm.murimcraft." + BeastCore.realmId(realm)))
                .withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("item.murimcraft.beast_core.hint")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));

        // Qi lines use the stack's qi type, or beast qi when none is set.
        QiTooltips.lines(BeastCore.type(stack), -1, out);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // 无法承受时不开始食用。
        if (player instanceof ServerPlayer p && !BeastCore.canHold(p)) {
            p.sendSystemMessage(Component.translatable("murimcraft.beast_core.full"), true);
            return InteractionResult.FAIL;
        }
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        if (user instanceof ServerPlayer p) {
            // 食用期间状态可能已变：拒收时原样发还，不消耗。
            if (!BeastCore.canHold(p)) {
                p.sendSystemMessage(Component.translatable("murimcraft.beast_core.full"), true);
                return stack;
            }
            // Energy is taken in before the base finish handles the stack. Users other than server
            // players get only the base behaviour.
            BeastCore.begin(p, quality(stack), BeastCore.type(stack));
        }
        return super.finishUsingItem(stack, level, user);
    }
}
