package com.syrobex.murimcraft.client.war.mass;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.fx.render.FxGpuTimer;
import com.syrobex.murimcraft.client.fx.render.IrisCompat;
import com.syrobex.murimcraft.client.village.FigureBody;
import com.syrobex.murimcraft.client.village.NpcRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The instanced renderer for mass figures: one draw call per (body, overlay,
 * held item, far) group, drawn inside the world's opaque pass, or in a pass of
 * its own after the level when late mode is on under a shader pack.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MassPipeline {
    /** Distance in blocks past which a figure draws only its core geometry. */
    static final float LOD_BLOCKS = 48.0f;
    /** {@code murim.massPath}: {@code off} selects {@link Path#OFF}, {@code 1}
        the vanilla models; the default {@code auto} takes the instanced path
        when it is ready. */
    private static final String MODE = System.getProperty("murim.massPath", "auto");
    /** {@code murim.massIris}: under a shader pack, {@code path1} falls back to
        the vanilla models, {@code late} and {@code mix} draw after the level,
        and {@code assign} hands the pipelines to Iris' ENTITIES program. */
    private static final String IRIS = System.getProperty("murim.massIris", "mix");
    /** Draw after the level instead of inside the opaque pass. */
    private static boolean late;
    /** Late mode with {@code murim.massIris=mix}; read through {@link #packMix}. */
    private static boolean mix;

    private static RenderPipeline.Builder builder(String name, boolean item) {
        var b = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("murimcraft", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("murimcraft", "core/mass_figure"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("murimcraft", "core/mass_figure"))
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                // Per-draw uniforms and the packed instance words.
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("MassDraw", UniformType.UNIFORM_BUFFER)
                        .withUniform("MassInstances", UniformType.TEXEL_BUFFER, GpuFormat.RGBA8_UNORM)
                        .build())
                .withVertexBinding(0, FigureMesh.FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withCull(false);
        if (item) {
            b.withShaderDefine("ITEM");
        } else {
            // Bodies also bind the hurt overlay and the sect's robe texture.
            b.withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("Sampler1", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("Sampler3", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build());
        }
        return b;
    }

    static final RenderPipeline BODY = builder("mass_figure", false).build();
    static final RenderPipeline ITEM = builder("mass_figure_item", true).build();
    private static FigureMesh @Nullable [] meshes;
    private static @Nullable Object bakedFor;
    private static boolean failed;
    private static boolean assigned;
    private static @Nullable Path lastPath;

    /** How mass figures are drawn. */
    enum Path { INSTANCED, VANILLA, OFF }

    private MassPipeline() {}

    @SubscribeEvent
    static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(BODY);
        event.registerPipeline(ITEM);
    }

    /** The draw strategy for this frame; also updates {@link #late} and
        {@link #mix} and logs every change of path. */
    static Path path() {
        Path p;
        if (MODE.equals("off")) {
            p = Path.OFF;
        } else if (MODE.equals("1") || failed) {
            p = Path.VANILLA;
        } else if (IrisCompat.packInUse() && IRIS.equals("path1")) {
            p = Path.VANILLA;
        } else {
            p = ready() ? Path.INSTANCED : Path.VANILLA;
        }
        // Late mode only applies to the instanced path with a shader pack in use; it decides which
        // level-stage hook draws, and sets the gain and haze in the uniform block.
        late = p == Path.INSTANCED && (IRIS.equals("late") || IRIS.equals("mix"))
                && IrisCompat.packInUse();
        mix = late && IRIS.equals("mix");
        // Logged only when the path changes, since this runs every frame.
        if (p != lastPath) {
            Murimcraft.LOGGER.info("MURIM_MASS path={} mode={} iris={} shader_pack={}",
                    p, MODE, IRIS, IrisCompat.packInUse());
            lastPath = p;
        }
        return p;
    }

    /** Bakes the figure meshes for the current war renderer on first use; any
        failure switches the instanced path off for good. */
    private static boolean ready() {
        Object renderer = NpcRenderer.war();
        if (renderer == null) return false;
        if (meshes != null && bakedFor == renderer) {
            return true;
        }
        // Any previous meshes are freed before rebaking, including when the war renderer was
        // replaced.
        close();
        try {
            if (RenderSystem.getCompiledPipelineNullable(BODY) == null
                    || RenderSystem.getCompiledPipelineNullable(ITEM) == null) {
                throw new IllegalStateException("mass_figure pipeline did not compile");
            }
            FigureBody[] bodies = FigureBody.create();
            FigureMesh[] m = new FigureMesh[bodies.length];
            for (int i = 0; i < bodies.length; i++) m[i] = FigureMesh.bake(bodies[i]);
            meshes = m;
            bakedFor = renderer;
            for (var x : m) {
                Murimcraft.LOGGER.info("MURIM_MASS path2 on body={} slots={} quads={} core={}",
                        x.body.illager ? "illager" : "villager", x.slotPaths(), x.quads, x.coreQuads);
            }
            // Assignment to Iris happens at most once per session, even across rebakes.
            if (IRIS.equals("assign") && !assigned && IrisCompat.present()) {
                assigned = true;
                IrisCompat.assign(BODY, "ENTITIES");
                IrisCompat.assign(ITEM, "ENTITIES");
            }
            return true;
        } catch (Throwable t) {
            // failed is never cleared, so one bake error keeps every later frame on the vanilla
            // path.
            failed = true;
            close();
            Murimcraft.LOGGER.warn("MURIM_MASS path2 off reason={}: drawing mass figures with the vanilla models (Path 1)", t.toString(), t);
            return false;
        }
    }

    /** Frees the baked meshes. */
    private static void close() {
        // Volley arrows are reset with the meshes, so a rebake also clears them.
        VolleyArrows.reset();
        if (meshes != null) {
            for (FigureMesh m : meshes) if (m != null) m.close();
        }
        meshes = null;
        bakedFor = null;
    }

    /** One draw call: body kind, overlay texture, held item mesh, and whether
        the figures are far enough to draw only their core quads. */
    private record Key(int kind, Identifier overlay, FigureMesh.@Nullable ItemMesh item, boolean far) {}

    /** Instances staged for one key as raw words, copied into the instance
        ring at {@link #draw} time. */
    private static final class Group {
        final Key key;
        /** Staged instance words. */
        int[] data = new int[4096];
        /** Used words of {@link #data} this frame. */
        int words;
        /** Instances this frame. */
        int count;

        Group(Key key) { this.key = key; }
    }

    private static final Map<Key, Group> GROUPS = new LinkedHashMap<>();
    /** Pose scratch for figures staged without a cache. */
    private static final float[] FRESH = new float[48];
    private static int figures;
    /** Memos of the previous figure's group, sect, and held item. */
    private static @Nullable Group lastGroup;
    private static @Nullable Identifier lastSect;
    private static int lastKind;
    private static @Nullable Identifier lastOverlay;
    private static @Nullable ItemStack lastStack;
    private static FigureMesh.@Nullable ItemMesh lastItem;

    /** Reuse cached poses of distant figures for a while; {@code
        murim.massPoseLod=false} poses every figure every time. */
    private static final boolean POSE_LOD =
            !"false".equals(System.getProperty("murim.massPoseLod"));
    static final int DYES = 16;

    static void begin() {
        // Groups persist across frames with their arrays; only counts are reset, so empty groups
        // stay in the map and are skipped at draw time.
        for (Group g : GROUPS.values()) {
            g.words = 0;
            g.count = 0;
        }
        figures = 0;
        lastGroup = null;
        lastStack = null;
    }

    /** How long a cached pose may be reused at a squared distance: never
        within 32 blocks, then 0.25, 0.5 and 1 past 32, 64 and 128 blocks. */
    static double poseStep(double d2) {
        // The negated comparison also treats a NaN distance as far, so it still gets a step.
        if (POSE_LOD && !(d2 < 1024.0)) {
            // Squared thresholds: 1024, 4096 and 16384 are 32, 64 and 128 blocks squared.
            return d2 < 4096.0 ? 0.25 : d2 < 16384.0 ? 0.5 : 1.0;
        }
        return 0.0;
    }

    /** Stages one figure at a camera-relative offset; [cache], when given,
        keeps the figure's pose for reuse as {@link #poseStep} allows. */
    static void add(NpcRenderer.Figure f, double dx, double dy, double dz, float fade,
                    @Nullable FigureCache cache, double now) {
        FigureMesh[] m = meshes;
        if (m == null) return;
        // Figures arrive in runs of the same sect, so kind and overlay are looked up only when the
        // sect reference changes; the comparison is by identity, not equals.
        if (f.sect != lastSect) {
            lastSect = f.sect;
            lastKind = FigureBody.kind(f.sect);
            lastOverlay = FigureBody.overlay(f.sect);
        }
        int kind = lastKind;
        FigureMesh m0 = m[kind];
        int slots = m0.slots.length;
        double distance = dx * dx + dy * dy + dz * dz;
        float[] pose;
        int visible;
        boolean held;
        // A cached pose is reused only for the same body kind and held stack, only when time has
        // not gone backwards, and only while younger than poseStep allows; within 32 blocks
        // poseStep is 0, so the pose is always rebuilt.
        if (cache != null && cache.kind == kind && cache.item == f.item && now >= cache.posedAt
                && now - cache.posedAt < poseStep(distance)) {
            pose = cache.pose;
            visible = cache.visible;
            held = cache.held;
        } else {
            held = m0.body.pose(f);
            // Without a cache the shared FRESH scratch is overwritten, which holds because put
            // copies the pose into the group before the next figure is staged.
            pose = cache != null ? cache.pose : FRESH;
            visible = 0;
            // Six floats per slot: position, then rotation.
            for (int s = 0; s < slots; s++) {
                ModelPart p = m0.slots[s];
                int o = s * 6;
                pose[o] = p.x;
                pose[o + 1] = p.y;
                pose[o + 2] = p.z;
                pose[o + 3] = p.xRot;
                pose[o + 4] = p.yRot;
                pose[o + 5] = p.zRot;
                // Visibility is one bit per slot, so a body cannot have more than 32 slots here.
                if (p.visible) visible |= 1 << s;
            }
            if (cache != null) {
                cache.kind = kind;
                cache.item = f.item;
                cache.visible = visible;
                cache.held = held;
                cache.posedAt = now;
            }
        }
        FigureMesh.ItemMesh item = null;
        if (held) {
            // Item lookup is memoised by stack identity across consecutive figures; begin clears
            // it every frame.
            if (f.item != lastStack) {
                lastStack = f.item;
                lastItem = m0.item(f.item);
                // An item mesh with no quads would draw nothing.
                if (lastItem != null && lastItem.quads() == 0) lastItem = null;
            }
            item = lastItem;
        }
        // Past LOD_BLOCKS (48 blocks) only the core quads are drawn.
        boolean far = distance > 2304.0;
        Group g = lastGroup;
        // Groups are compared by reference for overlay and item, which matches the keys built from
        // the same memoised objects.
        if (g == null || g.key.kind() != kind || g.key.overlay() != lastOverlay
                || g.key.item() != item || g.key.far() != far) {
            g = lastGroup = GROUPS.computeIfAbsent(
                    new Key(kind, lastOverlay, item, far), Group::new);
        }
        int words = MassInstances.stride(slots);
        // Grows the staging array to at least double, or to exactly what this figure needs if
        // more.
        if (g.data.length < g.words + words) {
            g.data = Arrays.copyOf(g.data, Math.max(g.data.length * 2, g.words + words));
        }
        // Bit 0: hurt or dying; bit 1: holds an item.
        int flags = (f.hurt || f.deathTime > 0f ? 1 : 0)
                | (item != null ? 2 : 0);
        g.words = MassInstances.put(
                g.data, g.words,
                (float) dx, (float) (dy - f.crouch), (float) dz,
                f.bodyRot, f.lean, MassInstances.deathRoll(f.deathTime),
                flags, visible, f.light, fade, f.tint, pose, slots);
        g.count++;
        figures++;
    }

    static boolean packMix() {
        return mix;
    }

    static int figures() {
        return figures;
    }

    /** Brightness gain and haze applied in late mode. */
    static final float PACK_GAIN =
            Float.parseFloat(System.getProperty("murim.massPackGain", "1.1"));
    static final float PACK_HAZE =
            Float.parseFloat(System.getProperty("murim.massPackHaze", "0.0052"));

    /**
     * The per-draw uniform block: instance range and stride, the part
     * hierarchy and pre-transforms, the late-mode compensation, and the dye
     * colours.
     */
    private static final class DrawUniform implements DynamicGpuDataStorage.DynamicGpuData {
        /** std140 size: three ivec4s, eight mat4s, one vec4 and sixteen dye vec4s. */
        static final int SIZE;
        static {
            var c = new Std140SizeCalculator()
                    .putIVec4().putIVec4().putIVec4();
            for (int i = 0; i < 8; i++) c.putMat4f();
            c.putVec4();
            for (int i = 0; i < DYES; i++) c.putVec4();
            SIZE = c.get();
        }

        final int first;
        final int stride;
        final int item;
        final int core;
        final FigureMesh mesh;

        DrawUniform(FigureMesh mesh, int first, int item, int core) {
            this.mesh = mesh;
            this.first = first;
            this.stride = MassInstances.stride(mesh.slots.length);
            this.item = item;
            this.core = core;
        }

        @Override
        public void write(ByteBuffer buffer) {
            // Up to eight parent indices in two ivec4s, padded with -1, then
            // eight pre-transforms, identity past the body's own.
            int[] par = new int[8];
            // Parent slots past the body's own are -1, so unused entries point to no parent.
            Arrays.fill(par, -1);
            // A body with more than eight parents would overflow this array; eight is the shader's
            // limit.
            for (int i = 0; i < mesh.parent.length; i++) par[i] = mesh.parent[i];
            Std140Builder b = Std140Builder
                    .intoBuffer(buffer)
                    .putIVec4(first, stride, item, core)
                    .putIVec4(par[0], par[1], par[2], par[3])
                    .putIVec4(par[4], par[5], par[6], par[7]);
            for (int i = 0; i < 8; i++) {
                b.putMat4f(i < mesh.pre.length ? mesh.pre[i] : IDENTITY);
            }
            // Outside late mode gain 1 and haze 0 leave colours unchanged.
            b.putVec4(late ? PACK_GAIN : 1.0f, late ? PACK_HAZE : 0.0f, 0.0f, 0.0f);
            // The 16 dye colours as RGBA.
            for (int i = 0; i < DYES; i++) {
                int c = DyeColor.byId(i).getTextureDiffuseColor();
                // Unpacks 0xRRGGBB into 0..1 channels with full alpha.
                b.putVec4(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
            }
        }
    }

    private static final Matrix4f IDENTITY = new Matrix4f();

    /** Instance words, read by the shader as a texel buffer. */
    private static @Nullable MappableRingBuffer instances;
    private static @Nullable DynamicGpuDataStorageMapped<DrawUniform> uniforms;

    /** A group, its first instance word, and its body and item uniforms. */
    private record Draw(Group g, int first,
                        GpuBufferSlice body, @Nullable GpuBufferSlice item) {}

    /** Advances the buffers and loads the textures the world pass skipped. */
    @SubscribeEvent
    static void frameStart(RenderFrameEvent.Pre event) {
        // Uniform and instance rings advance once per frame before anything is written, so this
        // frame does not overwrite buffers the GPU may still read.
        if (uniforms != null) uniforms.endFrame();
        if (instances != null) instances.rotate();
        if (!PENDING.isEmpty()) {
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            for (Identifier id : PENDING) {
                // Fetching from the texture manager loads the texture outside any render pass.
                textures.getTexture(id);
                LOADED.add(id);
            }
            PENDING.clear();
        }
    }

    private static final Set<Identifier> LOADED = new HashSet<>();
    private static final Set<Identifier> PENDING = new LinkedHashSet<>();

    /** Queues a texture that is not loaded yet for the next frame start. */
    private static boolean unloaded(@Nullable Identifier id) {
        if (id != null && !LOADED.contains(id)) {
            PENDING.add(id);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    static void afterOpaqueFeatures(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // Only one of the two hooks draws each frame, chosen by late.
        if (!late) render(event.getModelViewMatrix(), event.getRenderPass());
    }

    /** Late hook: no world pass is handed over here. */
    @SubscribeEvent
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (late) render(event.getModelViewMatrix(), null);
    }

    /** Draws the staged figures with timing stats, then clears the count. */
    private static void render(Matrix4fc modelView, @Nullable RenderPass levelPass) {
        if (figures != 0 && meshes != null) {
            long t0 = System.nanoTime();
            FxGpuTimer.begin("mass.draw");
            draw(modelView, levelPass);
            FxGpuTimer.end("mass.draw");
            FxGpuTimer.cpu("mass.draw", System.nanoTime() - t0);
            FxGpuTimer.stat("mass.figures", figures);
            // Count is cleared even if draw returned early, so skipped frames are not redrawn.
            figures = 0;
        }
    }

    /**
     * Uploads the staged instances and draws every group.
     *
     * @param levelPass the world render pass, or {@code null} to open a pass
     *      of our own on the main target
     */
    private static void draw(Matrix4fc modelView, @Nullable RenderPass levelPass) {
        FigureMesh[] m = meshes;
        int words = 0;
        for (Group g : GROUPS.values()) words += g.words;
        if (words == 0) return;
        // Only the in-world path checks textures; the late pass opens its own render pass, so
        // textures fetched below can still load there.
        if (levelPass != null) {
            // Textures cannot be loaded inside the world pass: skip the frame
            // and load them at the next frame start.
            boolean missing = false;
            for (Group g : GROUPS.values()) {
                if (g.count == 0) continue;
                FigureMesh.ItemMesh item = g.key.item();
                // Non-short-circuit | so every group queues all of its missing textures in one
                // frame, not just the first one found.
                missing |= unloaded(m[g.key.kind()].body.base()) | unloaded(g.key.overlay())
                        | unloaded(item == null ? null : item.atlas());
            }
            // A single missing texture skips every group for this frame, and since render then
            // zeroes the figure count, those staged figures are not drawn at all.
            if (missing) return;
        }
        int bytes = words * 4;
        // The ring only ever grows; a frame needing fewer bytes reuses the larger buffer, and a
        // larger frame replaces it and drops its previous contents.
        if (instances == null || instances.size() < bytes) {
            if (instances != null) instances.close();
            // Rounds the ring up to the next power of two above the needed bytes, with a 64 KiB
            // floor: 65536 bytes gives 65536, 65537 bytes gives 131072. Taking bytes - 1 keeps an
            // exact power of two from doubling.
            int size = Integer.highestOneBit(Math.max(65536, bytes - 1)) << 1;
            instances = new MappableRingBuffer(() -> "murimcraft mass instances", 258, size);
        }
        if (uniforms == null) {
            uniforms = new DynamicGpuDataStorageMapped<>("murimcraft mass draw", DrawUniform.SIZE, 128, 16);
        }
        List<Draw> draws = new ArrayList<>();
        int at = 0;
        try (GpuBufferSlice.MappedView view = instances.currentBuffer().map(false, true)) {
            IntBuffer out = view.data().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            for (Group g : GROUPS.values()) {
                if (g.count == 0) continue;
                // Each group's words start right where the previous group ended; this offset is
                // the first word handed to the shader through DrawUniform.
                out.position(at);
                out.put(g.data, 0, g.words);
                FigureMesh mesh = m[g.key.kind()];
                // Far groups set the core flag so the shader and the index count below agree on
                // drawing only core quads.
                int core = g.key.far() ? 1 : 0;
                GpuBufferSlice body = uniforms.writeData(new DrawUniform(mesh, at, 0, core));
                GpuBufferSlice item = g.key.item() == null ? null
                        : uniforms.writeData(new DrawUniform(mesh, at, 1, core));
                draws.add(new Draw(g, at, body, item));
                at += g.words;
            }
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        int maxQuads = 0;
        // The shared index buffer must cover the largest mesh drawn this frame, body or item, at
        // six indices per quad.
        for (FigureMesh x : m) maxQuads = Math.max(maxQuads, x.quads);
        for (Draw d : draws) {
            if (d.g.key.item() != null) maxQuads = Math.max(maxQuads, d.g.key.item().quads());
        }
        GpuBuffer indexBuffer = indices.getBuffer(maxQuads * 6);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(new DynamicGpuData.Transform(modelView, new Vector4f(1f, 1f, 1f, 1f),
                        new Vector3f(), new Matrix4f()));
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        GpuTextureView lightmap = Minecraft.getInstance().gameRenderer.lightmap();
        GpuTextureView overlay = Minecraft.getInstance().gameRenderer.overlayTexture().getTextureView();
        GpuSampler clamp = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        // Per draw: base, robe and item atlas textures.
        List<AbstractTexture[]> tex = new ArrayList<>();
        for (Draw d : draws) {
            FigureMesh.ItemMesh item = d.g.key.item();
            tex.add(new AbstractTexture[]{textures.getTexture(m[d.g.key.kind()].body.base()),
                    textures.getTexture(d.g.key.overlay()),
                    item != null && item.atlas() != null ? textures.getTexture(item.atlas()) : null});
            // Marking textures loaded here lets the next in-world frame skip the pending queue for
            // them.
            LOADED.add(m[d.g.key.kind()].body.base());
            LOADED.add(d.g.key.overlay());
            if (item != null && item.atlas() != null) LOADED.add(item.atlas());
        }
        // Inside the world pass the figures draw into the level's own pass; otherwise a pass is
        // opened on the main colour and depth targets without clearing them.
        if (levelPass != null) {
            drawPass(levelPass, m, draws, tex, transform, indexBuffer, indices, lightmap, overlay, clamp);
            return;
        }
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "murimcraft mass figures", main.getColorTextureView(), Optional.empty(),
                        main.getDepthTextureView(), OptionalDouble.empty())) {
            drawPass(pass, m, draws, tex, transform, indexBuffer, indices, lightmap, overlay, clamp);
        }
    }

    /** Draws all bodies, then all held items, one instanced call per group. */
    private static void drawPass(RenderPass pass, FigureMesh[] m, List<Draw> draws, List<AbstractTexture[]> tex,
            GpuBufferSlice transform, GpuBuffer indexBuffer, RenderSystem.AutoStorageIndexBuffer indices,
            GpuTextureView lightmap, GpuTextureView overlay, GpuSampler clamp) {
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("MassInstances", instances.currentBuffer());
        pass.setIndexBuffer(indexBuffer, indices.type());
        pass.setUniform("Sampler2", lightmap, clamp);
        pass.setPipeline(RenderSystem.getCompiledPipeline(BODY));
        pass.setUniform("Sampler1", overlay, clamp);
        for (int i = 0; i < draws.size(); i++) {
            Draw d = draws.get(i);
            FigureMesh mesh = m[d.g.key.kind()];
            AbstractTexture base = tex.get(i)[0];
            AbstractTexture robe = tex.get(i)[1];
            pass.setVertexBuffer(0, mesh.vertices.slice());
            pass.setUniform("Sampler0", base.getTextureView(), base.getSampler());
            pass.setUniform("Sampler3", robe.getTextureView(), robe.getSampler());
            pass.setUniform("MassDraw", d.body);
            // Instanced draw: the same mesh indices for count instances, with per-instance data
            // read from the texel buffer.
            pass.drawIndexed((d.g.key.far() ? mesh.coreQuads : mesh.quads) * 6, d.g.count, 0, 0, 0);
        }
        // Items draw after all bodies so the pipeline is switched once rather than per group.
        pass.setPipeline(RenderSystem.getCompiledPipeline(ITEM));
        for (int i = 0; i < draws.size(); i++) {
            Draw d = draws.get(i);
            FigureMesh.ItemMesh item = d.g.key.item();
            AbstractTexture atlas = tex.get(i)[2];
            // Groups whose item has no vertices or atlas are skipped, while their bodies still
            // draw.
            if (item != null && d.item != null && item.vertices() != null && atlas != null) {
                pass.setVertexBuffer(0, item.vertices().slice());
                pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
                pass.setUniform("MassDraw", d.item);
                pass.drawIndexed(item.quads() * 6, d.g.count, 0, 0, 0);
            }
        }
    }
}
