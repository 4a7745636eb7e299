package com.syrobex.murimcraft.client.forge;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.syrobex.murimcraft.client.fx.render.ImmediateUpload;
import com.syrobex.murimcraft.forge.divine.NightSky;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** A client-side column of light rising from a forge anvil, drawn as camera-facing strips with an
 *  additive pipeline. Its look follows the state carried by NightSky broadcasts; each tick it also
 *  spawns ambient particles around nearby pillars. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ForgePillar {

    /** Maximum column height above the anvil. */
    static final float HEIGHT = 220.0f;
    /** Ticks for the column to rise to full height. */
    static final float RISE_TICKS = 50.0f;
    /** Ticks a pillar lives after entering state 3. */
    static final float BORN_TICKS = 600.0f;
    /** Ticks a pillar lives after entering state 4. */
    static final float FAIL_TICKS = 70.0f;
    static final int SEGMENTS = 48;
    /** Ticks of silence before a pillar's stream is considered dark. */
    static final int STALE = 160;

    /**
     * There is one pillar per anvil position. A later packet for the same anvil updates that entry
     * instead of adding a second one.
     */
    private static final Map<BlockPos, Pillar> PILLARS = new HashMap<>();
    private static @Nullable RenderPipeline pipeline;
    private static @Nullable ClientLevel lastLevel;
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * This single buffer is reused every frame. Each pillar adds at most 3 * SEGMENTS + 1 = 145
     * quads, which is 580 vertices.
     */
    private static final ByteBufferBuilder BYTES = new ByteBufferBuilder(64 * 1024);

    private ForgePillar() {}

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Payloads are handled off the main thread, so the work is handed to the client thread.
        // PILLARS is a plain HashMap and is only ever touched there.
        event.register(NightSky.TYPE,
                (sky, ctx) -> Minecraft.getInstance().execute(() -> receive(sky)));
    }

    static void receive(NightSky sky) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        Pillar pillar = PILLARS.get(sky.anvil());
        if (pillar == null) {
            if (sky.state() == 4) {
                return; // a pillar first heard of while failing is never created
            }
            // firstSeen is backdated to the packet's start time so the rise continues from there
            Pillar created = new Pillar(sky, Math.min(now, sky.since()));
            created.lastPacket = now; // silence is counted from this packet's arrival
            PILLARS.put(sky.anvil(), created);
        } else {
            // Only the state and lastPacket are refreshed here. firstSeen is kept, so the rise is
            // never restarted by a later packet.
            pillar.sky = sky;
            pillar.lastPacket = now;
        }
    }

    /** Number of live pillars. */
    public static int count() {
        return PILLARS.size();
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PILLARS.clear();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Comparing the level by reference catches both a dimension change and a disconnect, where
        // the level becomes null. This clears pillars whose positions belong to the old world.
        if (level != lastLevel) {
            PILLARS.clear(); // a level change drops all pillars
        }
        lastLevel = level;
        // While the game is paused, pillars neither expire nor spawn particles.
        if (level == null || PILLARS.isEmpty() || mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        // State 3 and state 4 pillars expire on their own timers counted from sky.since(). Every
        // other state expires only when packets stop arriving for more than STALE ticks.
        PILLARS.values().removeIf(p -> {
            long age = now - p.sky.since();
            if (p.sky.state() == 3) {
                return age > BORN_TICKS;
            }
            if (p.sky.state() == 4) {
                return age > FAIL_TICKS;
            }
            return now - p.lastPacket > STALE; // stream gone dark -> vanish
        });
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (Pillar p : PILLARS.values()) {
            Vec3 anchor = Vec3.atBottomCenterOf(p.sky.anvil()).add(0.0, 1.0, 0.0);
            // The squared distance is compared against 48 * 48 to avoid a square root.
            if (anchor.distanceToSqr(cam) > 48.0 * 48.0) {
                continue; // far pillars spawn no particles
            }
            if (p.sky.state() != 4) {
                // a spark around the anvil foot, drifting inward and upward
                double phase = RANDOM.nextDouble() * (float) (Math.PI * 2);
                double radius = 1.5 + RANDOM.nextDouble() * 2.5;
                level.addParticle(ParticleTypes.END_ROD,
                        anchor.x + Math.cos(phase) * radius,
                        anchor.y + RANDOM.nextDouble() * 0.5,
                        anchor.z + Math.sin(phase) * radius,
                        -Math.cos(phase) * radius * 0.03, 0.06 + RANDOM.nextDouble() * 0.05,
                        -Math.sin(phase) * radius * 0.03);
            }
            // early in state 3: warm dust falling onto the anvil every other tick
            if (p.sky.state() == 3 && now - p.sky.since() < 200 && now % 2 == 0) {
                for (int i = 0; i < 3; i++) {
                    level.addParticle(new DustParticleOptions(0xFFD24A, 1.4f),
                            anchor.x + RANDOM.nextGaussian() * 0.6,
                            anchor.y + 2.0 + RANDOM.nextDouble() * 10.0,
                            anchor.z + RANDOM.nextGaussian() * 0.6,
                            0, -0.08, 0);
                }
            }
        }
    }

    @SubscribeEvent
    static void registerPipeline(RegisterRenderPipelinesEvent event) {
        pipeline = RenderPipeline.builder(
                        RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("murimcraft", "pipeline/forge_pillar"))
                .withVertexShader(Identifier.fromNamespaceAndPath("murimcraft", "core/forge_pillar"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("murimcraft", "core/forge_pillar"))
                .withCull(false) // the strips are visible from either side
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)) // light composes by addition
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0f, 0.0f))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
        event.registerPipeline(pipeline);
    }

    /** Per-state look: height = rise factor 0..1, bright = overall intensity, width, core and glow
     *  colors, and the speed of the climbing wave. */
    record Look(float height, float bright, float width, int core, int glow, float pulse) {}

    static Look look(NightSky sky, long firstSeen, float now) {
        float age = now - sky.since();
        float rise = Mth.clamp((now - firstSeen) / RISE_TICKS, 0.0f, 1.0f);
        rise = rise * rise * (3.0f - 2.0f * rise); // smoothstep: the ascent eases, never jerks
        // The fold count saturates at 5. For example, 2 folds gives 0.4, and 7 folds gives 1.0.
        float fold = Mth.clamp(sky.folds() / 5.0f, 0.0f, 1.0f);
        // A tint of -1 selects the default warm white. Any other tint has its top byte dropped,
        // because the alpha is supplied later by argb.
        int tint = sky.tint() == -1 ? 0xFFF4D8 : sky.tint() & 0xFFFFFF;
        return switch (sky.state()) {
            // warm gold with a flickering brightness
            case 1 -> new Look(rise, 1.05f + 0.15f * Mth.sin(now * 0.9f) * Mth.sin(now * 0.37f),
                    1.25f, 0xFFF0C0, 0xFFB030, 1.6f);
            // dimmer and narrower, colored by the tint, breathing slowly
            case 2 -> new Look(rise, 0.55f + 0.05f * Mth.sin(now * 0.08f),
                    0.85f, mix(tint, 0xFFFFFF, 0.5f), mix(tint, 0x9FB8FF, 0.4f), 0.6f);
            case 3 -> {
                float t = Mth.clamp(age / BORN_TICKS, 0.0f, 1.0f);
                float flash = age < 12 ? age / 12.0f : 1.0f; // short ramp-up before the decay
                // The brightness reaches exactly 0 at t = 1, which is the end of BORN_TICKS. For
                // example, at age 300, t = 0.5 and bright = (1.9 - 0.75) * 1 * 0.75 ≈ 0.86.
                float bright = (1.9f - 1.5f * t) * flash * (1.0f - t * t);
                // widens over the first 40 ticks, then narrows as it fades
                yield new Look(1.0f, bright,
                        1.0f + 1.8f * (1.0f - (1.0f - Mth.clamp(age / 40.0f, 0.0f, 1.0f)) * 1.0f) * (1.0f - t),
                        0xFFF6D0, 0xFFC020, 1.2f);
            }
            case 4 -> {
                float t = Mth.clamp(age / FAIL_TICKS, 0.0f, 1.0f);
                // sinks, dims and thins out over the failure window
                yield new Look(rise * (1.0f - t), 0.7f * (1.0f - t), 0.8f * (1.0f - 0.5f * t),
                        0xFFD0A0, 0x803010, 0.3f);
            }
            default -> new Look(rise, 0.6f + 0.45f * fold, 0.9f + 0.25f * fold,
                    mix(0xFFF8E8, tint, 0.25f), 0xFFC860, 1.0f);
        };
    }

    static int mix(int a, int b, float t) {
        // Each 8-bit channel is interpolated on its own and then truncated. For example, mixing
        // 0xFF and 0x00 at t = 0.5 gives 127.
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (PILLARS.isEmpty() || level == null || pipeline == null) {
            return;
        }
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // The partial tick makes the animation advance smoothly between game ticks.
        float now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        BufferBuilder buffer = new BufferBuilder(BYTES, PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR_NORMAL);
        int emitted = 0;
        for (Pillar pillar : PILLARS.values()) {
            emitted += emit(buffer, pillar, camera.pos, now, level.getMaxY());
        }
        // Nothing is built or drawn when every pillar was skipped by the visibility check in emit.
        if (emitted == 0) {
            return;
        }
        // Closing the mesh releases its hold on the shared BYTES buffer. The mesh is null when no
        // vertices were written.
        try (MeshData mesh = buffer.build()) {
            if (mesh != null) {
                draw(event, mesh);
            }
        }
    }

    /** Vertex format: POSITION = camera-relative position, COLOR = final color, NORMAL.y =
     *  profile coordinate u (0 foot .. 1 crown) for the strips. */
    static int emit(BufferBuilder buffer, Pillar pillar, Vec3 cam, float now, int worldTop) {
        Look look = look(pillar.sky, pillar.firstSeen, now);
        // A pillar that is nearly invisible, or has not risen yet, adds no vertices. Returning 0
        // lets afterLevel skip drawing when this is true for all pillars.
        if (look.bright() <= 0.01f || look.height() <= 0.01f) {
            return 0;
        }
        Vec3 base = Vec3.atBottomCenterOf(pillar.sky.anvil()).add(0.0, 1.05, 0.0);
        // capped at 96 blocks above the build limit and at HEIGHT
        float top = (float) Math.min(worldTop + 96 - base.y, HEIGHT) * look.height();
        // horizontal axis perpendicular to the camera direction, so the strips face the viewer;
        // past 48 blocks the strips widen slightly. Guard for cam.xz == base.xz.
        double hx = cam.x - base.x, hz = cam.z - base.z;
        double len = Math.sqrt(hx * hx + hz * hz);
        // (rx, rz) is the camera-to-base direction rotated 90 degrees in the horizontal plane.
        // When the camera is directly above the base, the length is close to 0, so a fixed x axis
        // is used to avoid dividing by zero.
        float rx = len < 1.0e-3 ? 1.0f : (float) (-hz / len), rz = len < 1.0e-3 ? 0.0f : (float) (hx / len);
        // For example, at a horizontal distance of 144 blocks the strips are 1 + 96 / 96 = 2 times
        // as wide.
        float distanceThicken = 1.0f + (float) Math.max(0.0, len - 48.0) / 96.0f;
        int quads = 0;
        // 1) CORE: the bright center strip
        quads += strip(buffer, base, cam, rx, rz, 0.22f * look.width() * distanceThicken, top,
                look.core(), 0.95f * look.bright(), look.pulse(), now, 0.0f);
        // 2) AURA: the colored glow around it
        quads += strip(buffer, base, cam, rx, rz, 0.75f * look.width() * distanceThicken, top,
                look.glow(), 0.42f * look.bright(), look.pulse(), now, 0.37f);
        // 3) VEIL: a faint wide, slightly shorter strip
        quads += strip(buffer, base, cam, rx, rz, 2.4f * look.width() * distanceThicken, top * 0.9f,
                look.glow(), 0.12f * look.bright(), look.pulse() * 0.5f, now, 0.71f);
        // 4) GROUND: a flat glow quad just above the block below the anvil
        float ring = 2.2f * look.width();
        int ringColor = argb(look.glow(), 0.55f * look.bright());
        // The net vertical offset is -0.96 from base. That places the ground quad 0.09 above the
        // bottom of the anvil's block.
        float rcx = (float) (base.x - cam.x), rcy = (float) (base.y - 0.98 - cam.y + 0.02), rcz = (float) (base.z - cam.z);
        buffer.addVertex(rcx - ring, rcy, rcz - ring).setColor(ringColor).setNormal(-1.0f, -1.0f, 1.0f);
        buffer.addVertex(rcx - ring, rcy, rcz + ring).setColor(ringColor).setNormal(-1.0f, 1.0f, 1.0f);
        buffer.addVertex(rcx + ring, rcy, rcz + ring).setColor(ringColor).setNormal(1.0f, 1.0f, 1.0f);
        buffer.addVertex(rcx + ring, rcy, rcz - ring).setColor(ringColor).setNormal(1.0f, -1.0f, 1.0f);
        return quads + 1;
    }

    /** One vertical strip of SEGMENTS quads; NORMAL.x marks the side, brightness follows the wave. */
    static int strip(BufferBuilder buffer, Vec3 base, Vec3 cam, float rx, float rz, float radius,
                     float top, int rgb, float bright, float pulse, float now, float phase) {
        float ox = (float) (base.x - cam.x), oy = (float) (base.y - cam.y), oz = (float) (base.z - cam.z);
        float rsx = rx * radius, rsz = rz * radius;
        for (int i = 0; i < SEGMENTS; i++) {
            float u0 = i / (float) SEGMENTS, u1 = (i + 1) / (float) SEGMENTS;
            // Heights grow with u squared. For example, u = 0.5 sits at top / 4, so half the
            // segments cover the lowest quarter of the column.
            float y0 = top * u0 * u0, y1 = top * u1 * u1; // segments are denser near the foot
            int c0 = argb(rgb, bright * wave(y0, now, pulse, phase));
            int c1 = argb(rgb, bright * wave(y1, now, pulse, phase));
            buffer.addVertex(ox - rsx, oy + y0, oz - rsz).setColor(c0).setNormal(-1.0f, u0, 0.0f);
            buffer.addVertex(ox + rsx, oy + y0, oz + rsz).setColor(c0).setNormal(1.0f, u0, 0.0f);
            buffer.addVertex(ox + rsx, oy + y1, oz + rsz).setColor(c1).setNormal(1.0f, u1, 0.0f);
            buffer.addVertex(ox - rsx, oy + y1, oz - rsz).setColor(c1).setNormal(-1.0f, u1, 0.0f);
        }
        return SEGMENTS;
    }

    /** Brightness multiplier: narrow bright bands climbing the column over time, on a base of 0.72. */
    static float wave(float y, float now, float pulse, float phase) {
        // The value is wrapped into [0, 1), because Java's % keeps the sign of the dividend. The
        // phase offset staggers the bands of the three strips. For example, -0.3 becomes 0.7.
        float w = (y * 0.11f - now * 0.045f * pulse + phase) % 1.0f;
        if (w < 0.0f) {
            w += 1.0f;
        }
        // Raising the sine to the 10th power leaves it near zero except close to w = 0.5. This
        // makes each band narrow, with a peak multiplier of 0.72 + 0.55 = 1.27.
        float ring = (float) Math.pow(Math.max(0.0f, Mth.sin(w * (float) Math.PI)), 10.0);
        return 0.72f + 0.55f * ring;
    }

    static int argb(int rgb, float intensity) {
        // The intensity becomes the alpha byte after clamping to [0, 1]. For example, 0.5 gives
        // 128. The additive blend then weights the color by this alpha.
        return Math.round(Mth.clamp(intensity, 0.0f, 1.0f) * 255.0f) << 24 | (rgb & 0xFFFFFF);
    }

    private static void draw(RenderLevelStageEvent event, MeshData mesh) {
        // Each quad has 4 vertices and is drawn as two triangles, which takes 6 indices from the
        // shared sequential index buffer.
        int quadCount = mesh.drawState().vertexCount() / 4;
        GpuBuffer vertices = ImmediateUpload.vertices(DefaultVertexFormat.POSITION_COLOR_NORMAL, mesh.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indices = sequential.getBuffer(quadCount * 6);
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                new DynamicGpuData.Transform(event.getModelViewMatrix(), new Vector4f(1.0f, 1.0f, 1.0f, 1.0f),
                        new Vector3f(), new Matrix4f()));
        RenderTarget color = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The pass draws into the main color target and binds its depth so the pillars are
        // depth-tested. The pipeline has depth writes turned off, so overlapping strips do not
        // hide one another.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "murimcraft forge pillar", color.getColorTextureView(),
                Optional.empty(), color.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, sequential.type());
            // pipeline is non-null at this point, because afterLevel returns early when it is
            // null.
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.drawIndexed(quadCount * 6, 1, 0, 0, 0);
        }
    }

    static final class Pillar {
        NightSky sky;
        long lastPacket;
        long firstSeen;

        Pillar(NightSky sky, long now) {
            this.sky = sky;
            this.lastPacket = now;
            this.firstSeen = now;
        }
    }
}
