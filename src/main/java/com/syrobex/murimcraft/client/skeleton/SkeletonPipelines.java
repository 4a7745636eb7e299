package com.syrobex.murimcraft.client.skeleton;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.stencil.StencilOperation;
import net.neoforged.neoforge.client.stencil.StencilPerFaceTest;
import net.neoforged.neoforge.client.stencil.StencilTest;

/**
 * Pipelines for the skeleton pass: the body mesh marks a stencil bit, the tint and
 * bones draw only where that bit is set, and the clear pass resets it afterwards.
 */
final class SkeletonPipelines {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private SkeletonPipelines() {
    }

    /** The stencil bit used to mark body pixels. */
    static final int BIT = 0b10;

    /**
     * Every pipeline location and mod shader lives in the murimcraft namespace; the screen-quad
     * vertex shader is passed as a bare path instead.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** Sets the stencil bit wherever the body passes the depth test. */
    private static final StencilTest WRITE = new StencilTest(
            new StencilPerFaceTest(StencilOperation.KEEP, StencilOperation.KEEP, StencilOperation.REPLACE, CompareOp.ALWAYS_PASS),
            BIT, BIT, BIT);

    /** Passes only where the stencil bit is set, without changing it. */
    private static final StencilTest READ = new StencilTest(
            new StencilPerFaceTest(StencilOperation.KEEP, StencilOperation.KEEP, StencilOperation.KEEP, CompareOp.EQUAL),
            BIT, 0, BIT);

    /** The body mesh; writes no colour, only the stencil bit. */
    static final RenderPipeline MASK = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/skeleton_mask"))
            .withVertexShader(id("core/skeleton_bone"))
            .withFragmentShader(id("core/skeleton_bone"))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0f, 8.0f, WRITE))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    /** Full-screen tint, limited to the stencilled body pixels. */
    static final RenderPipeline TINT = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(id("pipeline/skeleton_tint"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(id("post/skeleton_tint"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false, 0.0f, 0.0f, READ))
            .build();

    /** The bone lines, additively blended inside the stencilled area. */
    static final RenderPipeline BONES = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/skeleton_bones"))
            .withVertexShader(id("core/skeleton_bone"))
            .withFragmentShader(id("core/skeleton_bone"))
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false, 0.0f, 0.0f, READ))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    /** The glow around the bones: the same shader compiled with {@code HALO} defined. */
    static final RenderPipeline HALO = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/skeleton_halo"))
            .withVertexShader(id("core/skeleton_bone"))
            .withFragmentShader(id("core/skeleton_bone"))
            .withShaderDefine("HALO")
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false, 0.0f, 0.0f, READ))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    /** Full-screen pass that resets the stencil bit to zero without writing colour. */
    static final RenderPipeline CLEAR = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(id("pipeline/skeleton_clear"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(id("post/skeleton_tint"))
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false, 0.0f, 0.0f,
                    new StencilTest(new StencilPerFaceTest(StencilOperation.REPLACE, StencilOperation.REPLACE, StencilOperation.REPLACE, CompareOp.ALWAYS_PASS),
                            BIT, BIT, 0)))
            .build();

    /**
     * Registered in this order; draw order is set separately in SkeletonRenderer.draw, which runs
     * CLEAR both before MASK and after BONES.
     */
    static final List<RenderPipeline> ALL = List.of(CLEAR, MASK, TINT, BONES, HALO);
}
