package com.syrobex.murimcraft.gear;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Own-mode treasure item. The tooltip labels the slot and lists the item's
 * stat lines (the main one, plus {@link TreasureSlotItem#also} when present),
 * each scaled by the item's factor and capped at the stat's cap.
 */
public class TreasureItem extends Item {

    public TreasureItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        TreasureSlotItem t = TreasureSlotItem.of(stack);
        if (t == null) return;
        out.accept(Component.translatable("murimcraft.gear.slot." + t.slot().getSerializedName())
                .withStyle(ChatFormatting.GRAY));
        // Factor scales every line; e.g. value 0.10 at factor 1.5 shows 15, and the cap still
        // bounds it.
        float f = TreasureSlotItem.factor(stack);
        out.accept(line(t.stat(), Math.min(t.stat().cap, t.value() * f)).withStyle(ChatFormatting.DARK_GREEN));
        t.also().ifPresent(l -> out.accept(
                line(l.stat(), Math.min(l.stat().cap, l.value() * f)).withStyle(ChatFormatting.DARK_GREEN)));
    }

    public static MutableComponent line(GearStat stat, float value) {
        // Fraction shown as a rounded percent: 0.125 becomes 13.
        return Component.translatable("murimcraft.gear.stat." + stat.id, Math.round(value * 100));
    }
}
