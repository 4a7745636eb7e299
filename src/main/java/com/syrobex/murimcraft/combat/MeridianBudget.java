package com.syrobex.murimcraft.combat;

/// <h2>Admitted charge under meridian state</h2>
/// <p>Passes a requested charge through a replaceable {@link Scaler}; cues are exempt
/// and always arrive whole.</p>
public final class MeridianBudget {

	private MeridianBudget() {}

	/// Resolves a token's admitted charge: nothing for a non-positive request, the whole
	/// request for a cue, otherwise the scaled request, never negative.
	public static int admit(int requested, boolean cue) {
		if (requested <= 0) return 0;
		if (cue) return requested;
		// The clamp keeps a scaler returning negatives from admitting a negative charge.
		return Math.max(0, scaler.scale(requested));
	}

	/// The charge scale; identity unless replaced through {@link #scaler(Scaler)}.
	@FunctionalInterface
	public interface Scaler {
		int scale(int requested);
	}

	private static Scaler scaler = r -> r;

	/// Replaces the scale; {@code null} restores identity.
	public static void scaler(Scaler next) {
		// Global state: a replacement affects every later admit until set again.
		scaler = next == null ? r -> r : next;
	}
}
