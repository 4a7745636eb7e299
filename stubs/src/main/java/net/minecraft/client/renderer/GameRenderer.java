// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** The world renderer: its camera, render target and the post effect chosen; it draws nothing. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    /**
     * The size is fixed at 854 by 480 in this stub; Minecraft's main target follows the window.
     */
    private final RenderTarget mainRenderTarget = new TextureTarget("main", 854, 480, true);
    private final OverlayTexture overlayTexture = new OverlayTexture();
    private final GpuTextureView lightmap = new GpuTextureView();
    private Identifier spectatedEntityPostEffect;

    public Camera mainCamera() {
        return this.mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return this.mainRenderTarget;
    }

    public OverlayTexture overlayTexture() {
        return this.overlayTexture;
    }

    public GpuTextureView lightmap() {
        return this.lightmap;
    }

    public Identifier spectatedEntityPostEffect() {
        return this.spectatedEntityPostEffect;
    }

    public void setSpectatedEntityPostEffect(Identifier effect) {
        this.spectatedEntityPostEffect = effect;
    }

    public void clearSpectatedEntityPostEffect() {
        this.spectatedEntityPostEffect = null;
    }

    /** The stand-in has no projection: every point lands at the centre of the screen. */
    public Vec3 projectPointToScreen(Vec3 world) {
        return new Vec3(0.0, 0.0, 0.0);
    }
}
