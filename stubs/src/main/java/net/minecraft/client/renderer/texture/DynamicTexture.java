// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** A texture drawn from an image the mod fills. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.texture = new GpuTexture(label.get(), GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight());
        this.textureView = this.texture.view();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this(label, new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    public void setPixels(NativeImage pixels) {
        this.pixels = pixels;
    }

    /**
     * Empty here; the game copies the pixels to the GPU.
     */
    public void upload() {
    }

    @Override
    public void close() {
        super.close();
        this.pixels = null;
    }
}
