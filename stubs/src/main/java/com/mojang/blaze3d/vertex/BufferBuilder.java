// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * Writes vertices into a byte buffer. Each vertex takes the format's size; position, colour, uv and normal are
 * written at the start of it in that order as far as they fit (the stand-in does not lay out by attribute).
 */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;
    private int vertexStart = -1;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ByteBuffer b = this.bytes.reserve(this.format.getVertexSize());
        this.vertexStart = b.position();
        for (int i = 0; i < this.format.getVertexSize(); i++) {
            b.put((byte) 0);
        }
        this.vertices++;
        put(0, x);
        put(4, y);
        put(8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        putInt(12, (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | r & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        put(16, u);
        put(20, v);
        return this;
    }

    /**
     * setUv1, setUv2 and setNormal write nothing here, so overlay, light and normal bytes stay
     * zero. The game writes them into the vertex.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    private void put(int offset, float value) {
        if (this.vertexStart >= 0 && offset + 4 <= this.format.getVertexSize()) {
            this.bytes.reserve(0).putFloat(this.vertexStart + offset, value);
        }
    }

    private void putInt(int offset, int value) {
        if (this.vertexStart >= 0 && offset + 4 <= this.format.getVertexSize()) {
            this.bytes.reserve(0).putInt(this.vertexStart + offset, value);
        }
    }

    /** The mesh written so far, or null when no vertex was added. */
    public MeshData build() {
        if (this.vertices == 0) {
            return null;
        }
        int count = this.vertices;
        this.vertices = 0;
        this.vertexStart = -1;
        int indices = this.topology == PrimitiveTopology.QUADS ? count / 4 * 6 : count;
        return new MeshData(this.bytes.take(), new MeshData.DrawState(this.format, count, indices, this.topology));
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return data;
    }
}
