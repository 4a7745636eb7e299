package com.syrobex.murimcraft.effect;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.QiType;
import com.syrobex.murimcraft.fengshui.FengShuiCalculator;
import com.syrobex.murimcraft.fengshui.FengShuiData;
import com.syrobex.murimcraft.fengshui.FengShuiElement;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * Configurable buff for herb absorption tied to a Feng Shui element.
 *
 * <ul>
 *   <li>Ticks once per second (every 20 ticks).</li>
 *   <li>Only grants qi/purity/comprehension/innate-qi/feng-shui boosts while the player is
 *       meditating ({@link QiData#isMeditating()}).</li>
 *   <li>Healing, fire immunity and water breathing apply regardless of meditation.</li>
 *   <li>Demonic herbs follow a separate path depending on the player's qi type.</li>
 * </ul>
 */
public class HerbAbsorptionEffect extends MobEffect {

    private final FengShuiElement element;
    private final int qiPerTick;
    private final float purityPerTick;
    private final int innateQiPer100Ticks;
    private final float comprehensionPerTick;
    private final int demonicInvasionPerTick;
    private final float healPerTick;
    private final float damageReductionPercent;
    private final boolean fireImmunity;
    private final boolean waterBreathing;
    private final float fengShuiBoostPerTick;
    private final boolean demonicHerb;
    private final int demonicQiPerTick;
    private final float demonicPurityPerTick;
    private final float demonicHealPerTick;
    private final float orthodoxDamagePerTick;

    private HerbAbsorptionEffect(Builder builder) {
        super(builder.category, builder.color);
        this.element = builder.element;
        this.qiPerTick = builder.qiPerTick;
        this.purityPerTick = builder.purityPerTick;
        this.innateQiPer100Ticks = builder.innateQiPer100Ticks;
        this.comprehensionPerTick = builder.comprehensionPerTick;
        this.demonicInvasionPerTick = builder.demonicInvasionPerTick;
        this.healPerTick = builder.healPerTick;
        this.damageReductionPercent = builder.damageReductionPercent;
        this.fireImmunity = builder.fireImmunity;
        this.waterBreathing = builder.waterBreathing;
        this.fengShuiBoostPerTick = builder.fengShuiBoostPerTick;
        this.demonicHerb = builder.demonicHerb;
        this.demonicQiPerTick = builder.demonicQiPerTick;
        this.demonicPurityPerTick = builder.demonicPurityPerTick;
        this.demonicHealPerTick = builder.demonicHealPerTick;
        this.orthodoxDamagePerTick = builder.orthodoxDamagePerTick;
    }

    public FengShuiElement getElement() {
        return element;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Non-players stay affected but gain nothing, because everything below needs qi data from
        // a ServerPlayer.
        if (!(entity instanceof ServerPlayer player)) return true;
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        boolean meditating = data.isMeditating();

        // Demonic herbs: effect depends on the player's qi type
        if (this.demonicHerb) {
            applyDemonicHerbTick(player, data, meditating, amplifier);
            return true;
        }

        if (meditating) {
            // Qi growth scaled by amplifier
            if (qiPerTick > 0) {
                data.addInnerQi(qiPerTick * (amplifier + 1));
            }
            if (purityPerTick != 0) {
                data.addQiPurity(purityPerTick * (amplifier + 1));
            }
            // Comprehension gain for all known elements
            if (comprehensionPerTick > 0 && !data.getComprehension().isEmpty()) {
                float boost = comprehensionPerTick * (amplifier + 1);
                for (String id : data.getComprehension().keySet()) {
                    data.addComprehension(id, boost);
                }
            }
            // Innate qi every 100 meditation ticks
            if (innateQiPer100Ticks > 0 && data.getMeditationTicks() % 100 == 0) {
                data.addInnateQi(innateQiPer100Ticks * (amplifier + 1));
            }
            // Feng Shui boost
            if (fengShuiBoostPerTick > 0 && element != null) {
                FengShuiData fsData =
                    FengShuiCalculator.getChunkFengShui(level, player.blockPosition());
                fsData.applyDelta(element, fengShuiBoostPerTick);
            }
        }

        // Non-meditation effects always apply
        if (healPerTick > 0 && player.getHealth() < player.getMaxHealth()) {
            player.heal(healPerTick);
        }
        if (fireImmunity && player.getRemainingFireTicks() > 0) {
            player.setRemainingFireTicks(0);
        }
        if (waterBreathing && player.getAirSupply() < player.getMaxAirSupply()) {
            player.setAirSupply(player.getMaxAirSupply());
        }

        return true;
    }

    // ─── Demonic Herb Tick (Path-Specific) ────────────────────────────────────────────────────────

    /**
     * Applies demonic herb effects with path-specific behavior:
     * <ul>
     *   <li>Demonic Cultivators: Gain inner qi + purity while meditating (and heal slowly).</li>
     *   <li>Other Cultivators: Gain demonic invasion, purity change + damage.</li>
     * </ul>
     */
    private void applyDemonicHerbTick(ServerPlayer player, QiData data, boolean meditating, int amplifier) {
        // Any qi type other than DEMONIC counts as non-demonic here.
        boolean isDemonicCultivator = data.getQiType() == QiType.DEMONIC;

        if (isDemonicCultivator) {
            // Demonic Cultivators benefit from demonic herbs while meditating
            if (meditating) {
                data.addInnerQi(demonicQiPerTick * (amplifier + 1));
                data.addQiPurity(demonicPurityPerTick * (amplifier + 1));
            }
            // Gradual healing continues regardless of meditation
            if (demonicHealPerTick > 0 && player.getHealth() < player.getMaxHealth()) {
                player.heal(demonicHealPerTick);
            }
        } else {
            // Other cultivators suffer from demonic herbs whether meditating or not
            data.addDemonicInvasionTicks(demonicInvasionPerTick);
            // Purity changes per tick
            if (purityPerTick != 0) {
                // Uses the shared purity value, not demonicPurityPerTick, which is only used for
                // demonic cultivators.
                data.addQiPurity(purityPerTick);
            }
            // Damage per tick represents spiritual corruption
            if (orthodoxDamagePerTick > 0) {
                player.hurt(player.damageSources().magic(), orthodoxDamagePerTick);
            }
        }
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The zero check skips the final tick of the duration.
        return duration > 0 && duration % 20 == 0; // once per second
    }

    // ─── Builder ─────────────────────────────────────────────────────────────

    public static Builder builder(FengShuiElement element, int color) {
        return new Builder(element, color);
    }

    public static class Builder {
        private final FengShuiElement element;
        private final int color;
        /**
         * Absorption herbs are beneficial unless harmful() is called.
         */
        private MobEffectCategory category = MobEffectCategory.BENEFICIAL;
        private int qiPerTick = 0;
        private float purityPerTick = 0;
        private int innateQiPer100Ticks = 0;
        private float comprehensionPerTick = 0;
        private int demonicInvasionPerTick = 0;
        private float healPerTick = 0;
        private float damageReductionPercent = 0;
        private boolean fireImmunity = false;
        private boolean waterBreathing = false;
        private float fengShuiBoostPerTick = 0;
        private boolean demonicHerb = false;
        private int demonicQiPerTick = 0;
        private float demonicPurityPerTick = 0;
        private float demonicHealPerTick = 0;
        private float orthodoxDamagePerTick = 0;

        private Builder(FengShuiElement element, int color) {
            this.element = element;
            this.color = color;
        }

        public Builder harmful() { this.category = MobEffectCategory.HARMFUL; return this; }
        public Builder qi(int perTick) { this.qiPerTick = perTick; return this; }
        public Builder purity(float perTick) { this.purityPerTick = perTick; return this; }
        public Builder innateQi(int per100Ticks) { this.innateQiPer100Ticks = per100Ticks; return this; }
        public Builder comprehension(float perTick) { this.comprehensionPerTick = perTick; return this; }
        public Builder demonicInvasion(int perTick) { this.demonicInvasionPerTick = perTick; return this; }
        public Builder heal(float perTick) { this.healPerTick = perTick; return this; }
        public Builder damageReduction(float percent) { this.damageReductionPercent = percent; return this; }
        public Builder fireImmune() { this.fireImmunity = true; return this; }
        public Builder waterBreath() { this.waterBreathing = true; return this; }
        public Builder fengShuiBoost(float perTick) { this.fengShuiBoostPerTick = perTick; return this; }
        
        /**
         * Mark this herb as demonic. Non-demonic cultivators will experience:
         * - Demonic invasion ticks
         * - Purity change
         * - Spiritual corruption damage
         * - No qi absorption from the herb
         * 
         * Only Demonic Cultivators benefit from demonic herbs.
         */
        public Builder demonicHerb(int demonicQi, float demonicPurity, float demonicHeal, float orthodoxDamage) {
            this.demonicHerb = true;
            this.demonicQiPerTick = demonicQi;
            this.demonicPurityPerTick = demonicPurity;
            this.demonicHealPerTick = demonicHeal;
            this.orthodoxDamagePerTick = orthodoxDamage;
            return this;
        }

        public HerbAbsorptionEffect build() {
            return new HerbAbsorptionEffect(this);
        }
    }
}
