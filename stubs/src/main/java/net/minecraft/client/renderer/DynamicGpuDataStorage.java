// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** Per-frame uniform storage: each piece of data written gets its own slice. */
public interface DynamicGpuDataStorage<T extends DynamicGpuDataStorage.DynamicGpuData> {
    GpuBufferSlice writeData(T data);

    void endFrame();

    /** Data that writes itself into a uniform block. */
    interface DynamicGpuData {
        void write(java.nio.ByteBuffer buffer);
    }
}
