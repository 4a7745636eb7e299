/*
 * Darkens the screen around one bright spot with a tunnel-vision effect. During a frame, callers
 * report spots with request, and only the strongest one is kept in shared static state. draw then
 * projects that spot to screen UV, copies the main target into a texture of the same size, and
 * draws three vertices that sample the copy back onto the main target. The strength is reset at
 * the start of every draw, so each frame starts empty.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * 管状视野 (tunnel vignette): 以 centre 的屏幕位置为中心留一块清晰区, 外围变暗.
 *
 * <p>强度低于 0.01 时不画. 清晰区大小 = radius / clipW × 0.9, 并裁到 [0.18, 0.6],
 * 所以即使 radius 给得很小, 中央也至少留住一块清晰区.
 */
final class FxVignette {
    /** 距离淡出的起止距离 (方块). */
    static final float NEAR = 16.0F;
    static final float FAR = 32.0F;

    /**
     * Packs the screen u, v, clear-zone size and capped strength into one std140 vec4, so the
     * uniform block is 16 bytes.
     */
    private record Params(Vector4f centre) implements DynamicGpuDataStorage.DynamicGpuData {
        static final int SIZE = new Std140SizeCalculator().putVec4().get();

        @Override
        public void write(ByteBuffer buffer) {
            Std140Builder.intoBuffer(buffer).putVec4(centre);
        }
    }

    private static final Vector3f centre = new Vector3f();
    private static float strength;
    private static float radius;

    @Nullable
    private static TextureTarget copy;
    @Nullable
    private static DynamicGpuDataStorageMapped<Params> uniforms;

    private FxVignette() {
    }

    /**
     * 上报一次请求: 强度先按距离 (16..32) 淡出, 之后只保留最强的一次.
     */
    static void request(Vector3f at, float r, float s) {
        // The strength is scaled by one minus FxMesh.smoothstep of the spot's distance between
        // NEAR and FAR. Because at is treated as a vector from the origin, its length is that
        // distance.
        s *= 1.0f - FxMesh.smoothstep(NEAR, FAR, at.length());
        // Only a strictly stronger request replaces the kept one. On a tie, the earlier request's
        // radius and centre stay.
        if (s > strength) {
            strength = s;
            radius = r;
            centre.set(at);
        }
    }

    /** 清零强度 (夹 alpha 在 {@link #draw} 里做, 不在此处). */
    static void clear() {
        strength = 0.0f;
    }

    /**
     * 画出本帧收集到的最强请求, 之后清零强度.
     *
     * @param main    主 target (作 copy 的源纹理, 也是 draw 目标).
     * @param viewProj 组合投影 (仅用于 centre 的屏幕投影; 用 transform(x,y,z,1)).
     */
    static void draw(RenderTarget main, Matrix4fc viewProj) {
        float s = strength;
        // The strength is reset before the early returns. Without this, a skipped frame would
        // leave a stale maximum that blocks weaker requests in the next frame.
        strength = 0.0f;
        if (s < 0.01f) {
            return;
        }
        Vector4f clip = viewProj.transform(new Vector4f(centre, 1.0f));
        // This also keeps the divisions below away from a near-zero w.
        if (clip.w < 0.001f) {
            return; // 中心在相机后
        }
        // 只用 centre 的屏幕位置 (uv 中心) + clip.w 推算清晰区 (近处大/远处小).
        // NDC(-1..1) → uv(0..1).
        float u = clip.x / clip.w * 0.5f + 0.5f;
        float v = clip.y / clip.w * 0.5f + 0.5f;
        // A w below 1 is treated as 1. For example, radius 4 at w 10 gives 4/10×0.9 = 0.36, which
        // stays as is, while radius 1 at w 20 gives 0.045, which is raised to 0.18.
        float clear = Math.clamp(radius / Math.max(clip.w, 1.0f) * 0.9f, 0.18f, 0.6f);

        // 尺寸变了就重建副本.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) {
                copy.destroyBuffers();
            }
            copy = new TextureTarget("murimcraft fx vignette", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
        }
        if (uniforms == null) {
            uniforms = new DynamicGpuDataStorageMapped("murimcraft vignette", Params.SIZE, 128, 4);
        }
        uniforms.endFrame();
        // The fourth component caps the effect at 0.6, even when the strength is higher.
        GpuBufferSlice ubo = uniforms.writeData(new Params(new Vector4f(u, v, clear, Math.min(s, 0.6f))));

        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // The pass renders into main, so it samples this snapshot instead of reading the texture
        // it is writing.
        enc.copyTextureToTexture(main.getColorTexture(), copy.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
        try (RenderPass pass = enc.createRenderPass(() -> "murimcraft fx vignette", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.VIGNETTE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("VignetteParams", ubo);
            pass.setUniform("InSampler", copy.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Draws three vertices and one instance with no vertex buffer bound.
            pass.draw(3, 1, 0, 0);
        }
    }
}
