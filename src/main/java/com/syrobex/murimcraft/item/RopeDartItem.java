/*
 * Item half of the rope dart: ChainWeaponItem calls create to spawn a RopeDart carrying the weapon
 * stack and calls throwSound on release. The tooltip adds a hint line and, while a coating has
 * hits left, a line naming its effect.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.alchemy.Coating;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class RopeDartItem extends ChainWeaponItem {

    public RopeDartItem(final Properties properties) {
        super(properties);
    }

    @Override
    protected ChainWeapon create(final ServerLevel level, final LivingEntity thrower, final ItemStack weapon) {
        return new RopeDart(level, thrower, weapon);
    }

    @Override
    protected void throwSound(final Level level, final LivingEntity thrower, final SoundSource source) {
        // A null player makes the sound audible to everyone nearby, thrower included. Pitch varies
        // randomly between 0.7 and 0.9.
        level.playSound(null, thrower.getX(), thrower.getY(), thrower.getZ(),
                SoundEvents.FISHING_BOBBER_THROW, source, 0.6f, 0.7f + level.getRandom().nextFloat() * 0.2f);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
            final TooltipDisplay display, final Consumer<Component> out, final TooltipFlag flag) {
        out.accept(Component.translatable("item.murimcraft.rope_dart.tooltip").withStyle(ChatFormatting.GRAY));
        final Coating coating = stack.get(MurimItems.COATING.get());
        // Uses the same hits > 0 test as RopeDart.strike, so a coating that can no longer apply is
        // not listed.
        if (coating != null && coating.hits() > 0)
            out.accept(Component.translatable("murimcraft.coating", coating.effect().value().getDisplayName())
                    .withStyle(ChatFormatting.DARK_GREEN));
    }
}
