// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

/** A few buffers of one size used in turn, one per frame. */
public class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;

    private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
    private final int size;
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        this.size = size;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            int n = i;
            this.buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + n, usage, size);
        }
    }

    public int size() {
        return this.size;
    }

    public GpuBuffer currentBuffer() {
        return this.buffers[this.current];
    }

    public void rotate() {
        this.current = (this.current + 1) % BUFFER_COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer b : this.buffers) {
            b.close();
        }
    }
}
