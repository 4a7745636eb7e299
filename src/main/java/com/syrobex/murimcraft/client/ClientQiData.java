/*
 * Client cache of one player's cultivation state: scalar fields, six parallel per-slot technique
 * arrays and a technique-id-to-comprehension map, all static and mutable. Setters copy incoming
 * lists into fixed five-slot arrays, filling gaps and nulls with defaults, and getters derive
 * clamped ratios and slot lookups for display.
 */
package com.syrobex.murimcraft.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side cultivation data cache.
 */
public class ClientQiData {
    /**
     * Length of every per-slot array; technique slots are indexed 0 to 4.
     */
    public static final int TECHNIQUE_SLOTS = 5;

    public static int qi = 0;
    public static int maxQi = 100;
    public static int level = 0;
    public static float qiPurity = 0.5f;
    public static String realmName = "Civilian";
    public static String organizationName = "";
    public static String pathName = "None";
    public static String qiTypeName = "Pure Inner Qi";
    public static int innateQi = 0;
    public static int totalKills = 0;
    public static int breakthroughAttempts = 0;
    public static float averageComprehension = 0.0f;
    public static boolean breakthroughReady = false;
    public static float breakthroughChance = 0.0f;
    public static String breakthroughHint = "Study a technique book to begin cultivation.";
    public static float requiredQiRatio = 0.80f;
    public static float requiredPurity = 0.46f;
    public static float requiredComprehension = 0.0f;

    public static boolean battleStance = false;
    public static boolean meditating = false;
    public static int meditationTicks = 0;
    public static int demonicInvasionTicks = 0;
    /**
     * Denominator for getInvasionRatio; at the default 12000, 6000 invasion ticks read as 0.5.
     */
    public static int demonicInvasionThresholdTicks = 12000;

    public static String mobilityModeName = "Restrained Footwork";
    public static boolean maxSpeedEnabled = true;
    public static boolean maxJumpEnabled = true;

    public static int knownRecipeCount = 0;
    public static int totalRecipeCount = 0;
    public static String strongestPoisonResistanceName = "None";
    public static float strongestPoisonResistance = 0.0f;

    public static final String[] techniqueNames = new String[TECHNIQUE_SLOTS];
    public static final int[] techniqueCooldownSeconds = new int[TECHNIQUE_SLOTS];
    public static final int[] techniqueQiCosts = new int[TECHNIQUE_SLOTS];
    public static final float[] techniqueComprehension = new float[TECHNIQUE_SLOTS];
    public static final boolean[] techniqueUnlocked = new boolean[TECHNIQUE_SLOTS];
    public static final String[] techniqueStatuses = new String[TECHNIQUE_SLOTS];
    /**
     * Entries stay null until setSlotTechniqueIds runs.
     */
    public static final String[] slotTechniqueIds = new String[TECHNIQUE_SLOTS];
    public static Map<String, Float> allComprehension = new HashMap<>();

    private ClientQiData() {}

    /**
     * Lists are read by index as parallel columns; missing or null entries become an empty string,
     * 0, 0.0 or false, and entries past the fifth are ignored.
     */
    public static void setTechniqueData(List<String> names, List<Integer> cooldowns, List<Integer> qiCosts,
                                        List<Float> comprehension, List<Boolean> unlocked, List<String> statuses) {
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            techniqueNames[i] = get(names, i);
            techniqueCooldownSeconds[i] = getInt(cooldowns, i);
            techniqueQiCosts[i] = getInt(qiCosts, i);
            techniqueComprehension[i] = getFloat(comprehension, i);
            techniqueUnlocked[i] = getBoolean(unlocked, i);
            techniqueStatuses[i] = get(statuses, i);
        }
    }

    /**
     * Same padding as setTechniqueData: absent or null ids become empty strings.
     */
    public static void setSlotTechniqueIds(List<String> ids) {
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            slotTechniqueIds[i] = get(ids, i);
        }
    }

    /**
     * Builds a new map and swaps the reference only when done, so allComprehension is never left
     * half filled; pairs stop at the shorter list, pairs with a null id or value are dropped, and
     * a repeated id keeps its last value.
     */
    public static void setComprehensionData(List<String> ids, List<Float> values) {
        Map<String, Float> next = new HashMap<>();
        if (ids != null && values != null) {
            int count = Math.min(ids.size(), values.size());
            for (int i = 0; i < count; i++) {
                String id = ids.get(i);
                Float value = values.get(i);
                if (id != null && value != null) {
                    next.put(id, value);
                }
            }
        }
        allComprehension = next;
    }

    /**
     * Returns the first slot holding the id, or -1 for null, empty or unassigned ids; null slots
     * never match because equals is called on the argument.
     */
    public static int getSlotForTechnique(String techniqueId) {
        if (techniqueId == null || techniqueId.isEmpty()) return -1;
        for (int i = 0; i < TECHNIQUE_SLOTS; i++) {
            if (techniqueId.equals(slotTechniqueIds[i])) {
                return i;
            }
        }
        return -1;
    }

    public static float getQiRatio() {
        // Clamped to 0..1, and 0 when maxQi is not positive: qi 50 of 100 gives 0.5, qi 150 of 100
        // gives 1.0.
        return maxQi <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, (float) qi / (float) maxQi));
    }

    public static float getInvasionRatio() {
        // Same clamping as getQiRatio, measured against the invasion threshold.
        return demonicInvasionThresholdTicks <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, (float) demonicInvasionTicks / (float) demonicInvasionThresholdTicks));
    }

    /**
     * Short-circuit order matters: the null and size checks keep get(index) from touching a null
     * list or an out-of-range index.
     */
    private static String get(List<String> values, int index) {
        return values == null || index >= values.size() || values.get(index) == null ? "" : values.get(index);
    }

    private static int getInt(List<Integer> values, int index) {
        return values == null || index >= values.size() || values.get(index) == null ? 0 : values.get(index);
    }

    private static float getFloat(List<Float> values, int index) {
        return values == null || index >= values.size() || values.get(index) == null ? 0.0f : values.get(index);
    }

    private static boolean getBoolean(List<Boolean> values, int index) {
        // Boolean.TRUE.equals treats a null entry as false without unboxing it.
        return values != null && index < values.size() && Boolean.TRUE.equals(values.get(index));
    }
}
