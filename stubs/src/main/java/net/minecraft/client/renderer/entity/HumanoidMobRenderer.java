// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Draws a humanoid mob with the items in its hands. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public void extractRenderState(T mob, S state, float partialTick) {
        super.extractRenderState(mob, state, partialTick);
        state.mainArm = mob.getMainArm();
        state.rightHandItemStack = held(mob, HumanoidArm.RIGHT);
        state.leftHandItemStack = held(mob, HumanoidArm.LEFT);
        state.rightArmPose = getArmPose(mob, HumanoidArm.RIGHT);
        state.leftArmPose = getArmPose(mob, HumanoidArm.LEFT);
        state.isCrouching = mob.isCrouching();
        state.isPassenger = mob.isPassenger();
        state.swingAnimation = mob.getAttackAnim(partialTick);
        state.attackTime = state.swingAnimation;
    }

    private static ItemStack held(Mob mob, HumanoidArm arm) {
        return arm == mob.getMainArm() ? mob.getMainHandItem() : mob.getOffhandItem();
    }

    protected HumanoidModel.ArmPose getArmPose(T mob, HumanoidArm arm) {
        return held(mob, arm).isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }
}
