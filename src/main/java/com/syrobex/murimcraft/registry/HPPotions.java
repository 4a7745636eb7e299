/*
 * Declares the mod's potion types in a deferred potion registry, each wrapping one effect from
 * HPEffects with a set duration and amplifier. The holders are created when the class loads. The
 * Potion objects themselves are built only when the POTIONS register is attached to the mod event
 * bus and the registry fires, so the HPEffects holders must be registered by then. The first
 * groups apply their effect for a single tick at level I. The venom group uses longer timed
 * durations with amplifiers that rise toward the end of the list.
 */
package com.syrobex.murimcraft.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.Potion;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPPotions {
    /**
     * POTIONS must stay declared above every holder, because static initializers run in text order
     * and a holder placed earlier would call register on a null field. No entry reaches the game
     * until this register is registered on the mod event bus.
     */
    public static final DeferredRegister<Potion> POTIONS =
            DeferredRegister.create(Registries.POTION, "murimcraft");

    /**
     * The supplier runs at registry time, not at class load. The string given to Potion is kept
     * equal to the registry path so the potion's name and id agree. The two-argument
     * MobEffectInstance sets a duration of 1 tick and leaves the amplifier at 0, which is level I.
     */
    public static final DeferredHolder<Potion, Potion> QI_RESTORATION = POTIONS.register("qi_restoration", () -> new Potion("qi_restoration", new MobEffectInstance(HPEffects.QI_RESTORATION_EFFECT, 1)));

    public static final DeferredHolder<Potion, Potion> QI_PURIFICATION = POTIONS.register("qi_purification", () -> new Potion("qi_purification", new MobEffectInstance(HPEffects.QI_PURIFICATION_EFFECT, 1)));

    public static final DeferredHolder<Potion, Potion> MARROW_CLEANSING = POTIONS.register("marrow_cleansing", () -> new Potion("marrow_cleansing", new MobEffectInstance(HPEffects.MARROW_CLEANSING_EFFECT, 1)));

    public static final DeferredHolder<Potion, Potion> INNER_FIRE = POTIONS.register("inner_fire", () -> new Potion("inner_fire", new MobEffectInstance(HPEffects.INNER_FIRE_EFFECT, 1)));

    public static final DeferredHolder<Potion, Potion> FROST_MERIDIAN = POTIONS.register("frost_meridian", () -> new Potion("frost_meridian", new MobEffectInstance(HPEffects.FROST_MERIDIAN_EFFECT, 1)));
    public static final DeferredHolder<Potion, Potion> BLOOD_QI = POTIONS.register("blood_qi", () -> new Potion("blood_qi", new MobEffectInstance(HPEffects.BLOOD_QI_EFFECT, 1)));
    public static final DeferredHolder<Potion, Potion> SPIRIT_SIGHT = POTIONS.register("spirit_sight", () -> new Potion("spirit_sight", new MobEffectInstance(HPEffects.SPIRIT_SIGHT_EFFECT, 1)));

    public static final DeferredHolder<Potion, Potion> HEAVENLY_BREAKTHROUGH = POTIONS.register("heavenly_breakthrough", () -> new Potion("heavenly_breakthrough", new MobEffectInstance(HPEffects.HEAVENLY_BREAKTHROUGH_EFFECT, 1)));

    // 解毒 buff 效果
    public static final DeferredHolder<Potion, Potion> MINOR_ANTIDOTE = POTIONS.register("minor_antidote", () -> new Potion("minor_antidote", new MobEffectInstance(HPEffects.MINOR_ANTIDOTE_EFFECT, 1)));
    public static final DeferredHolder<Potion, Potion> MAJOR_ANTIDOTE = POTIONS.register("major_antidote", () -> new Potion("major_antidote", new MobEffectInstance(HPEffects.MAJOR_ANTIDOTE_EFFECT, 1)));
    public static final DeferredHolder<Potion, Potion> SUPREME_ANTIDOTE = POTIONS.register("supreme_antidote", () -> new Potion("supreme_antidote", new MobEffectInstance(HPEffects.SUPREME_ANTIDOTE_EFFECT, 1)));

    // 毒技 (Venom DoT)
    public static final DeferredHolder<Potion, Potion> NUMBING_POWDER    = POTIONS.register("numbing_powder",     () -> new Potion("numbing_powder",     new MobEffectInstance(HPEffects.NUMBING_POWDER,             500, 0)));
    /**
     * Durations are in game ticks at 20 per second, and the third argument is the zero-based
     * amplifier. Numbing powder above therefore lasts 500 / 20 = 25 seconds at level I, and this
     * entry lasts 700 ticks, which is 35 seconds, at level I.
     */
    public static final DeferredHolder<Potion, Potion> BONE_SOFTENING    = POTIONS.register("bone_softening",     () -> new Potion("bone_softening",     new MobEffectInstance(HPEffects.BONE_SOFTENING_POISON,      700, 0)));
    public static final DeferredHolder<Potion, Potion> MERIDIAN_BLOCKING = POTIONS.register("meridian_blocking",  () -> new Potion("meridian_blocking",  new MobEffectInstance(HPEffects.MERIDIAN_BLOCKING_VENOM,    900, 0)));
    /**
     * An amplifier of 1 means level II, so this runs 500 ticks, which is 25 seconds, one level
     * above the other early poisons.
     */
    public static final DeferredHolder<Potion, Potion> HEART_PIERCING    = POTIONS.register("heart_piercing",     () -> new Potion("heart_piercing",     new MobEffectInstance(HPEffects.HEART_PIERCING_TOXIN,       500, 1)));
    public static final DeferredHolder<Potion, Potion> SHADOW_SLEEP      = POTIONS.register("shadow_sleep",       () -> new Potion("shadow_sleep",       new MobEffectInstance(HPEffects.SHADOW_SLEEP_DUST,          400, 0)));
    // additional DoT poisons
    public static final DeferredHolder<Potion, Potion> FIVE_STEP_SNAKE   = POTIONS.register("five_step_snake",    () -> new Potion("five_step_snake",    new MobEffectInstance(HPEffects.FIVE_STEP_SNAKE_VENOM,      800, 1)));
    public static final DeferredHolder<Potion, Potion> IRON_CORPSE       = POTIONS.register("iron_corpse",        () -> new Potion("iron_corpse",        new MobEffectInstance(HPEffects.IRON_CORPSE_POISON,         900, 0)));
    public static final DeferredHolder<Potion, Potion> BLOOD_ROT         = POTIONS.register("blood_rot",          () -> new Potion("blood_rot",          new MobEffectInstance(HPEffects.BLOOD_ROT_POISON,           600, 1)));
    public static final DeferredHolder<Potion, Potion> QI_SCATTERING     = POTIONS.register("qi_scattering",      () -> new Potion("qi_scattering",      new MobEffectInstance(HPEffects.QI_SCATTERING_POWDER,       600, 0)));
    public static final DeferredHolder<Potion, Potion> SOUL_CHILL        = POTIONS.register("soul_chill",         () -> new Potion("soul_chill",         new MobEffectInstance(HPEffects.SOUL_CHILL_VENOM,           600, 0)));
    public static final DeferredHolder<Potion, Potion> BLACK_LOTUS       = POTIONS.register("black_lotus",        () -> new Potion("black_lotus",        new MobEffectInstance(HPEffects.BLACK_LOTUS_TOXIN,          800, 1)));
    public static final DeferredHolder<Potion, Potion> CRIMSON_MIST      = POTIONS.register("crimson_mist",       () -> new Potion("crimson_mist",       new MobEffectInstance(HPEffects.CRIMSON_MIST_POISON,        900, 1)));
    public static final DeferredHolder<Potion, Potion> JADE_FROST        = POTIONS.register("jade_frost",         () -> new Potion("jade_frost",         new MobEffectInstance(HPEffects.JADE_FROST_POISON,          900, 1)));
    /**
     * An amplifier of 2 is level III, the highest used in this class. Here it lasts 1000 ticks,
     * which is 50 seconds.
     */
    public static final DeferredHolder<Potion, Potion> THOUSAND_ANT      = POTIONS.register("thousand_ant",       () -> new Potion("thousand_ant",       new MobEffectInstance(HPEffects.THOUSAND_ANT_VENOM,        1000, 2)));
    /**
     * 1500 ticks is 75 seconds at level III, the same as nine hells below.
     */
    public static final DeferredHolder<Potion, Potion> HEAVEN_SEVERING   = POTIONS.register("heaven_severing",    () -> new Potion("heaven_severing",    new MobEffectInstance(HPEffects.HEAVEN_SEVERING_POISON,    1500, 2)));
    public static final DeferredHolder<Potion, Potion> NINE_HELLS        = POTIONS.register("nine_hells",         () -> new Potion("nine_hells",         new MobEffectInstance(HPEffects.NINE_HELLS_VENOM,          1500, 2)));
    /**
     * 1800 ticks is 90 seconds at level III, the longest duration in the set.
     */
    public static final DeferredHolder<Potion, Potion> IMMORTAL_FALLING  = POTIONS.register("immortal_falling",   () -> new Potion("immortal_falling",   new MobEffectInstance(HPEffects.IMMORTAL_FALLING_DUST,     1800, 2)));
}
