/*
 * Names the mod's elemental damage types, and the damage-type tags used to recognise them, in the
 * murimcraft namespace, and converts between FengShuiElement values and those keys or tags.
 * Creating a key or tag only builds a name; it registers nothing.
 */
package com.syrobex.murimcraft.fengshui;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class HPDamageTypes {

    /**
     * The fire and water paths carry an _elemental suffix, while the other four use the bare
     * element name.
     */
    public static final ResourceKey<DamageType> WOOD = key("wood");
    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = key("fire_elemental");
    public static final ResourceKey<DamageType> EARTH = key("earth");
    public static final ResourceKey<DamageType> METAL = key("metal");
    public static final ResourceKey<DamageType> WATER_ELEMENTAL = key("water_elemental");
    public static final ResourceKey<DamageType> DEMONIC = key("demonic");

    /**
     * elementFromTag reads tag membership only, so a damage source counts as elemental only when
     * its type is in one of these tags.
     */
    public static final TagKey<DamageType> IS_WOOD = tag("is_wood");
    public static final TagKey<DamageType> IS_FIRE = tag("is_fire");
    public static final TagKey<DamageType> IS_EARTH = tag("is_earth");
    public static final TagKey<DamageType> IS_METAL = tag("is_metal");
    public static final TagKey<DamageType> IS_WATER = tag("is_water");
    public static final TagKey<DamageType> IS_DEMONIC = tag("is_demonic");

    private HPDamageTypes() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                Identifier.fromNamespaceAndPath("murimcraft", name));
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE,
                Identifier.fromNamespaceAndPath("murimcraft", name));
    }

    /**
     * Returns null for any element the switch doesn't list.
     */
    public static ResourceKey<DamageType> forElement(FengShuiElement element) {
        return switch (element) {
            case WOOD -> WOOD;
            case FIRE -> FIRE_ELEMENTAL;
            case EARTH -> EARTH;
            case METAL -> METAL;
            case WATER -> WATER_ELEMENTAL;
            case DEMONIC -> DEMONIC;
            default -> null;
        };
    }

    /**
     * Returns null for any element the switch doesn't list, as forElement does.
     */
    public static TagKey<DamageType> tagForElement(FengShuiElement element) {
        return switch (element) {
            case WOOD -> IS_WOOD;
            case FIRE -> IS_FIRE;
            case EARTH -> IS_EARTH;
            case METAL -> IS_METAL;
            case WATER -> IS_WATER;
            case DEMONIC -> IS_DEMONIC;
            default -> null;
        };
    }

    /**
     * Tags are tested in a fixed order, so a source in several tags maps to the first match, wood
     * before fire and on through to demonic; a source in none gives null.
     */
    public static FengShuiElement elementFromTag(DamageSource source) {
        if (source.is(IS_WOOD)) return FengShuiElement.WOOD;
        if (source.is(IS_FIRE)) return FengShuiElement.FIRE;
        if (source.is(IS_EARTH)) return FengShuiElement.EARTH;
        if (source.is(IS_METAL)) return FengShuiElement.METAL;
        if (source.is(IS_WATER)) return FengShuiElement.WATER;
        if (source.is(IS_DEMONIC)) return FengShuiElement.DEMONIC;
        return null;
    }
}
