package com.syrobex.murimcraft.client.war.mass;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.village.FigureBody;
import com.syrobex.murimcraft.client.village.NpcRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A {@link FigureBody model} baked to vertex data. Parts are classified by
 * posing the body through a set of probe figures: parts whose transform or
 * visibility changes get a slot (at most {@link #MAX_SLOTS}), everything else
 * is baked in its rest pose.
 *
 * <p>Positions are bake-pose coordinates; COLOR carries the slot index
 * ({@link #RIGID} for static geometry) in bits 16-23 and marks {@code /nose}
 * detail in bits 8-15.
 */
final class FigureMesh implements AutoCloseable {

    /**
     * Slot indices fit in the COLOR byte below RIGID.
     */
    static final int MAX_SLOTS = 8;
    /** Slot byte for geometry that belongs to no moving part. */
    static final int RIGID = 0xFF;

    /**
     * Stride is 32 bytes: 12 position, 4 color, 8 UV, 4 normal, matching the stride passed to
     * createBuffer.
     */
    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .build();

    /**
     * Posed during bake and item baking, so its parts hold probe or bake-pose state afterwards.
     */
    final FigureBody body;
    /** Moving parts, one per slot. */
    final ModelPart[] slots;
    /** {@code parent[s]}: slot owning the part's parent, or -1 = the root frame. */
    final int[] parent;
    /** Rest transform from the parent slot's frame to the part's parent — see {@link #chain}. */
    final Matrix4f[] pre;
    /**
     * Order defines slot indices; owner and chain look slots up by position in this list.
     */
    private final List<String> slotPaths;
    /** Path → part for the root ("" = root). */
    private final Map<String, ModelPart> parts = new LinkedHashMap<>();

    /**
     * Null after close or before upload.
     */
    @Nullable GpuBuffer vertices;
    /**
     * Total quads; the ones after coreQuads are the /nose detail pass.
     */
    int quads;
    int coreQuads;

    /** Baked held items, keyed by the item and its banner look. */
    private final Map<ItemKey, ItemMesh> items = new HashMap<>();
    /**
     * Banner patterns and base color are part of the key because they change the baked look of the
     * same item.
     */
    record ItemKey(Item item, @Nullable BannerPatternLayers patterns, @Nullable DyeColor base) {
        static ItemKey of(ItemStack stack) {
            var p = stack.get(DataComponents.BANNER_PATTERNS);
            DyeColor base = stack.get(DataComponents.BASE_COLOR);
            // An empty layer list is the same banner as no list.
            return new ItemKey(stack.getItem(), p == null || p.layers().isEmpty() ? null : p, base);
        }
    }
    /** One baked item's geometry and the atlas its UVs address. Null atlas
     *  when {@code vertices} is null. */
    record ItemMesh(@Nullable GpuBuffer vertices, int quads, @Nullable Identifier atlas) {}

    /**
     * Parents of every slot must already be in parts, which bake guarantees by adding every
     * ancestor path.
     */
    private FigureMesh(FigureBody body, List<String> slotPaths, Map<String, ModelPart> parts) {
        this.body = body;
        this.slotPaths = slotPaths;
        this.parts.putAll(parts);
        slots = new ModelPart[slotPaths.size()];
        parent = new int[slotPaths.size()];
        pre = new Matrix4f[slotPaths.size()];
        for (int i = 0; i < slots.length; i++) {
            String p = slotPaths.get(i);
            slots[i] = parts.get(p);
            String up = parentPath(p);
            // A slot whose parent is rigid gets -1 and is expressed in the root frame.
            int a = up == null ? -1 : owner(up);
            parent[i] = a;
            // Slot parts sit directly under the root when up is null, so no pre-transform applies.
            pre[i] = up == null ? new Matrix4f() : chain(a, up);
        }
    }

    /**
     * Leaves the body posed in the last probe; chain and upload read that current pose as the bake
     * pose.
     */
    static FigureMesh bake(FigureBody body) {
        ModelPart root = body.root();
        // Enumerate cubes and their paths once.
        List<String> cubePaths = new ArrayList<>();
        List<ModelPart.Cube> cubes = new ArrayList<>();
        root.visit(new PoseStack(), (pose, path, i, cube) -> {
            cubePaths.add(path);
            cubes.add(cube);
        });
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String p : cubePaths) {
            // Adds every ancestor up to the root "" so later walks up parentPath never find a
            // missing entry.
            for (String q = p; q != null; q = parentPath(q)) parts.computeIfAbsent(q, k -> lookup(root, k));
        }

        // A part is dynamic when its transform or visibility differs between
        // any probe pose and the first one.
        List<String> names = new ArrayList<>(parts.keySet());
        float[][] first = null;
        boolean[] dynamic = new boolean[names.size()];
        for (NpcRenderer.Figure f : probes()) {
            body.pose(f);
            float[][] snap = new float[names.size()][];
            for (int i = 0; i < names.size(); i++) snap[i] = snapshot(parts.get(names.get(i)));
            // The first probe is the reference; a part counts as moving if any later probe differs
            // from it.
            if (first == null) first = snap;
            else for (int i = 0; i < names.size(); i++) dynamic[i] |= !Arrays.equals(first[i], snap[i]);
        }
        List<String> slotPaths = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) if (dynamic[i]) slotPaths.add(names.get(i));
        // More moving parts than slots cannot be encoded in the vertex color, so baking fails
        // outright.
        if (slotPaths.size() > MAX_SLOTS)
            throw new IllegalStateException("mass figure: " + slotPaths.size() + " moving parts (max " + MAX_SLOTS + ")");

        FigureMesh mesh = new FigureMesh(body, slotPaths, parts);
        mesh.upload(cubePaths, cubes);
        return mesh;
    }

    /** Probe figures: every arm configuration, armed or not, with and without
     *  a held item, crossed with swing and walk values. */
    private static List<NpcRenderer.Figure> probes() {
        List<NpcRenderer.Figure> out = new ArrayList<>();
        ItemStack[] held = {ItemStack.EMPTY, new ItemStack(Items.IRON_SWORD)};
        // 4 arm modes x 2 armed x 2 items x 3 swings x 2 walks = 96 probes.
        for (int arms = 0; arms <= 3; arms++)
        for (int armed = 0; armed < 2; armed++)
        for (ItemStack item : held)
        for (float swing : new float[]{0f, 0.35f, 0.8f})
        for (float walk : new float[]{0f, 1f}) {
            NpcRenderer.Figure f = new NpcRenderer.Figure();
            f.arms = arms;
            f.armed = armed == 1;
            f.item = item;
            f.swing = swing;
            f.walkSpeed = walk;
            // walkPos and ageInTicks vary with walk and swing so time-driven animation also shows
            // up as change.
            f.walkPos = walk * 1.7f;
            f.ageInTicks = 13f + swing * 10f;
            // Swings above 0.5 also probe a death pose.
            f.deathTime = swing > 0.5f ? 9f : 0f;
            out.add(f);
        }
        return out;
    }

    /** Anything that can move geometry: the part transform, and the
     *  {@code visible} and {@link ModelPart#skipDraw skipDraw} flags. */
    private static float[] snapshot(ModelPart p) {
        // Any field that differs between probes marks the part as moving.
        return new float[]{p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale,
                p.visible ? 1 : 0, p.skipDraw ? 1 : 0};
    }

    /** "/right_arm/jacket" → "/right_arm"; "/hat" → ""; "" → null. */
    private static @Nullable String parentPath(String path) {
        if (path.isEmpty()) return null;
        // Assumes non-empty paths contain '/'; "/hat".lastIndexOf('/') is 0, giving "".
        return path.substring(0, path.lastIndexOf('/'));
    }

    private static ModelPart lookup(ModelPart root, String path) {
        ModelPart p = root;
        // Empty segments are skipped, so the leading '/' and the root path "" both resolve
        // correctly.
        for (String seg : path.split("/")) if (!seg.isEmpty()) p = p.getChild(seg);
        return p;
    }

    /** Nearest moving ancestor-or-self of {@code path}; -1 = rigid. */
    private int owner(String path) {
        for (String q = path; q != null; q = parentPath(q)) {
            // Linear search; slotPaths holds at most MAX_SLOTS entries.
            int i = slotPaths.indexOf(q);
            if (i >= 0) return i;
        }
        return -1;
    }

    /**
     * Rest transform of {@code path} relative to slot {@code a}'s frame (the
     * root frame when {@code a} is -1): the parts below slot {@code a} down to
     * and including {@code path}, in their current pose.
     */
    private Matrix4f chain(int a, String path) {
        List<String> down = new ArrayList<>();
        String stop = a < 0 ? null : slotPaths.get(a);
        // Collected root-first so transforms apply parent before child; the slot's own transform
        // is excluded because it is applied at draw time.
        for (String q = path; q != null && !q.equals(stop); q = parentPath(q)) down.add(0, q);
        PoseStack ps = new PoseStack();
        for (String q : down) parts.get(q).translateAndRotate(ps);
        return new Matrix4f(ps.last().pose());
    }

    /** Not hidden by a static ancestor and, with {@code own}, not
     *  {@link ModelPart#skipDraw skipDraw}'d itself. Moving ancestors count as
     *  shown, since their visibility can change. */
    private boolean shown(String path, boolean own) {
        for (String q = path; q != null; q = parentPath(q)) {
            // A moving ancestor's visibility is decided per frame, so the static check stops
            // there.
            if (slotPaths.contains(q)) return true;
            ModelPart p = parts.get(q);
            if (!p.visible || (own && q.equals(path) && p.skipDraw)) return false;
        }
        return true;
    }

    /**
     * Two passes over the cubes: body first, {@code /nose} second, so the
     * first {@link #coreQuads} quads are the body.
     */
    private void upload(List<String> cubePaths, List<ModelPart.Cube> cubes) {
        // The builder grows past the initial 64 KiB when needed and is freed when the try block
        // ends.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(64 * 1024)) {
            BufferBuilder b = new BufferBuilder(bytes, PrimitiveTopology.QUADS, FORMAT);
            for (int pass = 0; pass < 2; pass++) {
                for (int c = 0; c < cubes.size(); c++) {
                    String path = cubePaths.get(c);
                    boolean detail = path.endsWith("/nose");
                    // Hidden rigid geometry is dropped at bake time since it can never become
                    // visible.
                    if (detail != (pass == 1) || !shown(path, true)) continue;
                    int s = owner(path);
                    Matrix4f m = chain(s, path);
                    // Inverse-transpose keeps normals perpendicular under non-uniform part scale.
                    Matrix3f n = new Matrix3f(m).invert().transpose();
                    // Example: slot 2 with /nose detail gives 0xFF02FF00; rigid body geometry
                    // gives 0xFFFF0000.
                    int color = 0xFF000000 | (detail ? 0x00FF00 : 0) | ((s < 0 ? RIGID : s) << 16);
                    for (ModelPart.Polygon poly : cubes.get(c).polygons) {
                        Vector3f nn = n.transform(new Vector3f(poly.normal())).normalize();
                        for (ModelPart.Vertex v : poly.vertices()) {
                            Vector3f p = m.transformPosition(
                                    v.worldX(), v.worldY(), v.worldZ(), new Vector3f());
                            b.addVertex(p.x, p.y, p.z).setColor(color)
                                    .setUv(v.u(), v.v())
                                    .setNormal(nn.x, nn.y, nn.z);
                        }
                        // Only first-pass quads count, so coreQuads marks where /nose detail
                        // starts in the buffer.
                        if (pass == 0) coreQuads++;
                        quads++;
                    }
                }
            }
            try (MeshData data = b.buildOrThrow()) {
                vertices = RenderSystem.getDevice().createBuffer(
                        () -> "murimcraft mass figure", 32,
                        data.vertexBuffer());
            }
        }
    }

    @Nullable ItemMesh item(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Empty stacks never enter the cache; every other key is baked once and kept until close.
        return items.computeIfAbsent(ItemKey.of(stack), k -> bakeItem(stack));
    }

    /** One captured item submission: matrices at the submit point, quads in item space. */
    private record Captured(Matrix4f pose, Matrix3f normal, List<BakedQuad> quads) {}
    /** One captured model part tree with the matrix it was submitted under,
     *  its texture and dye index. */
    private record CapturedPart(ModelPart part, Matrix4f pose,
            @Nullable TextureAtlasSprite sprite,
            @Nullable Identifier texture, int dye) {}

    /** A tint's dye id plus one; -1 and tints matching no dye give 0. */
    static int dyeIndex(int tint) {
        // -1 is the untinted value and maps to no dye.
        if (tint == -1) return 0;
        for (var d : DyeColor.values())
            if ((d.getTextureDiffuseColor() & 0xFFFFFF) == (tint & 0xFFFFFF))
                return d.getId() + 1;
        return 0;
    }

    /**
     * Bakes an item at the body's {@link FigureBody#itemPart() item part} in
     * bake pose, with {@link FigureBody#itemTransform(PoseStack, ItemStack)}
     * applied. A {@link SubmitNodeCollector} proxy records the submitted quads
     * and model parts instead of drawing them; every other method no-ops.
     */
    private ItemMesh bakeItem(ItemStack stack) {
        ItemStackRenderState state = body.resolve(stack);
        // Bake-pose matrix of the item part relative to its owning slot.
        String part = "/" + body.itemPart();
        // The item rides on the slot owning its part, so its vertices use that slot's frame.
        int s = owner(part);
        PoseStack ps = new PoseStack();
        ps.last().mulPose(chain(s, part));
        body.itemTransform(ps, stack);

        List<Captured> got = new ArrayList<>();
        List<CapturedPart> parts = new ArrayList<>();
        SubmitNodeCollector capture = (SubmitNodeCollector) Proxy.newProxyInstance(
                SubmitNodeCollector.class.getClassLoader(), new Class<?>[]{SubmitNodeCollector.class},
                (self, method, args) -> {
                    String name = method.getName();
                    // Argument indices follow the submitItem signature; other overloads fall
                    // through.
                    if (name.equals("submitItem") && args != null && args[0] instanceof PoseStack pm
                            && args[6] instanceof ItemQuads fg) {
                        // Quads are shared compiled models — store them, never mutate.
                        got.add(new Captured(new Matrix4f(pm.last().pose()),
                                new Matrix3f(pm.last().normal()),
                                List.copyOf(fg.all())));
                        return null;
                    }
                    // Default methods run their own body so convenience overloads reach the
                    // handled abstract methods.
                    if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
                    if (name.equals("submitModel") && args != null && args.length == 9
                            && args[0] instanceof Model<?> m
                            && args[2] instanceof PoseStack pm && args[3] instanceof RenderType rt) {
                        @SuppressWarnings("unchecked")
                        var model = (Model<Object>) m;
                        // The model is posed with the submitted state before its parts are read.
                        model.setupAnim(args[1]);
                        var sprite = args[7] instanceof TextureAtlasSprite s2 ? s2 : null;
                        int dye = args[6] instanceof Integer i ? i : -1;
                        // Later submissions of the same part are dye layers;
                        // glint passes are skipped.
                        if (got.isEmpty() && (parts.isEmpty()
                                || (parts.get(0).part() == model.root() && !rt.toString().contains("glint"))))
                            parts.add(new CapturedPart(model.root(), new Matrix4f(pm.last().pose()),
                                    sprite, texture(rt, sprite), parts.isEmpty() ? 0 : dyeIndex(dye)));
                        return null;
                    }
                    if (name.equals("submitModelPart") && args != null && args.length == 11
                            && args[0] instanceof ModelPart part0 && args[1] instanceof PoseStack m2
                            && args[2] instanceof RenderType rt) {
                        var sprite = args[5] instanceof TextureAtlasSprite s2 ? s2 : null;
                        if (parts.isEmpty() && got.isEmpty()) parts.add(new CapturedPart(part0,
                                new Matrix4f(m2.last().pose()), sprite, texture(rt, sprite), 0));
                        return null;
                    }
                    // order returns the proxy itself so chained calls keep recording.
                    if (name.equals("order")) return self;
                    if (name.equals("hashCode")) return System.identityHashCode(self);
                    if (name.equals("equals")) return self == args[0];
                    if (name.equals("toString")) return "FigureMesh.capture";
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return false;
                    // Unhandled primitive returns get zero, since null cannot unbox.
                    if (r.isPrimitive() && r != void.class) return 0;
                    return null;
                });
        // Positions, light and overlay are passed as zero because only geometry is recorded.
        state.submit(ps, capture, 0, 0, 0);

        // The first captured quad pins the atlas; quads from any other atlas
        // are skipped, since they could not be sampled from the pinned one.
        Identifier atlas = null;
        int n = 0;
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(16 * 1024)) {
            BufferBuilder b = new BufferBuilder(bytes, PrimitiveTopology.QUADS, FORMAT);
            // Dye indices are ORed into the low color byte per part layer; plain quads leave it
            // zero.
            int color = 0xFF000000 | ((s < 0 ? RIGID : s) << 16);
            for (Captured c : got) for (var q : c.quads()) {
                if (atlas == null) atlas = q.materialInfo().sprite().atlasLocation();
                if (!q.materialInfo().sprite().atlasLocation().equals(atlas)) continue;
                Vector3f nn = c.normal().transform(new Vector3f(
                        q.direction().getStepX(), q.direction().getStepY(), q.direction().getStepZ())).normalize();
                for (int i = 0; i < 4; i++) {
                    // Each baked quad has exactly four corners.
                    Vector3f p = c.pose().transformPosition(new Vector3f(q.position(i)));
                    long uv = q.packedUV(i);
                    b.addVertex(p.x, p.y, p.z).setColor(color)
                            .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                            .setNormal(nn.x, nn.y, nn.z);
                }
                n++;
            }
            // Captured parts are walked only with a known texture that matches
            // the pinned atlas, if any.
            for (CapturedPart c : parts) {
                if (c.texture() == null) continue;
                // A part from another atlas is skipped; otherwise the first textured part pins the
                // atlas.
                if (atlas != null && !c.texture().equals(atlas)) continue;
                atlas = c.texture();
                int layer = color | c.dye();
                var sprite = c.sprite();
                int[] walked = {0};
                c.part().visit(new PoseStack(), (pose, path, i, cube) -> {
                    Matrix4f m = new Matrix4f(c.pose()).mul(pose.pose());
                    Matrix3f nm = new Matrix3f(m).invert().transpose();
                    for (ModelPart.Polygon poly : cube.polygons) {
                        Vector3f nn = nm.transform(new Vector3f(poly.normal())).normalize();
                        for (ModelPart.Vertex v : poly.vertices()) {
                            Vector3f p = m.transformPosition(v.worldX(), v.worldY(), v.worldZ(), new Vector3f());
                            // Cube UVs are sprite-relative; map them into the atlas.
                            float u = sprite == null ? v.u() : sprite.getU(v.u());
                            float tv = sprite == null ? v.v() : sprite.getV(v.v());
                            b.addVertex(p.x, p.y, p.z).setColor(layer)
                                    .setUv(u, tv)
                                    .setNormal(nn.x, nn.y, nn.z);
                        }
                        walked[0]++;
                    }
                });
                n += walked[0];
            }
            // Nothing to draw still yields a cached entry, so the item is not baked again.
            if (n == 0) return new ItemMesh(null, 0, null);
            try (MeshData data = b.buildOrThrow()) {
                GpuBuffer buf = RenderSystem.getDevice().createBuffer(
                        () -> "murimcraft mass item", 32, data.vertexBuffer());
                return new ItemMesh(buf, n, atlas);
            }
        }
    }

    /**
     * The texture a captured part samples: the sprite's atlas if a sprite was
     * passed, else the {@code "Sampler0"} binding read reflectively from the
     * render type's setup. Null when it can't be found.
     */
    private static @Nullable Identifier texture(RenderType rt, @Nullable TextureAtlasSprite sprite) {
        // A sprite's atlas wins over the render type's own texture binding.
        if (sprite != null) return sprite.atlasLocation();
        try {
            Object state = ObfuscationReflectionHelper.getPrivateValue(RenderType.class, rt, "state");
            Field f = RenderSetup.class.getDeclaredField("textures");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            var textures = (Map<String, Object>) f.get(state);
            var binding = textures.get("Sampler0");
            if (binding == null) return null;
            Method m = binding.getClass().getDeclaredMethod("location");
            m.setAccessible(true);
            return (Identifier) m.invoke(binding);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflection failure is logged and the part is treated as untextured, so bakeItem
            // skips it.
            Murimcraft.LOGGER.warn("MURIM_MASS item texture of {} not found: {}", rt, e.toString());
            return null;
        }
    }

    @Override
    public void close() {
        // Item buffers are owned here too and are freed with the mesh.
        if (vertices != null) vertices.close();
        vertices = null;
        for (ItemMesh m : items.values()) if (m.vertices() != null) m.vertices().close();
        items.clear();
    }

    List<String> slotPaths() {
        return slotPaths;
    }
}
