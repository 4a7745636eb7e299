/*
 * Uploads a baked VoxelTable mesh into one GPU vertex buffer, with per-face shading baked into its
 * colors, and after opaque blocks draws that buffer once for each war table requested recently.
 * Callers call request with a table's base position and brightness. afterOpaque reads those
 * requests, drops any older than 250 ms and draws the rest, each with its own camera-relative
 * transform and warm tint. The pipeline is registered through the render-pipeline registration
 * event. All state is static: the buffer, its quad count, the mesh it came from, the request map
 * and the draw timing counters.
 */
package com.syrobex.murimcraft.client.war;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The table's meshed land-and-water bed, drawn after opaque blocks with one
 * shared vertex buffer for every table requested in the last moments.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TableTerrainGpu {

    /**
     * Draws position-and-color quads with back faces culled, depth compared with
     * GREATER_THAN_OR_EQUAL and depth written.
     */
    static final RenderPipeline PIPELINE =
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("murimcraft", "pipeline/war_table_terrain"))
                    .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
                    .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
                    .withCull(true)
                    .withColorTargetState(ColorTargetState.DEFAULT)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .build();

    /** Face shading baked into vertex color: top full, north/south, east/west. */
    private static final float SHADE_UP = 1.0f, SHADE_Z = 0.80f, SHADE_X = 0.62f;

    /**
     * Null before any upload, after a mesh with zero quads, or when building the mesh data gave
     * null.
     */
    private static @Nullable GpuBuffer vertices;
    /**
     * Quad count of the last uploaded mesh; buffer capacity and the draw's index count both derive
     * from it.
     */
    private static int quads;
    /**
     * Compared by reference, so a mesh object that was already uploaded is never uploaded again.
     */
    private static VoxelTable.@Nullable Mesh uploaded;

    /**
     * Keyed by table base position; each value is {brightness, request time in ms}, and a newer
     * request for the same position replaces the older one.
     */
    private static final Map<BlockPos, float[]> TABLES = new HashMap<>();

    private TableTerrainGpu() {}

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(PIPELINE);
    }

    /** Upload only when the table model rebuilt (identity changes per bake). */
    static void upload(VoxelTable.Mesh mesh) {
        if (mesh == uploaded) return;
        uploaded = mesh;
        // The old buffer is closed first, so a mesh with zero quads leaves no stale geometry to
        // draw.
        if (vertices != null) {
            vertices.close();
            vertices = null;
        }
        quads = mesh.quads;
        if (quads == 0) return;
        // Capacity is four vertices per quad times the byte size of one vertex.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(
                quads * 4 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
            BufferBuilder builder =
                    new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
            float[] pos = mesh.pos;
            for (int q = 0; q < quads; q++) {
                int face = mesh.normal[q];
                // Face 4 gets full brightness, faces 2 and 3 get 0.80, and any other face gets
                // 0.62.
                float shade = face == 4 ? SHADE_UP : (face == 2 || face == 3) ? SHADE_Z : SHADE_X;
                for (int v = 0; v < 4; v++) {
                    // Each quad holds 12 position floats, three per corner; quad 2, corner 1
                    // starts at 2*12+1*3 = 27. Colors use one entry per corner, at q*4+v.
                    int o = q * 12 + v * 3;
                    builder.addVertex(pos[o], pos[o + 1], pos[o + 2])
                            .setColor(VoxelTable.scale(mesh.color[q * 4 + v], shade));
                }
            }
            try (MeshData data = builder.build()) {
                if (data == null) return;
                vertices = RenderSystem.getDevice()
                        .createBuffer(() -> "murimcraft war table terrain", 32, data.vertexBuffer());
            }
        }
    }

    /** Queue a table's bed to be drawn at the given brightness. */
    static void request(BlockPos base, float light) {
        // The immutable copy keeps the map key stable if the caller reuses a mutable position.
        TABLES.put(base.immutable(), new float[]{light, Util.getMillis()});
    }

    static int quads() {
        return quads;
    }

    @SubscribeEvent
    static void afterOpaque(RenderLevelStageEvent.AfterOpaqueBlocks event) {
        if (vertices == null || quads == 0 || TABLES.isEmpty()) return;
        long t0 = System.nanoTime();
        // Tables not requested within the last 250ms are dropped.
        long now = Util.getMillis();
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Shared sequential index buffer for quad drawing.
        RenderSystem.AutoStorageIndexBuffer seqIndices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Six indices per quad, as the shared sequential buffer draws each quad as two triangles.
        GpuBuffer seqIndexBuffer = seqIndices.getBuffer(quads * 6);
        Iterator<Map.Entry<BlockPos, float[]>> it = TABLES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Requests older than 250 ms are removed here and skipped, so a table that stops
            // calling request disappears within that window.
            if (now - (long) entry.getValue()[1] > 250) { it.remove(); continue; }
            BlockPos b = entry.getKey();
            float k = entry.getValue()[0];
            // Moves to the table base relative to the camera, raised by 0.5; base (10,64,5) with
            // the camera at (10,65,5) gives (0,-0.5,0).
            Matrix4f transform = new Matrix4f(event.getModelViewMatrix())
                    .translate((float) (b.getX() - cam.x), (float) (b.getY() + 0.5 - cam.y),
                            (float) (b.getZ() - cam.z));
            // Brightness 1.0 gives the color modulator (1.0, 0.95, 0.86); lower brightness scales
            // all three channels.
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                    new DynamicGpuData.Transform(transform,
                            // Per-table brightness, tinted slightly warm.
                            new Vector4f(k, k * 0.95f, k * 0.86f, 1.0f),
                            new Vector3f(), new Matrix4f()));
            RenderPass pass = event.getRenderPass();
            pass.setUniform("DynamicTransforms", transforms);
            pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(seqIndexBuffer, seqIndices.type());
            // The full buffer is drawn once per table; only transform and tint differ between
            // tables.
            pass.drawIndexed(quads * 6, 1, 0, 0, 0);
        }
        drawNanos += System.nanoTime() - t0;
        drawFrames++;
    }

    /**
     * Total draw time and the count of frames that reached drawing; frames that return early add
     * to neither.
     */
    static long drawNanos, drawFrames;
}
