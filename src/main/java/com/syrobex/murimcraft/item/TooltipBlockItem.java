/*
 * A block item whose tooltip is a fixed list of text lines given at construction. appendHoverText
 * emits them in order for every stack, ignoring the stack, context and flag.
 */
package com.syrobex.murimcraft.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * A BlockItem that shows a custom tooltip when hovered in inventory.
 */
public class TooltipBlockItem extends BlockItem {
    /**
     * Held as given; the varargs constructor wraps lines with List.of, which gives an unmodifiable
     * list and throws on a null element.
     */
    private final List<Component> tooltipLines;

    public TooltipBlockItem(Block block, Properties properties, List<Component> tooltipLines) {
        super(block, properties);
        this.tooltipLines = tooltipLines;
    }

    public TooltipBlockItem(Block block, Properties properties, Component... lines) {
        this(block, properties, List.of(lines));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipComponents, TooltipFlag flag) {
        for (Component line : tooltipLines) {
            tooltipComponents.accept(line);
        }
    }
}
