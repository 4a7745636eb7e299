package com.syrobex.murimcraft.alchemy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A strong drink. Each cup adds to any nausea already running and grants a short
 * resistance; heavy drinking also slows the drinker.
 */
public final class DemonicAleItem extends Item {

    private static final int NAUSEA_TICKS = 1200;
    private static final int NAUSEA_CAP = 12000;
    private static final int RESISTANCE_TICKS = 600;
    /** Nausea at or past this adds slowness, one level stronger per further multiple (up to level 3). */
    private static final int REVEAL_AT = 2400;

    public DemonicAleItem(Properties props) {
        super(props);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity drinker) {
        if (level instanceof ServerLevel) {
            MobEffectInstance current = drinker.getEffect(MobEffects.NAUSEA);
            int held = current == null ? 0 : current.getDuration();
            // Each cup adds 1200 ticks to whatever nausea is left, capped at 12000. For example,
            // 1500 held becomes 2700.
            int grown = Math.min(NAUSEA_CAP, held + NAUSEA_TICKS);
            drinker.addEffect(new MobEffectInstance(MobEffects.NAUSEA, grown));
            drinker.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, RESISTANCE_TICKS));
            // Slowness runs for the same length as the grown nausea. Amplifier is grown / 2400 -
            // 1, capped at 2: 2700 gives 0, 4800 gives 1, and 7200 or more gives 2.
            if (grown >= REVEAL_AT) {
                drinker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, grown, Math.min(2, grown / REVEAL_AT - 1)));
            }
        }
        // Runs on both sides, so the base item behaviour applies on the client as well.
        return super.finishUsingItem(stack, level, drinker);
    }
}
