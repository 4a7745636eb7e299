package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/// The fx presentation stages that read and write the main target.
///
/// Stages declare [#order]; the list is re-sorted at each registration. A new
/// stage registers its instance and a number without touching another stage's
/// class.
public final class FxComposite {
	/// Everything a stage may need about the frame.
	public record Frame(RenderTarget main, @Nullable GpuTextureView glow, boolean glowed, float partialTick, Matrix4fc viewProj) {
	}

	public interface Stage {
		int order();

		/// Runs the stage for a frame.
		void run(Frame frame);

		/// Whether the stage currently has something to do.
		default boolean active() {
			// By default a stage reports itself idle, so anyActive is true only when a stage
			// overrides this.
			return false;
		}
	}

	/**
	 * The built-ins are listed in order rather than sorted, so their order() values must already
	 * be ascending.
	 */
	private static final List<Stage> stages = new ArrayList<>(List.of(
			new FxBloom(),
			new FxImpact(),
			new FxHeartbeat()
	));

	private FxComposite() {
	}

	public static void register(Stage stage) {
		stages.add(stage);
		// Sorting is stable, so stages with the same order keep their registration order.
		stages.sort(Comparator.comparingInt(Stage::order));
	}

	static boolean anyActive() {
		for (Stage s : stages) if (s.active()) return true;
		return false;
	}

	static void run(Frame frame) {
		// Every stage runs whatever its active() reports, and each one decides for itself whether
		// to skip.
		for (Stage s : stages) s.run(frame);
	}
}
