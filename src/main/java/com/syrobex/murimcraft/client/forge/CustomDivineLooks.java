/*
 * Spawns the particles that decorate a custom divine technique along a segment from base in the
 * direction along, picking the effect by the technique's property string. It keeps no state: all
 * variation comes from the caller's tick and random source, and each call adds at most two
 * particles, with tick-modulo checks thinning some effects to every second, third, seventh or
 * ninth tick. Unknown properties fall back to a tinted dust.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.forge.divine.CustomDivine;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 자작 신공의 특질별 입자 효과.
 */
final class CustomDivineLooks {

    private CustomDivineLooks() {}

    static void emit(
            Level level, CustomDivine divine, Vec3 base, Vec3 along, RandomSource random, long tick) {
        // Picks a random point between 15% and 100% of the way along the segment, so the stretch
        // nearest base gets no particles.
        Vec3 at = base.add(along.scale(0.15 + 0.85 * random.nextDouble()));
        // Plain white maps to a fixed dust colour; any other tint drops its alpha byte, because
        // the dust constructor takes an RGB value.
        int tint = divine.tint() == 0xFFFFFFFF ? 0xE8F0FF : divine.tint() & 0xFFFFFF;
        switch (divine.property()) {
            case "endless_current" -> {
                level.addParticle(ParticleTypes.DRIPPING_WATER, at.x, at.y, at.z, 0, 0, 0);
                if (tick % 3L == 0L) {
                    level.addParticle(
                            new DustParticleOptions(0x7FC8FF, 0.6F),
                            at.x,
                            at.y,
                            at.z,
                            along.x * 0.02,
                            -0.01,
                            along.z * 0.02);
                }
            }
            case "thunder_rider" -> {
                if (tick % 2L == 0L) {
                    level.addParticle(
                            ParticleTypes.ELECTRIC_SPARK,
                            at.x,
                            at.y,
                            at.z,
                            (random.nextDouble() - 0.5) * 0.1,
                            0.02,
                            (random.nextDouble() - 0.5) * 0.1);
                }
            }
            case "furnace_heart" -> {
                if (tick % 2L == 0L) {
                    level.addParticle(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z, 0, 0.01, 0);
                }
                if (tick % 7L == 0L) {
                    level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
                }
            }
            case "star_reader" -> {
                // Steps through seven fixed stations, moving to the next every 4 ticks and
                // wrapping after 28 ticks, instead of using the random point.
                int star = (int) ((tick / 4L) % 7);
                // Puts station s at the middle of its seventh of the span from 0.12 to 0.98, e.g.
                // s = 0 gives 0.181 and s = 6 gives 0.919.
                Vec3 pos = base.add(along.scale(0.12 + 0.86 * (star + 0.5) / 7.0));
                level.addParticle(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 0, 0.002, 0);
            }
            case "mountain_edge" ->
                level.addParticle(
                        new DustParticleOptions(0x6E6458, 0.9F), at.x, at.y, at.z, 0, -0.03, 0);
            case "array_guard" -> {
                // Circles the point in the horizontal plane at radius 0.3, advancing 0.15 radians
                // per tick, so one turn takes about 42 ticks.
                double angle = tick * 0.15;
                double m = 0.3;
                level.addParticle(
                        ParticleTypes.ENCHANT,
                        at.x + Math.cos(angle) * m,
                        at.y,
                        at.z + Math.sin(angle) * m,
                        0,
                        0.02,
                        0);
            }
            case "one_hand" ->
                level.addParticle(
                        new DustParticleOptions(tint, 0.5F),
                        at.x,
                        at.y,
                        at.z,
                        along.x * 0.05,
                        0,
                        along.z * 0.05);
            case "drinking_edge" ->
                level.addParticle(
                        new DustParticleOptions(0x8E0B12, 1F), at.x, at.y, at.z, 0, -0.015, 0);
            case "kindred_spirit" -> {
                level.addParticle(
                        new DustParticleOptions(0xF2D27A, 0.7F), at.x, at.y, at.z, 0, 0.02, 0);
                if (tick % 9L == 0L) {
                    level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z, 0, 0.01, 0);
                }
            }
            default -> {
                if (tick % 3L == 0L) {
                    level.addParticle(new DustParticleOptions(tint, 0.6F), at.x, at.y, at.z, 0, 0.01, 0);
                }
            }
        }
    }
}
