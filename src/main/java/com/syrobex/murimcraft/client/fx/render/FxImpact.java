package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.syrobex.murimcraft.client.feel.ImpactFrames;
import com.syrobex.murimcraft.data.Feel;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The impact frame. The captured scene is redrawn as an ink-on-paper panel
 * around the hit point, optionally inverted or washed white, with a split
 * offset; where the stencil is available the subject's silhouette is drawn
 * in a second pass. Reduced feel keeps the frame and drops the split and the
 * silhouette.
 */
final class FxImpact implements FxComposite.Stage {

    /**
     * Split offset in pixels at a 720-pixel-high frame; scaled with the frame
     * height and the screen-effect option.
     */
    static final float SPLIT_PX = 5f;

    private @Nullable DynamicGpuDataStorageMapped<Params> uniforms;
    private static @Nullable TextureTarget copy;
    private static boolean captured;

    @Override
    public int order() {
        // Runs before the heartbeat stage, which has order 20, so the heartbeat tint lands on top
        // of the impact panel.
        return 10;
    }

    @Override
    public boolean active() {
        return ImpactFrames.current() != null;
    }

    /**
     * Copies the still-clean scene before later FX draw over it. Stages can't
     * pass data to each other, hence the statics.
     */
    static void capture(RenderTarget src) {
        // The flag is recomputed on every capture, so a capture made while no shot is current
        // disarms the next run.
        captured = ImpactFrames.current() != null;
        if (!captured) return;
        if (copy == null || copy.width != src.width || copy.height != src.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget("murimcraft impact scene", src.width, src.height,
                    GpuFormat.RGBA8_UNORM, null);
        }
        RenderSystem.getDevice().createCommandEncoder()
                .copyTextureToTexture(src.getColorTexture(), copy.getColorTexture(),
                        0, 0, 0, 0, 0, src.width, src.height);
    }

    @Override
    public void run(FxComposite.Frame frame) {
        ImpactFrames.Shot shot = ImpactFrames.current();
        boolean framed = captured;
        // Cleared before the early return, so a copy made for one frame is never drawn on a later
        // frame without a fresh capture.
        captured = false; // one capture, one frame — never stale
        // Returns without drawing when no shot is current, when capture did not run this frame, or
        // when no scene copy was ever made.
        if (shot == null || !framed || copy == null) return;
        RenderTarget main = frame.main();
        if (uniforms == null) uniforms = new DynamicGpuDataStorageMapped<>(
                "murimcraft impact", Params.SIZE, 128, 4);
        uniforms.endFrame();

        // The hit point projected into screen uv, relative to the camera.
        net.minecraft.client.Minecraft mc =
                net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 rel = shot.point()
                .subtract(mc.gameRenderer.mainCamera().position());
        Vector4f clip = frame.viewProj().transform(
                new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1f));
        // Behind the camera stays centred; off-screen points are clamped to
        // half a frame beyond the edges.
        float u = 0.5f, v = 0.5f;
        // A w of 0.001 or less means the point is on or behind the camera plane, where the
        // perspective divide would flip or blow up.
        if (clip.w > 0.001f) {
            // Clip to uv: x/w in [-1, 1] maps to [0, 1]; a point at x/w = 3 gives 2.0 and is
            // clamped to 1.5.
            u = Math.clamp(clip.x / clip.w * 0.5f + 0.5f, -0.5f, 1.5f);
            v = Math.clamp(clip.y / clip.w * 0.5f + 0.5f, -0.5f, 1.5f);
        }

        float crack = ImpactFrames.flash();
        // At a 1080-pixel-high frame and an effect scale of 1 this gives 5 * 1080 / 720 = 7.5
        // pixels.
        float split = SPLIT_PX * main.height / 720f
                * mc.options.screenEffectScale().get().floatValue();
        // Ink and paper are forced to full alpha with 0xFF000000 before conversion.
        GpuBufferSlice ubo = uniforms.writeData(new Params(
                FxStyleUniform.rgba(shot.ink() | 0xFF_000000),
                FxStyleUniform.rgba(shot.paper() | 0xFF_000000),
                new Vector4f(u, v, shot.polarity() + (frame.glowed() ? 2f : 0f),
                        shot.mode() == Feel.ImpactMode.SILHOUETTE_WHITE ? 1f : 0f),
                // Reduced feel drops the split and flags the flat read.
                new Vector4f(crack, shot.white() ? crack : 0f,
                        shot.reduced() ? 0f : split,
                        shot.reduced() ? 1f : 0f)));

        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // Both passes fall inside one timer span, so the reading covers the silhouette pass when
        // it runs.
        FxGpuTimer.begin("fx.impact");
        // The glow texture when this frame has one, else the scene copy.
        GpuTextureView blur = frame.glow() != null
                ? frame.glow() : copy.getColorTextureView();
        pass(enc, FxPipelines.IMPACT, main, ubo, false, blur);
        // The silhouette pass needs the stencil, and reduced feel skips it.
        if (!shot.reduced() && FxImpactMask.hasStencil(main))
            pass(enc, FxPipelines.IMPACT_SILHOUETTE, main, ubo, true, blur);
        FxGpuTimer.end("fx.impact");
    }

    private void pass(CommandEncoder enc, com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline,
                      RenderTarget main, GpuBufferSlice ubo, boolean silhouette, GpuTextureView blur) {
        // The silhouette pass binds no samplers; it draws against the main
        // depth attachment instead.
        try (var pass = silhouette
                ? enc.createRenderPass(() -> "murimcraft impact silhouette",
                        main.getColorTextureView(), java.util.Optional.empty(),
                        main.getDepthTextureView(), java.util.OptionalDouble.empty())
                : enc.createRenderPass(() -> "murimcraft impact",
                        main.getColorTextureView(), java.util.Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("ImpactParams", ubo);
            // The silhouette draw ends here; the samplers below are bound only for the panel pass.
            if (silhouette) {
                pass.draw(3, 1, 0, 0);
                return;
            }
            // Reads the static scene copy; run() only reaches this call after checking the copy is
            // not null.
            pass.setUniform("InSampler", copy.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setUniform("GlowSampler", blur,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Scene depth, read with NEAREST: depth is not a thing you filter.
            pass.setUniform("DepthSampler", main.getDepthTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.draw(3, 1, 0, 0);
        }
    }

    private record Params(
            Vector4f ink, Vector4f paper, Vector4f centre, Vector4f params
    ) implements DynamicGpuDataStorage.DynamicGpuData {
        /**
         * Four vec4s under std140, so 64 bytes, written in the same order as write().
         */
        static final int SIZE = new Std140SizeCalculator()
                .putVec4().putVec4().putVec4().putVec4().get();

        @Override
        public void write(ByteBuffer buffer) {
            // Field order must match the layout of the HeartParams-style ImpactParams block in the
            // shader.
            Std140Builder.intoBuffer(buffer).putVec4(ink).putVec4(paper).putVec4(centre).putVec4(params);
        }
    }
}
