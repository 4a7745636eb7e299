package com.syrobex.murimcraft.client.event;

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
import com.syrobex.murimcraft.settlement.event.pub.Flare;
import com.syrobex.murimcraft.settlement.event.pub.Flare.Family;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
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
import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class EventFlares {

    private EventFlares() {
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Packets arrive off-thread; hand them to the client thread.
        event.register(Flare.TYPE, (Flare f, IPayloadContext ctx) -> Minecraft.getInstance().execute(() -> receive(f)));
    }

    static void receive(Flare f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        Live live = FLARES.get(f.id());
        boolean ends = f.state() == 1 || f.state() == 2;
        if (live == null) {
            // A closing packet for an unknown id is dropped unless it is a lantern, so other signs
            // never appear just to fade out; a lantern can still show its won flash.
            if (ends && f.family() != Family.LANTERN.ordinal()) return;
            live = new Live(f, now);
            FLARES.put(f.id(), live);
        }
        live.flare = f;
        live.lastPacket = now;
        // Only the first closing packet sets closedAt, so repeated close packets do not restart
        // the fade.
        if (ends && live.closedAt < 0) {
            live.closedAt = now;
            live.closed = f.state();
        } else if (!ends) {
            live.closedAt = -1;
        }
    }

    /**
     * ACTIVE FLARE COUNT.
     */
    public static int count() {
        return FLARES.size();
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FLARES.clear();
    }

    /**
     * LIFECYCLE: snuff signs that stopped refreshing, forget finished ones, and clear everything
     * when the level changes.
     */
    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // A changed level, including a change to or from null, drops every flare, since game time
        // and positions from the old level do not carry over.
        if (level != lastLevel) FLARES.clear();
        lastLevel = level;
        if (level == null || FLARES.isEmpty()) return;
        long now = level.getGameTime();
        FLARES.values().removeIf(l -> {
            // A sign that is still open but got no packet for STALE ticks is closed as lost (2),
            // so it fades over LOST_TICKS and is then removed.
            if (l.closedAt < 0 && now - l.lastPacket > STALE) {
                l.closedAt = now;
                l.closed = 2;
            }
            // Removal waits until the matching fade has finished: WON_TICKS after a won close,
            // LOST_TICKS after any other.
            return l.closedAt >= 0 && now - l.closedAt > (l.closed == 1 ? WON_TICKS : LOST_TICKS);
        });
    }

    @SubscribeEvent
    static void registerPipeline(RegisterRenderPipelinesEvent event) {
        pipeline = RenderPipeline.builder(
                        RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET
                )
                .withLocation(Identifier.fromNamespaceAndPath("murimcraft", "pipeline/event_flare"))
                .withVertexShader(Identifier.fromNamespaceAndPath("murimcraft", "core/event_flare"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("murimcraft", "core/event_flare"))
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                // Depth-test against the world, but never write depth.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0F, 0.0F))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
        event.registerPipeline(pipeline);
    }

    static Look look(Live l, float now) {
        float rise = Mth.clamp((now - l.firstSeen) / RISE_TICKS, 0, 1);
        // Smoothstep 3r^2 - 2r^3 eases the rise in and out; halfway through RISE_TICKS it is still
        // 0.5.
        rise = rise * rise * (3 - 2 * rise);
        if (l.closedAt >= 0) {
            float age = now - l.closedAt;
            if (l.closed == 1) {
                float f = Mth.clamp(age / WON_TICKS, 0, 1);
                // Won close: brightness climbs from 1 to 1.9 over the first 10 ticks, then follows
                // 1.9*(1 - f) down, and the (1 - f*f) factor pulls it to 0 at WON_TICKS. At age
                // 80, f = 0.5 and brightness is 0.95*0.75, about 0.71.
                float burst = age < 10 ? 1 + 0.9F * age / 10 : 1.9F - 1.9F * f;
                // pale reaches 1 thirty ticks after a won close, so dark smoke turns fully light
                // well before the fade ends.
                return new Look(Math.max(0, burst) * (1 - f * f), rise, (1 - f) * (1 - f), Mth.clamp(age / 30, 0, 1));
            }
            float f = Mth.clamp(age / LOST_TICKS, 0, 1);
            return new Look(0.7F * (1 - f), rise * (1 - f), 1 - f, 0);
        }
        // State 3 gives a dimmer, slower pulse, a column held at 0.75 of its sprite strength, and
        // a slower band wave in column.
        if (l.flare.state() == 3) {
            return new Look(0.55F + 0.12F * Mth.sin(now * 0.05F), rise, 0.75F * rise, 0);
        }
        return new Look(0.90F + 0.10F * Mth.sin(now * 0.11F), rise, rise, 0);
    }

    /**
     * IMMEDIATE-MODE PASS: smoke back to front, then the columns, then the glows, in one draw.
     * <p>
     * Signs other than lanterns scale up about their head with distance (see signScale).
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (FLARES.isEmpty() || level == null || pipeline == null) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        float now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        List<Sprite> smoke = new ArrayList<>();
        List<Sprite> glow = new ArrayList<>();
        BufferBuilder b = new BufferBuilder(BYTES, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int quads = 0;
        List<Live> lit = new ArrayList<>();
        for (Live l : FLARES.values()) {
            int s0 = smoke.size(), g0 = glow.size();
            boolean on = sign(l, cam, now, level.getMaxY(), smoke, glow);
            // Head and scale must match sign()'s own top, so sprites grow about the point where
            // the column ends.
            Vec3 head = base(l).add(0, top(l, look(l, now), level.getMaxY()), 0);
            float grow = family(l) == Family.LANTERN ? 1F : signScale(head.distanceTo(cam));
            if (grow > 1.001F) {
                grow(smoke, s0, head, grow, cam);
                grow(glow, g0, head, grow, cam);
            }
            if (on) lit.add(l);
        }
        // Only smoke is sorted, far to near, so translucent puffs layer correctly; glow stays in
        // push order.
        smoke.sort((x, y) -> Double.compare(y.dist(), x.dist()));
        for (Sprite s : smoke) quads += sprite(b, s, cam);
        for (Live l : lit) quads += column(b, l, cam, now, level.getMaxY());
        for (Sprite s : glow) quads += sprite(b, s, cam);
        // An empty buffer is never built or drawn.
        if (quads == 0) return;
        try (MeshData data = b.build()) {
            if (data != null) draw(event, data);
        }
    }

    // ─────────────────────────── signs ───────────────────────────

    static Family family(Live l) {
        Family[] all = Family.values();
        // An out-of-range family index is clamped to the nearest valid family instead of throwing.
        return all[Math.clamp(l.flare.family(), 0, all.length - 1)];
    }

    static float height(Family f) {
        return switch (f) {
            case LANTERN -> 14;
            case FESTIVAL -> 140;
            case FIRE -> 130;
            case DANGER -> 150;
            case WONDER -> 170;
            default -> 110;
        };
    }

    static Vec3 base(Live l) {
        return Vec3.atBottomCenterOf(l.flare.base()).add(0, 0.1, 0);
    }

    static float top(Live l, Look k, int maxY) {
        // The column is capped at 64 blocks above the build limit, then scaled by the rise; for a
        // base at y 300, maxY 320 and a family height of 150, the top is 84.
        return (float) Math.min(maxY + 64 - base(l).y, height(family(l))) * k.height();
    }

    /**
     * THE SIGN ITSELF: pushes this flare's smoke and glow sprites for its family and returns
     * whether its column should be drawn.
     */
    static boolean sign(Live l, Vec3 cam, float now, int maxY, List<Sprite> smoke, List<Sprite> glow) {
        Look k = look(l, now);
        // A fading sign may still push sprites while its column is too dim; only the return
        // decides whether the column is drawn.
        if (k.bright() <= 0.01F && k.sign() <= 0.01F) return false;
        Family f = family(l);
        Vec3 base = base(l);
        float top = top(l, k, maxY);
        double head = base.y + top;
        float s = k.sign(), t = now;
        long seed = l.flare.id();

        switch (f) {
            case PLAGUE, FAMINE -> {
                // SICKLY CROWN: a slow, flattened plume circling under a ring.
                for (int i = 0; i < 7; i++) {
                    double a = i * 0.9 + t * 0.003, r = 9 + (i % 2) * 4;
                    float size = 11 + (i % 3) * 3;
                    add(smoke, cam, base.x + Math.cos(a) * r, head - 2 + Math.sin(t * 0.017F + i) * 1.5,
                            base.z + Math.sin(a) * r, size, size * 0.6F, mix(f.glow, 0x404040, 0.45F), 0.36F * s, SMOKE, i * 0.13F);
                }
                ring(glow, base.x, head - 3, base.z, 15F + Mth.sin(t * 0.03F), f.glow, 0.45F * s * k.bright(), RING, t * 0.002F, 0.5F);
            }
            case FIRE -> {
                // SMOKE ONLY: the column and a glow carry the fire; these puffs widen and pale as they
                // rise, each on its own phase and axis.
                for (int i = 0; i < 14; i++) {
                    float phase = frac(i * 0.137F + t * 0.0025F);      // slow: this is smoke, not a torch
                    double a = i * 2.39996 + phase * 1.2;
                    double r = 2 + phase * 11;
                    float size = 6 + phase * 15;
                    int rgb = mix(mix(0x2A2220, 0x6E625A, phase), 0xC8C4C0, k.pale());
                    // sin(phase*pi) fades each puff in at the bottom and out at the top, so the
                    // loop back to the bottom does not pop.
                    add(smoke, cam, base.x + Math.cos(a) * r, head - 38 + phase * 56, base.z + Math.sin(a) * r,
                            size, size, rgb, 0.72F * s * Mth.sin(phase * (float) Math.PI), SMOKE, i * 0.071F);
                }
                // A warm glow low in the plume.
                add(glow, cam, base.x, head - 38, base.z, 20, 14, f.glow, 0.42F * s * k.bright(), GLOW, 0.3F);
            }
            case DANGER -> {
                // DARK CROWN: churning clouds around the head, a pulsing glow inside, a slow ring beneath.
                for (int i = 0; i < 12; i++) {
                    // seed & 7 turns each danger sign's clouds by a fixed angle taken from its id.
                    double a = i * 2.39996 + t * 0.004 + (seed & 7), r = 3 + (i % 4) * 3.6;
                    double y = head - 7 + Math.sin(i * 1.7 + t * 0.02) * 2 + (i % 3) * 3.2;
                    float size = 9 + (i * 7 % 6) + 1.5F * Mth.sin(t * 0.013F + i);
                    int rgb = mix(mix(0x1C1214, f.glow, 0.16F), 0xB8B4B0, k.pale());
                    add(smoke, cam, base.x + Math.cos(a) * r, y, base.z + Math.sin(a) * r,
                            size, size, rgb, 0.82F * s, SMOKE, i * 0.083F);
                }
                float pulse = 0.75F + 0.25F * Mth.sin(t * 0.09F);
                add(glow, cam, base.x, head - 9, base.z, 26, 14, f.glow, 0.32F * s * pulse * k.bright(), GLOW, 0.1F);
                add(glow, cam, base.x, head - 4, base.z, 16, 10, 0xFF6040, 0.22F * s * pulse * k.bright(), GLOW, 0.6F);
                ring(glow, base.x, head - 12, base.z, 20F + 1.5F * Mth.sin(t * 0.04F), f.glow, 0.5F * s * pulse * k.bright(), RING, t * 0.003F, 0.2F);
            }
            case WONDER -> {
                // SPIRE IN THE SKY: two counter-rotating rings, a twinkling core, four orbiting motes.
                ring(glow, base.x, head, base.z, 18F, f.glow, 0.75F * s * k.bright(), SPOKES, t * 0.006F, 0.1F);
                ring(glow, base.x, head + 2.5, base.z, 27F, 0xB48CFF, 0.4F * s * k.bright(), RING,
                        frac(-t * 0.004F / (float) (Math.PI * 2)) * (float) (Math.PI * 2), 0.8F);
                float beat = 0.8F + 0.2F * Mth.sin(t * 0.21F) * Mth.sin(t * 0.077F);
                add(glow, cam, base.x, head + 1, base.z, 13F * beat, 13F * beat, f.core, 0.85F * s * k.bright(), GLOW, 0.9F);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + t * 0.01;
                    add(glow, cam, base.x + Math.cos(a) * 12, head + 1, base.z + Math.sin(a) * 12,
                            7, 7, 0xB48CFF, 0.3F * s * k.bright(), GLOW, 0.4F + i * 0.1F);
                }
            }
            case FESTIVAL -> {
                // FIREWORKS: sparks rising in a loose spiral along the column, and staggered bursts
                // near the head.
                float hgt = top;
                for (int i = 0; i < 24; i++) {
                    // Each spark's phase loops through [0, 1); at 0.0016 per tick one climb takes
                    // 625 ticks.
                    float phase = frac(i * 0.0731F + t * 0.0016F + i * 0.37F);
                    double a = i * 2.39996 + phase * 1.5;
                    double r = 6 + (i % 5) * 3 + phase * 8;
                    // A spark fades in over the first sixth of its climb and out over the last
                    // 15%.
                    float fade = Math.min(1, phase * 6) * (1 - Mth.clamp((phase - 0.85F) / 0.15F, 0, 1));
                    float tw = 0.85F + 0.15F * Mth.sin(t * 0.5F + i * 1.3F);
                    add(glow, cam, base.x + Math.cos(a) * r, base.y + 10 + phase * (hgt - 6), base.z + Math.sin(a) * r,
                            0.95F, 1.2F, 0xFFB040, fade * tw * s, LANTERN, i * 0.04F);
                }
                // THREE BURSTS, one 70-tick cycle each (~3.5s): each flash expands, sinks a little
                // and fades over its first 40 ticks.
                int[] shell = {0xFFD060, 0xFF5040, 0x60FFB0};
                for (int slot = 0; slot < 3; slot++) {
                    // Each slot is offset by 23 ticks and by seed & 31 from the id, so the three
                    // bursts, and bursts of different signs, flash at different times.
                    float age = (t + slot * 23 + (seed & 31)) % 70F;
                    if (age > 40) continue;                          // dark between bursts
                    // The angle advances by 1.3 rad each 70-tick cycle, so each burst lands in a
                    // new spot. It leaves out the seed offset, so the jump can fall partway
                    // through a flash.
                    double a = slot * 2.1 + Math.floor((t + slot * 23) / 70F) * 1.3;
                    float g = age / 40F;                             // 0 launch -> 1 dissipated
                    float size = 3 + 13 * (float) Math.sqrt(g);      // lit flash expands fast, then cools
                    add(glow, cam, base.x + Math.cos(a) * 9, head - 4 + slot * 5 - g * 3, base.z + Math.sin(a) * 9,
                            size, size, shell[slot], (1 - g) * (1 - g) * 0.9F * s, SPOKES, 0.3F * slot);
                }
                add(glow, cam, base.x, head - 2, base.z, 18, 10, f.glow, 0.3F * s * k.bright(), GLOW, 0.2F);
            }
            case LANTERN -> {
                // LANTERN: a small, calm ring on the ground, and a brief expanding flash when won.
                ring(glow, base.x, base.y + 0.05, base.z, 1.8F + 0.2F * Mth.sin(t * 0.2F), f.glow, 0.6F * k.bright(), RING, 0, 0.3F);
                if (l.closedAt >= 0 && l.closed == 1) {
                    float g = Mth.clamp((now - l.closedAt) / 30F, 0, 1);
                    add(glow, cam, base.x, base.y + 1, base.z, 2 + 6 * g, 2 + 6 * g, f.glow, (1 - g) * 0.9F, SPOKES, 0.5F);
                }
            }
        }
        return k.bright() > 0.01F;
    }

    /**
     * DISTANCE SCALING: 1x within 70 blocks, growing with distance up to 3.2x.
     */
    static float signScale(double dist) {
        return (float) Math.clamp(dist / 70.0, 1.0, 3.2);
    }

    /**
     * Scales this sign's freshly pushed sprites about its head. Kind-6 sparks spread only by the
     * square root of the scale; rings keep their spin marker and stay unsorted.
     */
    static void grow(List<Sprite> out, int from, Vec3 head, float k, Vec3 cam) {
        for (int i = from; i < out.size(); i++) {
            Sprite sp = out.get(i);
            // Kind-6 sparks spread only by sqrt(k); at k 3.2 they spread about 1.79x while their
            // quads grow the full 3.2x.
            float spread = sp.kind() == LANTERN ? (float) Math.sqrt(k) : k;
            Vec3 at = new Vec3(head.x + (sp.at().x - head.x) * spread, sp.at().y,
                    head.z + (sp.at().z - head.z) * spread);
            // A ring's negative h holds its spin, so it is never scaled, and its sort distance
            // stays 0.
            boolean ring = sp.h() < 0;
            out.set(i, new Sprite(at, sp.w() * k, ring ? sp.h() : sp.h() * k, sp.rgb(), sp.alpha(), sp.kind(), sp.seed(),
                    ring ? 0 : at.distanceToSqr(cam)));
        }
    }

    static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    static void add(List<Sprite> out, Vec3 cam, double x, double y, double z, float w, float h, int rgb, float alpha, int kind, float seed) {
        // Near-invisible sprites are dropped before they take buffer space; ring() uses the same
        // cutoff.
        if (alpha <= 0.004F) return;
        Vec3 at = new Vec3(x, y, z);
        out.add(new Sprite(at, w, h, rgb, alpha, kind, seed, at.distanceToSqr(cam)));
    }

    /**
     * A RING sprite: a flat horizontal quad of half-size radius. A negative h marks it as a ring
     * and carries the spin as -1 - spin.
     */
    static void ring(List<Sprite> out, double x, double y, double z, float radius, int rgb, float alpha, int kind, float spin, float seed) {
        if (alpha <= 0.004F) return;
        out.add(new Sprite(new Vec3(x, y, z), radius, -1 - spin, rgb, alpha, kind, seed, 0));
    }

    /**
     * BILLBOARDED QUAD: u encodes the kind, v the quantized seed. Height > 0: camera-facing quad.
     * Height < 0: flat horizontal ring of radius w.
     */
    static int sprite(BufferBuilder b, Sprite s, Vec3 cam) {
        float x = (float) (s.at().x - cam.x);
        float y = (float) (s.at().y - cam.y);
        float z = (float) (s.at().z - cam.z);
        int c = argb(s.rgb(), s.alpha());
        // Each kind owns a 4-wide u band and each of 64 seed steps a 4-tall v band; the uvs sit at
        // the band centre +-1.
        float ku = s.kind() * 4 + 1;
        // The seed is clamped to [0, 1] and snapped to one of 64 steps, so v lands on 1, 5, ...,
        // 253; for example seed 0.5 rounds to step 32 and gives v 129.
        float sv = Math.round(Mth.clamp(s.seed(), 0, 1) * 63) * 4 + 1;
        if (s.h() < 0) {
            // Ring spin was stored as h = -1 - spin, so this recovers it; any spin >= 0 keeps h <=
            // -1, which is what marks the sprite as a ring.
            float spin = -1 - s.h();
            float r = s.w();
            float cx = Mth.cos(spin) * r, sx = Mth.sin(spin) * r;
            // Corners are the centre plus or minus the rotated axes (cos*r, sin*r) and their
            // perpendicular, giving a flat square of half-size r turned by spin about the
            // vertical.
            b.addVertex(x - cx + sx, y, z - sx - cx).setUv(ku - 1, sv - 1).setColor(c);
            b.addVertex(x - cx - sx, y, z - sx + cx).setUv(ku - 1, sv + 1).setColor(c);
            b.addVertex(x + cx - sx, y, z + sx + cx).setUv(ku + 1, sv + 1).setColor(c);
            b.addVertex(x + cx + sx, y, z + sx - cx).setUv(ku + 1, sv - 1).setColor(c);
            return 1;
        }
        Vector3f fwd = new Vector3f(x, y, z);
        // A sprite sitting on the camera has no facing direction; skip it and report no quad so
        // the caller's count stays exact.
        if (fwd.lengthSquared() < 1.0E-6F) return 0;
        fwd.normalize();
        Vector3f right = new Vector3f(fwd).cross(0, 1, 0);
        // Looking straight up or down makes fwd parallel to the world up axis, so the cross
        // product vanishes; fall back to the x axis rather than normalizing a zero vector.
        if (right.lengthSquared() < 1.0E-6F) right.set(1, 0, 0);
        right.normalize();
        Vector3f up = new Vector3f(right).cross(fwd).normalize();
        float hw = s.w() / 2, hh = s.h() / 2;
        b.addVertex(x - right.x * hw - up.x * hh, y - right.y * hw - up.y * hh, z - right.z * hw - up.z * hh).setUv(ku - 1, sv - 1).setColor(c);
        b.addVertex(x - right.x * hw + up.x * hh, y - right.y * hw + up.y * hh, z - right.z * hw + up.z * hh).setUv(ku - 1, sv + 1).setColor(c);
        b.addVertex(x + right.x * hw + up.x * hh, y + right.y * hw + up.y * hh, z + right.z * hw + up.z * hh).setUv(ku + 1, sv + 1).setColor(c);
        b.addVertex(x + right.x * hw - up.x * hh, y + right.y * hw - up.y * hh, z + right.z * hw - up.z * hh).setUv(ku + 1, sv - 1).setColor(c);
        return 1;
    }

    /**
     * COLUMN QUADS, one sign: three layered camera-facing strips (narrow core, family-tinted mid,
     * wide faint outer) plus a ground pool. Vertex alpha carries the rising banding wave.
     */
    static int column(BufferBuilder b, Live l, Vec3 cam, float now, int maxY) {
        Look k = look(l, now);
        if (k.bright() <= 0.01F || k.height() <= 0.01F) return 0;
        Family f = family(l);
        Vec3 base = base(l);
        float top = top(l, k, maxY);
        double dx = cam.x - base.x, dz = cam.z - base.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the camera is right above the base, the strips fall back to facing along x.
        float rx = len < 1.0E-3 ? 1 : (float) (-dz / len);
        float rz = len < 1.0E-3 ? 0 : (float) (dx / len);
        // Past 32 blocks the strips widen by 1/45 per block; at 77 blocks they are twice as wide.
        float far = 1 + (float) Math.max(0, len - 32) / 45;   // silhouette must survive the distance
        float w = f == Family.LANTERN ? 0.35F : 1F;
        float pulse = l.flare.state() == 3 ? 0.4F : 1F;
        int n = 0;
        n += strip(b, base, cam, rx, rz, 0.28F * w * far, top, f.core, 0.9F * k.bright(), pulse, now, 0);
        n += strip(b, base, cam, rx, rz, 0.95F * w * far, top, f.glow, 0.58F * k.bright(), pulse, now, 0.37F);
        n += strip(b, base, cam, rx, rz, 3.0F * w * far, top * 0.92F, f.glow, 0.22F * k.bright(), pulse * 0.5F, now, 0.71F);
        // GROUND POOL: a flat disc (kind 1) at the column's foot.
        float r = (f == Family.LANTERN ? 1.2F : 3.2F) * (0.9F + 0.1F * k.bright());
        int c = argb(f.glow, 0.5F * k.bright());
        float x = (float) (base.x - cam.x), y = (float) (base.y - cam.y), z = (float) (base.z - cam.z);
        float ku = 5F, sv = 1F;
        b.addVertex(x - r, y, z - r).setUv(ku - 1, sv - 1).setColor(c);
        b.addVertex(x - r, y, z + r).setUv(ku - 1, sv + 1).setColor(c);
        b.addVertex(x + r, y, z + r).setUv(ku + 1, sv + 1).setColor(c);
        b.addVertex(x + r, y, z - r).setUv(ku + 1, sv - 1).setColor(c);
        return n + 1;
    }

    static int strip(BufferBuilder b, Vec3 base, Vec3 cam, float rx, float rz, float width, float top, int rgb,
                      float alpha, float pulse, float now, float phase) {
        float x = (float) (base.x - cam.x);
        float y0 = (float) (base.y - cam.y);
        float z = (float) (base.z - cam.z);
        float wx = rx * width, wz = rz * width;
        for (int i = 0; i < SEGMENTS; i++) {
            float v0 = i / (float) SEGMENTS, v1 = (i + 1) / (float) SEGMENTS;
            // Squaring the fraction packs segments near the base; with top 140 and 40 segments the
            // first segment is under 0.1 high and the last about 6.9.
            float h0 = top * v0 * v0, h1 = top * v1 * v1;  // quadratic: segments denser near the base
            int c0 = argb(rgb, alpha * wave(h0, now, pulse, phase));
            int c1 = argb(rgb, alpha * wave(h1, now, pulse, phase));
            // Column uvs run v in [1, 2].
            b.addVertex(x - wx, y0 + h0, z - wz).setUv(0, 1 + v0).setColor(c0);
            b.addVertex(x + wx, y0 + h0, z + wz).setUv(2, 1 + v0).setColor(c0);
            b.addVertex(x + wx, y0 + h1, z + wz).setUv(2, 1 + v1).setColor(c1);
            b.addVertex(x - wx, y0 + h1, z - wz).setUv(0, 1 + v1).setColor(c1);
        }
        return SEGMENTS;
    }

    /**
     * Bright bands that climb the column over time; each layer has its own phase so they don't
     * move in lockstep.
     */
    static float wave(float h, float now, float pulse, float phase) {
        // Java's % keeps the sign of the dividend, so s can be negative once now*0.04 outgrows the
        // height term; the next line folds it back into [0, 1).
        float s = (h * 0.09F - now * 0.04F * pulse + phase) % 1.0F;
        if (s < 0) s += 1;
        // sin over [0, 1) is a single hump peaking at s = 0.5; the tenth power narrows it to a
        // thin bright band, so most of the column sits at 0.7 and a band peaks at 1.2.
        float band = (float) Math.pow(Math.max(0, Mth.sin(s * (float) Math.PI)), 10);
        return 0.7F + 0.5F * band;
    }

    // ─────────────────────────── tiny color helpers ───────────────────────────

    static int argb(int rgb, float a) {
        // Alpha is clamped to [0, 1] before going to 0..255, so overbright values such as the 1.9
        // burst or a 1.2 band saturate instead of spilling into the colour bits.
        return Math.round(Mth.clamp(a, 0, 1) * 255) << 24 | (rgb & 0xFFFFFF);
    }

    static int mix(int a, int b, float t) {
        // Channels are cut off rather than rounded, so a mix can fall up to one step short of the
        // exact blend.
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }

    private static void draw(RenderLevelStageEvent event, MeshData data) {
        // Quads topology: 4 vertices per quad, drawn as 6 sequential indices (two triangles).
        int quads = data.drawState().vertexCount() / 4;
        GpuBuffer vertices = ImmediateUpload.vertices(DefaultVertexFormat.POSITION_TEX_COLOR, data.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indices.getBuffer(quads * 6);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new DynamicGpuData.Transform(
                event.getModelViewMatrix(), new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f()
        ));
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "murimcraft event flare", main.getColorTextureView(), Optional.empty(),
                main.getDepthTextureView(), OptionalDouble.empty()
        )) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indexBuffer, indices.type());
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.drawIndexed(quads * 6, 1, 0, 0, 0);
        }
    }

    static final int SEGMENTS = 40;

    /**
     * Ticks without a packet before a sign closes itself.
     */
    static final int STALE = 60;
    /**
     * Fade length after a won close.
     */
    static final int WON_TICKS = 160;
    /**
     * Fade length after any other close.
     */
    static final int LOST_TICKS = 80;
    /**
     * Rise from the dirt on first sight.
     */
    static final int RISE_TICKS = 40;
    /**
     * Keyed by flare id and used only on the client thread; receive is queued through execute for
     * that reason.
     */
    private static final Map<Long, Live> FLARES = new HashMap<>();
    private static @Nullable RenderPipeline pipeline;
    /**
     * Level seen last tick; a change clears every flare.
     */
    private static @Nullable ClientLevel lastLevel;
    /**
     * One shared 128 KiB backing store for every frame's BufferBuilder; only the render thread
     * touches it.
     */
    private static final ByteBufferBuilder BYTES = new ByteBufferBuilder(131072);
    // Sprite kinds, handed to the shader through u.
    static final int BEAM = 0;
    static final int DISC = 1;
    static final int SMOKE = 2;
    static final int RING = 3;
    static final int SPOKES = 4;
    static final int GLOW = 5;
    static final int LANTERN = 6;

    /**
     * A LIVE SIGN: the last packet received plus the local clocks the animation measures from.
     * A sign that gets no packet for STALE ticks closes itself.
     */
    static final class Live {
        Flare flare;
        long firstSeen, lastPacket;
        long closedAt = -1;
        int closed;

        Live(Flare f, long now) {
            this.flare = f;
            this.firstSeen = now;
            this.lastPacket = now;
        }
    }

    /**
     * One billboard or ring; dist is the squared camera distance used to sort smoke back to front.
     */
    record Sprite(Vec3 at, float w, float h, int rgb, float alpha, int kind, float seed, double dist) {
    }

    /**
     * Envelope for one sign: column brightness, column height fraction, sprite strength, and how
     * far dark smoke pales toward light after a won close.
     */
    record Look(float bright, float height, float sign, float pale) {
    }
}
