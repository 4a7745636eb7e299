/*
 * Builds a fixed-size std140 uniform block: a head vec4, a look vec4, then SHOTS slots of four
 * vec4s each. Callers fill head and look directly, call clear, add shots while full is false, and
 * hand the object to a DynamicGpuDataStorage, which calls write. write always emits every slot,
 * and count itself is never written, so slots past count carry whatever they held before.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

import org.joml.Vector3fc;

/** std140 uniform 块: head, look, 以及最多 16 发 shot (每发 4 个 vec4). */
final class FxVolumeUniform implements DynamicGpuDataStorage.DynamicGpuData {
    static final int SHOTS = 16;
    static final int SIZE;

    static {
        Std140SizeCalculator c = new Std140SizeCalculator()
                .putVec4()                     // head
                .putVec4();                    // look
        for (int i = 0; i < SHOTS * 4; i++) {
            c.putVec4();                       // shot[16], 每发 4 个 vec4
        }
        // Two vec4s plus 64 shot vec4s gives 66 × 16 = 1056 bytes.
        SIZE = c.get();
    }

    final float[] head = new float[4];
    final float[] look = new float[4];
    final float[] shots = new float[SHOTS * 16]; // 每发: xyz + size | dir + impact | up + alpha | radius + offset + seed + mode

    int count;

    void clear() {
        count = 0;
    }

    boolean full() {
        return count == SHOTS;
    }

    /** 一枚 shot 的形体, 模式为 {@link #MODE_SHAPE}. */
    void add(Vector3fc centre, float size, Vector3fc dir, float impact, Vector3fc up, float alpha,
             float radius, float offset, float seed) {
        add(centre, size, dir, impact, up, alpha, radius, offset, seed, MODE_SHAPE);
    }

    void add(Vector3fc centre, float size, Vector3fc dir, float impact, Vector3fc up, float alpha,
             float radius, float offset, float seed, float mode) {
        // Callers must check full first. A 17th add computes offset 256, which is past the array,
        // after count has already moved to 17.
        int o = (count++) * 16;
        float[] s = shots;
        s[o]     = centre.x();
        s[o + 1] = centre.y();
        s[o + 2] = centre.z();
        s[o + 3] = size;
        s[o + 4] = dir.x();
        s[o + 5] = dir.y();
        s[o + 6] = dir.z();
        s[o + 7] = impact;
        s[o + 8] = up.x();
        s[o + 9] = up.y();
        s[o + 10] = up.z();
        s[o + 11] = alpha;
        s[o + 12] = radius;
        s[o + 13] = offset;
        s[o + 14] = seed;
        s[o + 15] = mode;
    }

    /** shot 的模式值 (每发最后一个分量). */
    static final float MODE_SHAPE = 0.0f;
    static final float MODE_RING = 1.0f;
    static final float MODE_PRINT = 2.0f;

    @Override
    public void write(ByteBuffer buffer) {
        Std140Builder b = Std140Builder.intoBuffer(buffer)
                .putVec4(head[0], head[1], head[2], head[3])
                .putVec4(look[0], look[1], look[2], look[3]);
        // Vec4 i reads shots[4i..4i+3], so shot k fills vec4s 4k to 4k+3, which matches the
        // 16-float stride used in add.
        for (int i = 0; i < SHOTS * 4; i++) {
            int o = i * 4;
            b.putVec4(shots[o], shots[o + 1], shots[o + 2], shots[o + 3]);
        }
    }
}
