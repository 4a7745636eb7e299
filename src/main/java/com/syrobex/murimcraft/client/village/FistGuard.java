package com.syrobex.murimcraft.client.village;

import net.minecraft.util.Mth;

/**
 * Close guard for bare hands: both fists raised, the torso twisted, weight set back while standing.
 * A swing throws either a lead jab or a rear cross, twisting the torso and pushing that fist forward.
 */
public final class FistGuard {

    static final float FIST = 9;                    // px from the shoulder pivot to the fist
    static final float TWIST = 0.30f, TWIST_JAB = 0.42f, TWIST_CROSS = -0.20f; // rest twist and per-strike targets
    static final float LEAD_X = -1.95f, LEAD_Y = 0.24f;   // lead hand guard
    static final float REAR_X = -1.42f, REAR_Y = -0.42f;  // rear hand guard
    static final float PUNCH_X = -1.62f, PUNCH_Y = 0.10f; // extended punch
    static final float PUNCH_REACH = 2.5f;                 // forward push of the punching arm
    static final float LEAD_LEG = -0.32f, REAR_LEG = 0.26f;

    /** Solved per frame by {@link #solve}. */
    public float twist, leadZ, leadXRot, leadYRot, rearZ, rearXRot, rearYRot, leadLeg, rearLeg;

    /** @param swing the attack progress; {@code lead} picks the jab, otherwise the rear cross */
    public FistGuard solve(final float swing, final boolean lead, final float age, final float walkSpeed) {
        // The shove rises from 0 to 1 at mid-swing and back to 0; clamping keeps swings outside
        // 0..1 at rest.
        final float shove = net.minecraft.util.Mth.sin(net.minecraft.util.Mth.clamp(swing, 0, 1)
                * net.minecraft.util.Mth.PI);
        final float breathe = net.minecraft.util.Mth.cos(age * 0.11f) * 0.045f;
        final float lSwing = lead ? shove : 0, rSwing = lead ? 0 : shove;

        // Only one of the jab and cross terms is non-zero, so the twist moves from 0.30 toward
        // 0.42 on a jab or -0.20 on a cross.
        twist = TWIST + lSwing * (TWIST_JAB - TWIST) + rSwing * (TWIST_CROSS - TWIST); // rest twist eased toward the strike's
        // With the rest twist of 0.30, w is about 1.48 px, putting the lead shoulder forward and
        // the rear back by that much.
        final float w = 5f * net.minecraft.util.Mth.sin(twist);  // post-twist shoulder offset
        leadZ = -w - lSwing * PUNCH_REACH; leadXRot = net.minecraft.util.Mth.lerp(lSwing, LEAD_X + breathe, PUNCH_X); leadYRot = net.minecraft.util.Mth.lerp(lSwing, LEAD_Y, PUNCH_Y);
        rearZ = w - rSwing * PUNCH_REACH; rearXRot = net.minecraft.util.Mth.lerp(rSwing, REAR_X - breathe, PUNCH_X); rearYRot = net.minecraft.util.Mth.lerp(rSwing, REAR_Y, -PUNCH_Y);

        // At walkSpeed 0.4 or above the stance legs are fully faded to 0.
        final float standing = 1 - net.minecraft.util.Mth.clamp(walkSpeed * 2.5f, 0, 1);
        leadLeg = LEAD_LEG * standing; rearLeg = REAR_LEG * standing; // stance fades out while walking
        return this;
    }

    /** Sign of {@code +1} = right shoulder. */
    public float shoulderX(final int sign) {
        // Shoulders sit 5 px from centre and close toward it as the twist grows.
        return sign * 5f * net.minecraft.util.Mth.cos(twist);
    }

    /** Fist position from the shoulder position and the arm's rotation. */
    static float[] fist(final float px, final float pz, final float xRot, final float yRot) {
        // Projects the 9 px arm through pitch, then splits the forward part by yaw; the 2 px y
        // offset is the shoulder height.
        final float y = FIST * net.minecraft.util.Mth.cos(xRot), z = FIST * net.minecraft.util.Mth.sin(xRot);
        return new float[]{px + z * net.minecraft.util.Mth.sin(yRot), 2f + y, pz + z * net.minecraft.util.Mth.cos(yRot)};
    }

    /** Current fist positions of the lead and rear hand. */
    float[] leadFist() { return fist(shoulderX(1), leadZ, leadXRot, leadYRot); }
    float[] rearFist() { return fist(shoulderX(-1), rearZ, rearXRot, rearYRot); }
}
