/*
 * Darkens, flashes and closes in the finished frame while the heartbeat reads above zero. Each run
 * derives three strengths from the heartbeat and the feel options, and returns early when all
 * three are faint. Otherwise it copies the main colour target into a private copy and draws one
 * pass back onto main that samples that copy. The copy target and the uniform storage are created
 * lazily and kept between frames, and the copy is rebuilt whenever the main target's size changes.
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
import com.mojang.renderpearl.api.textures.FilterMode;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.feel.Heartbeat;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The heartbeat over the frame, in three readings: the picture darkens,
 * the world throbs once per beat, and with fear the edges close in.
 *
 * <p>Copies the frame into its own target and draws the effect back over it.
 */
final class FxHeartbeat implements FxComposite.Stage {

    private @Nullable DynamicGpuDataStorageMapped<Params> uniforms;

    @Override
    public int order() {
        return 20;
    }

    @Override
    public boolean active() {
        return Heartbeat.intensity() > 0f;
    }

    @Override
    public void run(FxComposite.Frame frame) {
        float desat = Heartbeat.darkness() * (float) FeelConfig.get(FeelConfig.TINT);
        // Flash scales the pulse by a factor from 0.3 to 0.8 that rises with intensity: at
        // intensity 0.5 the factor is 0.3 + 0.25 = 0.55, before the FLASH option is applied.
        float flash = Heartbeat.pulse(frame.partialTick())
                * (0.3f + 0.5f * Heartbeat.intensity()) * (float) FeelConfig.get(FeelConfig.FLASH);
        // The frame closes in with fear, scaled by the screen-effect option.
        float shroud = Heartbeat.fear()
                * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        // With nothing visible to draw, the copy and the pass are skipped; for example strengths
        // of 0.004, 0 and 0.003 all fall under the threshold.
        if (desat < 0.005f && flash < 0.005f && shroud < 0.005f) return;

        RenderTarget main = frame.main();
        // The copy is rebuilt on resize, freeing the old target first, so it always matches main
        // pixel for pixel.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget("murimcraft heartbeat", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
        }
        if (uniforms == null) uniforms = new DynamicGpuDataStorageMapped<>(
                "murimcraft heartbeat", Params.SIZE, 128, 4);
        uniforms.endFrame();

        // The component order is the shader's layout: darkness, flash, intensity, fear shroud.
        GpuBufferSlice ubo = uniforms.writeData(new Params(new Vector4f(
                desat, flash, Heartbeat.intensity(), shroud)));

        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // The pass draws into main's colour, so it reads the frame from this copy rather than from
        // the texture it writes.
        enc.copyTextureToTexture(main.getColorTexture(), copy.getColorTexture(),
                0, 0, 0, 0, 0, main.width, main.height);
        try (var pass = enc.createRenderPass(() -> "murimcraft heartbeat",
                main.getColorTextureView(), java.util.Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.HEARTBEAT));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("HeartParams", ubo);
            pass.setUniform("InSampler", copy.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0);
        }
    }

    private @Nullable TextureTarget copy;

    private record Params(Vector4f values) implements DynamicGpuDataStorage.DynamicGpuData {
        /**
         * One std140 vec4, sixteen bytes.
         */
        static final int SIZE = new Std140SizeCalculator().putVec4().get();

        @Override
        public void write(ByteBuffer buffer) {
            Std140Builder.intoBuffer(buffer).putVec4(values);
        }
    }
}
