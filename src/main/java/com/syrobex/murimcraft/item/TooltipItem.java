/*
 * The plain-item counterpart of TooltipBlockItem stores a fixed list of text lines, and
 * appendHoverText emits them in order for every stack, whatever its data.
 */
package com.syrobex.murimcraft.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A simple item that shows a custom tooltip when hovered in inventory.
 */
public class TooltipItem extends Item {
    private final List<Component> tooltipLines;

    public TooltipItem(Properties properties, List<Component> tooltipLines) {
        super(properties);
        this.tooltipLines = tooltipLines;
    }

    /**
     * List.of gives an unmodifiable list and throws if any line is null; passing no lines leaves
     * the tooltip empty.
     */
    public TooltipItem(Properties properties, Component... lines) {
        this(properties, List.of(lines));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipComponents, TooltipFlag flag) {
        for (Component line : tooltipLines) {
            tooltipComponents.accept(line);
        }
    }
}
