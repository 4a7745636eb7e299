// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** The player model: the humanoid parts plus the outer layer (sleeves, pants, jacket). */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        this.slim = slim;
        this.leftSleeve = childOrEmpty(this.leftArm, "left_sleeve");
        this.rightSleeve = childOrEmpty(this.rightArm, "right_sleeve");
        this.leftPants = childOrEmpty(this.leftLeg, "left_pants");
        this.rightPants = childOrEmpty(this.rightLeg, "right_pants");
        this.jacket = childOrEmpty(this.body, "jacket");
    }

    public boolean slim() {
        return this.slim;
    }
}
