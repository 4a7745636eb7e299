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
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tribulation;
import com.syrobex.murimcraft.fx.EffectsQuality;
import com.syrobex.murimcraft.net.TribulationSky;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The tribulation sky.
 *
 * <p>Running tribulations arrive as {@link TribulationSky} packets carrying the start tick, the
 * strike count, the event and the centre. The strike timeline is replayed locally from that
 * clock, so sounds, particles and bolts follow the server's countdown without extra packets.</p>
 *
 * <p>The cloud body is a fullscreen ray-march into a half-resolution target, then composited
 * over a copy of the scene colour into the main target.</p>
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxTribulation {
    private FxTribulation() {}

    /** Never render more than this many columns per frame. */
    static final int MAX_DRAWN = 2;
    /** A column whose packets stop for this long is treated as ended. */
    static final int STALE_TICKS = 200;
    /**
     * Ticks per strike cycle. The whole timeline is derived from {@code start} + {@code strikes}.
     */
    static final int GATHER = 40;
    /** End-state timers: the break after success, the collapse after failure. */
    static final int CLEAR_TICKS = 120;
    static final int COLLAPSE_TICKS = 90;
    /** Bolt lives this long (~0.7 s). */
    static final int BOLT_TICKS = 14;
    static final double AMBIENCE_RANGE = 72.0;
    static final float FLASH_PEAK = 0.34f;

    /**
     * Keyed by the tribulation's entity id, so there is at most one sky per entity. A packet with
     * a new start replaces the old one.
     */
    private static final Map<Integer, Sky> skies = new HashMap<>();
    private static @Nullable TextureTarget copy;
    /** Half-width, half-height target for the cloud march. */
    private static @Nullable TextureTarget cloud;
    private static @Nullable DynamicGpuDataStorageMapped<Params> uniforms;
    private static final net.minecraft.util.RandomSource RANDOM = net.minecraft.util.RandomSource.create();
    /**
     * Level identity from the previous tick, used to detect a level swap.
     */
    private static net.minecraft.client.multiplayer.@Nullable ClientLevel lastLevel;

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        event.register(TribulationSky.TYPE, (payload, context) -> receive(payload));
    }

    /** One running sky, as the client knows it. */
    static final class Sky {
        TribulationSky state;
        Tribulation type;
        long lastPacket;
        int endAge = -1;
        boolean success;
        /** Centre follows the entity while the tribulation runs. */
        Vec3 centre;
        Vec3 prevCentre;
        /**
         * Seed of the last bolt whose sound has played. The int cast of the long seed only needs
         * to differ between successive bolts.
         */
        int strikeHeard = -1;

        Sky(TribulationSky s, Tribulation type, long now) {
            this.state = s;
            this.type = type;
            this.lastPacket = now;
            this.centre = this.prevCentre = new Vec3(s.centre().x(), s.centre().y(), s.centre().z());
        }
    }

    /**
     * Handles one TribulationSky packet. It creates a sky on the first packet of a new start and
     * refreshes the state, type and last-packet time on every packet. The end is latched only
     * once.
     */
    static void receive(TribulationSky s) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        var type = level.registryAccess()
                .lookupOrThrow(MurimRegistries.TRIBULATION).getOptional(s.tribulation());
        if (HARNESS) {
            Murimcraft.LOGGER.info("MURIM_TRIBULATION {} type={} k={} known={}",
                    s.event(), s.tribulation(), s.index(), type.isPresent());
        }
        if (type.isEmpty()) {
            // Unknown tribulation type: nothing to draw.
            return;
        }
        // Game time is recorded so onTick can spot a stream of packets going silent.
        long now = level.getGameTime();
        Sky sky = skies.get(s.entity());
        // A different `start` is a different tribulation — reset the timeline.
        if (sky == null || sky.state.start() != s.start()) {
            // An end event for a sky the client never saw would start its end animation with no
            // body, so it is dropped.
            if (s.event().ended()) return; // nothing running to end
            sky = new Sky(s, type.get(), now);
            skies.put(s.entity(), sky);
        }
        sky.state = s;
        sky.type = type.get();
        sky.lastPacket = now;
        // endAge is an age since start, not a game time. It is set once, so later duplicate end
        // packets do not restart the clear or collapse animation.
        if (s.event().ended() && sky.endAge < 0) {
            sky.endAge = (int) (now - s.start());
            sky.success = s.event() == TribulationSky.Event.SUCCESS;
            // Success plays the clear sound; failure stays silent.
            if (sky.success) {
                // A final copy is made for the lambda, because sky is reassigned above.
                Sky done = sky;
                done.type.ambience().clear().ifPresent(id -> sound(level, done, id, 6f, 0.9f));
            }
        }
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A level swap does not fire the logout event — treat the new level as a new world, or a
        // tribulation from the last one keeps ticking against an entity id that now means someone
        // else.
        if (level != lastLevel) skies.clear();
        lastLevel = level;
        if (level == null) return;
        long now = level.getGameTime();
        // One pass that retires finished skies, times out silent ones, moves centres and plays
        // ambience.
        skies.entrySet().removeIf(e -> {
            Sky s = e.getValue();
            int age = (int) (now - s.state.start());
            // The end animation runs past total; then the column retires.
            if (s.endAge >= 0 && age > s.endAge + (s.success ? CLEAR_TICKS + 20 : COLLAPSE_TICKS + 30)) {
                return true;
            }
            // No packets for too long → assume it ended and stop.
            if (s.endAge < 0 && now - s.lastPacket > STALE_TICKS) {
                // A timed-out sky is treated as a failure, so it collapses instead of clearing.
                s.endAge = age;
                s.success = false;
            }
            // The previous centre is saved before moving, so draw() can lerp between ticks by the
            // partial tick.
            s.prevCentre = s.centre;
            var victim = level.getEntity(e.getKey());
            // Once the tribulation has ended the centre is frozen. If the entity is gone, it stays
            // at its last position.
            if (victim != null && s.endAge < 0) s.centre = victim.position();
            ambience(mc, level, s, age);
            return false;
        });
    }

    @SubscribeEvent
    static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        skies.clear();
    }

    public static int count() { return skies.size(); }

    // Ambience — derived from the tribulation's own clock, reproducible from (start, strikes).

    private static void ambience(Minecraft mc, ClientLevel level, Sky s, int age) {
        // The tick-rate age is an integer here. The render path passes a fractional age to the
        // same function.
        Phase ph = phase(s.state.strikes(), s.endAge, s.success, age, s.state.start());
        Tribulation.Ambience amb = s.type.ambience();
        Vec3 c = s.centre;
        var cam = mc.gameRenderer.mainCamera().position();
        // Only horizontal distance is used, so standing far below or above the column still counts
        // as in range.
        double dist = Math.sqrt((cam.x - c.x) * (cam.x - c.x) + (cam.z - c.z) * (cam.z - c.z));

        // A bolt lands this tick — heard once per bolt seed.
        if (ph.boltAge() >= 0 && ph.boltAge() < 1 && s.strikeHeard != (int) ph.boltSeed()) {
            s.strikeHeard = (int) ph.boltSeed();
            amb.strike().ifPresent(strikeId ->
                    sound(level, s, strikeId, 8f, 0.7f + RANDOM.nextFloat() * 0.2f));
            if (dist < AMBIENCE_RANGE) {
                burst(level, s, amb, ph.bolts() > 1 ? 60 : 30);
            }
        }
        // Ambient sound every 70 ticks while running.
        if (s.endAge < 0 && age % 70 == 5) {
            amb.ambient().ifPresent(ambientId ->
                    sound(level, s, ambientId, 5f, 0.55f + RANDOM.nextFloat() * 0.15f));
        }
        // Sounds above are not limited by range. Particles below are skipped when the camera is
        // far away or the column is nearly invisible.
        if (dist > AMBIENCE_RANGE || ph.presence() < 0.05f) return;

        float q = switch (com.syrobex.murimcraft.fx.EffectsQuality.current()) {
            case LOW -> 0.3f;
            case MEDIUM -> 0.6f;
            case HIGH -> 1f;
        };
        // The counts round to 0 when n is small. For example, 5 * 0.09 rounds to 0 fall particles.
        float n = q * ph.presence(); // counts scale with presence

        // Particles falling from the cloud base.
        for (var id : amb.fall()) {
            // Ids that do not resolve to a simple particle type, such as ones needing options, are
            // skipped.
            if (BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType p) {
                for (int i = 0; i < Math.round(5 * n); i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = 2 + RANDOM.nextDouble() * 26;
                    level.addParticle(p, c.x + Math.cos(a) * r, c.y + 14 + RANDOM.nextDouble() * 14,
                            c.z + Math.sin(a) * r, 0, -0.25 - RANDOM.nextDouble() * 0.3, 0);
                }
            }
        }
        for (var id : amb.wind()) {
            if (BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType p) {
                for (int i = 0; i < Math.round(4 * n); i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = 3 + RANDOM.nextDouble() * 12;
                    double y = RANDOM.nextDouble() * 7;
                    // Tangential, rising with the anvil — the column reads as spinning.
                    double tx = -Math.sin(a), tz = Math.cos(a);
                    double speed = 0.35 + 0.4 * ph.activity();
                    level.addParticle(p, c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r,
                            tx * speed - Math.cos(a) * 0.06, 0.04 + 0.05 * ph.activity(),
                            tz * speed - Math.sin(a) * 0.06);
                }
            }
        }
        // Ground debris while the strikes charge, not only on a bolt.
        if (amb.debris() && ph.gather() > 0.5f && RANDOM.nextFloat() < 0.35f + 0.6f * ph.activity()) {
            // Activity raises both the chance and the count. At activity 1 the chance is 0.95 and
            // the count is 6n.
            debris(level, s, Math.round(2 * n * (1 + ph.activity() * 2)));
        }
    }

    /** Strike impact: ground debris plus a splash of fall particles from the centre. */
    private static void burst(ClientLevel level, Sky s, Tribulation.Ambience amb, int count) {
        Vec3 c = s.centre;
        // Half of count goes to debris and half to each fall particle type.
        debris(level, s, count / 2);
        for (var id : amb.fall()) {
            if (BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof SimpleParticleType p) {
                for (int i = 0; i < count / 2; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double v = 0.3 + RANDOM.nextDouble() * 0.6;
                    level.addParticle(p, c.x, c.y + 0.5, c.z,
                            Math.cos(a) * v, 0.2 + RANDOM.nextDouble() * 0.4, Math.sin(a) * v);
                }
            }
        }
    }

    /**
     * Block particles kicked up from the ground surface in a ring around the centre, using
     * whatever the ground is made of.
     */
    private static void debris(ClientLevel level, Sky s, int count) {
        Vec3 c = s.centre;
        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = 1.5 + RANDOM.nextDouble() * 9;
            int x = Mth.floor(c.x + Math.cos(a) * r);
            int z = Mth.floor(c.z + Math.sin(a) * r);
            // The heightmap gives the first free y, so subtracting 1 gives the top solid block.
            int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            if (Math.abs(top - c.y) > 6) continue; // not *this* ground
            var block = level.getBlockState(new net.minecraft.core.BlockPos(x, top, z));
            if (block.isAir()) continue;
            double tx = -Math.sin(a), tz = Math.cos(a);
            level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                            ParticleTypes.BLOCK, block),
                    x + 0.5, top + 1.1, z + 0.5,
                    tx * 0.3, 0.45 + RANDOM.nextDouble() * 0.5, tz * 0.3);
        }
    }

    private static void sound(ClientLevel level, Sky s, Identifier id, float volume, float pitch) {
        var event = BuiltInRegistries.SOUND_EVENT.getValue(id);
        if (event != null) {
            // The sound comes from 20 blocks above the centre, up at the cloud.
            level.playLocalSound(s.centre.x, s.centre.y + 20, s.centre.z, event,
                    SoundSource.WEATHER, volume, pitch, false);
        }
    }

    // ─── Rendering ────────────────────────────────────────────────────────

    /** Set when running under the test harness; enables diagnostic logging. */
    private static final boolean HARNESS = System.getProperty("murimcraft.harness") != null;

    static void draw(RenderTarget main, Vec3 cam, org.joml.Matrix4fc viewProj,
                     float partial, long gameTime) {
        // The composite needs the depth texture, so without it nothing is drawn this frame.
        if (skies.isEmpty() || main.getDepthTexture() == null) return;
        long t0 = System.nanoTime();
        FxGpuTimer.begin("fx.tribulation");
        // Nearest first, capped at MAX_DRAWN.
        java.util.List<Sky> near = new java.util.ArrayList<>(skies.values());
        // Sorting by full 3D distance decides which MAX_DRAWN skies get rendered.
        near.sort(java.util.Comparator.comparingDouble(s -> s.centre.distanceTo(cam)));

        // Scene snapshot sampled by the composite.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget("murimcraft tribulation scene",
                    main.width, main.height, GpuFormat.RGBA8_UNORM, null);
        }
        // The size is half-res rounded up, and at least 1. A width of 1919 gives 960.
        int cw = Math.max(1, (main.width + 1) / 2), ch = Math.max(1, (main.height + 1) / 2);
        if (cloud == null || cloud.width != cw || cloud.height != ch) {
            if (cloud != null) cloud.destroyBuffers();
            cloud = new TextureTarget("murimcraft tribulation cloud", cw, ch, GpuFormat.RGBA8_UNORM, null);
        }
        if (uniforms == null) {
            // Room for MAX_DRAWN Params blocks per frame, aligned to 128 bytes.
            uniforms = new DynamicGpuDataStorageMapped<>("murimcraft tribulations", Params.SIZE, 128, MAX_DRAWN);
        }
        // Advances the ring buffer so this frame's writes do not overwrite slices still in use.
        uniforms.endFrame();
        // The inverted view-projection lets the shaders rebuild world rays from screen position.
        org.joml.Matrix4f inv = new org.joml.Matrix4f(viewProj).invert();
        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // Honours the vanilla setting that hides lightning flashes by cutting the flash to 30%.
        float flashScale = Minecraft.getInstance().options.hideLightningFlash().get() ? 0.30f : 1f;
        EffectsQuality quality = EffectsQuality.current();
        int steps = switch (quality) { case LOW -> 16; case MEDIUM -> 22; case HIGH -> 30; };
        int octaves = quality == EffectsQuality.LOW ? 2 : 3;
        int funnelSteps = switch (quality) { case LOW -> 12; case MEDIUM -> 18; case HIGH -> 24; };

        int drawn = 0;
        for (Sky s : near) {
            // Skies that are skipped as invisible below do not count toward the cap.
            if (drawn >= MAX_DRAWN) break;
            // Render-tick age, interpolated with the partial tick.
            float age = (gameTime - s.state.start()) + partial;
            Phase ph = phase(s.state.strikes(), s.endAge, s.success, age, s.state.start());
            // A sky that is clearing is still drawn at zero presence, so the break in the clouds
            // can show.
            if (ph.presence() < 0.002f && ph.clear() <= 0) continue;

            Tribulation.Sky look = s.type.sky();
            // The centre is made relative to the camera to keep the floats small in the shader.
            Vec3 c = s.prevCentre.lerp(s.centre, partial).subtract(cam);
            // Underside weight from *horizontal* distance — dark overhead only under the cloud.
            double horiz = Math.sqrt(c.x * c.x + c.z * c.z);
            // The weight is 1 inside 0.75 × radius and fades to 0 by 1.6 × radius.
            float underShare = 1f - smoothRange((float) horiz, look.radius() * 0.75f, look.radius() * 1.6f);
            // Spin and drift run off the game clock plus the partial tick.
            float seconds = age / 20f;
            // Only 12 vectors are filled, but Params.VECS is 13. write() emits only these 12, and
            // SIZE reserves one more slot.
            Vector4f[] v = new Vector4f[12];
            v[0] = new Vector4f((float) c.x, (float) c.y, (float) c.z, look.radius());
            v[1] = new Vector4f(look.base(), look.thickness(), seconds * look.swirl() * (0.6f + 0.4f * ph.gather()), look.arms());
            v[2] = new Vector4f(look.eye(), look.turbulence(), seconds, look.style().ordinal());
            v[3] = rgb(look.cloud(), look.darken());
            v[4] = rgb(look.lit(), ph.activity());
            v[5] = rgb(look.glow(), ph.glow());
            v[6] = rgb(look.bolt(), look.boltWidth());
            v[7] = rgb(look.tint(), ph.presence());
            v[8] = new Vector4f(ph.gather(), ph.flash(), ph.clear(), ph.collapse());
            // Taking the seed modulo 9973 keeps it small enough to survive float precision.
            v[9] = new Vector4f(ph.boltAge(), (ph.boltSeed() % 9973L), look.branches(), ph.bolts());
            // The start tick modulo 997, times 0.137, gives each column a stable per-column
            // offset.
            v[10] = new Vector4f(flashScale, steps, underShare, (s.state.start() % 997L) * 0.137f);
            v[11] = new Vector4f(1f, octaves, funnelSteps, 0f);
            GpuBufferSlice ubo = uniforms.writeData(new Params(inv, v));

            // Cloud march at quarter resolution.
            FxGpuTimer.begin("fx.trib.cloud");
            try (RenderPass pass = enc.createRenderPass(
                    () -> "murimcraft tribulation cloud", cloud.getColorTextureView(), java.util.Optional.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.TRIBULATION_CLOUD));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("TribParams", ubo);
                pass.setUniform("DepthSampler", main.getDepthTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                // Three vertices with no vertex buffer form the usual single fullscreen triangle.
                pass.draw(3, 1, 0, 0);
            }
            FxGpuTimer.end("fx.trib.cloud");

            // Full-resolution composite over a fresh scene copy.
            enc.copyTextureToTexture(main.getColorTexture(), copy.getColorTexture(),
                    0, 0, 0, 0, 0, main.width, main.height);
            try (RenderPass pass = enc.createRenderPass(
                    () -> "murimcraft tribulation", main.getColorTextureView(), java.util.Optional.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.TRIBULATION));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("TribParams", ubo);
                pass.setUniform("InSampler", copy.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setUniform("DepthSampler", main.getDepthTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.setUniform("CloudSampler", cloud.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.draw(3, 1, 0, 0);
            }
            drawn++;
        }

        FxGpuTimer.end("fx.tribulation");
        FxGpuTimer.cpu("fx.tribulation", System.nanoTime() - t0);
    }

    /**
     * Unlike FxStyleUniform.rgba, the alpha byte is ignored and w fills the fourth slot.
     */
    private static Vector4f rgb(int c, float w) {
        return new Vector4f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, w);
    }

    /** Inverse view-projection plus the per-column vec4 parameters, as a std140 block. */
    private record Params(org.joml.Matrix4f invViewProj, org.joml.Vector4f[] v)
            implements DynamicGpuDataStorage.DynamicGpuData {
        static final int VECS = 13;
        /**
         * The size is the mat4 plus VECS vec4s, so the stride covers a 13th vector.
         */
        static final int SIZE;
        static {
            var c = new Std140SizeCalculator().putMat4f();
            for (int i = 0; i < VECS; i++) c.putVec4();
            SIZE = c.get();
        }
        @Override public void write(ByteBuffer buffer) {
            var b = Std140Builder.intoBuffer(buffer).putMat4f(invViewProj);
            for (var x : v) b.putVec4(x);
        }
    }

    /** The whole of the anvil at one instant — gathering, flashing, clearing. */
    record Phase(float gather, float activity, float glow, float flash,
                 float clear, float collapse, float boltAge, int bolts,
                 float presence, long boltSeed) {}

    /** The strike timeline, derived from the start tick and strike count. */
    static Phase phase(int strikes, int endAge, boolean success, float age, long start) {
        // Strike k charges for 30 ticks of its 40-tick slot, then its bolt fires at phase 30. The
        // last bolt lives past trib, which is why the window runs to trib + 30.
        int trib = strikes * GATHER;
        boolean running = endAge < 0 || age < endAge;
        float gather = smooth(age / (float) GATHER);
        float activity = 0.12f, glow = 0.3f;
        float boltAge = -1;
        int bolts = 1;
        long seed = start;
        if (running && age < trib + 30) {
            // The clamp keeps the tail past trib on the final, climactic strike.
            int k = Math.min(strikes - 1, (int) (age / GATHER));
            float ph = age - k * (float) GATHER;
            float tele = ph < 30 ? ph / 30f : 0;
            boolean climax = k == strikes - 1;
            activity = 0.15f + 0.85f * tele * tele * (climax ? 1.0f : 0.85f);
            glow = 0.35f + 0.65f * tele;
            if (ph >= 30) {
                boltAge = ph - 30;
                bolts = climax ? 3 : 1;
                // Each bolt gets its own seed, so branches and sound dedupe differ per strike.
                seed = start * 31 + k;
            } else if (k > 0 && ph + GATHER - 30 < BOLT_TICKS) {
                boltAge = ph + GATHER - 30;
                bolts = 1;
                seed = start * 31 + (k - 1);
            }
        } else if (running) {
            activity = 0.25f;
            glow = 0.45f;
        }
        float flash = 0;
        if (boltAge >= 0 && boltAge < BOLT_TICKS) {
            // The flash holds full brightness for 0.34 ticks, then decays with a 2.5-tick time
            // constant. Triple bolts are 30% brighter.
            flash = (boltAge < FLASH_PEAK ? 1f : 0.35f * (float) Math.exp(-(boltAge - FLASH_PEAK) / 2.5)) * (bolts > 1 ? 1.3f : 1f);
        }
        float clear = !running && success ? Math.min(1f, (age - endAge) / (float) CLEAR_TICKS) : 0;
        float collapse = !running && !success ? smooth((age - endAge) / (float) COLLAPSE_TICKS) : 0;
        if (clear > 0) glow = 1f;
        // Clear hides the cloud only after 55% of CLEAR_TICKS, leaving time to show the break.
        float presence = gather * (1 - collapse) * (1 - smoothRange(clear, 0.55f, 1f));
        return new Phase(gather, activity, glow, flash, clear, collapse, boltAge, bolts, presence, seed);
    }

    /**
     * Smoothstep on x clamped to 0..1.
     */
    private static float smooth(float x) { x = Mth.clamp(x, 0, 1); return x * x * (3 - 2 * x); }
    /**
     * a must differ from b, or the division is by zero.
     */
    private static float smoothRange(float x, float a, float b) { return smooth((x - a) / (b - a)); }
}
