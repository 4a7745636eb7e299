// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.commands;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Records GPU commands; buffer writes are kept, the rest does nothing. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor) {
        return new RenderPass(label.get());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
            int sourceX, int sourceY, int width, int height) {
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        try (var view = slice.map(false, true)) {
            view.data().put(data.duplicate());
        }
    }

    public void clearColorTexture(GpuTexture texture, int color) {
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
    }
}
