/*
 * Reads and raises comprehension across every technique of the player's organization, fetching the
 * technique list from TechniqueRegistry on each call. Training gains stop at 0.25 per technique,
 * while combat gains go through addComprehension with no cap applied here.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueRegistry;

import java.util.List;

public final class ComprehensionManager {
    private static final float TRAINING_CAP = 0.25f;
    private ComprehensionManager() {}

    public static float getAverageComprehension(QiData data) {
        List<MartialTechnique> techniques = TechniqueRegistry.getTechniques(data.getOrganization());
        // Returns 0 for an empty list, which also avoids dividing by zero.
        if (techniques.isEmpty()) return 0f;
        float total = 0f;
        for (MartialTechnique technique : techniques) {
            total += data.getComprehension(technique.id());
        }
        return total / techniques.size();
    }

    public static void addTrainingComprehension(QiData data, float amount) {
        for (MartialTechnique technique : TechniqueRegistry.getTechniques(data.getOrganization())) {
            float current = data.getComprehension(technique.id());
            // With amount 0.1, a technique at 0.2 ends at 0.25, not 0.3; values already at or
            // above the cap, for example from combat, are left as they are.
            if (current < TRAINING_CAP) {
                data.setComprehension(technique.id(), Math.min(TRAINING_CAP, current + amount));
            }
        }
    }

    public static void addCombatComprehension(QiData data, float amount) {
        for (MartialTechnique technique : TechniqueRegistry.getTechniques(data.getOrganization())) {
            data.addComprehension(technique.id(), amount);
        }
    }
}
