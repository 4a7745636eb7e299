package com.syrobex.murimcraft.healer;

import net.minecraft.world.entity.LivingEntity;

/** Acupressure entry point that treats internal injury at a chosen point. */
public final class MeridianTouch {
    public static final String INTEGRATION = "pr-194-meridian-touch";
    private MeridianTouch() {}

    /**
     * Returns true only when an active injury was cleared; a null or blank point does nothing.
     */
    public static boolean treated(LivingEntity entity, String pointId) {
        return InternalInjury.onAcupoint(entity, pointId);
    }
}
