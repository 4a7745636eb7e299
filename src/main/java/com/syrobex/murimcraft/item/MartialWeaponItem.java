/*
 * Makes a plain item whose tooltip shows flavour text set at construction, followed by a fixed
 * "Murim martial weapon" label.
 */
package com.syrobex.murimcraft.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class MartialWeaponItem extends Item {

    private final String flavorText;

    public MartialWeaponItem(Properties properties, String flavorText) {
        super(properties);
        this.flavorText = flavorText;
    }

    /**
     * The flavour line comes first in gray italics, then the purple label; the stack, context and
     * flag are not read.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.literal(flavorText)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.accept(Component.literal("Murim martial weapon").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
