package com.syrobex.murimcraft.item;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The smoke bomb's burst: blinds everyone close by and makes nearby mobs drop their target.
 */
public final class SmokeBomb {

    public static final double RADIUS = 3.0;
    /** Four seconds of blindness. */
    public static final int BLIND_TICKS = 80;

    private SmokeBomb() {
    }

    /** Blind everyone within {@link #RADIUS} of {@code at} except the throwing {@code owner};
     *  returns how many were caught in the smoke. */
    public static int burst(final ServerLevel level, final Vec3 at, @Nullable final Entity owner) {
        int caught = 0;
        // The box is a cube of side 2 times RADIUS, and the filter then keeps only entities whose
        // body midpoint lies within the sphere of that radius; the thrower is excluded.
        for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(RADIUS),
                x -> x != owner && x.isAlive()
                        && x.position().add(0, x.getBbHeight() / 2.0, 0)
                                .distanceToSqr(at) <= RADIUS * RADIUS)) {
            // The thrower is passed as the source of the effect, and a null owner is allowed.
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLIND_TICKS, 0, false, true), owner);
            // Blinded mobs lose their target.
            if (e instanceof Mob mob) mob.setTarget(null);
            caught++;
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                at.x, at.y + 0.5, at.z, 40, 1.2, 0.8, 1.2, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.x, at.y + 0.5, at.z, 20, 1.0, 0.6, 1.0, 0.03);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.7f);
        // The count covers only living entities that were caught; the particles and sound play
        // even when it is zero.
        return caught;
    }
}
