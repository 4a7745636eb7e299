/*
 * Defines the tael currency item, whose only added behaviour is one grey translated tooltip line;
 * TaelBagItem counts, removes and creates stacks of this item when depositing and withdrawing.
 */
package com.syrobex.murimcraft.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * 銀兩：貨幣物品。
 */
public class TaelItem extends Item {
    public TaelItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("item.murimcraft.tael.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
