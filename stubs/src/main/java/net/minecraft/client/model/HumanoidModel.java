// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/** A humanoid model: head, hat, body, arms and legs. */
public class HumanoidModel<S extends HumanoidRenderState> extends EntityModel<S> implements ArmedModel<S> {
    /**
     * No setupAnim override here, so parts are only reset to their initial poses, while
     * Minecraft's HumanoidModel poses head, arms and legs from the state.
     */
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        this(root, RenderTypes::entityCutoutCull);
    }

    public HumanoidModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(root, renderType);
        // A missing part becomes an empty part here, where Minecraft's getChild would throw.
        this.head = childOrEmpty(root, "head");
        this.hat = childOrEmpty(this.head, "hat");
        this.body = childOrEmpty(root, "body");
        this.rightArm = childOrEmpty(root, "right_arm");
        this.leftArm = childOrEmpty(root, "left_arm");
        this.rightLeg = childOrEmpty(root, "right_leg");
        this.leftLeg = childOrEmpty(root, "left_leg");
    }

    public ModelPart getHead() {
        return this.head;
    }

    protected ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? this.leftArm : this.rightArm;
    }

    public void setAllVisible(boolean visible) {
        this.head.visible = visible;
        this.hat.visible = visible;
        this.body.visible = visible;
        this.rightArm.visible = visible;
        this.leftArm.visible = visible;
        this.rightLeg.visible = visible;
        this.leftLeg.visible = visible;
    }

    @Override
    public void translateToHand(S state, HumanoidArm arm, PoseStack pose) {
        this.root.translateAndRotate(pose);
        getArm(arm).translateAndRotate(pose);
    }

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK,
        BOW_AND_ARROW,
        THROW_TRIDENT,
        CROSSBOW_CHARGE,
        CROSSBOW_HOLD,
        SPYGLASS,
        TOOT_HORN,
        BRUSH,
        SPEAR
    }
}
