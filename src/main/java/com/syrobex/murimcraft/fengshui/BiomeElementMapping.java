package com.syrobex.murimcraft.fengshui;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.Tags;

/**
 * Maps Minecraft biomes to their base Five Element affinity [wood, fire, earth, metal, water].
 * Derived from Biome tags, base temperature and dimension — not hardcoded per biome name.
 *
 * Demonic affinity is returned as a positive additive bonus for Nether biomes and the Nether dimension.
 */
public final class BiomeElementMapping {

    /**
     * Keyed by Biome identity, not by registry name; the caches are plain maps with no
     * synchronization and are filled lazily.
     */
    private static final Map<Biome, float[]> ELEMENT_CACHE = new IdentityHashMap<>();
    /** Demonic affinity bonus additive value — separate from the element system. */
    private static final Map<Biome, Float> DEMONIC_CACHE = new IdentityHashMap<>();

    private BiomeElementMapping() {}

    /**
     * Returns the base element affinity for a biome holder in a given dimension.
     * They represent the default chunk element state
     * before block-level contributions are applied.
     */
    public static float[] getBaseElements(Holder<Biome> biomeHolder, Level level) {
        Biome biome = biomeHolder.value();
        float[] cached = ELEMENT_CACHE.get(biome);
        // The cached array itself is returned, so callers that modify it change the value every
        // later caller sees.
        if (cached != null) return cached;

        // The cache key ignores the level, so the first dimension a biome is seen in fixes its
        // dimension adjustments for all later lookups until invalidated.
        float[] values = compute(biomeHolder, level);
        ELEMENT_CACHE.put(biome, values);
        return values;
    }

    /**
     * Returns the demonic affinity bonus (additive positive value) for a biome.
     */
    public static float getBaseDemonic(Holder<Biome> biomeHolder, Level level) {
        Biome biome = biomeHolder.value();
        Float cached = DEMONIC_CACHE.get(biome);
        if (cached != null) return cached;

        float demonic = computeDemonic(biomeHolder, level);
        DEMONIC_CACHE.put(biome, demonic);
        return demonic;
    }

    /** Invalidate cached values for one biome. */
    public static void invalidateCache(Biome biome) {
        ELEMENT_CACHE.remove(biome);
        DEMONIC_CACHE.remove(biome);
    }

    /** Invalidate entire cache. */
    public static void clearCache() {
        ELEMENT_CACHE.clear();
        DEMONIC_CACHE.clear();
    }

    private static float[] compute(Holder<Biome> holder, Level level) {
        // Every element starts at 30 and tag bonuses stack, e.g. a snowy forest gets wood 80 and
        // water 80 before temperature tuning.
        float wood = 30, fire = 30, earth = 30, metal = 30, water = 30;

        // --- Forest / Jungle → Wood ---
        if (holder.is(BiomeTags.IS_FOREST) || holder.is(BiomeTags.IS_JUNGLE)) {
            wood += 50;
            water += 10; // jungles are lush
        }

        // --- Ocean / River → Water ---
        if (holder.is(BiomeTags.IS_OCEAN) || holder.is(BiomeTags.IS_RIVER)) {
            water += 60;
            fire -= 20; // oceans dampen heat
        }

        // --- Mountain → Earth + Metal ---
        if (holder.is(BiomeTags.IS_MOUNTAIN)) {
            earth += 60;
            metal += 30;
        }

        // --- Badlands → Earth + Metal + Fire (mesa has mineral + heat) ---
        if (holder.is(BiomeTags.IS_BADLANDS)) {
            earth += 40;
            metal += 20;
            fire += 10;
        }

        // --- Nether → Fire + (negative Water) ---
        if (holder.is(BiomeTags.IS_NETHER)) {
            fire += 70;
            water -= 25;
        }

        // --- End → Metal + (negative others) ---
        if (holder.is(BiomeTags.IS_END)) {
            metal += 40;
            wood -= 10;
            fire -= 10;
            earth -= 10;
            water -= 10;
        }

        // --- Deep Ocean → Water (strong) ---
        if (holder.is(BiomeTags.IS_DEEP_OCEAN)) {
            water += 15; // deep water = very wet
        }

        // --- Hot/Desert → Fire ---
        if (holder.is(Tags.Biomes.IS_HOT) || holder.is(Tags.Biomes.IS_DESERT)) {
            fire += 60;
            water -= 25;
        }

        // --- Cold/Snowy → Water (frozen, yin, dense) ---
        if (holder.is(Tags.Biomes.IS_COLD) || holder.is(Tags.Biomes.IS_SNOWY)) {
            water += 40;
            fire -= 25;
        }

        // --- Underground / Cave → Earth + Metal (stone, mineral deposits) ---
        if (holder.is(Tags.Biomes.IS_UNDERGROUND) || holder.is(Tags.Biomes.IS_CAVE)) {
            earth += 30;
            metal += 20;
        }

        // --- Dead → Earth + Water ---
        if (holder.is(Tags.Biomes.IS_DEAD)) {
            earth += 50;
            water += 20;
        }

        // --- Temperature fine-tuning ---
        float temp = holder.value().getBaseTemperature();
        // Temperature scales the bonus: a 2.0 biome gains 40 fire and loses 20 water; temperatures
        // between 0.2 and 1.0 change nothing.
        if (temp > 1.0f) {
            // Very hot biomes: more fire regardless of other tags
            fire += temp * 20;
            water -= temp * 10;
        } else if (temp < 0.2f) {
            // Very cold: more water
            water += Math.abs(temp) * 30;
            fire -= Math.abs(temp) * 15;
        }

        // --- Dimension overrides ---
        if (level.dimension() == Level.NETHER) {
            fire += 20; // nether biomes get an extra fire boost
        } else if (level.dimension() == Level.END) {
            metal += 20;
            wood -= 15; fire -= 15; earth -= 15; water -= 15;
        }

        // Only clamp below 0
        wood = Math.max(0, wood);
        fire = Math.max(0, fire);
        earth = Math.max(0, earth);
        metal = Math.max(0, metal);
        water = Math.max(0, water);

        return new float[]{wood, fire, earth, metal, water};
    }

    /**
     * Demonic affinity computation: bonus for Nether biomes and the Nether dimension.
     */
    private static float computeDemonic(Holder<Biome> holder, Level level) {
        float demonic = 0;

        // Any Nether biome gets a base demonic bonus
        if (holder.is(BiomeTags.IS_NETHER)) {
            // A Nether biome in the Nether dimension totals 25; other biomes and dimensions give
            // 0.
            demonic += 15.0f;
        }
        if (level.dimension() == Level.NETHER) {
            demonic += 10.0f;
        }

        return demonic;
    }
}
