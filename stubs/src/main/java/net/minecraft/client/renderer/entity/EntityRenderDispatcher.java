// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** Finds the renderer for a render state. */
public class EntityRenderDispatcher {
    public final Options options;
    public final Camera camera;
    private final Minecraft minecraft;
    private AvatarRenderer<?> avatarRenderer;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.options = minecraft.options;
        this.camera = minecraft.gameRenderer.mainCamera();
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this.minecraft.getEntityModels(),
                this.minecraft.getItemModelResolver(), this.minecraft.font);
    }

    /** The player body renderer (one, wide-armed, for every avatar). */
    public AvatarRenderer<?> getRenderer(AvatarRenderState state) {
        // Minecraft picks the slim or wide renderer from the avatar's skin model.
        if (this.avatarRenderer == null) {
            this.avatarRenderer = new AvatarRenderer<>(context(), false);
        }
        return this.avatarRenderer;
    }
}
