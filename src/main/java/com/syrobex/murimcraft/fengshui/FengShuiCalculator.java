package com.syrobex.murimcraft.fengshui;

import com.syrobex.murimcraft.cultivation.Organization;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Readings derived from a chunk's Feng Shui: the data at a position, how well it feeds an
 * organization's meditation, and its Yin–Yang lean.
 */
public final class FengShuiCalculator {

    /** An element value at this level is neutral ground; the fields run about 0 to 150. */
    private static final float NEUTRAL_VALUE = 50.0f;

    private FengShuiCalculator() {}

    /** The Feng Shui of the chunk holding {@code pos}, seeded from its biome on first read. */
    public static FengShuiData getChunkFengShui(Level level, BlockPos pos) {
        return FengShuiManager.getOrInit(level.getChunkAt(pos));
    }

    /**
     * How strongly the chunk feeds an organization's meditation: its primary element above
     * neutral ground helps, below it hinders, an element that controls it hinders further, a holy
     * land of it doubles the help. Demonic organizations draw on demonic qi instead. Kept in
     * 0.5 to 2.0.
     */
    public static float getMeditationMultiplier(FengShuiData data, Organization organization) {
        if (organization == null) return 1.0f;
        float mult;
        if (organization.isDemonic()) {
            // Demonic qi of 20 is neutral here and each point above it adds a percent: 70 gives
            // 1.5, 0 gives 0.8.
            mult = 1.0f + (data.getDemonic() - 20.0f) / 100.0f;
        } else {
            FengShuiElement primary = organization.getPrimaryElement();
            // With no primary element, or one outside the Wu Xing, the chunk leaves meditation
            // unchanged.
            if (primary == null || !primary.isWuXing()) return 1.0f;
            // Each point off neutral moves the factor half a percent: 150 gives 1.5, 0 gives 0.75.
            mult = 1.0f + (data.get(primary) - NEUTRAL_VALUE) / 200.0f;
            // The chunk's dominant element working against the art's element costs a tenth.
            if (WuXingCycles.getRelationship(data.getDominantElement(), primary)
                    == WuXingCycles.Relationship.CONTROLLING) mult -= 0.1f;
            // The doubling comes after the control penalty: 150 under control gives (1.5 − 0.1) ×
            // 2 = 2.8, which the clamp cuts to 2.0.
            if (data.isHolyLand(primary)) mult *= 2.0f;
        }
        return Math.clamp(mult, 0.5f, 2.0f);
    }

    /**
     * The Yin–Yang lean at {@code pos}, from -1 (Yin) to 1 (Yang): fire over water leans Yang,
     * demonic qi leans Yin, and open sky adds Yang by day and Yin by night.
     */
    public static float getYinYangBalance(FengShuiData data, Level level, BlockPos pos) {
        // Fire 150, water 50 and demonic 20 give 0.5 − 0.1 = 0.4 before the sky term.
        float balance = (data.getFire() - data.getWater()) / 200.0f - data.getDemonic() / 200.0f;
        // Covered positions get no day or night shift.
        if (level.canSeeSky(pos)) balance += level.isDarkOutside() ? -0.3f : 0.3f;
        return Math.clamp(balance, -1.0f, 1.0f);
    }
}
