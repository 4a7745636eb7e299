package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fx.MurimParticles;

import java.util.Optional;

import net.minecraft.core.particles.TrailParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Meditation particles: trails drawn in from around the player toward the mouth (below
 * {@link #PORE_REALM}) or anywhere on the body (from it), in the player's element colour. Players
 * who draw from their surroundings also pull in far trails in all five phase colours.
 */
public final class MeditationFx {

    /** The realm from which motes gather over the whole body instead of at the mouth. */
    public static final int PORE_REALM = 3;
    static final int PER_CALL = 28;
    private static final double MIN_OUT = 1.2, MAX_OUT = 2.6;
    static final int MIN_TICKS = 14, MAX_TICKS = 34;
    /** The mouth: this far forward along the flat look direction and this far below the eyes. */
    static final double MOUTH_FORWARD = 0.30, MOUTH_BELOW_EYES = 0.18;

    private MeditationFx() {}

    /**
     * Height above the feet of one trail's target: just below the eyes before the pore realm,
     * from the pore realm anywhere between 0.1 and 0.1 below the top of the body.
     */
    static double targetHeight(int realm, double roll, double eyeHeight, double bodyHeight) {
        // Example: a body height of 1.8 gives a height between 0.10 and 1.70.
        return realm < PORE_REALM ? eyeHeight - MOUTH_BELOW_EYES
                : 0.10 + roll * (bodyHeight - 0.20);
    }

    /** Mote colour for an element; a neutral colour without one. */
    public static int color(Optional<ElementTable.Element> element) {
        return element.map(e -> switch (e) {
            case METAL -> 0xF2F4FF;
            case WOOD -> 0x5EE07A;
            case WATER -> 0x3FA9FF;
            case FIRE -> 0xFF5A1E;
            case EARTH -> 0xD9A441;
        }).orElse(0xCFEFFF);
    }

    /**
     * One trail's target: the mouth before the pore realm, otherwise a random point within the
     * body's width at a random height.
     */
    static Vec3 target(int realm, Vec3 feet, Vec3 look, double eyeHeight, double bodyHeight,
                       double width, RandomSource rnd) {
        double y = feet.y + targetHeight(realm, rnd.nextDouble(), eyeHeight, bodyHeight);
        if (realm < PORE_REALM) {
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no flat direction; the target then sits directly
            // above the feet.
            flat = flat.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flat.normalize().scale(MOUTH_FORWARD);
            return new Vec3(feet.x + flat.x, y, feet.z + flat.z);
        }
        return new Vec3(feet.x + (rnd.nextDouble() - 0.5) * width, y,
                feet.z + (rnd.nextDouble() - 0.5) * width);
    }

    static void emit(ServerPlayer p, ServerLevel level, int realm) {
        RandomSource rnd = p.getRandom();
        // The element colour is passed through DantianColours, which can replace it per player.
        int color = DantianColours.moteColour(p, color(CombatDamage.element(CombatDamage.elements(level), p)));
        Vec3 feet = p.position();
        Vec3 look = p.getLookAngle();
        for (int i = 0; i < PER_CALL; i++) {
            // The width is scaled to 0.9 so body targets stay just inside the bounding box.
            Vec3 to = target(realm, feet, look, p.getEyeHeight(), p.getBbHeight(),
                    p.getBbWidth() * 0.9, rnd);
            // Start on a sphere around the target, biased slightly upward.
            double yaw = rnd.nextDouble() * Math.PI * 2;
            // Pitch spans about -0.245π to 0.455π, so more trails start above the target than
            // below.
            double pitch = (rnd.nextDouble() - 0.35) * Math.PI * 0.7;
            double out = MIN_OUT + rnd.nextDouble() * (MAX_OUT - MIN_OUT);
            double sx = to.x + Math.cos(yaw) * Math.cos(pitch) * out;
            double sz = to.z + Math.sin(yaw) * Math.cos(pitch) * out;
            double sy = to.y + Math.sin(pitch) * out;
            // nextInt is exclusive, hence the +1: ticks range from 14 to 34 inclusive.
            int ticks = MIN_TICKS + rnd.nextInt(MAX_TICKS - MIN_TICKS + 1);
            MurimParticles.decor(level, new TrailParticleOption(to, color, ticks),
                    sx, sy, sz, 1, 0, 0, 0, 0.0, p);
        }
        if (Insight.drawsFromSurroundings(p)) {
            surroundings(p, level, rnd, feet);
        }
    }

    /** Wood, fire, earth, metal and water colours. */
    static final int[] FIVE_PHASES = {0x5EE07A, 0xFF5A1E, 0xD9A441, 0xF2F4FF, 0x3FA9FF};
    static final int FAR_PER_CALL = 10;

    /** Far trails in the five phase colours, drawn in from all around to the body's middle. */
    static void surroundings(ServerPlayer p, ServerLevel level, RandomSource rnd, Vec3 feet) {
        for (int i = 0; i < FAR_PER_CALL; i++) {
            Vec3 to = feet.add((rnd.nextDouble() - 0.5) * 0.3, p.getBbHeight() * 0.45,
                    (rnd.nextDouble() - 0.5) * 0.3);
            double yaw = rnd.nextDouble() * Math.PI * 2;
            // Far trails start 3.5 to 6 blocks out, beyond the near trails' 1.2 to 2.6.
            double out = 3.5 + rnd.nextDouble() * 2.5;
            // Height offset ranges from -0.32 to 1.28, mostly above the target.
            double up = (rnd.nextDouble() - 0.2) * 1.6;
            // 36 to 59 ticks, longer than the near trails so the farther trails take longer to
            // arrive.
            int ticks = 36 + rnd.nextInt(24);
            MurimParticles.decor(level,
                    new TrailParticleOption(to, FIVE_PHASES[rnd.nextInt(FIVE_PHASES.length)], ticks),
                    to.x + Math.cos(yaw) * out, to.y + up, to.z + Math.sin(yaw) * out,
                    1, 0, 0, 0, 0.0, p);
        }
    }

}
