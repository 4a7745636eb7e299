package com.syrobex.murimcraft.qinggong;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/** The server-side look and sound of the flight moments everyone nearby sees and hears. */
public final class FlightFx {
    /**
     * Only static effects; it is never instantiated.
     */
    private FlightFx() {}

    /** An air step or a charged leap: a burst of air kicked off under the feet. */
    public static void pang(LivingEntity e) {
        // Only the server sends these. A call on a client does nothing, so each effect is played
        // once, for every watcher.
        if (!(e.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY(), e.getZ(), 8, 0.3, 0.05, 0.3, 0.02);
        // A null player means everyone nearby hears it, the flyer included.
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), sound(e), 0.6F, 1.3F);
    }

    /** Flight pushing against an enemy domain. */
    public static void resist(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                12, 0.4, 0.5, 0.4, 0.1);
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.SHIELD_BLOCK.value(), sound(e), 0.5F, 0.7F);
    }

    /** A crushed body hitting the ground. */
    public static void thud(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // A single explosion particle with no spread, under a wider puff of smoke.
        level.sendParticles(ParticleTypes.EXPLOSION, e.getX(), e.getY(), e.getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY(), e.getZ(), 16, 0.6, 0.1, 0.6, 0.05);
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.GENERIC_EXPLODE.value(), sound(e), 0.6F, 0.6F);
    }

    /**
     * Each effect plays in the entity's own sound category, so volume settings for that kind of
     * entity apply.
     */
    private static SoundSource sound(LivingEntity e) {
        return e.getSoundSource();
    }
}
