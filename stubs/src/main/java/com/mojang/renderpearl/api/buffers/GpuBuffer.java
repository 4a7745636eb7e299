// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A GPU buffer, kept in memory. */
public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String label() {
        return this.label;
    }

    public int usage() {
        return this.usage;
    }

    public long size() {
        return this.data.capacity();
    }

    ByteBuffer data() {
        return this.data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
