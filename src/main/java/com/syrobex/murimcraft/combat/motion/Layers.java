package com.syrobex.murimcraft.combat.motion;

import com.syrobex.murimcraft.data.Technique;

import java.util.List;

/**
 * Which layer a realm stands in, and the per-realm shares, edges and damage
 * ceiling techniques read from it.
 */
public final class Layers {

	/** The layers a realm sits in, bottom up. */
	public enum Layer {
		/** realms 0 to 2 */
		BODY,
		/** realms 3 and 4 */
		INFUSED,
		/** realm 5 */
		RELEASED,
		/** realms 6 and 7 */
		GANG,
		/** realm 8 and above */
		HEART;

		/** the two layers below the release */
		public boolean martial() {
			return this == BODY || this == INFUSED;
		}

		public boolean atLeast(Layer other) {
			return ordinal() >= other.ordinal();
		}
	}

	/**
	 * Default damage share per realm, used when a technique gives no list of
	 * its own.
	 */
	public static final List<Float> DEFAULT_SHARE =
			List.of(0f, 0f, 0f, 0.35f, 0.6f, 0.8f, 1f, 1f, 1.1f, 1.2f);

	/** Length of a wave released from the infused layer. */
	public static final float INFUSED_WAVE_LENGTH = 4f;

	private Layers() {
	}

	/** which layer a realm stands in */
	public static Layer of(int realm) {
		if (realm <= 2) {
			return Layer.BODY;
		} else if (realm <= 4) {
			return Layer.INFUSED;
		} else if (realm == 5) {
			return Layer.RELEASED;
		} else if (realm <= 7) {
			return Layer.GANG;
		} else {
			return Layer.HEART;
		}
	}

	/**
	 * The edge value for a realm, clamped into the table.
	 */
	public static float edge(int realm) {
		// Realms below 0 read as 0 and above 9 read as 9, so any int is accepted.
		return EDGE[Math.clamp(realm, 0, EDGE.length - 1)];
	}

	private static final float[] EDGE = {0f, 0f, 0f, 0.5f, 1f, 1f, 1.5f, 1.5f, 2f, 2f};

	/**
	 * The damage share at a realm: from the technique's own list, clamped to its
	 * last row, or from {@link #DEFAULT_SHARE} when the list is empty.
	 */
	public static float share(java.util.List<Float> edges, int realm) {
		if (edges.isEmpty()) {
			// The default list has 10 rows, so the realm is clamped to 0 to 9.
			return DEFAULT_SHARE.get(Math.clamp(realm, 0, 9));
		}
		return edges.get(Math.clamp(realm, 0, edges.size() - 1));
	}

	/**
	 * The largest share in the list, or in {@link #DEFAULT_SHARE} when it is
	 * empty; never below 0.
	 */
	public static float maxShare(java.util.List<Float> edges) {
		float m = 0f;
		// Starts from 0, so a list of only negative shares still gives 0.
		for (float e : edges.isEmpty() ? DEFAULT_SHARE : edges) m = Math.max(m, e);
		return m;
	}

	/**
	 * The share at a realm relative to the largest share, clamped to [0, 1];
	 * 1 when no share is positive.
	 */
	public static float priceShare(java.util.List<Float> edges, int realm) {
		float max = maxShare(edges);
		// With the default list at realm 3: 0.35 / 1.2 is about 0.29.
		return max <= 0f ? 1f : Math.clamp(share(edges, realm) / max, 0f, 1f);
	}

	/**
	 * Whether this archetype releases at the given layer and realm. Strikes and
	 * dashes never do; buffs, domains, avatars and touches always do.
	 */
	public static boolean releases(Technique.Archetype archetype, Layer layer, int realm) {
		return switch (archetype) {
			case STRIKE, DASH -> false;
			case BUFF, DOMAIN, AVATAR, TOUCH -> true;
			// waves also release at realm 4, one below the released layer
			case WAVE -> layer.atLeast(Layer.RELEASED) || realm == 4;
			case FAN, PROJECTILE, BURST -> layer.atLeast(Layer.RELEASED);
			case COUNTER -> layer.atLeast(Layer.GANG);
		};
	}

	/**
	 * The damage one contact deals: the body part ({@code attack × body ×
	 * charge}) plus the qi part ({@code q × band}), times momentum, power and
	 * style. A positive {@code clamp} caps it at {@code clamp} times the larger
	 * of {@code legacy} and {@code attack × body}.
	 */
	public static float damage(float attack, float body, float charge, float q, float band, float momentum,
			float power, float style, float legacy, float clamp) {
		float d = (attack * body * charge + q * band) * momentum * power * style;
		// With attack 5, body 2, legacy 8 and clamp 1.5 the cap is 1.5 × 10 = 15.
		float rail = clamp * Math.max(legacy, attack * body);
		// A clamp of 0 or less leaves the damage uncapped.
		return clamp > 0f ? Math.min(d, rail) : d;
	}
}
