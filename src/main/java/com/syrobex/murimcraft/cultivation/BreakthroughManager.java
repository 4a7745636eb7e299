/*
 * Decides whether a cultivator may advance one realm, then rolls the attempt. attempt first runs
 * getReadiness, whose gates are checked in a fixed order: peak realm, organization, qi ratio,
 * purity, then average comprehension. Only after all gates pass does calculateChance produce the
 * odds. A success raises the level, resets qi to a quarter of the max and nudges purity up. A
 * failure keeps 70% of qi and lowers purity. The three getRequired functions are shared by the
 * readiness gates and the chance formula, so changing one moves both.
 */
package com.syrobex.murimcraft.cultivation;

import java.util.Random;

public final class BreakthroughManager {
    /**
     * Unseeded and shared by every attempt, so outcomes cannot be replayed from a seed.
     */
    private static final Random RANDOM = new Random();

    private BreakthroughManager() {}

    public static BreakthroughResult attempt(QiData data, float externalBonus) {
        BreakthroughReadiness readiness = getReadiness(data);
        if (!readiness.ready()) {
            return new BreakthroughResult(false, 0f, readiness.message());
        }
        int targetLevel = data.getLevel() + 1;
        float chance = calculateChance(data, targetLevel, externalBonus);
        // The attempt counter is raised after the chance is computed, so a player's first attempt
        // gets no pity bonus.
        data.setBreakthroughAttempts(data.getBreakthroughAttempts() + 1);
        if (RANDOM.nextFloat() < chance) {
            data.setLevel(targetLevel);
            // setLevel runs first, so the quarter is taken of the max qi that the data reports
            // after the level change.
            data.setQi((int) (data.getMaxQi() * 0.25f));
            data.addQiPurity(0.01f);
            data.setBreakthroughAttempts(0);
            return new BreakthroughResult(true, chance, "Breakthrough successful! You entered " + data.getRealmDisplayName() + ".");
        }
        // On failure, 1000 qi drops to 700; the attempt count is kept, so pity grows on the next
        // try.
        data.setQi((int) (data.getQi() * 0.7f));
        data.addQiPurity(-0.01f);
        return new BreakthroughResult(false, chance, "Breakthrough failed. Your qi destabilizes, but persistence improves your odds.");
    }

    public static BreakthroughReadiness getReadiness(QiData data) {
        // At the peak realm the result reports a full ratio and zero requirements, because there
        // is no next level to measure against.
        if (data.getCultivationLevel().isMaxLevel()) {
            return new BreakthroughReadiness(false, 1f, 0f, 0f, 0f, "You have already reached the peak realm.");
        }
        if (data.getOrganization() == null) {
            // Even when blocked, the result carries the next level's targets, so callers can still
            // show what is needed.
            return new BreakthroughReadiness(false, getQiRatio(data), getRequiredQiRatio(data.getLevel() + 1), getRequiredPurity(data.getLevel() + 1), getRequiredComprehension(data.getLevel() + 1), "Study a technique book and join a martial organization before attempting a breakthrough.");
        }
        int targetLevel = data.getLevel() + 1;
        float qiRatio = getQiRatio(data);
        float requiredQiRatio = getRequiredQiRatio(targetLevel);
        if (qiRatio < requiredQiRatio) {
            return new BreakthroughReadiness(false, qiRatio, requiredQiRatio, getRequiredPurity(targetLevel), getRequiredComprehension(targetLevel), "Your Inner Qi is not dense enough for the next realm.");
        }
        float requiredPurity = getRequiredPurity(targetLevel);
        if (data.getQiPurity() < requiredPurity) {
            return new BreakthroughReadiness(false, qiRatio, requiredQiRatio, requiredPurity, getRequiredComprehension(targetLevel), "Your Qi Purity is too unstable for a safe breakthrough.");
        }
        float requiredComprehension = getRequiredComprehension(targetLevel);
        float comprehension = ComprehensionManager.getAverageComprehension(data);
        if (comprehension < requiredComprehension) {
            return new BreakthroughReadiness(false, qiRatio, requiredQiRatio, requiredPurity, requiredComprehension, "Your understanding of your organization's techniques is too shallow.");
        }
        return new BreakthroughReadiness(true, qiRatio, requiredQiRatio, requiredPurity, requiredComprehension, "Your meridians are ready. Press the breakthrough key to challenge the next realm.");
    }

    public static float calculateChance(QiData data, int targetLevel, float externalBonus) {
        CultivationLevel current = data.getCultivationLevel();
        float qiRatio = getQiRatio(data);
        float purity = data.getQiPurity();
        float comprehension = ComprehensionManager.getAverageComprehension(data);
        // Pressure shrinks the whole chance as the target rises: target 1 gives 0.92, and target 8
        // gives 0.36.
        float levelPressure = Math.max(0f, 1f - targetLevel * 0.08f);
        // Each point by which the player exceeds a requirement adds 0.2 points of chance. For
        // example, purity 0.50 against a required 0.46 adds 0.008.
        float compensation = Math.max(0f, qiRatio - getRequiredQiRatio(targetLevel)) * 0.20f
                + Math.max(0f, purity - getRequiredPurity(targetLevel)) * 0.20f
                + Math.max(0f, comprehension - getRequiredComprehension(targetLevel)) * 0.20f;
        // Grows by 0.03 per earlier failed attempt and stops at 0.25 from the ninth attempt on (9
        // × 0.03 = 0.27, capped).
        float pity = Math.min(0.25f, data.getBreakthroughAttempts() * 0.03f);
        // Worked example, civilian going to level 1 with qi ratio 0.8, purity 0.5 and
        // comprehension 0: 0.28 + 0.125 + 0 + 0.10 + 0.008 = 0.513, and times 0.92 gives about
        // 0.47.
        float chance = qiRatio * 0.35f + purity * 0.25f + comprehension * 0.25f + (current.getLevel() == 0 ? 0.10f : 0f) + compensation + pity + externalBonus;
        chance *= levelPressure;
        // Whatever the inputs, the result is clamped to between 2% and 95%.
        return Math.max(0.02f, Math.min(0.95f, chance));
    }

    private static float getQiRatio(QiData data) {
        // A max of zero or less yields 0 instead of dividing by zero.
        return data.getMaxQi() <= 0 ? 0f : data.getQi() / (float) data.getMaxQi();
    }

    public static float getRequiredQiRatio(int targetLevel) {
        // Target 1 needs 0.80 and target 8 needs 0.94; the 0.98 cap is only reached at target 10.
        return Math.min(0.98f, 0.78f + targetLevel * 0.02f);
    }

    public static float getRequiredPurity(int targetLevel) {
        // Target 1 needs 0.46 and target 8 needs 0.74; the 0.75 cap first applies at target 9.
        return Math.min(0.75f, 0.42f + targetLevel * 0.04f);
    }

    public static float getRequiredComprehension(int targetLevel) {
        // Reaching level 1 needs no comprehension; target 2 needs 0.06 and target 8 needs 0.24.
        if (targetLevel <= 1) return 0f;
        return Math.min(0.25f, targetLevel * 0.03f);
    }

    public record BreakthroughResult(boolean success, float chance, String message) {}
    public record BreakthroughReadiness(boolean ready, float qiRatio, float requiredQiRatio, float requiredPurity, float requiredComprehension, String message) {}
}
