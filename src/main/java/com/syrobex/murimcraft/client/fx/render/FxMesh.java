package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Quad mesher for FX geometry: single quads and ribbons swept along curves,
 * written as POSITION_TEX_COLOR into one reused byte buffer.
 *
 * <p>{@link #end()} returns the built {@link MeshData} rather than closing
 * it; the caller owns it from there.
 */
final class FxMesh {

    /** A scalar sampled along a ribbon's curve parameter (width, alpha). */
    interface Profile { float at(float t); }

    /** Reusable scratch for the ribbon mesher. */
    private final Vector3f p0 = new Vector3f(), p1 = new Vector3f(), t = new Vector3f(),
            side = new Vector3f(), prevA = new Vector3f(), prevB = new Vector3f(),
            a = new Vector3f(), b = new Vector3f();

    /**
     * 256 KiB to start, shared by every mesh begun on this mesher.
     */
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 18);
    private @Nullable BufferBuilder builder;
    private int vertices;

    /**
     * A blade corner: the normal rides in the colour channels, biased into
     * [0, 1], so a shader can light it without the vertex format carrying one.
     */
    void bladeCorner(float px, float py, float pz, float nx, float ny, float nz, float u, float v, float alpha) {
        vertex(px, py, pz, u, v, nx * 0.5f + 0.5f, ny * 0.5f + 0.5f, nz * 0.5f + 0.5f, alpha);
    }

    /** Begins a new mesh in the shared byte buffer; {@link #end()} finishes it. */
    void begin() {
        // Each begin() starts a builder over the same bytes, so the previous MeshData must be
        // finished with before begin() is called again.
        builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        vertices = 0;
    }

    int vertexCount() {
        return vertices;
    }

    /**
     * Finishes the mesh and hands over ownership — the caller must
     * {@code close()} it once its draw calls have been submitted.
     */
    @Nullable MeshData end() {
        BufferBuilder b = builder;
        builder = null;
        // Returns null when begin() was not called since the last end().
        return b == null ? null : b.build();
    }

    /** When set, vertices close to the camera fade out. */
    boolean nearFade;

    void vertex(float px, float py, float pz, float u, float v, float r, float g, float b, float a) {
        // Fade geometry within 1.5 blocks of the camera.
        if (nearFade) {
            // Positions are camera-relative, so the squared length is the squared distance to the
            // camera.
            float d2 = px * px + py * py + pz * pz;
            // Alpha is 0 inside 0.6 blocks and ramps smoothly to unchanged at 1.5; at 1.05 blocks
            // it is halved.
            if (d2 < 1.5f * 1.5f) a *= smoothstep(0.6f, 1.5f, (float) Math.sqrt(d2));
        }
        // vertex() must only be called between begin() and end(); outside that the builder is
        // null.
        builder.addVertex(px, py, pz).setUv(u, v).setColor(r, g, b, Math.clamp(a, 0f, 1f));
        vertices++;
    }

    static float smoothstep(float e0, float e1, float x) {
        // Assumes e0 differs from e1; equal edges divide by zero.
        float t = Math.clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Corners go c, c+dv, c+du+dv, c+du, one winding around the quad; UVs follow the same corners.
     */
    void quad(org.joml.Vector3f c, org.joml.Vector3f du, org.joml.Vector3f dv, float strand, float bright, float alpha, float b) {
        vertex(c.x, c.y, c.z, 0f, 0f, strand, bright, b, alpha);
        vertex(c.x + dv.x, c.y + dv.y, c.z + dv.z, 0f, 1f, strand, bright, b, alpha);
        vertex(c.x + du.x + dv.x, c.y + du.y + dv.y, c.z + du.z + dv.z, 1f, 1f, strand, bright, b, alpha);
        vertex(c.x + du.x, c.y + du.y, c.z + du.z, 1f, 0f, strand, bright, b, alpha);
    }

    /**
     * Meshes a ribbon over {@code [u0,u1]} of the curve's parameter in
     * {@code strips} strips. Each edge is offset along {@code normal} when
     * given, else along tangent × position. U follows the curve parameter,
     * V spans the width, and the blue channel carries the strip's progress.
     * {@link Profile}s shape the half-width and the alpha.
     */
    void ribbon(Curve curve, float u0, float u1, int strips,
                Profile half, Profile alpha,
                float strand, float bright, @Nullable Curve normal) {
        // Zero, negative or tiny spans and zero strips produce no geometry.
        if (u1 - u0 < 1e-4f || strips < 1) return;
        float pu = 0f, pa = 0f;
        // strips + 1 samples give strips quads; the first sample only seeds the previous edge.
        for (int i = 0; i <= strips; i++) {
            float u = u0 + (u1 - u0) * i / strips;
            // The tangent is a central difference 0.001 either side of u, clamped to [0, 1] at the
            // ends.
            curve.at(Math.max(u - 0.001f, 0f), t);
            curve.at(Math.min(u + 0.001f, 1f), p1);
            // The scratch vector t holds the lower sample first, then becomes the normalized
            // tangent.
            t.set(p1.sub(t)).normalize();
            curve.at(u, p0);
            // Without a normal curve the side is tangent × position; a zero cross product
            // normalizes to a non-finite vector, caught next.
            if (normal != null) normal.at(u, side); else side.set(t).cross(p0).normalize();
            if (!side.isFinite()) side.set(0f, 1f, 0f); // degenerate: fall back to up
            float hw = half.at(u), ink = alpha.at(u);
            a.set(p0).fma(-hw, side);
            b.set(p0).fma(hw, side);
            if (i > 0) {
                // The blue channel holds progress by strip index, 0 at the first edge and 1 at the
                // last, independent of [u0, u1].
                float v0 = (i - 1f) / strips, v1 = (float) i / strips;
                // Each quad joins the previous edge to this one, carrying each edge's own u and
                // alpha so both interpolate along the strip.
                vertex(prevA.x, prevA.y, prevA.z, pu, 0f, strand, bright, v0, pa); vertex(prevB.x, prevB.y, prevB.z, pu, 1f, strand, bright, v0, pa);
                vertex(b.x, b.y, b.z, u, 1f, strand, bright, v1, ink); vertex(a.x, a.y, a.z, u, 0f, strand, bright, v1, ink);
            }
            prevA.set(a);
            prevB.set(b);
            pu = u;
            pa = ink;
        }
    }

    /** Space curve sampled by the mesher. */
    interface Curve {
        void at(float u, org.joml.Vector3f out);
    }

    void close() {
        bytes.close();
    }
}
