package com.syrobex.murimcraft.client.cine;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.data.Cutscene;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Screen grade for cinematics. Each channel eases toward the value the current shot asks for
 * (time constant {@link #TAU}); when anything would change the picture, the finished frame is
 * copied out once and every effect is applied in a single full-screen pass back into it.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CineGrade {

    /** Smoothing time constant for every channel, in seconds. */
    static final float TAU = 0.15f;

    // One target and one smoothed value per channel.
    static final int DESAT = 0, VIGNETTE = 1, TINT = 2, LETTERBOX = 3;
    /**
     * Channels below DUCK colour the picture, and idle() depends on this order; DUCK and SHAKE
     * must stay last, before N.
     */
    static final int CHROMA = 4, SPEED = 5, INK = 6, DUCK = 7, SHAKE = 8, N = 9;

    private static final float[] target = new float[N];
    private static final float[] cur = new float[N];

    private static int tintColor = 0xFFFFFF, vignetteColor = 0x000000, inkColor = 0x120C06;
    /** The two channels that bypass the filter: they are recomputed every update. */
    private static float white, polarity;

    private static long lastNanos;

    private record Uniform(Vector4f a, Vector4f b, Vector4f tint, Vector4f vignette, Vector4f ink)
            implements DynamicGpuDataStorage.DynamicGpuData {

        static final int SIZE = new Std140SizeCalculator().putVec4().putVec4().putVec4().putVec4().putVec4().get();

        @Override
        public void write(ByteBuffer buffer) {
            Std140Builder.intoBuffer(buffer).putVec4(a).putVec4(b).putVec4(tint).putVec4(vignette).putVec4(ink);
        }
    }

    private static final RenderPipeline PIPELINE = RenderPipeline.builder(
                    RenderPipelines.POST_PROCESSING_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("murimcraft", "pipeline/cine_grade"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("murimcraft", "post/cine_grade"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
            .withBindGroupLayout(BindGroupLayout.builder().withUniform("CineGrade", UniformType.UNIFORM_BUFFER).build())
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(Optional.empty())
            .build();

    private static @Nullable DynamicGpuDataStorageMapped<Uniform> uniforms;
    private static @Nullable TextureTarget scene;

    private CineGrade() {}

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(PIPELINE);
    }

    /** Current smoothed sound-duck level. */
    static float duck() { return cur[DUCK]; }

    /** Current smoothed shake strength. */
    static float shake() { return cur[SHAKE]; }

    /** Clears every channel at once, without easing. */
    static void reset() {
        Arrays.fill(cur, 0);
        Arrays.fill(target, 0);
        polarity = 0;
        white = 0;
    }

    static void update(Cutscene.@Nullable Shot shot, float t) {
        // Targets are rebuilt from scratch each update, so a channel no longer named by the shot
        // eases back to 0.
        Arrays.fill(target, 0f);
        polarity = 0f;
        white = 0f;
        if (shot != null) {
            // u is progress through the shot, 0 to 1. The span is held to at least 1 so a
            // zero-length shot cannot divide by zero.
            float u = (t - shot.from()) / Math.max(1f, shot.to() - shot.from());
            float flash = FeelConfig.SPEC.isLoaded() ? FeelConfig.FLASH.get().floatValue() : 1f;
            // Chromatic aberration and speed lines follow the vanilla distortion setting.
            float distortion = Minecraft.getInstance().options.screenEffectScale().get().floatValue();
            for (Cutscene.Effect e : shot.effects()) {
                float v = e.value();
                switch (e.type()) {
                    case DESATURATE   -> target[DESAT] = v;
                    // Colour channels are set outright, not eased; only their weight fades.
                    case VIGNETTE     -> { target[VIGNETTE] = v; vignetteColor = e.color().orElse(0x000000); }
                    case SKY_TINT     -> { target[TINT] = v; tintColor = e.color().orElse(0xFFFFFF); }
                    case LETTERBOX    -> target[LETTERBOX] = CineConfig.get(CineConfig.LETTERBOX) ? Math.min(v, 1f) : 0f;
                    case CHROMATIC    -> target[CHROMA] = v * distortion;
                    case SPEED_LINES  -> target[SPEED] = v * distortion;
                    case INK_OVERLAY  -> { target[INK] = v; inkColor = e.color().orElse(0x120C06); }
                    case SOUND_DUCK   -> target[DUCK] = Math.min(v, 1f);
                    case SHAKE        -> target[SHAKE] = v;
                    // White-out fades quadratically over the shot. For example, with v = 1 and u =
                    // 0.5 it gives 0.25, times the flash setting.
                    case WHITE_OUT    -> white = Math.min(v, 1f) * (1 - u) * (1 - u) * flash;
                    case IMPACT_FRAME -> polarity = impact(v, u, flash);
                }
            }
        }

        // One filter for every channel, stepped by real frame time.
        long now = System.nanoTime();
        // The first update gets dt 0, so nothing moves; a long stall is capped at 0.25 s, so one
        // frame never jumps much more than 80% of the way.
        float dt = lastNanos == 0 ? 0 : Math.min(0.25f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        float k = 1f - (float) Math.exp(-dt / TAU);
        for (int i = 0; i < N; i++) {
            cur[i] += (target[i] - cur[i]) * k;
            // Exponential easing never reaches 0 exactly, so values are snapped to 0; otherwise
            // idle() would never let the pass skip.
            if (Math.abs(cur[i]) < 1e-3f && target[i] == 0f) cur[i] = 0f; // let "off" actually be off
        }
    }

    /**
     * Impact-frame polarity for this point of the shot: flips between 1 and -1 {@code flips} times
     * over the shot, held at 0.5 when impact frames are reduced or the vanilla lightning flash is
     * hidden, and 0 when impact frames are off or flashes are disabled.
     */
    private static float impact(float flips, float u, float flash) {
        FeelConfig.ImpactFrames mode = FeelConfig.SPEC.isLoaded()
                ? FeelConfig.IMPACT_FRAMES.get() : FeelConfig.ImpactFrames.FULL;
        if (mode == FeelConfig.ImpactFrames.OFF || flash <= 0f) return 0f;
        boolean reduced = mode == FeelConfig.ImpactFrames.REDUCED
                || Minecraft.getInstance().options.hideLightningFlash().get();
        if (reduced) return 0.5f; // held, never blinking
        // Polarity flips with each 1/flips of the shot. For example, with flips 4 at u = 0.3 it
        // gives segment 1, which is odd, so -1.
        return (((int) (u * Math.max(1f, flips))) & 1) == 0 ? 1f : -1f;
    }

    /** True when no channel would change the picture. */
    private static boolean idle() {
        if (white != 0f || polarity != 0f) return false;
        for (int i = 0; i < DUCK; i++) if (cur[i] != 0f) return false;
        return true; // DUCK and SHAKE do not colour the picture
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) // run last: grade the finished frame
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (idle()) return;
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The copy target is rebuilt whenever the window size changes, so the copy and the
        // sampling line up pixel for pixel.
        if (scene == null || scene.width != main.width || scene.height != main.height) {
            if (scene != null) scene.destroyBuffers();
            scene = new TextureTarget("murimcraft cine scene", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
        }
        // Copy the frame out so the grade can sample it while drawing back into the main target.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                main.getColorTexture(), scene.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);

        // The uniform storage is created on first use, and endFrame runs before each write so its
        // slots rotate across frames.
        if (uniforms == null) uniforms = new DynamicGpuDataStorageMapped<>("murimcraft cine grade", Uniform.SIZE, 128, 4);
        uniforms.endFrame();
        GpuBufferSlice slice = uniforms.writeData(new Uniform(
                new Vector4f(cur[DESAT], white, polarity, cur[VIGNETTE]),
                new Vector4f(cur[LETTERBOX], cur[CHROMA], cur[SPEED], cur[INK]),
                rgb(tintColor, cur[TINT]),
                rgb(vignetteColor, 0f),
                rgb(inkColor, Director.time())));

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "murimcraft cine grade", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("CineGrade", slice);
            pass.setUniform("InSampler", scene.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Three vertices with no buffer: the screenquad shader builds a triangle that covers
            // the whole screen.
            pass.draw(3, 1, 0, 0);
        }
    }

    private static Vector4f rgb(int color, float w) {
        // This unpacks 0xRRGGBB into 0–1 channels and ignores any alpha byte. For example,
        // 0x120C06 gives 18/255, 12/255 and 6/255.
        return new Vector4f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f, w);
    }
}
