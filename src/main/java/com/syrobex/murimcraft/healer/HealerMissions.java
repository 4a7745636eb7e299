package com.syrobex.murimcraft.healer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Healer mission hooks. A cured internal injury clears the patient's injury through
 *  {@link InternalInjury#clear}. */
public final class HealerMissions {
    public static final String CURE_SICK_VILLAGER = "cure_sick_villager";

    private HealerMissions() {
    }

    public static void onCured(ServerPlayer healer, LivingEntity patient, Identifier illness) {
        // Only the path is compared, so an illness named internal_injury in any namespace clears
        // the injury.
        if ("internal_injury".equals(illness.getPath())) {
            InternalInjury.clear(patient);
        }
    }
}
