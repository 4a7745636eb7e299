/*
 * Client-side effects for furnace night-sky packets. Each packet is stored per furnace position
 * together with the game time it arrived, except state 3, which removes the entry. A client tick
 * expires old entries and spawns particles around furnaces within 64 blocks. After the level
 * renders, concentric ring quads for furnaces within 96 blocks are built on the CPU relative to
 * the camera and drawn with a custom additive pipeline. The NIGHTS map, lastLevel, the pipeline
 * field and the reused BYTES buffer are shared by these handlers.
 */
package com.syrobex.murimcraft.client.alchemy;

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
import com.syrobex.murimcraft.alchemy.divine.PillNightSky;
import com.syrobex.murimcraft.client.fx.render.ImmediateUpload;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.RenderPipelines;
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * 연단 밤하늘의 시청측 이펙트: 화로 위의 팔괘 고리와 파티클. forge_pillar
 * 에너지 셰이더를 XZ 평면 고리로 씁니다.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class PillNightFx {

    /** 마지막 패킷 후 이 틱 수가 지나면 수신분을 버린다(탄생 상태 제외). */
    static final int STALE = 160;
    /** 탄생 호 전체 길이(틱). */
    static final int BORN_TICKS = 120;

    /** furnace → 최신 패킷. */
    private static final Map<BlockPos, Seen> NIGHTS = new HashMap<>();
    /**
     * Shared by all particle spawning; only particle counts are fixed, while positions, colours
     * and speeds are drawn from it.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Level seen on the previous tick; any change, including to or from null, clears NIGHTS so
     * positions from another level are never reused.
     */
    private static ClientLevel lastLevel;

    /**
     * Null until registerPipeline runs; afterLevel draws nothing while it is null.
     */
    private static RenderPipeline pipeline;
    /**
     * Backing store reused by every frame's BufferBuilder; one furnace at 9 rings writes 9 × 2
     * bands × 64 quads = 1152 quads, or 4608 vertices.
     */
    private static final ByteBufferBuilder BYTES = new ByteBufferBuilder(64 * 1024);
    /**
     * Quads per band around the full circle, so each quad spans 2π/64 radians, about 5.6 degrees.
     */
    static final int SEG = 64;

    private PillNightFx() {
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The handler defers to the client main thread via execute, so receive and the tick and
        // render handlers all touch NIGHTS on that thread.
        event.register(
            PillNightSky.TYPE,
            (PillNightSky s, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> receive(s)));
    }

    /** 멎음(3)은 즉시 제거하고, 그 외 상태는 수신 시각과 함께 갱신한다. 탄생(2)의 만료는
     *  tick이 BORN_TICKS로만 한다. */
    static void receive(PillNightSky s) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets that arrive while no level is loaded are dropped rather than stamped with a
        // time.
        if (level == null) return;
        if (s.state() == 3) {
            NIGHTS.remove(s.furnace());
            return;
        }
        // Replaces any earlier entry for the same furnace, so only the newest packet is kept and
        // lastPacket restarts the STALE countdown.
        NIGHTS.put(s.furnace(), new Seen(s, level.getGameTime()));
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        NIGHTS.clear();
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Runs before the null check so leaving a level also empties the map.
        if (level != lastLevel) NIGHTS.clear();
        lastLevel = level;
        if (level == null || NIGHTS.isEmpty() || mc.isPaused()) return;
        long now = level.getGameTime();
        // State 2 expires by the packet's own since time, other states by time since the last
        // packet; e.g. a last packet at tick 1000 is removed at tick 1161.
        NIGHTS.values().removeIf(seen -> seen.sky().state() == 2
            ? now - seen.sky().since() > BORN_TICKS
            : now - seen.lastPacket() > STALE);
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (Seen n : NIGHTS.values()) {
            // Centre of the block face one block above the furnace's bottom, shared with the ring
            // rendering.
            Vec3 c = Vec3.atBottomCenterOf(n.sky().furnace()).add(0.0, 1.0, 0.0);
            // Squared distance compared with 4096, so particles spawn only within 64 blocks of the
            // camera.
            if (c.distanceToSqr(cam) > 64.0 * 64.0) continue;
            emit(level, n.sky(), c, now);
        }
    }

    /** 화로 주변 파티클 — 탄생(2)은 터지는 불티와 떨어지는 먼지, 그 외 상태는 문양 별자리·증기·
     *  탄(1)의 빨려드는 점과 전기 불꽃. */
    static void emit(ClientLevel level, PillNightSky s, Vec3 c, long now) {
        final int GOLD = 0xF2C94C;
        final int PALE = 0xFFF0C0;
        final int VIOLET = 0xA060FF;
        // The alpha byte of the tint is discarded; particle colours use RGB only.
        int tint = s.tint() & 0xFFFFFF;

        if (s.state() == 2) {
            long age = now - s.since();
            final int WARM = 0xFFD27A;
            // Burst for the first 24 ticks: 30 motes each tick, with directions uniform over a
            // sphere via acos(2u−1), speed 0.35–0.6, and vertical speed scaled by 0.8 plus 0.1
            // upward.
            if (age < 24L) {
                for (int i = 0; i < 30; i++) {
                    double th = RANDOM.nextDouble() * 6.2831855F;
                    double ph = Math.acos(2.0 * RANDOM.nextDouble() - 1.0);
                    double v = 0.35 + RANDOM.nextDouble() * 0.25;
                    double dx = Math.sin(ph) * Math.cos(th);
                    double dy = Math.cos(ph);
                    double dz = Math.sin(ph) * Math.sin(th);
                    level.addParticle(new DustParticleOptions(i % 2 == 0 ? GOLD : WARM, 2.0F),
                        c.x, c.y + 0.8, c.z, dx * v, dy * v * 0.8 + 0.10, dz * v);
                }
            }
            // For the first 100 ticks, five falling motes per tick, scattered horizontally with
            // standard deviation 1.6 and 1.5 to 4.5 above the centre.
            if (age < 100L) {
                for (int i = 0; i < 5; i++) {
                    level.addParticle(new DustParticleOptions(RANDOM.nextBoolean() ? PALE : WARM, 1.1F),
                        c.x + RANDOM.nextGaussian() * 1.6,
                        c.y + 1.5 + RANDOM.nextDouble() * 3.0,
                        c.z + RANDOM.nextGaussian() * 1.6,
                        0.0, -0.03, 0.0);
                }
            }
            // State 2 stops here, so the pattern, vapour and spark particles below never mix with
            // the burst.
            return;
        }

        boolean trib = s.state() == 1;
        // State 1 forces the maximum of 9; otherwise turns is clamped to 0–9.
        int turns = trib ? 9 : Math.clamp(s.turns(), 0, 9);
        float t = (float) now;

        // 문양 별자리 — 패턴마다 점 하나가 고리 위를 돈다
        for (int p = 0; p < Math.min(s.patterns(), 9); p++) {
            // Points advance 0.18 rad per tick; their spacing divides the circle by the full
            // patterns count (at least 1), while the loop draws at most 9.
            double a = t * 0.18 + p * 6.2831855F / Math.max(1, s.patterns());
            // Radius grows 0.32 per point: p=0 gives 0.9 and p=8 gives 3.46.
            double r = 0.9 + (p % 9) * 0.32;
            double y = c.y + 0.35;
            level.addParticle(new DustParticleOptions(VIOLET, 1.3F),
                c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r, 0.0, 0.0, 0.0);
            // An END_ROD is added on every fourth game tick at the same position.
            if (now % 4L == 0L) {
                level.addParticle(ParticleTypes.END_ROD,
                    c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r, 0.0, 0.005, 0.0);
            }
        }
        // 4턴 이상 또는 탄: 바깥으로 흩어지는 증기
        if (turns >= 4 || trib) {
            // Two motes per tick at radius 0.6–1.8, drifting outward at 0.06; about one in three
            // takes the tint.
            for (int k = 0; k < 2; k++) {
                double a = RANDOM.nextDouble() * 6.2831855F;
                double r = 0.6 + RANDOM.nextDouble() * 1.2;
                level.addParticle(new DustParticleOptions(RANDOM.nextInt(3) == 0 ? tint : 0xFFE9A8, 0.9F),
                    c.x + Math.cos(a) * r, c.y + 0.9 + RANDOM.nextDouble() * 0.4, c.z + Math.sin(a) * r,
                    Math.cos(a) * 0.06, 0.004, Math.sin(a) * 0.06);
            }
        }
        // 탄: 나선을 그리며 중심으로 내려앉는 세 점 + 전기 불꽃
        if (trib) {
            for (int k = 0; k < 3; k++) {
                // h climbs 0.06 per tick and wraps at 1, so each point descends in about 16.7
                // ticks, with the three points staggered by a third of a cycle.
                double h = (t * 0.06 + k / 3.0) % 1.0;
                double a = t * 0.3 + k * 6.2831855F / 3.0F;
                // At h=0 a point is 2.8 out and 4.4 above; as h nears 1 it closes to 0.2 out and
                // 0.4 above, then jumps back.
                double r = 2.6 * (1.0 - h) + 0.2;
                // 가운데(k=1) 점만 보라
                level.addParticle(new DustParticleOptions(k == 1 ? VIOLET : PALE, 1.2F),
                    c.x + Math.cos(a) * r, c.y + 0.4 + 4.0 * (1.0 - h), c.z + Math.sin(a) * r,
                    0.0, -0.02, 0.0);
            }
            // 세 틱마다 전기 불꽃
            if (now % 3L == 0L) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    c.x + RANDOM.nextGaussian() * 0.3, c.y + 0.3, c.z + RANDOM.nextGaussian() * 0.3,
                    0.0, 0.05, 0.0);
            }
        }
    }

    // 고리 전용 파이프라인: forge_pillar 셰이더, 가산 블렌드, 깊이 쓰기 없음,
    // POSITION_COLOR_NORMAL CPU 메시.

    @SubscribeEvent
    static void registerPipeline(RegisterRenderPipelinesEvent event) {
        pipeline = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("murimcraft", "pipeline/pill_rings"))
            .withVertexShader(Identifier.fromNamespaceAndPath("murimcraft", "core/forge_pillar"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("murimcraft", "core/forge_pillar"))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0F, 0.0F))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();
        // The same instance is later looked up with getCompiledPipeline in draw.
        event.registerPipeline(pipeline);
    }

    /**
     * Low priority makes this run after normal-priority listeners of the same stage event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (NIGHTS.isEmpty() || level == null || pipeline == null) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // Partial tick is added so ring motion stays smooth between game ticks.
        float now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        BufferBuilder b = new BufferBuilder(BYTES, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR_NORMAL);
        int quads = 0;
        for (Seen n : NIGHTS.values()) {
            Vec3 c = Vec3.atBottomCenterOf(n.sky().furnace()).add(0.0, 1.0, 0.0);
            if (c.distanceToSqr(cam) > 96.0 * 96.0) continue;
            // Ring positions are passed relative to the camera, so vertices are written in
            // camera-relative coordinates.
            quads += rings(b, n.sky(), c.subtract(cam), now);
        }
        // With nothing in range, build is never called and no render pass is created.
        if (quads == 0) return;
        // Closing the MeshData releases its bytes; build may return null, hence the check.
        try (MeshData data = b.build()) {
            if (data != null) draw(event, data);
        }
    }

    /** 하늘의 고리 — 지난 턴 수만큼 동심 고리(탄·탄생은 9개). 쓴 쿼드 수를 돌려준다. */
    static int rings(BufferBuilder b, PillNightSky s, Vec3 at, float now) {
        boolean trib = s.state() == 1;
        boolean born = s.state() == 2;
        // Example: turns 3 shows 4 rings, i=0..3, and ring 3 is the current one. With 9, the loop
        // never reaches i==9, so no ring pulses.
        int turns = trib || born ? 9 : Math.clamp(s.turns(), 0, 9);
        float fade = 1F;
        float grow = 0F;
        float lift = 0F;
        float flare = 1F;
        if (born) {
            // 탄생: 고리가 퍼지고 떠오르며 사라지고, 처음엔 번쩍인다
            float age = java.lang.Math.max(0F, now - s.since());
            // Fade is squared, so at age 60 it is 0.5² = 0.25, and it reaches 0 at age 120.
            fade = Mth.clamp(1F - age / BORN_TICKS, 0F, 1F);
            fade *= fade;
            // Example at age 60: grow is 5.4 + 2.16 = 7.56 and lift is 0.72; flare starts at 2.4
            // and is about 1.52 at age 18.
            grow = age * 0.09F + 0.0006F * age * age;
            lift = age * 0.012F;
            flare = 1F + 1.4F * (float) java.lang.Math.exp(-age / 18F);
        }
        final int GOLD = 0xF2C94C;
        final int PALE = 0xFFF0C0;
        int tint = s.tint() & 0xFFFFFF;
        int n = 0;
        int shown = trib || born ? 9 : Math.min(turns + 1, 9);
        for (int i = 0; i < shown; i++) {
            boolean current = i == turns && !trib && !born;
            // Base radius 0.95 plus 0.34 per ring, and outer rings take a larger share of the
            // growth.
            float r = 0.95F + i * 0.34F + grow * (1F + i * 0.2F);
            // 바깥 고리일수록 조금씩 높다
            float y = 0.08F + i * 0.05F + lift * (1F + i * 0.35F);
            // 지금 회전 중인 고리만 박동
            float breathe = current ? 0.25F + 0.20F * Mth.sin(now * 0.25F) : 1F;
            // This can exceed 1, e.g. 0.95 × 1.15 ≈ 1.09 for state 1; argb clamps alpha to 1.
            float bright = (trib ? 1.15F : 0.9F) * breathe * fade * flare;
            int col = current ? tint : (i % 3 == 2 ? PALE : GOLD);
            // 고리마다 번갈아 반대로 흐른다
            float dir = (i % 2 == 0) ? 1F : -1F;
            // 탄생 중엔 밴드 폭도 넓어진다
            float spread = born ? 1F + grow * 0.12F : 1F;
            // Phase turns 0.06 rad per tick (0.2 while born), alternating direction, plus i so
            // neighbouring rings start out of step.
            n += band(b, at, r, y, 0.05F * spread, col, 0.95F * bright, now * (born ? 0.2F : 0.06F) * dir + i, true);
            // 넓고 흐린 후광 밴드
            n += band(b, at, r, y, 0.22F * spread, col, 0.22F * bright, 0F, false);
        }
        // Each shown ring adds 2 × SEG = 128 quads.
        return n;
    }

    /** 고리 한 장을 SEG개 쿼드로 쓴다. running이면 arc 각도 쪽이 밝다. 쓴 쿼드 수를 돌려준다. */
    static int band(BufferBuilder b, Vec3 at, float r, float y, float w, int rgb, float alpha, float arc, boolean running) {
        float x0 = (float) at.x;
        float y0 = (float) at.y + y;
        float z0 = (float) at.z;
        for (int k = 0; k < SEG; k++) {
            // Edge angles of this segment; a1 of the last segment is 2π, closing the circle.
            float a0 = 6.2831855F * k / (float) SEG;
            float a1 = 6.2831855F * (k + 1) / (float) SEG;
            // 호의 밝고 어두움 — arc에 묶여 회전에 실린다
            float l0 = running ? light(a0, arc) : 1F;
            float l1 = running ? light(a1, arc) : 1F;
            int c0 = argb(rgb, alpha * l0);
            int c1 = argb(rgb, alpha * l1);
            float ci0 = Mth.cos(a0);
            float si0 = Mth.sin(a0);
            float ci1 = Mth.cos(a1);
            float si1 = Mth.sin(a1);
            // 법선에 y 성분을 조금 넣는다
            b.addVertex(x0 + ci0 * (r - w), y0, z0 + si0 * (r - w)).setColor(c0).setNormal(-1F, 0.3F, 0F);
            b.addVertex(x0 + ci0 * (r + w), y0, z0 + si0 * (r + w)).setColor(c0).setNormal(1F, 0.3F, 0F);
            b.addVertex(x0 + ci1 * (r + w), y0, z0 + si1 * (r + w)).setColor(c1).setNormal(1F, 0.3F, 0F);
            b.addVertex(x0 + ci1 * (r - w), y0, z0 + si1 * (r - w)).setColor(c1).setNormal(-1F, 0.3F, 0F);
        }
        // Always SEG, whatever the radius or width.
        return SEG;
    }

    /** 호의 밝기 — arc 방향을 밝히는 광채. 0.55~1.45. */
    static float light(float a, float arc) {
        // Angle difference wrapped into degrees, then divided by 180, giving d in [−1, 1].
        float d = Mth.wrapDegrees((a - arc) * 57.295776F) / 180F;
        // Peak is 1.45 at d=0, falling to 0.55 once |d| ≥ 1/2.2, about 82 degrees; e.g. d=0.25
        // gives 0.55 + 0.9 × 0.45² ≈ 0.73.
        return 0.55F + 0.9F * (float) Math.pow(Math.max(0F, 1F - Math.abs(d) * 2.2F), 2.0);
    }

    static int argb(int rgb, float a) {
        // Alpha 0.5 becomes round(127.5) = 128 = 0x80; out-of-range alpha is clamped before
        // scaling.
        return (Math.round(Mth.clamp(a, 0F, 1F) * 255F) << 24) | (rgb & 0xFFFFFF);
    }

    /** 메시를 올려 메인 렌더 타깃에 직접 그린다. */
    private static void draw(RenderLevelStageEvent event, MeshData data) {
        // Four vertices per quad, as written by band.
        int quads = data.drawState().vertexCount() / 4;
        GpuBuffer vertices = ImmediateUpload.vertices(DefaultVertexFormat.POSITION_COLOR_NORMAL, data.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Sequential quad indices need six per quad, for two triangles.
        GpuBuffer indexBuffer = indices.getBuffer(quads * 6);
        // Uses the event's model-view matrix with a white colour modulator, a zero offset vector
        // and an identity matrix.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new DynamicGpuData.Transform(
            event.getModelViewMatrix(), new Vector4f(1F, 1F, 1F, 1F), new Vector3f(), new Matrix4f()));
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Empty clear values mean the existing colour and depth contents of the main target are
        // kept and drawn over.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "murimcraft pill rings", main.getColorTextureView(), Optional.empty(),
            main.getDepthTextureView(), OptionalDouble.empty()
        )) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indexBuffer, indices.type());
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            // One instance drawing every index from the start of both buffers.
            pass.drawIndexed(quads * 6, 1, 0, 0, 0);
        }
    }

    /**
     * Pairs the latest packet with the game time it was received, which drives STALE expiry.
     */
    record Seen(PillNightSky sky, long lastPacket) {
    }
}
