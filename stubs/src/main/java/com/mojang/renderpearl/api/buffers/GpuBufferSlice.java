// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(boolean read, boolean write) {
        ByteBuffer view = this.buffer.data().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        view.position((int) this.offset).limit((int) (this.offset + this.length));
        return new MappedView(view.slice().order(ByteOrder.LITTLE_ENDIAN));
    }

    /** The mapped bytes of a slice, written straight through. */
    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return this.data;
        }

        @Override
        public void close() {
        }
    }
}
