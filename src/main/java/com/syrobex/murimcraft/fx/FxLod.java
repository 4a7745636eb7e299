package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The four levels of detail an effect can be drawn at, plus culled.
 *
 * <p>LOD is never a player setting. It is a pure function of the viewer's
 * distance to the effect. The caster always sees their own effect at
 * {@link #L0}.
 */
public enum FxLod {
	/** Caster's view. Everything draws at full curve density. */
	L0,
	/** Near. Everything draws, at half the curve segments. */
	L1,
	/** Mid. Billboards, line decals, ground waves and shades drop out. */
	L2,
	/** Far. Only rings, discs, shells, projectiles and active spans draw; never shades. */
	L3,
	/** Past {@link #FAR}. Nothing draws. */
	CULLED;

	/** Up to this distance a non-caster sees {@link #L1}. */
	public static final double NEAR = 16.0;
	/** Up to this distance a non-caster sees {@link #L2}. */
	public static final double MID = 48.0;
	/** Up to this distance a non-caster sees {@link #L3}; beyond it the effect is culled. */
	public static final double FAR = 128.0;

	/** Curve segments of a ribbon at full detail. */
	public static final int RIBBON_SEGMENTS = 64;
	/** Curve segments of a blade arc at full detail. */
	public static final int BLADE_ARC_SEGMENTS = 28;

	/** The level for one effect as one viewer sees it. */
	public static FxLod of(boolean viewerIsCaster, double distance) {
		// The caster check comes first, so the caster stays at L0 at any distance, even past FAR.
		if (viewerIsCaster) return L0;
		// Bounds are inclusive: exactly 16 is L1, exactly 48 is L2, exactly 128 is still L3.
		if (distance <= NEAR) return L1;
		if (distance <= MID) return L2;
		return distance <= FAR ? L3 : CULLED;
	}

	/**
	 * The scale applied to a primitive's curve-segment count at this level:
	 * full at {@link #L0}, half everywhere else.
	 */
	public float segments() {
		return this == L0 ? 1f : 0.5f;
	}

	/**
	 * Whether this primitive draws at this level at all. Small primitives are
	 * dropped before big ones.
	 */
	public boolean draws(FxStyle.Layer layer) {
		var p = layer.primitive();
		return switch (this) {
			case L0, L1 -> true;
			case L2 -> p != FxStyle.Primitive.BILLBOARD
					&& p != FxStyle.Primitive.LINE_DECAL
					&& p != FxStyle.Primitive.GROUND_WAVE
					&& p != FxStyle.Primitive.SHADE;
			// The shade test is redundant with the list below but keeps an active-span shade from
			// drawing at L3.
			case L3 -> p != FxStyle.Primitive.SHADE && (
					p == FxStyle.Primitive.RING
					|| p == FxStyle.Primitive.DISC
					|| p == FxStyle.Primitive.SHELL
					|| p == FxStyle.Primitive.PROJECTILE
					|| layer.spanActive());
			case CULLED -> false;
		};
	}

	/**
	 * The quads this layer takes at this level. This mirrors each primitive's
	 * build rather than asking it, so it has to be kept in step when a builder
	 * changes.
	 */
	public int quads(FxStyle.Layer layer) {
		if (!draws(layer)) return 0;

		// One mesh per colour pass; an outline adds a third.
		int passes = layer.outline().isPresent() ? 3 : 2;
		// Strands are threads plus one, never below one; a negative threads value still yields a
		// single strand.
		int strands = Math.max(1, Math.round(layer.params().getOrDefault("threads", 0f)) + 1);

		return switch (layer.primitive()) {
			case BLADE_ARC -> {
				int sides = Math.clamp(Math.round(layer.params().getOrDefault("sides", 6f)), 4, 8);
				int layers = layer.outline().isPresent() ? 3 : 2;
				// At half density 28 segments become 14; the floor of 10 only bites if
				// BLADE_ARC_SEGMENTS shrinks.
				int seg = Math.max(10, Math.round(BLADE_ARC_SEGMENTS * segments()));
				// The base sweep, then either the cross's smear copies or the
				// side threads on top of it.
				int sweep = seg * sides * layers;
				if (layer.params().getOrDefault("cross", 0f) > 0) {
					int smear = Math.max(0, Math.round(layer.params().getOrDefault("smear", 0f)));
					// With cross set, smear copies replace the side threads; e.g. 28 segments, 6
					// sides, 2 layers and smear 2 gives 336 + 672 = 1008.
					yield sweep + smear * seg * sides * 2;
				}
				int sideways = Math.max(0, Math.round(layer.params().getOrDefault("threads", 0f)));
				// Each side thread takes half the segments, at least 4, times 4 quads times 2; at
				// L1 with 14 segments, 6 sides, 2 layers and 2 threads: 168 + 2*7*8 = 280.
				yield sweep + sideways * Math.max(4, seg / 2) * 4 * 2;
			}
			case LIGHTNING -> 48 * passes * Math.max(1,
					Math.round(layer.params().getOrDefault("strands", 1f)));
			case DISC, HAZE_PLANE, FLASH_PLANE -> 8;
			case SHELL, SHADE -> passes;
			case FAN_STREAKS -> Math.round(layer.params().getOrDefault("count", 40f)) * passes;
			case BILLBOARD -> Math.round(layer.params().getOrDefault("count", 12f));
			case PLUM -> switch (Math.round(layer.params().getOrDefault("mode", 1f))) {
				case 0 -> Math.round(layer.params().getOrDefault("count", 13f)) * 14;
				case 3 -> Math.round(layer.params().getOrDefault("count", 18f)) * 60;
				default -> 150;
			};
			// The core plus one quad per mote, per pass.
			case DRAIN_ORB -> passes
					* (1 + Math.round(layer.params().getOrDefault("motes", 10f)));
			// At most 16 heads are drawn.
			case PROJECTILE -> Math.min(16, shots(layer)) * passes;
			// Trails use 24 segments per shot only at L0 and 12 elsewhere, independent of
			// segments().
			case PROJECTILE_TRAIL -> shots(layer) * (this == L0 ? 24 : 12) * passes;
			// Ribbons: one quad per curve segment, per strand, per pass.
			default -> Math.round(RIBBON_SEGMENTS * segments()) * strands * passes;
		};
	}

	/** The number of projectiles a layer fires, clamped to 1..64. */
	private static int shots(FxStyle.Layer layer) {
		return Math.clamp(Math.round(layer.params().getOrDefault("count", 1f)), 1, 64);
	}

	/** The next level down; {@link #L0} stays where it is and {@link #CULLED} is the floor. */
	FxLod lower() {
		// L0 returns itself, so fit can never demote a caster's effect even if one slips into the
		// order list.
		return this == L0 ? L0 : values()[Math.min(ordinal() + 1, CULLED.ordinal())];
	}

	/**
	 * One effect's ask of the fitting pass. {@code quadsByLod[l]} is what the
	 * effect costs if it rendered at {@code l}.
	 */
	public record Demand(FxLod lod, double distance, int[] quadsByLod) {
		int quads(FxLod l) {
			// quadsByLod must hold at least one entry per level L0..L3; CULLED is never indexed.
			return l == CULLED ? 0 : quadsByLod[l.ordinal()];
		}
	}

	/**
	 * Demotes effects one level at a time, farthest first, until the total
	 * quad count fits the budget or nothing more can be demoted. Effects at
	 * {@link #L0} are never demoted.
	 */
	public static List<FxLod> fit(List<Demand> demands, int budget) {
		var out = new ArrayList<FxLod>();
		int total = 0;
		for (var d : demands) {
			out.add(d.lod());
			total += d.quads(d.lod());
		}

		var order = new ArrayList<Integer>();
		for (int i = 0; i < demands.size(); i++) {
			if (demands.get(i).lod() != L0) order.add(i);
		}
		// Farthest first; ties keep their input order because List.sort is stable.
		order.sort(Comparator.comparingDouble((Integer i) -> demands.get(i).distance()).reversed());

		boolean changed = true;
		// Stops once no effect can drop further, so the result may still exceed the budget.
		while (total > budget && changed) {
			changed = false;
			// The loop always restarts from the farthest, so the farthest effect is driven all the
			// way to CULLED before any nearer one is touched.
			for (int i : order) {
				var cur = out.get(i);
				if (cur == CULLED) continue;
				var next = cur.lower();
				// Adjusting by the difference keeps total exact without recomputing the whole sum.
				total += demands.get(i).quads(next) - demands.get(i).quads(cur);
				out.set(i, next);
				changed = true;
				break;   // one level, then re-check from the farthest
			}
		}
		return out;
	}
}
