// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Draws a player or mannequin. */
public class AvatarRenderer<A extends Avatar & ClientAvatarEntity>
        extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
    /**
     * Every avatar gets this one fixed wide default texture in this stub, whatever its skin;
     * Minecraft draws each avatar with its own skin's body texture.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim),
                0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(A avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.skin = avatar.getSkin();
        state.id = avatar.getId();
        state.mainArm = avatar.getMainArm();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return TEXTURE;
    }
}
