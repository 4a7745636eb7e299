package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.cultivation.Breakthrough;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * The Evil Smiling Heart, Soma's pulse: lesser mobs around him are turned against
 * each other, and players in range feel a heartbeat.
 */
public final class EvilSmilingHeart {

    private EvilSmilingHeart() {}

    /** Pulse radius in blocks. */
    public static final double RANGE = 16.0;

    /**
     * One pulse from {@code soma}: every non-villager mob within {@link #RANGE} of a
     * lower realm than his is set to target the nearest other such mob, and every
     * non-spectator player in range receives a heartbeat moment. Does nothing unless
     * {@code soma} is Soma and {@link Pressure#holdsIntent} holds.
     * @return the number of mobs whose target changed
     */
    public static int pulse(ServerLevel level, SectVillager soma) {
        // The persona test comes first, so the pressure check only runs when the villager is Soma.
        if (!DemonicSupremes.SOMA.key().equals(soma.persona()) || !Pressure.holdsIntent(soma)) return 0;
        AABB box = soma.getBoundingBox().inflate(RANGE);
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, box,
                m -> m != soma && m.isAlive() && !(m instanceof SectVillager)
                        && Cultivators.realm(m) < Cultivators.realm(soma));
        int turned = 0;
        for (Mob m : mobs) {   // point each mob at the nearest other affected mob
            LivingEntity nearest = null;
            // The search cap equals RANGE squared, so a mob only gets a target within 16 blocks; a
            // lone mob with no other mob nearby keeps its current target.
            double best = RANGE * RANGE;
            for (Mob other : mobs) {
                if (other == m) continue;
                double d = m.distanceToSqr(other);
                if (d < best) { best = d; nearest = other; }
            }
            // Only real changes are counted, so a mob already aimed at its nearest neighbour adds
            // nothing to the result.
            if (nearest != null && m.getTarget() != nearest) { m.setTarget(nearest); turned++; }
        }
        for (ServerPlayer sp : level.players()) {
            // This test uses distance from Soma's position, a sphere, while the mob search uses
            // his inflated bounding box, which reaches a little further.
            if (sp.isSpectator() || sp.distanceToSqr(soma) > RANGE * RANGE) continue;
            Breakthrough.moment(sp,
                    CultivationMoment.Kind.HEARTBEAT, Cultivators.realm(soma), 10, 0.7f, level.getGameTime());
        }
        return turned;
    }
}
