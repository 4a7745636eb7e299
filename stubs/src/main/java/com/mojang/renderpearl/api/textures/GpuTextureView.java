// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.textures;

/** A view of a GPU texture. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTextureView() {
        this(null);
    }

    public GpuTexture texture() {
        return this.texture;
    }

    public int getWidth(int mipLevel) {
        return this.texture == null ? 1 : this.texture.getWidth(mipLevel);
    }

    public int getHeight(int mipLevel) {
        return this.texture == null ? 1 : this.texture.getHeight(mipLevel);
    }

    @Override
    public void close() {
    }
}
