// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

/** Shared arm poses. */
public class AnimationUtils {
    /** Swings both arms down from raised, by the attack progress and the age. */
    public static void swingWeaponDown(ModelPart rightArm, ModelPart leftArm, HumanoidArm mainArm, float attackTime,
            float ageInTicks) {
        float swing = (float) Math.sin(attackTime * Math.PI);
        float lift = (float) Math.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * Math.PI);
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightArm.yRot = 0.15707964F;
        leftArm.yRot = -0.15707964F;
        if (mainArm == HumanoidArm.RIGHT) {
            rightArm.xRot = -1.8849558F + (float) Math.cos(ageInTicks * 0.09F) * 0.15F;
            leftArm.xRot = -0.0F + (float) Math.cos(ageInTicks * 0.19F) * 0.5F;
            rightArm.xRot += swing * 2.2F - lift * 0.4F;
            leftArm.xRot += swing * 1.2F - lift * 0.4F;
        } else {
            rightArm.xRot = -0.0F + (float) Math.cos(ageInTicks * 0.19F) * 0.5F;
            leftArm.xRot = -1.8849558F + (float) Math.cos(ageInTicks * 0.09F) * 0.15F;
            rightArm.xRot += swing * 1.2F - lift * 0.4F;
            leftArm.xRot += swing * 2.2F - lift * 0.4F;
        }
    }
}
