// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture known to the texture manager. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    public GpuTexture getTexture() {
        return this.texture;
    }

    public GpuSampler getSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    /**
     * Only drops references; the game closes the GPU texture.
     */
    @Override
    public void close() {
        this.texture = null;
        this.textureView = null;
    }
}
