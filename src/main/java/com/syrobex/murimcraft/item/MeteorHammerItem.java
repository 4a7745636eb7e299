/*
 * Turns a chain weapon into a meteor hammer by overriding three hooks of ChainWeaponItem: it
 * builds the thrown entity as a MeteorWeight, plays a chain sound for the throw, and adds one gray
 * tooltip line. The item holds no state of its own.
 */
package com.syrobex.murimcraft.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** 流星鎚: a weight on a chain, thrown out as a {@link MeteorWeight} and drawn back. */
public class MeteorHammerItem extends ChainWeaponItem {

    public MeteorHammerItem(final Properties properties) {
        super(properties);
    }

    @Override
    protected ChainWeapon create(final ServerLevel level, final LivingEntity thrower, final ItemStack weapon) {
        // Each call builds a new weight for this thrower and weapon stack, and the item caches
        // nothing.
        return new MeteorWeight(level, thrower, weapon);
    }

    /**
     * The pitch falls between 0.6 and 0.7 at volume 0.8, and the null player means the thrower
     * hears it too.
     */
    @Override
    protected void throwSound(final Level level, final LivingEntity thrower, final SoundSource source) {
        // Heavier and lower than the rope dart's throw.
        level.playSound(null, thrower.getX(), thrower.getY(), thrower.getZ(),
                SoundEvents.CHAIN_PLACE, source, 0.8f, 0.6f + level.getRandom().nextFloat() * 0.1f);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
            final TooltipDisplay display, final Consumer<Component> out, final TooltipFlag flag) {
        // The line is the same for every stack, since stack, context and flag go unused.
        out.accept(Component.translatable("item.murimcraft.meteor_hammer.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
