/*
 * Draws the mod's visual effects over the finished level every frame. afterLevel first draws
 * ground decals, tribulation and domains, then stops unless some effect source is live. Otherwise
 * it sorts the visible instances from far to near and passes them to draw. draw builds one shared
 * quad mesh from instance layers, qi projectiles, auras and weapon motion trails, and records one
 * Draw per layer with its vertex range and packed style uniform slice. submit uploads the mesh,
 * replays the list in a main pass and an optional glow pass, then runs the screen composite. State
 * shared across these calls is the static mesh, the uniform storages, viewProj, the scratch
 * vectors and the composited flag.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.syrobex.murimcraft.client.fx.CasterTint;
import com.syrobex.murimcraft.client.fx.FxManager;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.entity.QiProjectile;
import com.syrobex.murimcraft.fx.FxClock;
import com.syrobex.murimcraft.fx.FxInstance;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Turns the live {@linkplain FxManager playing set} into the move's own pixels: expand each
 * instance's layers into a quad mesh ({@linkplain FxPrimitives}), pack the style into the
 * {@code FxStyle} UBO ({@linkplain FxStyleUniform}), and draw the batch over the world, then the
 * glow and the screen composite. Only a few count checks when idle.
 *
 * @see FxPrimitives the shapes + stable per-instance tracks */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxRenderer {
    /** Ink outline margin packed into the style UBO when a layer has an outline. */
    static final float INK_MARGIN = 0.3F;
    /** The shared FX quad mesh, rebuilt each frame. */
    private static @Nullable FxMesh mesh;
    /** Per-draw {@code FxStyle} uniform slices, refilled each frame. */
    private static @Nullable DynamicGpuDataStorageMapped<FxStyleUniform> uniforms;
    /** Per-draw {@code FxVolume} slices (volumetric cloud layers only). */
    private static @Nullable DynamicGpuDataStorageMapped<FxVolumeUniform> volumes;

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private FxRenderer() {
    }

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // Each pipeline constant that submit later compiles by reference is registered here from
        // FxPipelines.ALL.
        FxPipelines.ALL.forEach(event::registerPipeline);
    }

    @SubscribeEvent
    static void frameStart(RenderFrameEvent.Pre event) {
        // Opens the "frame" timer span, which frameEnd closes on the same label, bracketing the
        // whole rendered frame.
        FxGpuTimer.begin("frame");
    }

    @SubscribeEvent
    static void frameEnd(RenderFrameEvent.Post event) {
        FxGpuTimer.end("frame");
    }

    /** After the level is drawn and before the hand / GUI: decals, tribulation, domains, then the
     * FX batch, its glow and the screen composite. */
    @SubscribeEvent
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // mc.level is null when no world is loaded. The null check below follows the timer call
        // and the screen check, so both of those still run without a level.
        Minecraft mc = Minecraft.getInstance(); ClientLevel level = mc.level;
        // Advances the timer's per-frame bookkeeping before any early return below, so it happens
        // once per frame whether or not anything draws.
        FxGpuTimer.frame();
        boolean screen = com.syrobex.murimcraft.client.fx.render.FxComposite.anyActive();
        if (level == null) return;
        CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        // The fraction of the current tick already elapsed. Everything below uses it to
        // interpolate ages, positions and clocks between ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Ground mats first: they lie on the terrain, so everything below draws over them.
        if (FxDecals.count() > 0) FxDecals.render(level, cam.pos, event.getModelViewMatrix(), partial);
        // View-projection for the passes below, built from the level's own camera state.
        viewProj.set(cam.projectionMatrix).mul(event.getModelViewMatrix());

        // Tribulation draws straight onto the main target before domains and the FX batch, so
        // those later passes blend over it.
        if (com.syrobex.murimcraft.client.fx.render.FxTribulation.count() > 0)
            com.syrobex.murimcraft.client.fx.render.FxTribulation.draw(mc.gameRenderer.mainRenderTarget(), cam.pos,
                    viewProj, partial, level.getGameTime());

        if (com.syrobex.murimcraft.client.fx.render.FxDomains.count() > 0) {
            // Times only the domain pass, and only when domains exist, so an idle frame records no
            // "domains" span.
            FxGpuTimer.begin("domains");
            // The domain clock wraps at 24000 ticks, so the float stays small: gameTime 24010 with
            // partial 0.5 gives (10 + 0.5) / 20 = 0.525 seconds.
            com.syrobex.murimcraft.client.fx.render.FxDomains.draw(mc.gameRenderer.mainRenderTarget(), cam.pos,
                    viewProj, partial, (level.getGameTime() % 24000L + partial) / 20f);
            FxGpuTimer.end("domains");
        }
        // Motion looks and chain trails are counted here so that frames where only trails are live
        // still reach draw and MotionTrails.emit.
        boolean motions = com.syrobex.murimcraft.client.combat.MotionLooks.count() > 0
                || com.syrobex.murimcraft.client.combat.ChainLooks.trailCount() > 0;
        // The idle path: with no instances, shots, auras, trails or screen effect, no mesh is
        // built and the frame costs only these count checks.
        if (FxManager.count() == 0 && FxShots.count() == 0 && com.syrobex.murimcraft.client.fx.render.FxAuras.count()
                == 0 && !motions && !screen) return;
        // Cleared each frame before draw runs, since submit sets it only on frames where it
        // actually composites.
        composited = false;
        // Runs while the main target holds only the world and earlier passes, before this frame's
        // FX batch is drawn onto it.
        if (screen) com.syrobex.murimcraft.client.fx.render.FxImpact.capture(mc.gameRenderer.mainRenderTarget());
        // Copied into a fresh list owned here, because the sort below reorders it in place.
        List<FxInstance> visible = new ArrayList<>(FxManager.visible(cam.pos, cam.cullFrustum, level.getGameTime(), partial));
        // Shots, auras and motion trails still add quads even with no visible instances, so draw
        // is skipped only when all of them are empty.
        if (visible.isEmpty() && FxShots.count() == 0 && FxAuras.count() == 0 && !motions) {
            // A screen flash with nothing else on: the composite still runs.
            if (screen) com.syrobex.murimcraft.client.fx.render.FxComposite.run(new com.syrobex.murimcraft.client.fx.render.FxComposite.Frame(
                    mc.gameRenderer.mainRenderTarget(), null, false, partial, viewProj));
            return;
        }
        // Far first, near last, so nearer effects blend over farther ones.
        visible.sort(java.util.Comparator.<FxInstance>comparingDouble(fx -> fx.play().origin()
                .distanceToSqr(cam.pos)).reversed());

        // CPU nanoseconds for the whole draw call, recorded next to the GPU span of the same
        // "fx.total" label.
        long t0 = System.nanoTime();
        FxGpuTimer.begin("fx.total");
        draw(mc, visible, cam, level.getGameTime(), partial, event.getModelViewMatrix());
        FxGpuTimer.end("fx.total");
        FxGpuTimer.cpu("fx.total", System.nanoTime() - t0);
        // draw returns before submit when the mesh yields no data or no draws. In that case
        // composited is still false, and the composite runs here so a live screen effect still
        // shows.
        if (!composited && screen) com.syrobex.murimcraft.client.fx.render.FxComposite.run(
                new com.syrobex.murimcraft.client.fx.render.FxComposite.Frame(mc.gameRenderer.mainRenderTarget(), null,
                        false, partial, viewProj));
    }

    /**
     * Projection times model-view, set each frame in afterLevel. The tribulation, domain, vignette
     * and composite calls of that same frame all read it, and it is reused rather than allocated
     * per frame.
     */
    private static final org.joml.Matrix4f viewProj = new org.joml.Matrix4f();
    /** Set by {@link #draw} the frame it composited, so {@link #afterLevel} does not composite twice. */
    private static boolean composited;

    /**
     * Fills the shared mesh and the Draw list in a fixed order: instance layers first (far to
     * near), then shots and auras, then motion trails. Each Draw indexes into that single mesh
     * through its firstVertex, and the list goes to submit.
     */
    private static void draw(Minecraft mc, List<FxInstance> visible, CameraRenderState cam,
                             long time, float partial, Matrix4fc modelView) {
        // The mesh and both uniform storages are created lazily on the first frame that draws
        // anything.
        if (mesh == null) mesh = new FxMesh();
        if (uniforms == null)
            uniforms = new DynamicGpuDataStorageMapped<>("murimcraft fx style", FxStyleUniform.SIZE, 128, 64);
        // endFrame runs on each storage before this frame's first writeData, so every slice
        // written below belongs to the current frame.
        uniforms.endFrame();
        if (volumes == null)
            volumes = new DynamicGpuDataStorageMapped<>("murimcraft fx volume", FxVolumeUniform.SIZE, 128, 8);
        volumes.endFrame();

        // 0 while a shader pack is active, otherwise 1. It goes into view.y of every style uniform
        // packed this frame, including shots and trails.
        float fog = IrisCompat.packInUse() ? 0f : 1f;
        // World-space camera right and up axes, got by rotating the unit X and Y axes by the
        // camera orientation. The primitives use them to face quads toward the camera.
        Vector3f camRight = cam.orientation.transform(new Vector3f(1f, 0f, 0f));
        Vector3f camUp = cam.orientation.transform(new Vector3f(0f, 1f, 0f));

        List<Draw> draws = new ArrayList<>();
        long meshStart = System.nanoTime();
        // Must precede every emit below. mesh.end closes it after all three sources have written
        // their vertices.
        mesh.begin();
        // Cleared before the layer loop; FxVignette.draw in submit reads it later in the same
        // frame.
        com.syrobex.murimcraft.client.fx.render.FxVignette.clear();
        for (FxInstance fx : visible) {
            // Sets the caster palette that uniform() reads through CasterTint.palette, so it must
            // run before any layer of this instance is packed.
            CasterTint.begin(fx.play().caster(), fx.technique(), fx.style().dantianLock());
            FxPath path = new FxPath(fx, cam.pos);
            // The real age drives the cut alpha, while the layers' clocks are sampled at drawAge,
            // which is derived from it.
            float real = fx.age(time, partial);
            float cut = fx.cutAlpha(real);
            float age = fx.drawAge(real);
            if (cut <= 0f) continue; // fully cut: nothing to draw
            // Near fade only for the instance's own flag (see FxMesh).
            mesh.nearFade = fx.own();
            for (FxInstance.Layer layer : fx.layers()) {
                // Samples this layer's clock at the draw age and folds in the instance's cut
                // alpha, giving the phase whose visibility and alpha are used below.
                FxClock.Phase phase = FxInstance.collapse(layer.clock().at(age), cut);
                // Skips hidden phases and styles the instance's LOD excludes before anything is
                // emitted, so they add no vertices.
                if (!phase.visible() || !fx.lod().draws(layer.style())) continue;
                // Vertex count before emitting. For example, if first is 40 and the mesh holds 64
                // after emit, then quads = (64 - 40) / 4 = 6.
                int first = mesh.vertexCount();
                com.syrobex.murimcraft.client.fx.render.FxKind kind = com.syrobex.murimcraft.client.fx.render.FxPrimitives.emit(mesh,
                        new com.syrobex.murimcraft.client.fx.render.FxPrimitives.Layer(path, layer.style(), phase, age,
                                fx.lod(), camRight, camUp, layer.name(), layer.cue()));
                int quads = (mesh.vertexCount() - first) / 4;
                // A null kind or zero quads means this layer gets no Draw entry.
                if (kind == null || quads == 0) continue;

                FxStyle.Layer s = layer.style();
                // Flash holds while the layer's local phase time is below the outline's
                // flashTicks. With flashTicks 3 and local 1.5 it is true; with no outline it is
                // false.
                boolean flash = s.outline().map(o -> phase.local() < o.flashTicks()).orElse(false);
                boolean additive = s.pipeline() == FxStyle.Pipeline.ADDITIVE;
                // The haze is a fog, not a light source: it must NOT leak into the glow.
                float glow = additive && kind != com.syrobex.murimcraft.client.fx.render.FxKind.HAZE
                        && kind != com.syrobex.murimcraft.client.fx.render.FxKind.GROUND ? 1f : 0f;
                // Distortion applies only at the two lowest LOD ordinals and when the quality
                // setting does not ask for cheap shapes. It is then scaled by the phase alpha when
                // packed.
                float distort = fx.lod().ordinal() <= 1
                        && !com.syrobex.murimcraft.fx.EffectsQuality.current().cheapShapes()
                        ? s.params().getOrDefault("distort", 0f) : 0f;
                // With follow at 1 or more, the noise runs on world time instead of the instance
                // age: time 100 and partial 0.5 give 5.025 seconds.
                float seconds = s.params().getOrDefault("follow", 0f) >= 1f
                        ? (time + partial) / 20f : age / 20f;
                // The seed's low byte shifts the clock so instances sharing a style are out of
                // phase. A low byte of 10 adds 3.7 seconds, and the shift ranges from 0 to 255 ×
                // 0.37 = 94.35 seconds.
                FxStyleUniform u = uniform(s, kind, seconds + (fx.play().seed() & 0xffL) * 0.37f,
                        path.length(), flash, fx.play().seed(), new org.joml.Vector4f(1f, fog, glow, distort * phase.alpha()));
                // Read right after this layer's emit. A positive value overrides extra().w, but
                // only for ribbon layers.
                float links = com.syrobex.murimcraft.client.fx.render.FxPrimitives.takeLinks();
                if (links > 0f && kind == com.syrobex.murimcraft.client.fx.render.FxKind.RIBBON) u.extra().w = links;
                // Core picks the LIT pipeline over BODY (or VOLUME_LIT over VOLUME_BODY) in
                // submit. It needs an additive layer with a core width, and excludes haze and
                // ground, as glow does.
                boolean core = additive && s.coreWidth() > 0f && kind != com.syrobex.murimcraft.client.fx.render.FxKind.HAZE
                        && kind != com.syrobex.murimcraft.client.fx.render.FxKind.GROUND;
                // Volumetric layers carry their own FxVolume slice.
                GpuBufferSlice volume = kind == com.syrobex.murimcraft.client.fx.render.FxKind.VOLUME
                        ? volumes.writeData(com.syrobex.murimcraft.client.fx.render.FxPrimitives.volume) : null;
                // The distort flag stays false for volume layers, which submit draws only through
                // the volume pipelines.
                draws.add(new Draw(first, quads, uniforms.writeData(u), core, glow > 0f,
                        distort > 0f && volume == null, volume));
            }
        }
        // Shots and auras append to the same mesh and draw list after every instance, and they set
        // their own caster tint per entity.
        shots(mc, cam, time, partial, fog, draws);
        // Tinting ends before the motion trails, which use the plain style colours.
        CasterTint.end();
        // Weapon motion trails share the mesh and draw as blades.
        MotionTrails.emit(mesh, cam.pos, cam.cullFrustum, time, partial, camRight, camUp,
                (first, s, seed, seconds) -> {
                    // Vertices the trail added since first. Each trail becomes a glowing, cored
                    // BLADE draw with length 4 and no distortion.
                    int quads = (mesh.vertexCount() - first) / 4;
                    if (quads > 0) draws.add(new Draw(first, quads, uniforms.writeData(uniform(s,
                            com.syrobex.murimcraft.client.fx.render.FxKind.BLADE, seconds + (seed & 0xffL) * 0.37f,
                            4f, false, seed, new org.joml.Vector4f(1f, fog, 1f, 0f))), true, true, false, null));
                });
        // Mesh-building CPU time plus instance, quad and draw counts for this frame, all recorded
        // through FxGpuTimer.
        FxGpuTimer.cpu("fx.mesh", System.nanoTime() - meshStart);
        FxGpuTimer.stat("instances", visible.size());
        FxGpuTimer.stat("quads", mesh.vertexCount() / 4);
        FxGpuTimer.stat("draws", draws.size());

        // Closing MeshData after submit releases the built buffer. With no data or no draws,
        // submit is skipped and afterLevel runs the composite instead.
        try (MeshData data = mesh.end()) {
            if (data == null || draws.isEmpty()) return;
            submit(mc, data, draws, modelView, partial);
        }
    }

    /** One draw: its vertex range + which passes it wants. */
    private record Draw(int firstVertex, int quads, GpuBufferSlice style, boolean core, boolean glow,
                        boolean distort, @Nullable GpuBufferSlice volume) {
    }

    /**
     * Scratch camera-relative position and unit direction. Each entity loop sets them just before
     * look reads them through FxPrimitives.entityShot.
     */
    private static final org.joml.Vector3f shotPos = new org.joml.Vector3f();
    private static final org.joml.Vector3f shotDir = new org.joml.Vector3f();

    /** Turn every live {@linkplain FxShots shot} and every {@linkplain FxAuras aura} into quads around
     * the entity's own position. */
    private static void shots(Minecraft mc, CameraRenderState cam, long time, float partial, float fog,
                              List<Draw> draws) {
        // Skips all work when there are no projectiles or auras, or no level.
        if ((FxShots.LIVE.isEmpty() && FxAuras.LIVE.isEmpty()) || mc.level == null) return;
        mc.level.registryAccess().lookupOrThrow(MurimRegistries.FX_STYLE);
        // A shot is a small bright thing already off the player: never fade it, or it vanishes.
        mesh.nearFade = false;
        for (QiProjectile p : FxShots.LIVE) {
            // A removed projectile or one with an empty look id has nothing to draw.
            if (p.isRemoved() || p.look().isEmpty()) continue;
            // A malformed look id parses to null and is skipped rather than failing the frame.
            net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(p.look());
            if (id == null) continue;
            com.syrobex.murimcraft.data.Tiered<FxStyle> tiered = com.syrobex.murimcraft.compose.Moves.fx(
                    mc.level.registryAccess(), ResourceKey.create(MurimRegistries.FX_STYLE, id));
            // A style key with no resolved tiered style is skipped.
            if (tiered == null) continue;
            net.minecraft.world.phys.Vec3 at = p.getPosition(partial);
            net.minecraft.world.phys.Vec3 v = p.getDeltaMovement();
            // Culls shots farther than 96 blocks (squared distance 9216) or whose box, grown by 2
            // blocks, lies outside the frustum.
            if (cam.pos.distanceToSqr(at) > 96.0 * 96.0 || !cam.cullFrustum.isVisible(p.getBoundingBox().inflate(2.0)))
                continue;
            // The subtraction happens in double before the cast, so large world coordinates keep
            // their precision relative to the camera.
            shotPos.set((float) (at.x - cam.pos.x), (float) (at.y - cam.pos.y), (float) (at.z - cam.pos.z));
            shotDir.set((float) v.x, (float) v.y, (float) v.z);
            // Below a squared speed of 1e-8 (speed 1e-4), the direction falls back to straight
            // down, so normalize never sees a zero vector.
            if (shotDir.lengthSquared() < 1e-8f) shotDir.set(0, -1, 0);
            shotDir.normalize();
            // Tint the shot's layers to its caster's palette.
            CasterTint.begin(p, CasterTint.technique(id), tiered.at(p.lookTier()).dantianLock());
            // The age is the projectile's own tick count plus partial. The seed comes from the
            // entity id, so each shot keeps the same seed every frame.
            look(tiered.at(p.lookTier()), "entity", p.tickCount + partial,
                    p.getId() * -7046029254386353131L, fog, draws);
        }
        // Auras draw the style's layers flagged `aura` around the entity's centre.
        for (FxAuras.Aura a : FxAuras.LIVE) {
            // Auras are culled only by the frustum, using the entity box grown by 1.5 blocks, with
            // no distance limit.
            net.minecraft.world.entity.LivingEntity e = a.entity();
            if (e.isRemoved() || !cam.cullFrustum.isVisible(e.getBoundingBox().inflate(1.5))) continue;
            net.minecraft.world.phys.Vec3 at = e.getPosition(partial);
            // Centred at half the entity's height, with the shape's direction pointing straight
            // up.
            shotPos.set((float) (at.x - cam.pos.x), (float) (at.y + e.getBbHeight() * 0.5 - cam.pos.y),
                    (float) (at.z - cam.pos.z));
            shotDir.set(0f, 1f, 0f);
            CasterTint.begin(e, null, a.style().base().dantianLock());
            // Auras run on world time wrapped at 24000 ticks rather than on an age of their own.
            look(a.style().base(), "aura", time % 24000L + partial,
                    e.getId() * -7046029254386353131L, fog, draws);
        }
    }

    /** The entity-context layers of a style, extracted once per style: this runs every frame per
     * entity. */
    private static final Map<FxStyle, java.util.List<FxStyle.Layer>> FLAGGED = new IdentityHashMap<>();

    /** Emit one style's quads around the entity's own position. Every layer flagged for this context
     * is its own draw. */
    private static void look(FxStyle style, String flag, float age, long seed, float fog,
                             List<Draw> draws) {
        // Cached per style by reference identity, holding every layer flagged for either entity or
        // aura. The flag check below then picks this call's context: a layer with aura 1 and
        // entity 0 is cached, but skipped for "entity".
        java.util.List<FxStyle.Layer> layers = FLAGGED.computeIfAbsent(style, st -> st.drawOrder().stream()
                .map(Map.Entry::getValue)
                .filter(l -> l.params().getOrDefault("entity", 0f) > 0f
                        || l.params().getOrDefault("aura", 0f) > 0f).toList());
        for (int i = 0; i < layers.size(); i++) {
            FxStyle.Layer s = layers.get(i);
            if (s.params().getOrDefault(flag, 0f) <= 0f) continue;
            int first = mesh.vertexCount();
            com.syrobex.murimcraft.client.fx.render.FxKind kind = com.syrobex.murimcraft.client.fx.render.FxPrimitives.entityShot(
                    mesh, s, shotPos, shotDir, seed, age);
            // Counted the same way as for instance layers: vertices added since first, divided by
            // 4.
            int quads = (mesh.vertexCount() - first) / 4;
            if (kind == null || quads == 0) continue;
            boolean additive = s.pipeline() == FxStyle.Pipeline.ADDITIVE;
            float glow = additive ? 1f : 0f;
            // Entity layers use a fixed length of 4 and their age in seconds plus the seed's
            // low-byte offset, with no flash and no distortion.
            FxStyleUniform u = uniform(s, kind, age / 20f + (seed & 0xffL) * 0.37f, 4f, false, seed,
                    new org.joml.Vector4f(1f, fog, glow, 0f));
            GpuBufferSlice volume = kind == com.syrobex.murimcraft.client.fx.render.FxKind.VOLUME
                    ? volumes.writeData(com.syrobex.murimcraft.client.fx.render.FxPrimitives.volume) : null;
            // Entity draws never distort, so they never trigger the scene copy on their own.
            draws.add(new Draw(first, quads, uniforms.writeData(u),
                    additive && s.coreWidth() > 0f, glow > 0f, false, volume));
        }
    }

    private static void submit(Minecraft mc, MeshData data, List<Draw> draws, Matrix4fc modelView,
                               float partial) {
        // The whole mesh is uploaded once, and every Draw addresses its own range through
        // firstVertex.
        GpuBuffer vertices = ImmediateUpload.vertices(DefaultVertexFormat.POSITION_TEX_COLOR, data.vertexBuffer());
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Each draw indexes from 0 with its own base vertex, so the shared index buffer only needs
        // to cover the largest draw: draws of 3 and 10 quads need 10 × 6 = 60 indices.
        GpuBuffer indexBuffer = indices.getBuffer(draws.stream().mapToInt(Draw::quads).max().orElse(0) * 6);
        // One transform slice built from the model-view matrix, shared by both the main and glow
        // passes.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
                new DynamicGpuData.Transform(modelView, new org.joml.Vector4f(1f, 1f, 1f, 1f),
                        new org.joml.Vector3f(), new Matrix4f()));
        RenderTarget main = mc.gameRenderer.mainRenderTarget();

        // Vignette first, then the FX pass over it.
        long submitStart = System.nanoTime();
        FxGpuTimer.begin("fx.draw");
        // The vignette goes onto the main target before the FX pass, so effect quads draw over it.
        com.syrobex.murimcraft.client.fx.render.FxVignette.draw(main, viewProj);
        // The distortion samples the scene under it, copied only when some draw distorts.
        var distort = draws.stream().anyMatch(Draw::distort) ? sceneCopy(main) : null;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "murimcraft fx", main.getColorTextureView(), Optional.empty(),
                        main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indexBuffer, indices.type());
            // The scene copy is bound once for the whole pass, with linear filtering clamped at
            // the edges.
            if (distort != null)
                pass.setUniform("SceneSampler", distort.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(com.mojang.renderpearl.api.textures.FilterMode.LINEAR));
            // Draws replay in list order: instances far to near, then shots, auras and trails, so
            // later entries blend over earlier ones.
            for (Draw d : draws) {
                pass.setUniform("FxStyle", d.style());
                // The distortion draw comes first, and the same quads then draw their body on top
                // of it.
                if (d.distort() && distort != null) { // a bent copy of the scene behind the quad
                    pass.setPipeline(RenderSystem.getCompiledPipeline(FxPipelines.DISTORT));
                    pass.drawIndexed(d.quads() * 6, 1, 0, d.firstVertex(), 0);
                }
                // Volume layers draw only their volumetric pipeline and skip the plain body draw
                // below.
                if (d.volume() != null) { // the volumetric body
                    pass.setUniform("FxVolume", d.volume());
                    pass.setPipeline(RenderSystem.getCompiledPipeline(d.core() ? FxPipelines.VOLUME_LIT : FxPipelines.VOLUME_BODY));
                    pass.drawIndexed(d.quads() * 6, 1, 0, d.firstVertex(), 0);
                    continue;
                }
                // Non-volume layers pick LIT when cored, otherwise BODY, over the same index
                // range.
                pass.setPipeline(RenderSystem.getCompiledPipeline(d.core() ? FxPipelines.LIT : FxPipelines.BODY));
                pass.drawIndexed(d.quads() * 6, 1, 0, d.firstVertex(), 0);
            }
        }
        FxGpuTimer.end("fx.draw");
        FxGpuTimer.cpu("fx.draw", System.nanoTime() - submitStart);

        // Glow pass only when bloom is on and some draw glows.
        boolean glowed = FxBloom.ENABLED && draws.stream().anyMatch(Draw::glow);
        // The glow span opens even when no glow target is used, so the label is recorded every
        // frame that reaches submit.
        FxGpuTimer.begin("fx.glow");
        // A glow target is requested only when bloom is enabled and at least one draw glows.
        com.mojang.blaze3d.pipeline.TextureTarget glow = glowed ? FxBloom.glowTarget(main) : null;
        if (glow != null) {
            // Glowing draws render into the separate glow target, with the main depth view
            // attached, and use the volume glow pipeline for volume layers.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "murimcraft fx glow", glow.getColorTextureView(),
                            Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                pass.setVertexBuffer(0, vertices.slice());
                pass.setIndexBuffer(indexBuffer, indices.type());
                for (Draw d : draws) {
                    if (!d.glow()) continue;
                    pass.setUniform("FxStyle", d.style());
                    if (d.volume() != null) pass.setUniform("FxVolume", d.volume());
                    pass.setPipeline(RenderSystem.getCompiledPipeline(
                            d.volume() != null ? FxPipelines.VOLUME_GLOW : FxPipelines.GLOW));
                    pass.drawIndexed(d.quads() * 6, 1, 0, d.firstVertex(), 0);
                }
            }
        }
        FxGpuTimer.end("fx.glow");
        // One composite for the frame, with the glow target when there was one.
        FxGpuTimer.begin("fx.composite");
        // Runs once per submitted frame, passing the glow view only when a glow target was used.
        com.syrobex.murimcraft.client.fx.render.FxComposite.run(new com.syrobex.murimcraft.client.fx.render.FxComposite.Frame(
                main, glow == null ? null : glow.getColorTextureView(), glowed, partial, viewProj));
        // Tells afterLevel this frame has already composited, so it does not run the composite a
        // second time.
        composited = true;
        FxGpuTimer.end("fx.composite");
    }

    /** The distortion's snapshot of the frame: the scene BEHIND a quad, not the quad itself. */
    private static com.mojang.blaze3d.pipeline.@Nullable TextureTarget scene;

    /**
     * Keeps one scene-sized copy target. It is rebuilt, after destroying the old buffers, only
     * when the main target's width or height changes, for example on a window resize.
     */
    private static com.mojang.blaze3d.pipeline.TextureTarget sceneCopy(RenderTarget main) {
        if (scene == null || scene.width != main.width || scene.height != main.height) {
            if (scene != null) scene.destroyBuffers();
            scene = new com.mojang.blaze3d.pipeline.TextureTarget("murimcraft fx scene copy",
                    main.width, main.height, com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, null);
        }
        // Copies the full colour texture from the origin each call, so the copy matches the
        // current frame.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                main.getColorTexture(), scene.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
        return scene;
    }

    /** Global shade strength scale. */
    public static float shadeScale = 1f;

    /** Pack one layer's resolved style + its clocks into the UBO the shader expects. */
    static FxStyleUniform uniform(FxStyle.Layer s, com.syrobex.murimcraft.client.fx.render.FxKind kind,
                                  float seconds, float length, boolean flash, long seed,
                                  org.joml.Vector4f view) {
        // The caster's colour, not the style's own (see CasterTint).
        List<Integer> palette = CasterTint.palette(s);
        // The palette must hold at least one colour, since getFirst throws on an empty list.
        int core = palette.getFirst();
        // Mid falls back to core unless there are more than two colours. A palette of [A, B] gives
        // core A, mid A and rim B, and a single colour fills all three.
        int mid = palette.size() > 2 ? palette.get(1) : core;
        int rim = palette.getLast();
        // Without an outline, the ink colour is zero and both the ink margin and the ink width
        // pack as 0.
        boolean ink = s.outline().isPresent();
        // The seed's low 16 bits map into [0, 1): 32768 gives 0.5. The ink width is scaled by 1.5,
        // and crackle defaults to 0.7 only for lightning.
        return new FxStyleUniform(
                FxStyleUniform.rgba(core), FxStyleUniform.rgba(mid), FxStyleUniform.rgba(rim),
                ink ? FxStyleUniform.rgba(CasterTint.outline(s, s.outline().get().color())) : new org.joml.Vector4f(),
                new org.joml.Vector4f(s.edgeHardness(), s.coreWidth(),
                        ink ? INK_MARGIN : 0f,
                        ink ? s.outline().get().width() * 1.5f : 0f),
                new org.joml.Vector4f(s.noise().scale(), s.noise().speed(), s.noise().turbulence(),
                        (seed & 0xffffL) / 65536f),
                new org.joml.Vector4f(kind.ordinal(), seconds, length, flash ? 1f : 0f),
                view,
                new org.joml.Vector4f(s.params().getOrDefault("crackle",
                        kind == com.syrobex.murimcraft.client.fx.render.FxKind.LIGHTNING ? 0.7f : 0f),
                        s.params().getOrDefault("density", 0f),
                        s.params().getOrDefault("hatch", 0f),
                        0f));
    }
}
