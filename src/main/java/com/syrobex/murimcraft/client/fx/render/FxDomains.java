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
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.fx.ClientView;
import com.syrobex.murimcraft.fx.DomainState;
import com.syrobex.murimcraft.fx.EffectsQuality;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Open domains ({@link DomainState}) drawn as translucent bubbles. Each visible
 * domain copies the scene colour aside and draws one full-screen pass that
 * samples that copy and the depth buffer. Client state ramps in and out per
 * tick and is dropped once a closed domain has faded to zero.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxDomains {

    /** Ticks for the open ramp. */
    static final int ENTER_TICKS = 20;

    /** Ticks for the close ramp. */
    static final int EXIT_TICKS = 30;

    /** Ticks without an update after which a domain is treated as closed. */
    static final int STALE_TICKS = 100;

    /** Most domains drawn per frame. */
    static final int MAX_DRAWN = 3;

    /** Largest shell bulge relative to the radius. */
    static final float MAX_BULGE = 1.7109998F;

    /** Look of each domain style. */
    static final Map<DomainState.Style, Look> LOOKS = Map.ofEntries(
            /* BW          */ Map.entry(DomainState.Style.BW,
                    new Look(1, 1.00F, 0xF2EFEA, 0x1A1416, 0.035F, 0x0A0506, 0xE8141E, 0.25F, 0.90F, 0.60F, 1.30F, 1.6F)),
            /* BLOOD       */ Map.entry(DomainState.Style.BLOOD,
                    new Look(2, 1.00F, 0xB0102A, 0x3A0A0E, 0.050F, 0x2A0709, 0xE8141E, 0.35F, 0.90F, 0.30F, 1.30F, 1.7F)),
            /* ASURA       */ Map.entry(DomainState.Style.ASURA,
                    new Look(2, 0.45F, 0xB0102A, 0x3A0A0E, 0.025F, 0x5A1014, 0xE8141E, 0.35F, 0.70F, 0.20F, 1.20F, 1.4F)),
            /* MOUNT_HUA   */ Map.entry(DomainState.Style.MOUNT_HUA,
                    new Look(0, 0.35F, 0xFFC4D8, 0xFFE6EF, 0.030F, 0xFFF4F7, 0xFF8FB1, 0.30F, 0.55F, 0.00F, 0.90F, 0.8F)),
            /* FIRE        */ Map.entry(DomainState.Style.FIRE,
                    new Look(0, 0.40F, 0xFFA040, 0x5A2008, 0.035F, 0xFF8A20, 0xFFD070, 0.90F, 0.60F, 0.10F, 1.20F, 1.5F)),
            /* WATER       */ Map.entry(DomainState.Style.WATER,
                    new Look(0, 0.45F, 0x3A5A8C, 0x0E1A30, 0.045F, 0x16264A, 0xE8F4FF, 0.20F, 0.75F, 0.00F, 1.00F, 0.8F)),
            /* METAL       */ Map.entry(DomainState.Style.METAL,
                    new Look(0, 0.35F, 0xB8C8FF, 0x1C1840, 0.030F, 0x5AD8FF, 0xC9F6FF, 0.50F, 0.45F, 0.80F, 0.95F, 1.2F)),
            /* EARTH       */ Map.entry(DomainState.Style.EARTH,
                    new Look(0, 0.40F, 0xFFD27A, 0x4A3410, 0.030F, 0xFFC040, 0xFFF0B0, 0.15F, 0.50F, 0.00F, 0.75F, 0.5F)),
            /* GREEN_FOREST */ Map.entry(DomainState.Style.GREEN_FOREST,
                    new Look(0, 0.45F, 0x5E7A2E, 0x1A2412, 0.040F, 0x3E5C22, 0xD9D2B0, 0.25F, 0.50F, 0.00F, 0.85F, 0.6F)),
            /* EMEI        */ Map.entry(DomainState.Style.EMEI,
                    new Look(0, 0.35F, 0xFFE6B0, 0xFFF4DC, 0.030F, 0xF0CF78, 0xFFE9A8, 0.30F, 0.55F, 0.00F, 0.75F, 0.5F)),
            /* QINGCHENG   */ Map.entry(DomainState.Style.QINGCHENG,
                    new Look(0, 0.40F, 0x8FD0A8, 0xC4D8CC, 0.045F, 0x2F6B4A, 0xA8F0C4, 0.30F, 0.45F, 0.00F, 0.85F, 0.7F)),
            /* KUNLUN      */ Map.entry(DomainState.Style.KUNLUN,
                    new Look(0, 0.45F, 0xC4E2F4, 0xE4F0F8, 0.040F, 0x5E9CCC, 0xF4FBFF, 0.15F, 0.65F, 0.00F, 0.75F, 0.45F)),
            /* SPEAR_MASTER */ Map.entry(DomainState.Style.SPEAR_MASTER,
                    new Look(0, 0.50F, 0x24396B, 0x0B1226, 0.050F, 0x14213D, 0xF4F7FF, 0.35F, 0.85F, 0.00F, 0.90F, 0.9F)),
            /* POISON      */ Map.entry(DomainState.Style.POISON,
                    new Look(0, 0.55F, 0x3D8C4A, 0x1A1028, 0.065F, 0x4A2060, 0xC6F56A, 0.40F, 0.75F, 0.20F, 1.15F, 1.05F)));

    /** @param pace time scale of the body motion. */
    record Look(int grade, float mix, int tint, int fog, float fogDensity,
                int shell, int rim, float flow, float veins, float crackle,
                float wobble, float pace) {}

    private static final boolean HARNESS = System.getProperty("murimcraft.harness") != null;
    private static int logged;

    /** Render-side lifecycle of one domain; the ramps are computed here per tick. */
    private static final class Bubble {
        DomainState state;
        float radius;     // animated
        float strength;   // animated 0..1
        float prevRadius, prevStrength; // last tick — frames interpolate
        Vec3 centre;
        Vec3 prevCentre;
        long seen;        // last time an update arrived
        Bubble(DomainState s, long now) {
            state = s;
            seen = now;
            prevCentre = centre = s.centre();
        }
    }

    private static final Map<Integer, Bubble> bubbles = new HashMap<>();

    /** Body vec4s baked per domain per frame on the CPU:
     *    [0..3]  limb directions, w = amplitude
     *    [4..5]  tentacle directions, w = amplitude
     *    [6]     limb frequencies
     *    [7]     tentacle frequencies, breath, total displacement bound
     *    [8..9]  wave directions scaled by length, w = phase
     *    [10]    wave amplitudes */
    static final int BODY_VECS = 11;

    private FxDomains() {}

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        event.register(DomainState.TYPE, (s, context) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (HARNESS) Murimcraft.LOGGER.info(
                    "MURIM_DOMAIN state id={} style={} r={} open={} level={}",
                    s.id(), s.style(), s.radius(), s.open(), level != null);
            if (level == null) return;
            Bubble b = bubbles.get(s.id());
            // A new bubble is created only from an open state; a closed update for an unknown id
            // is ignored, so a late close cannot resurrect a domain that was already dropped.
            if (b == null && s.open()) {
                bubbles.put(s.id(), new Bubble(s, level.getGameTime()));
            } else if (b != null) {
                // Updating state and seen but not the animated radius or strength lets the tick
                // ramps carry the change smoothly.
                b.state = s;
                b.seen = level.getGameTime();
            }
        });
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level there is nothing to draw against, so all client state is discarded rather
        // than left ticking.
        if (level == null) { bubbles.clear(); return; }
        long now = level.getGameTime();
        bubbles.values().removeIf(b -> {
            b.prevRadius = b.radius;
            b.prevStrength = b.strength;
            b.prevCentre = b.centre;
            b.centre = b.state.centre();
            // Aged-out updates ramp to 0 like an explicit exit.
            boolean open = b.state.open() && now - b.seen < STALE_TICKS;
            // Grows from zero to full radius over ENTER_TICKS.
            b.radius = Math.min(b.state.radius(),
                    b.radius + b.state.radius() / (float) ENTER_TICKS);
            // Redundant with the clamp above; kept so a state radius that drops below the animated
            // radius snaps down within the same tick instead of lingering.
            if (b.radius > b.state.radius()) b.radius = b.state.radius();
            float target = open ? b.state.strength() : 0.0F;
            // Strength rises by 1/ENTER_TICKS per tick and falls by 1/EXIT_TICKS, so a full fade
            // in takes 20 ticks and a full fade out 30; the min and max stop it overshooting the
            // target.
            b.strength = target > b.strength
                    ? Math.min(target, b.strength + 1.0F / ENTER_TICKS)
                    : Math.max(target, b.strength - 1.0F / EXIT_TICKS);
            // A bubble is dropped only when it is closed or stale and both this tick's and last
            // tick's strength are zero, so the final interpolated frame still fades from the last
            // non-zero value.
            return !open && b.strength <= 0.0F && b.prevStrength <= 0.0F;
        });
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        bubbles.clear();
    }

    public static int count() { return bubbles.size(); }

    /** Snapshot of every bubble: id, state, centre, animated radius and whether
     *  it is still open. */
    static List<Seen> seen(long now) {
        List<Seen> out = new ArrayList<>(bubbles.size());
        bubbles.forEach((id, b) -> out.add(new Seen(id, b.state, b.centre,
                b.radius, b.state.open() && now - b.seen < STALE_TICKS)));
        return out;
    }

    /** Copy of the scene colour sampled by the domain pass. Sized to main,
     *  reallocated on resize. */
    private static @Nullable TextureTarget copy;

    /** Per-instance slices into the DomainParams dynamic mapped buffer. */
    private static @Nullable DynamicGpuDataStorageMapped<Params> uniforms;

    private record Params(Matrix4f invViewProj, Vector4f centre, Vector4f state,
                          Vector4f tint, Vector4f fog, Vector4f shell,
                          Vector4f rim, Vector4f look,
                          Vector4f[] body)
            implements DynamicGpuDataStorage.DynamicGpuData {
        /** Layout-derived size: one mat4, seven named vec4s and the body vec4s. */
        static final int SIZE;

        static {
            Std140SizeCalculator calc = new Std140SizeCalculator().putMat4f();
            // Seven named vec4s plus BODY_VECS must stay in step with write(); under std140 a mat4
            // and each vec4 take 16-byte aligned slots, so SIZE is 64 + 18·16 = 352 bytes.
            for (int i = 0; i < 7 + BODY_VECS; i++) calc.putVec4();
            SIZE = calc.get();
        }

        @Override
        public void write(ByteBuffer buffer) {
            var w = Std140Builder.intoBuffer(buffer)
                    .putMat4f(invViewProj).putVec4(centre).putVec4(state)
                    .putVec4(tint).putVec4(fog).putVec4(shell).putVec4(rim)
                    .putVec4(look);
            // The body array must hold exactly BODY_VECS entries or the written block will not
            // match SIZE.
            for (Vector4f v : body) w.putVec4(v);
        }
    }

    /**
     * Draws up to {@link #MAX_DRAWN} visible domains, nearest first, each
     * sampling a fresh copy of the scene colour.
     */
    static void draw(RenderTarget main, Vec3 cam, Matrix4fc viewProj,
                     float partial, float time) {
        if (bubbles.isEmpty() || main.getDepthTexture() == null) return;
        float scale = FxRenderer.shadeScale;
        // Nearest first (by shell surface).
        List<Bubble> near = new ArrayList<>(bubbles.values());
        // Sorted by distance to the centre minus radius, so a large domain whose surface is near
        // ranks before a small one whose centre is nearer; this is negative when the camera is
        // inside.
        near.sort(Comparator.comparingDouble(
                b -> b.state.centre().distanceTo(cam) - b.radius));

        // The copy must match main pixel for pixel because the full-screen pass samples both it
        // and the main depth at the same coordinates.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget("murimcraft domain scene",
                    main.width, main.height, GpuFormat.RGBA8_UNORM, null);
        }
        if (uniforms == null) {
            uniforms = new DynamicGpuDataStorageMapped<>("murimcraft domains",
                    Params.SIZE, 128, 4);
        }
        // Advances the mapped ring so slices written this frame do not overwrite ones the GPU may
        // still be reading.
        uniforms.endFrame();

        Matrix4f inv = new Matrix4f(viewProj).invert();

        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        int drawn = 0;
        if (HARNESS && logged++ % 200 == 0) Murimcraft.LOGGER.info(
                "MURIM_DOMAIN draw bubbles={} first r={} s={}",
                bubbles.size(), near.getFirst().radius, near.getFirst().strength);
        for (Bubble b : near) {
            // Interpolate the per-tick values so motion appears at render rate.
            float r = b.prevRadius + (b.radius - b.prevRadius) * partial;
            float s = (b.prevStrength + (b.strength - b.prevStrength) * partial)
                    * scale;
            // Bubbles that are too small or too faint are skipped before they count toward
            // MAX_DRAWN.
            if (r < 0.5F || s < 0.01F) continue; // nothing visible yet
            // The counter rises before the frustum test, so a culled domain still uses one of the
            // MAX_DRAWN slots; domains hidden by r or s do not.
            if (drawn++ >= MAX_DRAWN) break;
            // The cull sphere is 2.711 times the radius so the displaced shell stays inside it;
            // MAX_BULGE is 1.711, and the extra 1 covers the base radius.
            if (!ClientView.sphere(cam, b.centre, r * 2.711F))
                continue;
            Vec3 centre = b.prevCentre.lerp(b.centre, partial).subtract(cam);
            float fogScale = EffectsQuality.current().domainDetail().fogScale();
            Look look = LOOKS.get(b.state.style());
            // Per-instance seed so domains differ.
            float seed = (b.state.id() * 0.618F) % 1.0F;
            // The centre is already camera-relative here, so its length is the camera's distance
            // from the centre.
            boolean inside = centre.length() < r;
            // Dampen crackle when the player hides lightning flashes.
            float flashScale = Minecraft.getInstance().options
                    .hideLightningFlash().get() ? 0.30F : 1.0F;
            GpuBufferSlice ubo = uniforms.writeData(new Params(inv,
                    new Vector4f((float) centre.x, (float) centre.y,
                            (float) centre.z, r),
                    new Vector4f(s, time, look.grade(), inside ? 1 : 0),
                    rgb(look.tint(), look.mix() * (EffectsQuality.current()
                            .domainDetail().interiorPattern() ? 1.0F : 0.35F))
                    , rgb(look.fog(), look.fogDensity() * fogScale),
                    rgb(look.shell(),
                            EffectsQuality.current().domainDetail().interiorPattern() ? 1.0F : 0.0F),
                    rgb(look.rim(), b.radius / Math.max(1.0F, b.state.radius())),
                    new Vector4f(look.flow(), look.veins(),
                            look.crackle() * EffectsQuality.current().domainDetail().crackleScale() * flashScale,
                            seed),
                    body(look, seed, time)));
            // Snapshot the frame so the pass can sample it while writing main.
            enc.copyTextureToTexture(main.getColorTexture(), copy.getColorTexture(),
                    0, 0, 0, 0, 0, main.width, main.height);
            try (RenderPass pass = enc.createRenderPass(
                    () -> "murimcraft domain", main.getColorTextureView(),
                    Optional.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.DOMAIN));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DomainParams", ubo);
                pass.setUniform("InSampler", copy.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setUniform("DepthSampler", main.getDepthTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                // Three vertices with no vertex buffer make one full-screen triangle generated in
                // the shader.
                pass.draw(3, 1, 0, 0);
            }
        }
    }

    /**
     * Per-domain body motion, baked on the CPU per frame: four limbs, two
     * episodic tentacles, two waves and a breathing term, plus a running bound
     * on the total displacement. See {@link #BODY_VECS} for the layout.
     */
    static Vector4f[] body(Look look, float seed, float time) {
        float t = time * look.pace();
        float w = look.wobble();
        float s = seed * 61.0F + 3.0F;
        float b29max = 0.0F; // running displacement bound
        Vector4f[] v = new Vector4f[BODY_VECS];
        // Per-limb frequencies.
        float[] k = new float[6];
        // Four limbs, each with its own spin, elevation sweep and pulse.
        for (int i = 0; i < 4; i++) {
            // Continuous spin with random sign and speed.
            float spin = (hash(i, s + 2) > 0.5F ? 1.0F : -1.0F)
                    * (0.10F + 0.10F * hash(i, s + 1));
            float az = TAU * hash(i, s) + t * spin;
            float el = map(hash(i, s + 3), -0.20F, 0.95F)
                    + 0.40F * (float) Math.sin(t * (0.17F + 0.15F * hash(i, s + 4))
                            + TAU * hash(i, s + 5));
            float pulse = 0.5F + 0.5F * (float) Math.sin(
                    t * (0.3F + 0.3F * hash(i, s + 6)) + TAU * hash(i, s + 7));
            // Limb 3 has a negative amplitude, so it dents inward; the others shrink from 0.20 to
            // 0.13 times wobble, and the pulse keeps each one between 35% and 100% of that.
            float amp = w * (i == 3 ? -0.13F : 0.20F - 0.035F * i) * (0.35F + 0.65F * pulse);
            v[i] = polar(az, el, amp);
            k[i] = map(hash(i, s + 8), 2.5F, 5.5F);
        }
        // Two episodic tentacles: each cycle is either active or calm, with a
        // smooth rise and fall inside the cycle.
        for (int j = 0; j < 2; j++) {
            float fj = j + 10.0F;
            float x = t * 0.09F + hash(fj, s);
            float cyc = (float) Math.floor(x);
            float f = x - cyc;
            // Every whole cycle of x hashes to active or calm, so about 60% of cycles have a
            // tentacle; the envelope rises over 0.05–0.40 and falls over 0.55–0.95 of the cycle.
            float on = hash(cyc, fj + s) >= 0.4F ? 1.0F : 0.0F;
            float env = on * smooth(0.05F, 0.40F, f) * (1.0F - smooth(0.55F, 0.95F, f));
            v[4 + j] = polar(TAU * hash(cyc, fj + s + 1) + 0.5F * f,
                    map(hash(cyc, fj + s + 2), 0.10F, 1.20F), w * 0.30F * env);
            // Tentacles share a fixed frequency of 26, so their inward excursions add little to
            // the bound.
            k[4 + j] = 26.0F;
        }
        // Fold the limb and tentacle amplitudes into the bound; inward
        // excursions count half, divided by their frequency.
        for (int i = 0; i < 6; i++)
            b29max += Math.max(v[i].w, 0.0F)
                    + Math.max(-v[i].w, 0.0F) * 0.5F / k[i];
        // Two slowly roaming waves in opposite directions.
        float[] waveAmp = new float[] { w * 0.060F, w * 0.045F };
        for (int i = 0; i < 2; i++) {
            float fk = i + 20.0F;
            Vector4f d = polar(TAU * hash(fk, s) + t * 0.07F
                    * (i == 0 ? 1.0F : -1.0F),
                    map(hash(fk, s + 1), -0.6F, 0.6F), 0.0F);
            float len = map(hash(fk, s + 2), 2.2F, 3.4F);
            v[8 + i] = new Vector4f(d.x * len, d.y * len, d.z * len,
                    t * (0.45F + 0.30F * hash(fk, s + 3))); // wave phase
            // Waves add their full amplitude to the bound whichever way they displace.
            b29max += waveAmp[i];
        }
        float breath = w * 0.04F * (float) Math.sin(t * 0.5F + s);
        // The breath is a signed sine, so its magnitude goes into the bound.
        b29max += Math.abs(breath);
        v[6] = new Vector4f(k[0], k[1], k[2], k[3]);
        v[7] = new Vector4f(k[4], k[5], breath, b29max);
        v[10] = new Vector4f(waveAmp[0], waveAmp[1], 0.0F, 0.0F);
        return v;
    }

    /** Unit direction at (az, el) with the given {@code w}. */
    private static Vector4f polar(float az, float el, float w) {
        float c = (float) Math.cos(el);
        return new Vector4f(c * (float) Math.cos(az), (float) Math.sin(el),
                c * (float) Math.sin(az), w);
    }

    /** Deterministic hash → fract [0,1). */
    private static float hash(float x, float y) {
        // Fractional part of a scaled sine: cheap and repeatable for the same inputs, but only
        // roughly uniform.
        float h = (float) Math.sin(x * 127.1F + y * 311.7F) * 43758.5453F;
        return h - (float) Math.floor(h);
    }

    private static float map(float u, float lo, float hi) {
        return lo + (hi - lo) * u;
    }

    /** Smoothstep. */
    private static float smooth(float a, float b, float x) {
        // Expects a less than b; a equal to b divides by zero.
        float u = Math.clamp((x - a) / (b - a), 0.0F, 1.0F);
        return u * u * (3.0F - 2.0F * u);
    }

    private static final float TAU = (float) (Math.PI * 2);

    /** 0xRRGGBB to a vec4 of 0..1 channels with {@code w} as the fourth component. */
    private static Vector4f rgb(int c, float w) {
        // Bits above 0xFFFFFF are ignored by the masks.
        return new Vector4f((c >> 16 & 0xFF) / 255.0F, (c >> 8 & 0xFF) / 255.0F,
                (c & 0xFF) / 255.0F, w);
    }

    record Seen(int id, DomainState state, Vec3 centre, float radius, boolean open) {}
}
