// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** Uniform storage in one buffer of fixed-size blocks; the next block is used for each write, reset each frame. */
public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData>
        implements DynamicGpuDataStorage<T>, AutoCloseable {
    private final int blockSize;
    private final int blocks;
    private GpuBuffer buffer;
    private int next;

    public DynamicGpuDataStorageMapped(String label, int size, int alignment, int count) {
        this.blockSize = (size + alignment - 1) / alignment * alignment;
        this.blocks = Math.max(count, 1);
        this.buffer = RenderSystem.getDevice().createBuffer(() -> label, 128, (long) this.blockSize * this.blocks);
    }

    @Override
    public GpuBufferSlice writeData(T data) {
        if (this.next >= this.blocks) {
            this.next = 0;
        }
        GpuBufferSlice slice = this.buffer.slice((long) this.next++ * this.blockSize, this.blockSize);
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            data.write(view.data());
        }
        return slice;
    }

    @Override
    public void endFrame() {
        this.next = 0;
    }

    @Override
    public void close() {
        this.buffer.close();
    }
}
