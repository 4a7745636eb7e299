package com.syrobex.murimcraft.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 약재밭 산식 — 성장 속도 배율, 성숙 차단, 수확 드롭. */
public final class HerbFarm {

    /**
     * Habitat multiplier outside a herb's native biome, halving growth speed.
     */
    public static final float FOREIGN_FACTOR = 0.5f;
    /** 1계 약재만 성숙 수확 시 약재 1개를 더 얻을 확률. */
    public static final float TIER1_EXTRA_HERB = 0.25f;
    /**
     * Age at which a NEVER_MATURES herb stops growing outside its native biome.
     */
    public static final int NEVER_MATURES_STAGE = 5;
    public static final int GROW_LIGHT = 9;

    private HerbFarm() {}

    /** 토지 기운 배율: 0~150 기운을 0.75~1.5배로 옮긴다. */
    public static float qiFactor(float energy) {
        // Linear map: energy 0 -> 0.75, 50 -> 1.0, 150 -> 1.5; values outside 0..150 are clamped.
        return 0.75f + Math.clamp(energy, 0.0f, 150.0f) / 200.0f;
    }

    public static float habitatFactor(Herb.Farm farm, boolean nativeBiome) {
        return nativeBiome ? farm.nativeBonus() : FOREIGN_FACTOR;
    }

    public static float speedFactor(Herb.Farm farm, boolean nativeBiome, float landQiEnergy) {
        return farm.growthMult() * habitatFactor(farm, nativeBiome) * qiFactor(landQiEnergy);
    }

    /** 랜덤틱 한 번에 단계가 오를 확률의 분모(1/n). */
    public static int rollDenominator(float vanillaSpeed, float factor) {
        // Truncation then +1 keeps the result at least 1. Example: speed 1.0, factor 1.0 -> 25/1 =
        // 25, +1 = 26, so a 1/26 chance per random tick.
        return (int) (25.0f / (vanillaSpeed * factor)) + 1;
    }

    /** 한 단계에 드는 평균 틱 수(구역 4096칸에 틱당 랜덤틱 3회 기준). */
    public static double meanTicksPerStage(float vanillaSpeed, float factor) {
        // Example: denominator 26 -> 26 * 4096 / 3 ≈ 35,499 ticks per stage.
        return rollDenominator(vanillaSpeed, factor) * 4096.0 / 3.0;
    }

    /** 고향 밖에서 성숙하지 않는 약재가 차단 단계에 닿았는가. */
    public static boolean blocked(Herb.Farm farm, boolean nativeBiome, int age) {
        return !nativeBiome && farm.foreign() == Herb.Foreign.NEVER_MATURES && age >= NEVER_MATURES_STAGE;
    }

    public static int seedReturn(Herb.Farm farm, RandomSource random) {
        // Uniform over min..max inclusive; max must not be below min or nextInt throws.
        int n = farm.seedReturn().min() + random.nextInt(farm.seedReturn().max() - farm.seedReturn().min() + 1);
        return random.nextFloat() < farm.extraSeedChance() ? n + 1 : n;
    }

    public static double meanSeedReturn(Herb.Farm farm) {
        // Expected value of seedReturn: midpoint of the range plus the extra-seed chance, since
        // that adds exactly one.
        return (farm.seedReturn().min() + farm.seedReturn().max()) / 2.0 + farm.extraSeedChance();
    }

    /** 작물 수확 드롭. 플레이어가 아닌 파괴는 1계만 씨앗 1개, 미성숙은 씨앗 1개.
     *  버섯류는 씨앗 몫이 모두 수확물로 바뀐다. */
    public static List<ItemStack> drops(Herb herb, Item herbItem, Item seedItem, boolean mushroom, boolean mature,
            boolean realPlayer, RandomSource random) {
        List<ItemStack> out = new ArrayList<>(2);
        // A null herb is treated as tier 1, so it still gets the extra-herb roll guard and the
        // non-player seed.
        int tier = herb == null ? 1 : herb.tier();
        int herbs = 0;
        int seeds;
        if (!realPlayer) {
            seeds = tier == 1 ? 1 : 0;
        } else if (mature && herb != null && !herb.farm().isEmpty()) {
            herbs = tier == 1 && random.nextFloat() < TIER1_EXTRA_HERB ? 2 : 1;
            seeds = seedReturn(herb.farm().get(), random);
        } else {
            seeds = 1;
        }
        if (mushroom) {
            // For mushrooms the seed count moves wholesale into the herb stack, so a non-player
            // break of a tier-1 mushroom drops one harvest item.
            herbs += seeds;
            seeds = 0;
        }
        if (herbs > 0) {
            // Dropped herbs are stamped age 0 so they can be replanted.
            out.add(HerbAge.with(new ItemStack(herbItem, herbs), 0));
        }
        if (seeds > 0) {
            out.add(new ItemStack(seedItem, seeds));
        }
        return out;
    }
}
