// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;

/** The render state of an entity that holds items in its hands. */
public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public float swingAnimation;
    public float ticksUsingItem;
    public boolean isUsingItem;
    public CurrentSwing currentSwing;

    /** Fills the hand fields from the entity: main arm, held stacks and their item states, the swing. */
    public static void extractArmedEntityRenderState(LivingEntity entity, ArmedEntityRenderState state,
            ItemModelResolver items, float partialTick) {
        state.mainArm = entity.getMainArm();
        state.rightHandItemStack = entity.getItemHeldByArm(HumanoidArm.RIGHT).copy();
        state.leftHandItemStack = entity.getItemHeldByArm(HumanoidArm.LEFT).copy();
        items.updateForLiving(state.rightHandItemState, state.rightHandItemStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
        items.updateForLiving(state.leftHandItemState, state.leftHandItemStack,
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
        state.swingAnimation = entity.getAttackAnim(partialTick);
        state.isUsingItem = entity.isUsingItem();
        state.ticksUsingItem = entity.getTicksUsingItem();
    }

    public ItemStack getMainHandItemStack() {
        return this.mainArm == HumanoidArm.RIGHT ? this.rightHandItemStack : this.leftHandItemStack;
    }

    public ItemStackRenderState getMainHandItemState() {
        return this.mainArm == HumanoidArm.RIGHT ? this.rightHandItemState : this.leftHandItemState;
    }

    /** The swing under way: its animation and how far along it is. */
    public record CurrentSwing(SwingAnimation animation, float progress) {
    }
}
