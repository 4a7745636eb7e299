package com.syrobex.murimcraft.qinggong;

import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.gear.Gear;

import net.minecraft.world.entity.LivingEntity;

/**
 * The flight quality factor: {@code Gear.qinggongFactor(..) × BodyEffects.qinggongCostFactor(..)}.
 */
public final class FlightQuality {
    private FlightQuality() {}

    /** The product of the gear factor and the body's qinggong cost factor. */
    public static float of(LivingEntity entity) {
        // Because the factors multiply, either one at 0 makes the whole quality 0.
        return Gear.qinggongFactor(entity) * BodyEffects.qinggongCostFactor(entity);
    }
}
