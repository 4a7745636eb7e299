/*
 * Lists every potion fluid with its id, color, flow style, tier, and lazy links to its effect and
 * potion holders. The flow style alone sets the fluid physics values and isPoison, which
 * PotionFluidBlock and FluidProximityHandler use to pick duration and amplifier. The tier feeds
 * their amplifier and the proximity range lookup. byId maps an id string back to its constant.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.registry.HPEffects;
import com.syrobex.murimcraft.registry.HPPotions;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.alchemy.Potion;
import net.neoforged.neoforge.registries.DeferredHolder;

public enum PotionFluidType {
    // ──────────────────────────────────────────────
    // Food potions (8) — calm flow styles
    // ──────────────────────────────────────────────
    QI_RESTORATION("qi_restoration", 0x42A5F5, FlowStyle.WATER, 1,
            () -> HPEffects.QI_RESTORATION_EFFECT, () -> HPPotions.QI_RESTORATION),
    QI_PURIFICATION("qi_purification", 0xE0F7FA, FlowStyle.WATER, 1,
            () -> HPEffects.QI_PURIFICATION_EFFECT, () -> HPPotions.QI_PURIFICATION),
    /**
     * Tier 2 is the first tier that FluidProximityHandler applies from a distance.
     */
    MARROW_CLEANSING("marrow_cleansing", 0xFFF8E1, FlowStyle.WATER, 2,
            () -> HPEffects.MARROW_CLEANSING_EFFECT, () -> HPPotions.MARROW_CLEANSING),
    INNER_FIRE("inner_fire", 0xFF6D00, FlowStyle.WATER, 2,
            () -> HPEffects.INNER_FIRE_EFFECT, () -> HPPotions.INNER_FIRE),
    FROST_MERIDIAN("frost_meridian", 0x00E5FF, FlowStyle.WATER, 2,
            () -> HPEffects.FROST_MERIDIAN_EFFECT, () -> HPPotions.FROST_MERIDIAN),
    BLOOD_QI("blood_qi", 0xD50000, FlowStyle.WATER, 2,
            () -> HPEffects.BLOOD_QI_EFFECT, () -> HPPotions.BLOOD_QI),
    /**
     * Tier 3, the highest among the food potions and antidotes, uses the tier-3 config range.
     */
    SPIRIT_SIGHT("spirit_sight", 0xAA00FF, FlowStyle.WATER, 3,
            () -> HPEffects.SPIRIT_SIGHT_EFFECT, () -> HPPotions.SPIRIT_SIGHT),
    HEAVENLY_BREAKTHROUGH("heavenly_breakthrough", 0xFFD700, FlowStyle.WATER, 3,
            () -> HPEffects.HEAVENLY_BREAKTHROUGH_EFFECT, () -> HPPotions.HEAVENLY_BREAKTHROUGH),

    // ──────────────────────────────────────────────
    // Antidotes (3) — calm flow styles
    // ──────────────────────────────────────────────
    MINOR_ANTIDOTE("minor_antidote", 0x81C784, FlowStyle.WATER, 1,
            () -> HPEffects.MINOR_ANTIDOTE_EFFECT, () -> HPPotions.MINOR_ANTIDOTE),
    MAJOR_ANTIDOTE("major_antidote", 0x2E7D32, FlowStyle.WATER, 2,
            () -> HPEffects.MAJOR_ANTIDOTE_EFFECT, () -> HPPotions.MAJOR_ANTIDOTE),
    SUPREME_ANTIDOTE("supreme_antidote", 0xFFF9C4, FlowStyle.WATER, 3,
            () -> HPEffects.SUPREME_ANTIDOTE_EFFECT, () -> HPPotions.SUPREME_ANTIDOTE),

    // ──────────────────────────────────────────────
    // Murim Poisons (17) — thick poison flow styles
    // ──────────────────────────────────────────────
    NUMBING_POWDER("numbing_powder", 0x8A8F96, FlowStyle.POISON, 1,
            () -> HPEffects.NUMBING_POWDER, () -> HPPotions.NUMBING_POWDER),
    /**
     * The first four poisons are tier 1, so their fluid acts only on entities inside it, at
     * amplifier 0.
     */
    BONE_SOFTENING("bone_softening", 0xD5D7C6, FlowStyle.POISON, 1,
            () -> HPEffects.BONE_SOFTENING_POISON, () -> HPPotions.BONE_SOFTENING),
    MERIDIAN_BLOCKING("meridian_blocking", 0x313E8F, FlowStyle.POISON, 1,
            () -> HPEffects.MERIDIAN_BLOCKING_VENOM, () -> HPPotions.MERIDIAN_BLOCKING),
    SHADOW_SLEEP("shadow_sleep", 0x382D4E, FlowStyle.POISON, 1,
            () -> HPEffects.SHADOW_SLEEP_DUST, () -> HPPotions.SHADOW_SLEEP),
    /**
     * Tier-2 poisons apply amplifier 1, both inside the fluid and from a distance.
     */
    HEART_PIERCING("heart_piercing", 0x7B1010, FlowStyle.POISON, 2,
            () -> HPEffects.HEART_PIERCING_TOXIN, () -> HPPotions.HEART_PIERCING),
    FIVE_STEP_SNAKE("five_step_snake", 0x47611F, FlowStyle.POISON, 2,
            () -> HPEffects.FIVE_STEP_SNAKE_VENOM, () -> HPPotions.FIVE_STEP_SNAKE),
    IRON_CORPSE("iron_corpse", 0x4D4F4A, FlowStyle.POISON, 2,
            () -> HPEffects.IRON_CORPSE_POISON, () -> HPPotions.IRON_CORPSE),
    BLOOD_ROT("blood_rot", 0xA10B27, FlowStyle.POISON, 2,
            () -> HPEffects.BLOOD_ROT_POISON, () -> HPPotions.BLOOD_ROT),
    QI_SCATTERING("qi_scattering", 0x6DD6E8, FlowStyle.POISON, 2,
            () -> HPEffects.QI_SCATTERING_POWDER, () -> HPPotions.QI_SCATTERING),
    SOUL_CHILL("soul_chill", 0xB7E4FF, FlowStyle.POISON, 2,
            () -> HPEffects.SOUL_CHILL_VENOM, () -> HPPotions.SOUL_CHILL),
    BLACK_LOTUS("black_lotus", 0x1D0F2B, FlowStyle.POISON, 2,
            () -> HPEffects.BLACK_LOTUS_TOXIN, () -> HPPotions.BLACK_LOTUS),
    CRIMSON_MIST("crimson_mist", 0xC9303D, FlowStyle.POISON, 2,
            () -> HPEffects.CRIMSON_MIST_POISON, () -> HPPotions.CRIMSON_MIST),
    JADE_FROST("jade_frost", 0x80FFD4, FlowStyle.POISON, 2,
            () -> HPEffects.JADE_FROST_POISON, () -> HPPotions.JADE_FROST),
    /**
     * The only tier-3 poison, applying amplifier 2.
     */
    THOUSAND_ANT("thousand_ant", 0x7A4D25, FlowStyle.POISON, 3,
            () -> HPEffects.THOUSAND_ANT_VENOM, () -> HPPotions.THOUSAND_ANT),
    /**
     * Tier 4 has no case of its own in getProximityRange, so it uses the legendary range; its
     * amplifier is 3.
     */
    HEAVEN_SEVERING("heaven_severing", 0xEEE6A8, FlowStyle.POISON, 4,
            () -> HPEffects.HEAVEN_SEVERING_POISON, () -> HPPotions.HEAVEN_SEVERING),
    NINE_HELLS("nine_hells", 0x260000, FlowStyle.POISON, 4,
            () -> HPEffects.NINE_HELLS_VENOM, () -> HPPotions.NINE_HELLS),
    IMMORTAL_FALLING("immortal_falling", 0xCDA6FF, FlowStyle.POISON, 4,
            () -> HPEffects.IMMORTAL_FALLING_DUST, () -> HPPotions.IMMORTAL_FALLING);

    /**
     * Picks between the two physics value sets below and decides isPoison.
     */
    public enum FlowStyle {
        WATER,
        POISON
    }

    private final String id;
    /**
     * Each value equals the last step color of the CauldronRecipeRegistry recipe that outputs this
     * type.
     */
    private final int color;
    private final FlowStyle flowStyle;
    /**
     * Used for the proximity range and, for poisons, the amplifier: tier minus one, floored at 0.
     */
    private final int tier;
    /**
     * Suppliers rather than holders, so HPEffects and HPPotions fields are read only when
     * getEffect or getPotion runs, not while the enum constants are built.
     */
    private final Supplier<DeferredHolder<MobEffect, MobEffect>> effectSupplier;
    private final Supplier<DeferredHolder<Potion, Potion>> potionSupplier;

    PotionFluidType(String id, int color, FlowStyle flowStyle, int tier,
                    Supplier<DeferredHolder<MobEffect, MobEffect>> effectSupplier,
                    Supplier<DeferredHolder<Potion, Potion>> potionSupplier) {
        this.id = id;
        this.color = color;
        this.flowStyle = flowStyle;
        this.tier = tier;
        this.effectSupplier = effectSupplier;
        this.potionSupplier = potionSupplier;
    }

    public String getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    public FlowStyle getFlowStyle() {
        return flowStyle;
    }

    public int getTier() {
        return tier;
    }

    /**
     * Calls the supplier on every call and hands out the returned DeferredHolder as a Holder.
     */
    public Holder<MobEffect> getEffect() {
        return effectSupplier.get();
    }

    public Holder<Potion> getPotion() {
        return potionSupplier.get();
    }

    /**
     * True for the seventeen POISON entries and false for the eleven WATER ones.
     */
    public boolean isPoison() {
        return flowStyle == FlowStyle.POISON;
    }

    /**
     * This getter and the next four depend only on flowStyle. POISON gives viscosity 4000, density
     * 1500, tick rate 20, level decrease 2 and slope distance 2; WATER gives 1000, 1000, 5, 1 and
     * 4.
     */
    public int getViscosity() {
        return flowStyle == FlowStyle.POISON ? 4000 : 1000;
    }

    public int getDensity() {
        return flowStyle == FlowStyle.POISON ? 1500 : 1000;
    }

    public int getTickRate() {
        return flowStyle == FlowStyle.POISON ? 20 : 5;
    }

    public int getLevelDecrease() {
        return flowStyle == FlowStyle.POISON ? 2 : 1;
    }

    public int getSlopeDistance() {
        return flowStyle == FlowStyle.POISON ? 2 : 4;
    }

    /**
     * Searches values() in order. It returns null for an unknown id, and also for a null id
     * because equals(null) is false, so callers need a null check.
     */
    public static PotionFluidType byId(String id) {
        for (PotionFluidType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
