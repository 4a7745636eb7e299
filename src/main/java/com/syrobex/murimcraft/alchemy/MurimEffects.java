/*
 * Registers the mod's custom mob effects through a deferred register and defines keys for the
 * venom damage type and the effect tags. Every effect is an Effect built from a category, a
 * colour, a tick interval and an optional callback; the callback runs when the interval is
 * positive and the effect's tick count divides by it. register must receive the mod bus so the
 * holders resolve, and it also hooks a game-bus listener that keeps tagged effects from being
 * cleared by clear-all consumables. factor turns an effect's amplifier into a multiplier for other
 * code.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 丹道效果：自定义药效、毒伤类型与效果标签的注册。
 */
public final class MurimEffects {

    /**
     * The holders below resolve only after register(modBus) attaches this register to the bus.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "murimcraft");

    /** 毒伤的伤害类型。 */
    public static final ResourceKey<DamageType> VENOM_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("venom"));

    /** 牛奶不解的效果。 */
    public static final TagKey<MobEffect> RESISTS_MILK =
            TagKey.create(Registries.MOB_EFFECT, id("resists_milk"));

    /** 中毒标签。 */
    public static final TagKey<MobEffect> POISONS =
            TagKey.create(Registries.MOB_EFFECT, id("poisons"));
    /** 凡毒子标签。 */
    public static final TagKey<MobEffect> COMMON_POISONS =
            TagKey.create(Registries.MOB_EFFECT, id("poisons/common"));
    /** 无解之毒。 */
    public static final TagKey<MobEffect> NO_ANTIDOTE =
            TagKey.create(Registries.MOB_EFFECT, id("poisons/no_antidote"));

    /**
     * With an interval of 20 ticks this deals 1 + amplifier venom damage each second: amplifier 0
     * gives 1, amplifier 2 gives 3.
     */
    public static final DeferredHolder<MobEffect, MobEffect> VENOM = EFFECTS.register("venom",
            () -> new Effect(MobEffectCategory.HARMFUL, 0x3E8E2F, 20,
                    (l, m, a) -> m.hurtServer(l, l.damageSources().source(VENOM_DAMAGE), 1 + a)));

    /**
     * An interval of 0 with a null callback means no periodic tick; the effect works only through
     * its modifiers. A -0.15 ADD_MULTIPLIED_TOTAL scales the final value by 0.85.
     */
    public static final DeferredHolder<MobEffect, MobEffect> NUMBNESS = EFFECTS.register("numbness",
            () -> new Effect(MobEffectCategory.HARMFUL, 0x8C9BB0, 0, null)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("numbness_speed"), -0.15,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.ATTACK_SPEED, id("numbness_attack"), -0.15,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    /**
     * An interval of 1 stops sprinting every tick. Jump strength is multiplied by 0 and movement
     * speed by 0.7.
     */
    public static final DeferredHolder<MobEffect, MobEffect> STAGGERED = EFFECTS.register("staggered",
            () -> new Effect(MobEffectCategory.HARMFUL, 0x8A7F70, 1, (l, m, a) -> {
                if (m.isSprinting()) m.setSprinting(false);
            }).addAttributeModifier(Attributes.JUMP_STRENGTH, id("staggered_jump"), -1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("staggered_speed"), -0.3,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    /** 内力溃散：每秒按内力比例散失真气。 */
    public static final DeferredHolder<MobEffect, MobEffect> QI_SCATTERING =
            EFFECTS.register("qi_scattering",
                    () -> new Effect(MobEffectCategory.HARMFUL, 0x6B3FA0, 20, (l, m, a) -> {
                        // Entities without the cultivation attachment are skipped rather than
                        // given one.
                        if (m.hasData(MurimAttachments.CULTIVATION)) {
                            // Example: inner qi 100 at amplifier 0 loses 3 qi per second; at
                            // amplifier 1 it loses 6.
                            MurimAttachments.update(m, c -> c.withQi(c.qi() - c.innerQi() * 0.03F * (a + 1)));
                        }
                    }));

    /**
     * Checked every tick, with all logic delegated to PoisonKit.sevenStep.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SEVEN_STEP =
            EFFECTS.register("seven_step",
                    () -> new Effect(MobEffectCategory.HARMFUL, 0x6B8F3A, 1,
                            (l, m, a) -> PoisonKit.sevenStep(l, m, a)));

    /** 赤尘散：每秒造成魔法伤害。 */
    public static final DeferredHolder<MobEffect, MobEffect> RED_DUST =
            EFFECTS.register("red_dust",
                    () -> new Effect(MobEffectCategory.HARMFUL, 0xC4482A, 20,
                            (l, m, a) -> m.hurtServer(l, l.damageSources().magic(), 1.0F + a)));

    /**
     * Movement speed is multiplied by 0.2.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BLUE_SMOKE =
            EFFECTS.register("blue_smoke",
                    () -> new Effect(MobEffectCategory.HARMFUL, 0x3A6E9A, 0, null)
                            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("blue_smoke_speed"), -0.8,
                                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    /**
     * This has no callback and no modifiers of its own, so only its presence on an entity carries
     * meaning; the same holds for the bare effects below.
     */
    public static final DeferredHolder<MobEffect, MobEffect> THOUSAND_YANG =
            EFFECTS.register("thousand_yang", () -> new Effect(MobEffectCategory.NEUTRAL, 0xE6D28A, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> THOUSAND_YIN =
            EFFECTS.register("thousand_yin", () -> new Effect(MobEffectCategory.NEUTRAL, 0x8A7AB8, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> GLEEFUL =
            EFFECTS.register("gleeful", () -> new Effect(MobEffectCategory.HARMFUL, 0x7A4A8A, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> BROKEN_SOUL =
            EFFECTS.register("broken_soul", () -> new Effect(MobEffectCategory.HARMFUL, 0xC2B48A, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> YAMA =
            EFFECTS.register("yama", () -> new Effect(MobEffectCategory.HARMFUL, 0x1A1A1A, 0, null));

    /**
     * An interval of 40 ticks drains 0.5 × (amplifier + 1) qi every two seconds.
     */
    public static final DeferredHolder<MobEffect, MobEffect> GHOST_KING =
            EFFECTS.register("ghost_king",
                    () -> new Effect(MobEffectCategory.HARMFUL, 0x2A1030, 40, (l, m, a) -> {
                        if (m.hasData(MurimAttachments.CULTIVATION)) {
                            MurimAttachments.update(m, c -> c.withQi(c.qi() - 0.5F * (a + 1)));
                        }
                    }));

    /**
     * Attack damage is multiplied by 1.2.
     */
    public static final DeferredHolder<MobEffect, MobEffect> POISON_SURGE =
            EFFECTS.register("poison_surge",
                    () -> new Effect(MobEffectCategory.BENEFICIAL, 0x3FA88A, 0, null)
                            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("poison_surge"), 0.2,
                                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    /** 火毒攻心：每秒累积毒性并造成毒伤。 */
    public static final DeferredHolder<MobEffect, MobEffect> PILL_FIRE =
            EFFECTS.register("pill_fire",
                    () -> new Effect(MobEffectCategory.HARMFUL, 0xE0A030, 20, (l, m, a) -> {
                        // Example: amplifier 1 adds 6 toxicity and deals 2 venom damage each
                        // second.
                        ElixirEffects.addToxicity(m, 3.0F * (a + 1));
                        m.hurtServer(l, l.damageSources().source(VENOM_DAMAGE), 1 + a);
                    }));

    public static final DeferredHolder<MobEffect, MobEffect> BREAKTHROUGH_AID =
            EFFECTS.register("breakthrough_aid", () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE8C25A, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> HEART_PROTECTION =
            EFFECTS.register("heart_protection", () -> new Effect(MobEffectCategory.BENEFICIAL, 0xD2384A, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> TEA_FOCUS =
            EFFECTS.register("tea_focus", () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7DAA54, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> BEAST_CORE_ABSORPTION =
            EFFECTS.register("beast_core_absorption", () -> new Effect(MobEffectCategory.NEUTRAL, 0xC8702A, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> CLEAR_INSIGHT =
            EFFECTS.register("clear_insight", () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA070E0, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> BLOOD_HUNGER =
            EFFECTS.register("blood_hunger", () -> new Effect(MobEffectCategory.NEUTRAL, 0x9A1020, 0, null));

    public static final DeferredHolder<MobEffect, MobEffect> INNER_WARMTH =
            EFFECTS.register("inner_warmth",
                    () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE08A3A, 10, (l, m, a) -> {
                        // Every 10 ticks any freeze buildup is reset to zero.
                        if (m.getTicksFrozen() > 0) m.setTicksFrozen(0);
                    }));

    private MurimEffects() {
    }

    /**
     * 效果倍率：带有该效果时为 1 + per × (等级 + 1)，否则为 1。
     */
    public static float factor(LivingEntity mob, net.minecraft.core.Holder<MobEffect> effect, float per) {
        net.minecraft.world.effect.MobEffectInstance i = mob.getEffect(effect);
        // Example: per 0.1 at amplifier 1 gives 1 + 0.1 × 2 = 1.2; an absent effect gives 1.
        return i == null ? 1F : 1F + per * (i.getAmplifier() + 1);
    }

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
        // Effect removal is a game event, so this listener goes on the NeoForge game bus, not the
        // mod bus.
        NeoForge.EVENT_BUS.addListener(MurimEffects::onRemove);
    }

    /**
     * 牛奶不解：正在食用带「清除所有效果」的物品时，取消对 {@link #RESISTS_MILK} 效果的移除。
     */
    private static void onRemove(MobEffectEvent.Remove event) {
        LivingEntity mob = event.getEntity();
        // The listener acts only for tagged effects while the entity is mid-use of an item.
        if (!event.getEffect().is(RESISTS_MILK) || !mob.isUsingItem()) return;
        net.minecraft.world.item.component.Consumable consumable =
                mob.getUseItem().get(net.minecraft.core.component.DataComponents.CONSUMABLE);
        // Cancellation applies only if the used item's consumable component holds a
        // clear-all-status-effects step; any other removal still goes through.
        if (consumable != null && consumable.onConsumeEffects().stream()
                .anyMatch(e -> e instanceof net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect)) {
            event.setCanceled(true);
        }
    }

    /**
     * This uses the same namespace as the deferred register.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    @FunctionalInterface
    interface Tick {
        /**
         * Per-effect callback that receives the server level, the affected entity and the
         * amplifier.
         */
        void apply(ServerLevel level, LivingEntity mob, int amplifier);
    }

    /** 按固定间隔执行 tick 的自定义效果。 */
    static final class Effect extends MobEffect {
        /**
         * The interval is in ticks; zero or less disables the callback.
         */
        private final int interval;
        private final Tick tick;

        Effect(MobEffectCategory category, int color, int interval, Tick tick) {
            super(category, color);
            this.interval = interval;
            this.tick = tick;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // The positive-interval test runs before the modulo, so it never divides by zero. A
            // null callback also returns false, so applyEffectTick is not reached.
            return tick != null && interval > 0 && tickCount % interval == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity mob, int amplifier) {
            if (tick != null) {
                tick.apply(level, mob, amplifier);
            }
            // Returning true keeps the effect active after each tick.
            return true;
        }
    }
}
