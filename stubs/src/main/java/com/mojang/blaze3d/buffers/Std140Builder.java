// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Writes a std140 uniform block into a byte buffer. */
public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private Std140Builder align(int alignment) {
        int p = this.buffer.position();
        this.buffer.position((p + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putFloat(float v) {
        align(4).buffer.putFloat(v);
        return this;
    }

    public Std140Builder putInt(int v) {
        align(4).buffer.putInt(v);
        return this;
    }

    public Std140Builder putVec3(Vector3fc v) {
        align(16).buffer.putFloat(v.x()).putFloat(v.y()).putFloat(v.z());
        return this;
    }

    public Std140Builder putVec4(Vector4fc v) {
        return putVec4(v.x(), v.y(), v.z(), v.w());
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16).buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        m.get(this.buffer.position(), this.buffer);
        this.buffer.position(this.buffer.position() + 64);
        return this;
    }

    public ByteBuffer get() {
        return this.buffer;
    }
}
