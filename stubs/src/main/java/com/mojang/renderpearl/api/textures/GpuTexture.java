// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A GPU texture: label, format and size; it holds no pixels. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public GpuTextureView view() {
        return new GpuTextureView(this);
    }

    public String getLabel() {
        return this.label;
    }

    public GpuFormat getFormat() {
        return this.format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, this.width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, this.height >> mipLevel);
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
