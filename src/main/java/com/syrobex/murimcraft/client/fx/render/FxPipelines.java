package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.stencil.StencilOperation;
import net.neoforged.neoforge.client.stencil.StencilPerFaceTest;
import net.neoforged.neoforge.client.stencil.StencilTest;

/// The Murim effect render pipelines: mesh layers in four blend modes (alpha, premultiplied
/// alpha, additive glow, scene-sampling distortion), volume layers, ground decals, the post
/// passes and the stencil-based impact marking.
///
/// Shaders: mesh pipelines run the shared `murimcraft:core/fx` program, selected by a pass
/// define; post programs live in `murimcraft:post/`. `core/screenquad` is the shared
/// fullscreen vertex stage.
public final class FxPipelines {
    /**
     * Holds only static pipeline constants, so it is never instantiated.
     */
    private FxPipelines() {}

    /// An identifier in the `murimcraft` namespace.
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /**
     * A bind group layout with one uniform-buffer binding under the given name. The name has to
     * match the block name the shader declares.
     */
    static BindGroupLayout ubo(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build();
    }

    /**
     * A bind group layout with one combined image sampler binding under the given name. The name
     * has to match the sampler the shader declares.
     */
    static BindGroupLayout sampler(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER).build();
    }

    /**
     * Shared base for the mesh layers. The caller adds the blend state and any extra bindings. The
     * location gets the `fx_` prefix, so two callers passing the same name would produce the same
     * pipeline location.
     */
    private static RenderPipeline.Builder mesh(String name, String pass) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(id("pipeline/fx_" + name))
                .withVertexShader(id("core/fx"))
                .withFragmentShader(id("core/fx"))
                .withShaderDefine(pass)
                .withBindGroupLayout(ubo("FxStyle"))
                // No culling; depth-tested against the scene but never written.
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    /// Alpha-blended geometry.
    public static final RenderPipeline BODY = mesh("body", "PASS_BODY")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /// Lit geometry, blended with premultiplied alpha.
    public static final RenderPipeline LIT = mesh("lit", "PASS_LIT")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .build();

    /// Additive glow.
    public static final RenderPipeline GLOW = mesh("glow", "PASS_GLOW")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build();

    /// Scene-sampling distortion, reading the scene through `SceneSampler`.
    public static final RenderPipeline DISTORT = mesh("distort", "PASS_DISTORT")
            .withBindGroupLayout(sampler("SceneSampler"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /// Volumetric layers drawn through `murimcraft:core/fx_volume`. UBO0 = FxStyle,
    /// UBO1 = FxVolume.
    private static RenderPipeline.Builder volume(String name, String pass) {
        // Same state as the mesh builder, but with a second uniform block. The two
        // `withBindGroupLayout` calls keep the FxStyle-then-FxVolume order described above, so
        // reordering them would change which block lands in which slot.
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(id("pipeline/fx_volume_" + name))
                .withVertexShader(id("core/fx_volume"))
                .withFragmentShader(id("core/fx_volume"))
                .withShaderDefine(pass)
                .withBindGroupLayout(ubo("FxStyle"))
                .withBindGroupLayout(ubo("FxVolume"))
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    /**
     * Alpha-blended volume layer, the volume counterpart of BODY.
     */
    public static final RenderPipeline VOLUME_BODY = volume("body", "PASS_BODY")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /**
     * Premultiplied-alpha volume layer, the volume counterpart of LIT.
     */
    public static final RenderPipeline VOLUME_LIT = volume("lit", "PASS_LIT")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
            .build();

    /**
     * Additive volume layer, the volume counterpart of GLOW.
     */
    public static final RenderPipeline VOLUME_GLOW = volume("glow", "PASS_GLOW")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build();

    /// Ground decals: translucent, no depth write, with a depth bias so they win a coplanar tie
    /// with the terrain.
    public static final RenderPipeline DECAL = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/fx_decal"))
            .withVertexShader(id("core/fx"))
            .withFragmentShader(id("core/decal"))
            .withBindGroupLayout(ubo("DecalParams"))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 1.0f, 10.0f))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    // --- post pipelines: fullscreen quad + bound input sampler, no depth/stencil ---

    private static RenderPipeline.Builder post(String name) {
        // The location has no `fx_` prefix, so callers pass names such as "fx_domain". The same
        // name also selects the fragment source under `post/`. The vertex stage is given as a bare
        // string with no namespace. Colour uses the default target state unless the caller
        // overrides it afterwards.
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(id("pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(id("post/" + name))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(Optional.empty());
    }

    /// Domain post pass, reading the scene depth.
    public static final RenderPipeline DOMAIN = post("fx_domain")
            .withBindGroupLayout(sampler("DepthSampler"))
            .withBindGroupLayout(ubo("DomainParams"))
            .build();

    /// Tribulation post pass. TRIBULATION_CLOUD runs the same fragment source with the
    /// `PASS_CLOUD` define. Both read the scene depth.
    public static final RenderPipeline TRIBULATION = post("fx_tribulation")
            .withBindGroupLayout(sampler("DepthSampler"))
            .withBindGroupLayout(sampler("CloudSampler"))
            .withBindGroupLayout(ubo("TribParams"))
            .build();

    /**
     * Built by hand rather than through the post builder. This leaves out the CloudSampler binding
     * that TRIBULATION declares, so the only bindings are the input sampler, DepthSampler and
     * TribParams. It adds the `PASS_CLOUD` define to the shared fragment source.
     */
    public static final RenderPipeline TRIBULATION_CLOUD = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/fx_tribulation_cloud"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(id("post/fx_tribulation"))
            .withShaderDefine("PASS_CLOUD")
            .withBindGroupLayout(sampler("DepthSampler"))
            .withBindGroupLayout(ubo("TribParams"))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(Optional.empty())
            .build();

    /// Heartbeat post pass.
    public static final RenderPipeline HEARTBEAT = post("fx_heartbeat")
            .withBindGroupLayout(ubo("HeartParams"))
            .build();

    /// Bloom: downsample, additive upsample, composite.
    public static final RenderPipeline BLOOM_DOWN = post("fx_bloom_down").build();

    /**
     * Each upsample adds its result onto the target instead of replacing it, which lets the bloom
     * levels accumulate.
     */
    public static final RenderPipeline BLOOM_UP = post("fx_bloom_up")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build();

    /// Screen-blends the bloom onto the scene (colour: one, one minus source colour).
    public static final RenderPipeline BLOOM_COMPOSITE = post("fx_bloom_composite")
            .withColorTargetState(new ColorTargetState(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR, BlendFactor.ONE, BlendFactor.ONE)))
            .build();

    /// Vignette post pass.
    public static final RenderPipeline VIGNETTE = post("fx_vignette")
            .withBindGroupLayout(ubo("VignetteParams"))
            .build();

    // --- impact marking: IMPACT_MASK writes stencil 1 where the model is drawn; the
    // silhouette pass then only draws where the stencil equals 1 ---

    private static final StencilTest MASK_WRITE = new StencilTest(
            new StencilPerFaceTest(StencilOperation.KEEP, StencilOperation.KEEP, StencilOperation.REPLACE, CompareOp.ALWAYS_PASS),
            0xFF, 0xFF, 1);

    /**
     * This stencil test passes only where the stored stencil equals the reference 1, with both
     * masks at 0xFF. Passing and failing pixels both keep the stencil unchanged, so the mask
     * written by MASK_WRITE survives for later reads.
     */
    private static final StencilTest MASK_READ = new StencilTest(
            new StencilPerFaceTest(StencilOperation.KEEP, StencilOperation.KEEP, StencilOperation.KEEP, CompareOp.EQUAL),
            0xFF, 0xFF, 1);

    /// Draws the model into the stencil (replace with 1) without writing colour. Used through
    /// [#IMPACT_MASK_TYPE]; read back by [#IMPACT_SILHOUETTE].
    public static final RenderPipeline IMPACT_MASK = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(id("pipeline/impact_mask"))
            .withVertexShader(id("core/impact_mask"))
            .withFragmentShader(id("core/impact_mask"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withCull(false)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0.0f, 0.0f, MASK_WRITE))
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    /**
     * Pairs IMPACT_MASK with a fixed texture on Sampler0, because that pipeline's layout declares
     * a sampler slot that must be bound. The colour target has no blend and a write mask of 0, so
     * the texture never reaches the colour buffer.
     */
    public static final RenderType IMPACT_MASK_TYPE = RenderType.create(
            "murimcraft_impact_mask",
            RenderSetup.builder(IMPACT_MASK)
                    .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/entity/skeleton/skeleton.png"))
                    .createRenderSetup());

    /// Screen-space impact pass, reading the scene depth and the glow buffer.
    public static final RenderPipeline IMPACT = post("fx_impact")
            .withFragmentShader(id("post/fx_impact"))
            .withBindGroupLayout(sampler("DepthSampler"))
            .withBindGroupLayout(sampler("GlowSampler"))
            .withBindGroupLayout(ubo("ImpactParams"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /// The `SILHOUETTE` variant of [#IMPACT], limited to pixels whose stencil equals 1.
    public static final RenderPipeline IMPACT_SILHOUETTE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET, RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(id("pipeline/fx_impact_silhouette"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(id("post/fx_impact"))
            .withShaderDefine("SILHOUETTE")
            .withBindGroupLayout(ubo("ImpactParams"))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false, 0.0f, 0.0f, MASK_READ))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /// Every pipeline of this class, each listed once.
    public static final List<RenderPipeline> ALL = List.of(
            BODY, LIT, GLOW, DISTORT,
            VOLUME_BODY, VOLUME_LIT, VOLUME_GLOW, DECAL,
            TRIBULATION, TRIBULATION_CLOUD, DOMAIN, HEARTBEAT,
            VIGNETTE, IMPACT_MASK, IMPACT, IMPACT_SILHOUETTE,
            BLOOM_DOWN, BLOOM_UP, BLOOM_COMPOSITE);
}
