/*
 * Spawns one tick of signature particles for an artifact weapon, picking a pattern from the path
 * of the weapon's id. The caller passes the blade's base, a vector from base to tip, a random
 * source and a running tick count. Most patterns add one particle on every call and a second kind
 * only when t is a multiple of a per-weapon period. Nothing is kept between calls, so any motion
 * over time comes from t alone. An id with no matching case spawns nothing.
 */
package com.syrobex.murimcraft.forge.artifact;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-weapon signature particles, one small emitter per weapon id.
 * {@code t} is a tick counter that paces the rarer particles, {@code along} points from base to tip.
 */
public final class ArtifactLookFx {
    /**
     * The class only holds the static emit method, so it is never instantiated.
     */
    private ArtifactLookFx() {}

    public static void emit(Level level, Identifier id, Vec3 base, Vec3 along, RandomSource r, long t) {
        // a random point along the blade, away from the base
        double k = r.nextDouble();
        // k in [0, 1) maps to the fraction 0.15 to 1.0 of along; for example k = 0.5 gives 0.575,
        // just past the middle. The first 15% of the blade never gets these particles. This draw
        // happens on every call, even for cases that never use at.
        Vec3 at = base.add(along.scale(0.15 + 0.85 * k));

        // Only the path is compared, so the id's namespace plays no part in choosing the pattern.
        switch (id.getPath()) {
            case "zhanlu" -> { // dust drawn in toward the blade, occasional end rods
                // The start point lies up to 0.6 blocks from at horizontally and 0.5 vertically.
                // Its velocity is 9% of the vector back to at, so each speck drifts inward.
                Vec3 from = at.add((r.nextDouble()-0.5)*1.2, (r.nextDouble()-0.5)*1.0, (r.nextDouble()-0.5)*1.2);
                Vec3 v = at.subtract(from).scale(0.09);
                level.addParticle(new DustParticleOptions(0x1C2E57, 0.7f), from.x, from.y, from.z, v.x, v.y, v.z);
                if (t % 9 == 0) level.addParticle(ParticleTypes.END_ROD, from.x, from.y, from.z, v.x*0.8, v.y*0.8, v.z*0.8);
            }
            case "chunjun" -> { // seven points of light stepping along the blade
                // The lit point moves up one slot every 4 ticks and wraps after 7. For example, t
                // = 12 gives star 3 and s = 0.5, so the point sits at 0.12 + 0.43 = 0.55 of the
                // blade.
                int star = (int)((t/4) % 7);
                // s is the centre of one of seven equal slots, from 1/14 to 13/14.
                double s = (star + 0.5)/7.0;
                // Adding star * 13 shifts the phase for each point, so neighbouring points sway
                // out of step. The offset is at most 0.04 blocks, applied to +x and -z.
                double wobble = Math.sin((t + star*13) * 0.05) * 0.04; // the light weaves a little
                Vec3 p = base.add(along.scale(0.12 + 0.86*s)).add(wobble, 0, -wobble);
                level.addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z, 0.0, 0.002, 0.0);
                if (t % 3 == 0) level.addParticle(new DustParticleOptions(0xDDE8FF, 0.45f), at.x, at.y, at.z, 0.0, 0.005, 0.0);
            }
            case "juque" -> {
                level.addParticle(new DustParticleOptions(0x9C7A45, 0.9f), at.x, at.y, at.z, 0.0, -0.03, 0.0);
                if (t % 11 == 0) level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z, 0.0, -0.05, 0.0);
            }
            case "tai_e" -> {
                level.addParticle(new DustParticleOptions(0xF2D27A, 0.8f), at.x, at.y, at.z, 0.0, 0.03, 0.0);
                if (t % 7 == 0) level.addParticle(ParticleTypes.END_ROD, at.x, at.y + 0.1, at.z, 0.0, 0.02, 0.0);
            }
            case "chixiao" -> {
                level.addParticle(new DustParticleOptions(0x8E0B12, 1.25f), at.x, at.y, at.z,
                        (r.nextDouble()-0.5)*0.01, -0.015, (r.nextDouble()-0.5)*0.01);
                if (t % 13 == 0) level.addParticle(ParticleTypes.DRIPPING_DRIPSTONE_LAVA, at.x, at.y, at.z, 0, 0, 0);
            }
            case "yinghuo" -> { // a pulsing glow at the tip, flaring at the peak
                // pulse runs from 0 to 1 with a period of about 35 ticks, since 2π / 0.18 ≈ 35.
                double pulse = 0.5 + 0.5 * Math.sin(t * 0.18);
                Vec3 tip = base.add(along.scale(0.85));
                // The dust size follows pulse, from 0.5 at the low point to 1.6 at the peak.
                level.addParticle(new DustParticleOptions(0xFF3B1F, (float) (0.5 + 1.1 * pulse)), tip.x, tip.y, tip.z, 0.0, 0.0, 0.0);
                // pulse > 0.95 means sin > 0.9, which holds for about 14% of each cycle, roughly 5
                // ticks. Within that window flames appear only on even ticks.
                if (pulse > 0.95 && t % 2 == 0) level.addParticle(ParticleTypes.SMALL_FLAME, tip.x, tip.y, tip.z, 0.0, 0.01, 0.0);
            }
            case "bengshan" -> {
                level.addParticle(ParticleTypes.ASH, at.x, at.y, at.z, 0.0, -0.02, 0.0);
                if (t % 3 == 0) level.addParticle(new DustParticleOptions(0x2A2A2E, 1.0f), at.x, at.y, at.z, 0.0, -0.02, 0.0);
            }
            case "fentian" -> {
                if (t % 2 == 0) level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 0.0, 0.015, 0.0);
                level.addParticle(new DustParticleOptions(0x141018, 1.1f), at.x, at.y + 0.05, at.z, 0.0, 0.025, 0.0);
            }
            case "shengxie" -> {
                level.addParticle(new DustParticleOptions(0xFFF6DC, 0.7f), at.x, at.y, at.z, 0.0, 0.02, 0.0);
                if (t % 8 == 0) level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z, 0.0, 0.015, 0.0);
            }
            case "longyuan" -> { // dust circling the blade
                // The angle grows 0.25 rad per tick, so a full turn of radius 0.12 takes about 25
                // ticks. The centre is the random at, so the circle jumps along the blade.
                double a = t * 0.25;
                Vec3 p = at.add(Math.cos(a)*0.12, 0, Math.sin(a)*0.12);
                level.addParticle(new DustParticleOptions(0x2E5FB0, 0.8f), p.x, p.y, p.z, 0.0, 0.004, 0.0);
                if (t % 10 == 0) level.addParticle(ParticleTypes.BUBBLE_POP, at.x, at.y, at.z, 0.0, 0.01, 0.0);
            }
            case "gongbu" -> {
                level.addParticle(ParticleTypes.DRIPPING_WATER, at.x, at.y, at.z, 0, 0, 0);
                if (t % 4 == 0) level.addParticle(new DustParticleOptions(0x8FE2F2, 0.6f), at.x, at.y, at.z, 0.0, -0.02, 0.0);
            }
            case "gan_jiang" -> {
                level.addParticle(new DustParticleOptions(0xFFC870, 0.75f), at.x, at.y, at.z, 0.0, 0.025, 0.0);
                if (t % 9 == 0) level.addParticle(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z, 0.0, 0.01, 0.0);
            }
            case "mo_ye" -> {
                level.addParticle(new DustParticleOptions(0xB8CCF8, 0.75f), at.x, at.y, at.z, 0.0, -0.02, 0.0);
                if (t % 9 == 0) level.addParticle(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 0.0, -0.01, 0.0);
            }
            case "miezheng" -> {
                level.addParticle(new DustParticleOptions(0x5A0A14, 1.0f), at.x, at.y, at.z, 0.0, 0.01, 0.0);
                if (t % 6 == 0) level.addParticle(ParticleTypes.SMOKE, at.x, at.y, at.z, 0.0, 0.01, 0.0);
            }
            case "shexin" -> { // flecks from the tip
                Vec3 tip = base.add(along.scale(0.9));
                // On most ticks this case spawns nothing: dust appears every 5th tick and slime
                // every 17th, and both appear together when t is a multiple of 85.
                if (t % 5 == 0) level.addParticle(new DustParticleOptions(0x6BD44A, 0.9f), tip.x, tip.y, tip.z, 0.0, -0.02, 0.0);
                if (t % 17 == 0) level.addParticle(ParticleTypes.ITEM_SLIME, tip.x, tip.y, tip.z, 0, 0, 0);
            }
            case "shenyuan" -> { // still motes scattered around the blade
                // The motes are placed within ±0.25 blocks horizontally and ±0.15 vertically and
                // have zero velocity.
                Vec3 off = at.add((r.nextDouble()-0.5)*0.5, (r.nextDouble()-0.5)*0.3, (r.nextDouble()-0.5)*0.5);
                level.addParticle(new DustParticleOptions(0x9C7CD8, 0.6f), off.x, off.y, off.z, 0, 0, 0);
                if (t % 12 == 0) level.addParticle(ParticleTypes.PORTAL, at.x, at.y, at.z, 0, 0, 0);
            }
            case "liuhuo"  -> {
                if (t % 2 == 0) level.addParticle(ParticleTypes.FLAME, at.x, at.y, at.z, 0.0, -0.01, 0.0);
                if (t % 7 == 0) level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
            }
            case "guiku"   -> {
                if (t % 3 == 0) level.addParticle(ParticleTypes.SCULK_SOUL, at.x, at.y, at.z, 0.0, 0.01, 0.0);
                level.addParticle(new DustParticleOptions(0xBDEBDD, 0.5f), at.x, at.y, at.z, 0.0, 0.005, 0.0);
            }
            case "shenhao" -> {
                level.addParticle(new DustParticleOptions(0xC83A2A, 0.9f), at.x, at.y, at.z,
                        (r.nextDouble()-0.5)*0.03, 0.02, (r.nextDouble()-0.5)*0.03);
                if (t % 10 == 0) level.addParticle(ParticleTypes.CRIMSON_SPORE, at.x, at.y, at.z, 0, 0, 0);
            }
            default -> { }
        }
    }
}
