package com.syrobex.murimcraft.client.war.mass;

/**
 * Packs instanced figure records into an int array, free of every GPU type.
 *
 * <h3>Layout</h3>
 * <pre>
 *   header  8 ints: {@code x}, {@code y}, {@code z} (float bits), {@code bodyRot|lean} (float16 pair),
 *                   {@code death|flags|visible}, {@code light|fade}, {@code tint} as RGBA, 0
 *   poses   {@code slots * 3} ints, each a pair of float16 joint values
 * </pre>
 */
final class MassInstances {

	/** Ints in a record's header. */
	static final int HEADER = 8;
	static final int PER_SLOT = 3; // ints per pose slot
	/** Flag bits. */
	static final int HURT = 1;
	static final int ITEM = 2;

	/** Shift of the visible byte above the flags byte in the upper half of header word 4. */
	static final int VISIBLE_SHIFT = 8;

	private MassInstances() {}

	/** Ints per instance record. */
	static int stride(int slots) { return HEADER + PER_SLOT * slots; }

	/** Two floats as two float16 bit patterns in one 32-bit word, low half first. */
	static int halves(float lo, float hi) {
		// Masking to 16 bits stops sign extension of the short from spilling into the high half.
		return (Float.floatToFloat16(lo) & 0xFFFF) | ((Float.floatToFloat16(hi) & 0xFFFF) << 16);
	}

	/** Reorders {@code 0xAARRGGBB} into the byte order {@code 0xAABBGGRR}. */
	static int rgba(int argb) {
		// Unsigned shift for alpha, so a high alpha byte does not sign-extend.
		int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		return r | (g << 8) | (b << 16) | (a << 24);
	}

	/**
	 * Both halves of the packed light, each clamped to a byte, in the low two bytes, and the
	 * fade as a byte above them.
	 */
	static int lightFade(int packedLight, float fade) {
		// Each half is clamped to 255 so it cannot spill into the next byte.
		int u = Math.min(255, packedLight & 0xFFFF);
		int v = Math.min(255, (packedLight >>> 16) & 0xFFFF);
		int f = Math.round(Math.max(0f, Math.min(1f, fade)) * 255f);
		return u | (v << 8) | (f << 16);
	}

	/**
	 * Fall angle in degrees for a death time: 0 until the death animation starts, then a
	 * square-root ease that levels off at 90.
	 */
	static float deathRoll(float deathTime) {
		if (deathTime <= 0f) return 0f;
		// Waits one tick, then reaches full fall when deathTime is 13.5; for example deathTime 6
		// gives sqrt(0.4), about 57 degrees.
		float fall = (float) Math.sqrt(Math.max(0f, (deathTime - 1f) / 20f * 1.6f));
		return Math.min(fall, 1f) * 90f;
	}

	/**
	 * Packs one record with {@code slots} pose slots, returning the next free int.
	 * {@code pose} holds 6 floats per slot.
	 */
	static int put(int[] out, int at, float x, float y, float z, float bodyRot, float lean,
			float death, int flags, int visible, int packedLight, float fade, int tint,
			float[] pose, int slots) {
		// Positions are stored at full float precision, unlike the float16 pose values.
		out[at]     = Float.floatToRawIntBits(x);
		out[at + 1] = Float.floatToRawIntBits(y);
		out[at + 2] = Float.floatToRawIntBits(z);
		out[at + 3] = halves(bodyRot, lean);
		out[at + 4] = (Float.floatToFloat16(death) & 0xFFFF)
				| (((flags & 0xFF) | ((visible & 0xFF) << VISIBLE_SHIFT)) << 16);
		out[at + 5] = lightFade(packedLight, fade);
		out[at + 6] = rgba(tint);
		// The eighth header word is always written as 0.
		out[at + 7] = 0;
		int w = at + HEADER;
		for (int s = 0; s < slots; s++) {
			int o = s * 6;
			// Floats are stored in the order 3,4 / 5,0 / 1,2, so a reader must follow this
			// permutation rather than the slot's own order.
			out[w++] = halves(pose[o + 3], pose[o + 4]);
			out[w++] = halves(pose[o + 5], pose[o]);
			out[w++] = halves(pose[o + 1], pose[o + 2]);
		}
		return w;
	}
}
