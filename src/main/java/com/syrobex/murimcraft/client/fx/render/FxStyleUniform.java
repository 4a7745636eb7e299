/*
 * Packs one style's nine colour and parameter vectors into a std140 uniform slice; SIZE and write
 * must list the same nine vec4s in the same order.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

import org.joml.Vector4f;

/** One cultivation style's full palette + shape + noise, as a std140 slice. */
record FxStyleUniform(
        Vector4f core, Vector4f mid, Vector4f rim, Vector4f ink,
        Vector4f shape,
        Vector4f noise,
        Vector4f info,
        Vector4f view,
        Vector4f extra) implements DynamicGpuDataStorage.DynamicGpuData {
    /**
     * Nine vec4s at 16 bytes each give 144 bytes.
     */
    static final int SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4()
            .putVec4().putVec4().putVec4().putVec4().putVec4().get();

    static Vector4f rgba(int argb) {
        // Reorders packed ARGB into RGBA floats; the unsigned shift keeps alpha from
        // sign-extending, so 0x80FF0000 gives (1, 0, 0, about 0.502).
        return new Vector4f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }

    @Override
    public void write(ByteBuffer buffer) {
        // Write order fixes each field's offset in the slice.
        Std140Builder.intoBuffer(buffer)
                .putVec4(core).putVec4(mid).putVec4(rim).putVec4(ink)
                .putVec4(shape).putVec4(noise).putVec4(info).putVec4(view).putVec4(extra);
    }
}
