// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Draws a humanoid mob with the items in its hands. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        // The stub adds only the held-item layer. The game's constructor also adds the custom head
        // and wings layers.
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public void extractRenderState(T mob, S state, float partialTick) {
        super.extractRenderState(mob, state, partialTick);
        extractHumanoidRenderState(mob, state, partialTick, this.itemModelResolver);
        state.rightArmPose = getArmPose(mob, HumanoidArm.RIGHT);
        state.leftArmPose = getArmPose(mob, HumanoidArm.LEFT);
    }

    /** Fills the humanoid fields (hands, crouching, riding, swing) from the entity. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver items) {
        // The stub fills only hands, crouching, riding and swing. The game's version also fills
        // equipment, elytra and swimming fields.
        ArmedEntityRenderState.extractArmedEntityRenderState(entity, state, items, partialTick);
        state.isCrouching = entity.isCrouching();
        state.isPassenger = entity.isPassenger();
        state.attackTime = state.swingAnimation;
        state.attackArm = state.mainArm;
    }

    protected HumanoidModel.ArmPose getArmPose(T mob, HumanoidArm arm) {
        return mob.getItemHeldByArm(arm).isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }
}
