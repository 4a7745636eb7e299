package com.syrobex.murimcraft.client.village;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Ease;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;

public final class ArmedPoses {

    private ArmedPoses() {}

    static final float EASE = 0.15F;

    public static boolean stabbing(final ArmedEntityRenderState s) {
        // Only true strictly inside a swing; at 0 or 1 the pose is treated as idle.
        return s.swingAnimation > 0 && s.swingAnimation < 1 && s.currentSwing != null
                && s.currentSwing.animation().type() == SwingAnimationType.STAB;
    }

    /** Overhand chop: the vanilla weapon swing. */
    static void chop(final ModelPart rightArm, final ModelPart leftArm, final HumanoidArm main, final float t, final float age) {
        AnimationUtils.swingWeaponDown(rightArm, leftArm, main, t, age);
    }

    static final TagKey<Item> FAN = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("murimcraft", "weapons/fan"));

    /** Raised guard pitch (-108°) the fan hold is measured from. */
    static final float GUARD_X = -1.8849558F;
    /**
     * FAN_X is an absolute pitch; fanHold adds the difference from GUARD_X so the arm ends at
     * FAN_X only if it started at the guard pitch.
     */
    static final float FAN_X = -0.4f, FAN_Y = 0.45f, FAN_Z = 0.12f; // forward-cocked, folded
    /** Fan held forward-cocked at rest; the offset fades out while a swing blends in. */
    static void fanHold(final ModelPart rightArm, final ModelPart leftArm, final HumanoidArm main, final float t) {
        final ModelPart arm = main == HumanoidArm.RIGHT ? rightArm : leftArm;
        // side mirrors yaw and roll for a left-handed figure; w is 1 at rest and falls to 0
        // mid-swing.
        final float side = main == HumanoidArm.RIGHT ? 1 : -1, w = 1 - blendIn(t);
        arm.xRot += (FAN_X - GUARD_X) * w; arm.yRot += side * FAN_Y * w; arm.zRot += side * FAN_Z * w;
    }

    /** Applies the fan hold when the held item is a fan; other items keep their pose. */
    static void fanGuard(final ModelPart rightArm, final ModelPart leftArm, final HumanoidArm main, final ItemStack held, final float t) {
        if (!held.is(FAN)) return;
        fanHold(rightArm, leftArm, main, t);
    }

    /** Straight-arm thrust + recoil: the thrust lands by 0.2, holds until 0.4, then pulls back. */
    static void stab(final ModelPart rightArm, final ModelPart leftArm, final HumanoidArm main, final float t, final float age) {
        // Calling the chop at t = 0 resets the arms to the neutral swing pose before the thrust
        // overrides them.
        chop(rightArm, leftArm, main, 0, age); // prep at neutral
        final ModelPart arm = main == HumanoidArm.RIGHT ? rightArm : leftArm;
        final ModelPart off = main == HumanoidArm.RIGHT ? leftArm : rightArm;

        float guardX = arm.xRot, guardY = arm.yRot, offX = off.xRot;
        final float prepare = net.minecraft.util.Ease.inOutSine(progress(t, 0, 0.05f));
        final float attack = net.minecraft.util.Ease.inQuad(progress(t, 0.05f, 0.2f));
        final float retract = net.minecraft.util.Ease.inOutExpo(progress(t, 0.4f, 1));
        // short raise, thrust down to level, then ease back
        final float thrustX = -0.31415927f + (90 * prepare - 120 * attack + 30 * retract) * 0.017453292f;
        // straight out of guard so the thrust never cuts across the body
        arm.xRot = net.minecraft.util.Mth.lerp(blendIn(t), guardX, thrustX);
        arm.yRot = net.minecraft.util.Mth.lerp(blendIn(t), guardY, 0);
        // push the arm forward with the thrust; the off hand rises with it
        arm.z = net.minecraft.util.Mth.lerp(blendIn(t), arm.z, arm.z - 2.5f * (attack - retract));
        off.xRot = net.minecraft.util.Mth.lerp(blendIn(t), offX, 0.45f * (attack - retract));
    }

    /**
     * Two-hand polearm: both forearms raised to chest height with a slight idle bob; a stab pushes
     * both arms forward, any other swing sweeps the weapon side to side with a lift.
     */
    static void pole(final ModelPart rightArm, final ModelPart leftArm, final float t, final boolean stab, final float age) {
        // Stab thrust follows half a sine over the swing; for a non-stab swing thrust stays 0
        // while the sweep below runs instead.
        final float thrust = (stab || t <= 0) ? net.minecraft.util.Mth.sin(t * net.minecraft.util.Mth.PI) : 0f;

        final float bob = net.minecraft.util.Mth.cos(age * 0.09f) * 0.04f;
        // both forearms raised to chest height for a two-point grip
        rightArm.xRot = -1.15f - thrust * 0.07f + bob; rightArm.yRot = -0.12f; rightArm.zRot = 0;
        rightArm.z = -thrust * 4;
        leftArm.xRot = -1.25f - thrust * 0.07f + bob; leftArm.yRot = 0.5f; leftArm.zRot = 0;
        leftArm.z = -thrust * 4;

        // The sweep only runs strictly inside a non-stab swing; at rest the chest grip alone
        // applies.
        if (stab || t <= 0 || t >= 1) return;
        // side-to-side sweep around the chest grip, lifted in the middle of the swing
        final float globalTime = net.minecraft.util.Ease.inOutSine(t);
        // The cosine swings the angle from +0.75 to -0.75 rad while the sine envelope keeps it
        // zero at both ends.
        final float angle = net.minecraft.util.Mth.cos(globalTime * net.minecraft.util.Mth.PI) * 0.75f * net.minecraft.util.Mth.sin(t * net.minecraft.util.Mth.PI);
        final float hover = net.minecraft.util.Mth.sin(t * net.minecraft.util.Mth.PI) * 0.35f;
        rightArm.yRot += angle; leftArm.yRot += angle;
        rightArm.xRot -= hover; leftArm.xRot -= hover;
    }

    /**
     * Hidden weapon: the main arm rests low and forward; a swing winds it up overhead, flicks it
     * down to the release angle, then eases back to rest. The off hand stays raised in front.
     */
    static void hidden(final ModelPart rightArm, final ModelPart leftArm, final HumanoidArm main, final float t, final float age) {
        final ModelPart arm = main == HumanoidArm.RIGHT ? rightArm : leftArm;
        final ModelPart off = main == HumanoidArm.RIGHT ? leftArm : rightArm;
        final float side = main == HumanoidArm.RIGHT ? 1 : -1;
        final float bob = net.minecraft.util.Mth.cos(age * 0.09f) * 0.05f;
        float pitch = -0.55f + bob; // resting weight, slight underhand
        if (t > 0 && t < 1) {
            final float wind = net.minecraft.util.Ease.outQuad(progress(t, 0, 0.3f));
            final float flick = net.minecraft.util.Ease.inQuad(progress(t, 0.3f, 0.5f));
            final float back = net.minecraft.util.Ease.inOutSine(progress(t, 0.55f, 1));
            final float up = -2.9f, release = -1.25f; // overhead, then the release angle
            // Nested lerps chain the phases: rest to overhead, overhead to release, then release
            // back to rest, each over its own slice of t.
            pitch = net.minecraft.util.Mth.lerp(back, net.minecraft.util.Mth.lerp(flick, net.minecraft.util.Mth.lerp(wind, pitch, up), release), pitch);
        }
        arm.xRot = pitch; arm.yRot = side * 0.10f; arm.zRot = side * 0.05f;
        // off hand raised in front, turned inward
        off.xRot = -1.1f - bob; off.yRot = side * 0.55f; off.zRot = 0;
    }

    /** Smoothstep ramp over {@link #EASE} at both ends of the swing: 0 at the ends, 1 in the middle. */
    static float blendIn(final float t) {
        // With EASE 0.15, t = 0.075 gives w = 0.5 and a result of 0.5; from 0.15 to 0.85 the
        // result is 1.
        final float w = net.minecraft.util.Mth.clamp(Math.min(t, 1 - t) / EASE, 0, 1);
        return w * w * (3 - 2 * w);
    }

    private static float progress(final float time, final float start, final float end) {
        // Clamped so times before start give 0 and after end give 1.
        return net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.inverseLerp(time, start, end), 0, 1);
    }
}
