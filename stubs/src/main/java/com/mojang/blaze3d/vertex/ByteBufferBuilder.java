// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growing byte buffer that vertex data is written into. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN);
    }

    ByteBuffer reserve(int bytes) {
        if (this.buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(this.buffer.capacity() * 2, this.buffer.position() + bytes))
                    .order(ByteOrder.LITTLE_ENDIAN);
            this.buffer.flip();
            bigger.put(this.buffer);
            this.buffer = bigger;
        }
        return this.buffer;
    }

    ByteBuffer take() {
        ByteBuffer out = ByteBuffer.allocate(this.buffer.position()).order(ByteOrder.LITTLE_ENDIAN);
        this.buffer.flip();
        out.put(this.buffer);
        out.flip();
        this.buffer.clear();
        return out;
    }

    public void clear() {
        this.buffer.clear();
    }

    @Override
    public void close() {
        this.buffer.clear();
    }
}
