// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

/** A render target of its own textures. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        resize(width, height);
    }

    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        this(label, width, height, depthFormat != null);
    }
}
