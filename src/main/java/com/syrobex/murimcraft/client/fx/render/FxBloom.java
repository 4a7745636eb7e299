package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/// Bloom stage: the glow target is downsampled through a mip chain, upsampled
/// back, and composited into the main target. The chain is rebuilt only when
/// the framebuffer size changes.
final class FxBloom implements FxComposite.Stage {
	/// The mip chain length; level `i` is `1 / 2^(i + 1)` of the frame size.
	static final int LEVELS = 4;
	/// `-Dmurimcraft.fx.bloom=false` turns bloom off.
	static final boolean ENABLED = !"false".equals(System.getProperty("murimcraft.fx.bloom"));

	private static @Nullable TextureTarget glow;
	private static final TextureTarget[] mips = new TextureTarget[LEVELS];

	/// The glow target, sized to the frame and cleared; the mip chain is
	/// rebuilt along with it.
	static TextureTarget glowTarget(RenderTarget main) {
		// The glow target and the mips are only recreated when the frame size changes, and the old
		// buffers are destroyed first.
		if (glow == null || glow.width != main.width || glow.height != main.height) {
			if (glow != null) glow.destroyBuffers();
			glow = new TextureTarget("murimcraft fx glow", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
			for (int i = 0; i < LEVELS; i++) {
				if (mips[i] != null) mips[i].destroyBuffers();
				mips[i] = new TextureTarget("murimcraft fx bloom " + i,
						Math.max(1, main.width >> (i + 1)),
						Math.max(1, main.height >> (i + 1)),
						GpuFormat.RGBA8_UNORM, null);
			}
		}
		// The glow target is cleared on every call, including calls that reuse an existing target,
		// so no previous frame's glow leaks through.
		RenderSystem.getDevice().createCommandEncoder()
				.clearColorTexture(glow.getColorTexture(), new Vector4f(0, 0, 0, 0));
		return glow;
	}

	@Override
	public int order() {
		// Order 0 places bloom ahead of stages that declare higher orders.
		return 0;
	}

	@Override
	public void run(FxComposite.Frame frame) {
		// The mips exist only after glowTarget has run, so this is skipped on frames that produced
		// no glow.
		if (!frame.glowed()) return;
		// glow → mip chain down, then back up, then composite into the frame.
		pass(FxPipelines.BLOOM_DOWN, frame.glow(), mips[0].getColorTextureView());
		for (int i = 1; i < LEVELS; i++) {
			pass(FxPipelines.BLOOM_DOWN, mips[i - 1].getColorTextureView(), mips[i].getColorTextureView());
		}
		// Each upsample writes back into the next larger mip, leaving the combined result in
		// mips[0].
		for (int i = LEVELS - 1; i > 0; i--) {
			pass(FxPipelines.BLOOM_UP, mips[i].getColorTextureView(), mips[i - 1].getColorTextureView());
		}
		pass(FxPipelines.BLOOM_COMPOSITE, mips[0].getColorTextureView(), frame.main().getColorTextureView());
	}

	private static void pass(RenderPipeline pipeline, GpuTextureView in, GpuTextureView out) {
		try (RenderPass renderpass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(() -> "murimcraft " + pipeline.getLocation(), out, Optional.empty())) {
			renderpass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			RenderSystem.bindDefaultUniforms(renderpass);
			renderpass.setUniform("InSampler", in,
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			// Full-screen triangle without a vertex buffer.
			renderpass.draw(3, 1, 0, 0);
		}
	}
}
