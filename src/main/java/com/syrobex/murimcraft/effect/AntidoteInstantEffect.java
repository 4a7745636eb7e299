package com.syrobex.murimcraft.effect;

import com.syrobex.murimcraft.registry.HPEffects;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Instant antidote effect.
 *
 * Removes up to a configurable number of standard poisons from the target, optionally
 * all legendary poisons and demonic qi invasion as well, and reports the result to players.
 */
public class AntidoteInstantEffect extends InstantenousMobEffect {

    /** Standard poisons, removed in this order until the limit is reached. */
    public static final List<Holder<MobEffect>> STANDARD_POISONS = List.of(
            HPEffects.NUMBING_POWDER,
            HPEffects.BONE_SOFTENING_POISON,
            HPEffects.MERIDIAN_BLOCKING_VENOM,
            HPEffects.HEART_PIERCING_TOXIN,
            HPEffects.SHADOW_SLEEP_DUST,
            HPEffects.FIVE_STEP_SNAKE_VENOM,
            HPEffects.IRON_CORPSE_POISON,
            HPEffects.BLOOD_ROT_POISON,
            HPEffects.QI_SCATTERING_POWDER,
            HPEffects.SOUL_CHILL_VENOM,
            HPEffects.BLACK_LOTUS_TOXIN,
            HPEffects.CRIMSON_MIST_POISON,
            HPEffects.JADE_FROST_POISON,
            HPEffects.THOUSAND_ANT_VENOM
    );

    /** Legendary poisons, cleansed only when {@code cleanseLegendary} is set. */
    public static final List<Holder<MobEffect>> LEGENDARY_POISONS = List.of(
            HPEffects.HEAVEN_SEVERING_POISON,
            HPEffects.NINE_HELLS_VENOM,
            HPEffects.IMMORTAL_FALLING_DUST
    );

    /** Maximum standard poisons removed in a single use. */
    private final int standardPoisonLimit;
    /** True if this effect also cleanses legendary poisons. */
    private final boolean cleanseLegendary;
    /** True if this effect also cures demonic qi invasion. */
    private final boolean cleanseDemonicInvasion;

    /**
     * @param color                 display color
     * @param standardPoisonLimit   max standard poisons to cleanse
     * @param cleanseLegendary      cleanse legendary poisons too
     * @param cleanseDemonicInvasion also cure demonic qi invasion status
     */
    public AntidoteInstantEffect(int color, int standardPoisonLimit,
                                   boolean cleanseLegendary, boolean cleanseDemonicInvasion) {
        super(MobEffectCategory.BENEFICIAL, color);
        this.standardPoisonLimit = standardPoisonLimit;
        this.cleanseLegendary = cleanseLegendary;
        this.cleanseDemonicInvasion = cleanseDemonicInvasion;
    }

    @Override
    public void applyInstantenousEffect(ServerLevel level,
                                         @Nullable Entity immediateSource,
                                         @Nullable Entity indirectSource,
                                         LivingEntity target,
                                         int amplifier,
                                         double accuracy) {
        // Limit scales with proximity, but always removes at least one
        int effectiveLimit = Math.max(1, (int) (standardPoisonLimit * accuracy));

        // Standard poisons are tried in list order, so earlier entries are cured first when the
        // limit is smaller than the number of active poisons.
        int cleansed = removeFrom(target, STANDARD_POISONS, effectiveLimit);

        // Legendary poisons ignore the scaled limit: every one present is removed and added to the
        // count.
        if (cleanseLegendary) {
            cleansed += removeFrom(target, LEGENDARY_POISONS, Integer.MAX_VALUE);
        }

        if (cleanseDemonicInvasion) {
            // Counted only when an instance was actually removed, so the message never reports a
            // cure for an absent effect.
            if (target.removeEffect(HPEffects.DEMONIC_QI_INVASION)) cleansed++;
        }

        // Only players receive feedback; other targets are cleansed silently.
        if (target instanceof Player player) {
            // Pluralisation example: 1 gives "1 poison.", 3 gives "3 poisons.".
            if (cleansed > 0) {
                player.sendSystemMessage(
                        Component.literal("Antidote cleansed " + cleansed + " poison"
                                + (cleansed == 1 ? "." : "s.")));
            } else {
                player.sendSystemMessage(
                        Component.literal("No poison is active in your meridians."));
            }
        }
    }

    /**
     * Returns how many effects were removed, stopping once the limit is reached. Effects not
     * present do not use up the limit, so a limit of 2 with poisons at positions 5 and 9 removes
     * both.
     */
    private static int removeFrom(LivingEntity target, List<Holder<MobEffect>> list, int limit) {
        int removed = 0;
        for (Holder<MobEffect> effect : list) {
            // Checked before each removal, so a limit of 0 or less removes nothing.
            if (removed >= limit) break;
            if (target.removeEffect(effect)) removed++;
        }
        return removed;
    }
}
