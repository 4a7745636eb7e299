// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.monster.illager;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** The illager model. */
public class IllagerModel<S extends IllagerRenderState> extends EntityModel<S> implements ArmedModel<S> {
    protected final ModelPart head;
    protected final ModelPart hat;
    protected final ModelPart arms;
    protected final ModelPart leftLeg;
    protected final ModelPart rightLeg;
    protected final ModelPart rightArm;
    protected final ModelPart leftArm;

    public IllagerModel(ModelPart root) {
        super(root);
        this.head = childOrEmpty(root, "head");
        this.hat = childOrEmpty(this.head, "hat");
        this.arms = childOrEmpty(root, "arms");
        this.leftLeg = childOrEmpty(root, "left_leg");
        this.rightLeg = childOrEmpty(root, "right_leg");
        this.leftArm = childOrEmpty(root, "left_arm");
        this.rightArm = childOrEmpty(root, "right_arm");
    }

    public ModelPart getHat() {
        return this.hat;
    }

    public ModelPart getHead() {
        return this.head;
    }

    @Override
    public void translateToHand(S state, HumanoidArm arm, PoseStack pose) {
        this.root.translateAndRotate(pose);
        (arm == HumanoidArm.LEFT ? this.leftArm : this.rightArm).translateAndRotate(pose);
    }
}
