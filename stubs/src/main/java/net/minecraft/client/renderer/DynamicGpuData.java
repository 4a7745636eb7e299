// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** The per-draw transform uniforms. */
public class DynamicGpuData {
    private static final int SIZE = new Std140SizeCalculator().putMat4f().putVec4().putVec3().putMat4f().get();

    private final DynamicGpuDataStorageMapped<Transform> storage =
            new DynamicGpuDataStorageMapped<>("dynamic transforms", SIZE, 256, 64);

    public GpuBufferSlice writeTransform(Transform transform) {
        return this.storage.writeData(transform);
    }

    public void endFrame() {
        this.storage.endFrame();
    }

    /** Model-view matrix, colour modulator, model offset and texture matrix. */
    public record Transform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
            Matrix4fc textureMatrix) implements DynamicGpuDataStorage.DynamicGpuData {
        @Override
        public void write(ByteBuffer buffer) {
            Std140Builder.intoBuffer(buffer).putMat4f(this.modelView).putVec4(this.colorModulator)
                    .putVec3(this.modelOffset).putMat4f(this.textureMatrix);
        }
    }
}
