// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A target to draw into: its size and colour/depth textures (which hold no pixels). */
public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected final boolean useDepth;
    private GpuTexture colorTexture;
    private GpuTexture depthTexture;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = new GpuTexture(this.label + " color", GpuFormat.RGBA8_UNORM, width, height);
        this.depthTexture = this.useDepth ? new GpuTexture(this.label + " depth", GpuFormat.DEPTH32_FLOAT, width, height) : null;
    }

    public void destroyBuffers() {
        this.colorTexture = null;
        this.depthTexture = null;
    }

    public GpuTexture getColorTexture() {
        return this.colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return this.colorTexture == null ? null : this.colorTexture.view();
    }

    public GpuTexture getDepthTexture() {
        return this.depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return this.depthTexture == null ? null : this.depthTexture.view();
    }
}
