package com.syrobex.murimcraft.effect;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * A generic cultivation poison effect with configurable tick damage, qi drain,
 * and cultivation-level-based resistance.
 *
 * All poison effects share this tier-resistance model:
 *   - Level 5 practitioners: resist Tier 1 x60%, Tier 2 x20%
 *   - Level 6 practitioners: resist Tier 1 fully, Tier 2 x50%, Tier 3 x25%
 *   - Level 7 practitioners: resist Tier 1&2 fully, Tier 3 x80%, Tier 4 x50%
 *   - Level 8 practitioners: resist all cultivation poisons fully
 */
public class CultivationPoisonEffect extends MobEffect {

    private final float tickDamage;
    private final float qiDrainPercent;
    private final int tier;

    private CultivationPoisonEffect(int color, float tickDamage, float qiDrainPercent, int tier) {
        super(MobEffectCategory.HARMFUL, color);
        this.tickDamage = tickDamage;
        this.qiDrainPercent = qiDrainPercent;
        this.tier = tier;
    }

    /**
     * Effective potency multiplier based on the affected entity's cultivation level and poison tier.
     * Returns 1.0 = full effect, 0.0 = fully resisted.
     */
    private float calculatePotency(LivingEntity entity) {
        // Requires a qi data attachment on the entity, which mobs also get here.
        QiData data = entity.getData(HPAttachments.QI_DATA.get());
        int level = data.getLevel();
        float resistance;

        // Despite its name, the value is used as a potency multiplier: 1.0 is full effect and 0.0
        // means the poison is removed.
        switch (level) {
            case 5:
                resistance = switch (tier) {
                    case 1 -> 0.40f;
                    case 2 -> 0.80f;
                    default -> 1.0f;
                };
                break;
            case 6:
                resistance = switch (tier) {
                    case 1 -> 0.0f;
                    case 2 -> 0.50f;
                    case 3 -> 0.75f;
                    default -> 1.0f;
                };
                break;
            case 7:
                resistance = switch (tier) {
                    case 1, 2 -> 0.0f;
                    case 3 -> 0.20f;
                    // Tier 4 and above, and any tier outside 1 to 3, are halved at level 7.
                    default -> 0.50f;
                };
                break;
            case 8:
                resistance = 0.0f;
                break;
            // Levels below 5, and any level above 8, take full potency.
            default:
                resistance = 1.0f;
                break;
        }
        return resistance;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        float potency = calculatePotency(entity);
        // A fully resisted poison removes itself on the next damage tick as well, in case the
        // cultivation level rose after the poison started.
        if (potency <= 0f) {
            return false;
        }

        if (tickDamage > 0) {
            // Example: 2.0 tick damage, amplifier 1, potency 0.5 gives 2.0 * 2 * 0.5 = 2.0 magic
            // damage.
            entity.hurt(entity.damageSources().magic(), tickDamage * (amplifier + 1) * potency);
        }

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Poisons without tick damage never tick, so their only effect is the qi drain at the
        // start.
        if (tickDamage <= 0) return false;
        // The zero check skips the last tick of the duration.
        return duration > 0 && duration % 40 == 0; // every 40 ticks (2 seconds)
    }

    /**
     * One-time effects (qi drain) are applied at onEffectStarted.
     */
    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        float potency = calculatePotency(entity);
        if (potency <= 0f) {
            // Fully resisted — remove immediately
            entity.removeEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this));
            return;
        }

        // One-time inner qi drain
        if (qiDrainPercent > 0) {
            QiData data = entity.getData(HPAttachments.QI_DATA.get());
            int innerQi = data.getInnerQi();
            if (innerQi > 0) {
                // Example: 1000 qi, a 0.3 drain and potency 0.5 leave (int)(1000 * 0.85) = 850. A
                // drain times potency above 1 would give negative qi.
                data.setInnerQi((int) (innerQi * (1.0f - qiDrainPercent * potency)));
            }
        }
    }

    // --- Builder ---

    public static Builder builder(int color) {
        return new Builder(color);
    }

    public static class Builder {
        private final int color;
        private float tickDamage = 0;
        private float qiDrainPercent = 0;
        /**
         * Tier defaults to 1, the tier most easily resisted.
         */
        private int tier = 1;

        private Builder(int color) {
            this.color = color;
        }

        public Builder tickDamage(float damage) {
            this.tickDamage = damage;
            return this;
        }

        public Builder qiDrain(float percent) {
            this.qiDrainPercent = percent;
            return this;
        }

        public Builder tier(int tier) {
            this.tier = tier;
            return this;
        }

        public CultivationPoisonEffect build() {
            return new CultivationPoisonEffect(color, tickDamage, qiDrainPercent, tier);
        }
    }
}
