package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * How far an effect carries when a cast's {@code reach} differs from the
 * technique's authored length, and how long its layers must hold to get there.
 */
public final class FxReach {
	private FxReach() {}

	public record Flight(float distance, float travel, int extra) {}

	/** The technique's authored reach: its range, else its length, else 8. */
	public static float dataReach(@Nullable Technique t) {
		if (t == null) return 8f;
		var p = t.params();
		// Range wins over length; with neither set the authored reach is 8.
		return p.getOrDefault("range", p.getOrDefault("length", 8f));
	}

	/** Whether a positive reach extends this technique: strikes, waves and fans only. */
	public static boolean applies(@Nullable Technique t, float reach) {
		// Written as !(reach > 0) so a NaN reach is also rejected.
		if (t == null || !(reach > 0)) return false;
		return t.archetype() == Technique.Archetype.STRIKE
				|| t.archetype() == Technique.Archetype.WAVE
				|| t.archetype() == Technique.Archetype.FAN;
	}

	/** Whether this technique's shape grows with its reach. */
	public static boolean shapeGrows(@Nullable Technique t) {
		return t != null && (t.kind() == Technique.Kind.MARTIAL_FORM
				|| t.archetype() == Technique.Archetype.TOUCH
				|| t.archetype() == Technique.Archetype.FAN);
	}

	/** The span a shape stretches toward, under the same gate as the scale. */
	public static float reach(@Nullable Technique t, float reach) {
		return applies(t, reach) ? reach : dataReach(t);
	}

	/** What the shape grows by: the ratio of the reach over the authored reach, never below 1. */
	public static float shapeScale(@Nullable Technique t, float reach) {
		return !applies(t, reach) || !shapeGrows(t) ? 1f
				: Math.max(1f, reach / Math.max(dataReach(t), 0.001f));
	}

	/** The wave's authored length. */
	public static float waveLength(Technique t) {
		return t.params().getOrDefault("length", 10f);
	}

	/** The front's advance, blocks per tick. */
	public static float waveSpeed(Technique t) {
		// Speed is authored per second and divided by 20 ticks; default 30 gives 1.5 blocks per
		// tick.
		return Math.max(0.001f, t.params().getOrDefault("speed", 30f) / 20f);
	}

	/** Extra ticks a wave needs for its front to reach past its authored length. */
	public static int waveTicks(@Nullable Technique t, float front) {
		if (t == null || t.archetype() != Technique.Archetype.WAVE) return 0;
		var extra = front - waveLength(t);
		// E.g. front 16, length 10, speed 1.5: ceil(6 / 1.5) = 4 extra ticks.
		return extra > 0.001f ? (int) Math.ceil(extra / waveSpeed(t)) : 0;
	}

	/**
	 * Where the wave's front is after {@code age} ticks. Short of the authored
	 * length it moves at constant speed; at the length it eases in; past it, it
	 * reaches the length in the same time and then carries on at constant speed.
	 */
	public static float waveFront(float length, float speed, float front, float age) {
		length = Math.max(length, 0.001f);
		float t = Math.max(0f, age);
		// The 0.001 margins treat a front within that of the length as equal to it and take the
		// ease-in path.
		if (front < length - 0.001f) return Math.min(front, speed * t);
		if (front > length + 0.001f) {
			float period = length / speed;         // time to reach the authored length
			if (t >= period) return Math.min(front, length + speed * (t - period));
			float k = 1f - t / period;
			// Eases from twice the speed at t = 0 down to constant speed, landing exactly on the
			// length at t = period.
			return speed * t + speed * t * k * k;
		}
		float x = Math.min(1f, t * speed / length);
		// Quadratic ease-out reaching the length at x = 1 and holding there.
		return length * (1f - (1f - x) * (1f - x));
	}

	/** The slowest a stretched flight moves, blocks per tick. */
	private static final double STRETCH_CEILING = 4.0;

	/**
	 * The travel time for a longer distance. A carried flight moves at the
	 * minimum speed; otherwise the authored speed is kept if it is faster.
	 * Never shorter than the authored travel.
	 */
	public static float stretch(float travel, float dataDistance, float distance, boolean carried) {
		// Written as a negated test so NaN inputs return the authored travel unchanged.
		if (!(distance > dataDistance && travel > 0)) return travel;
		double speed = carried ? STRETCH_CEILING : Math.max(STRETCH_CEILING, dataDistance / travel);
		// The small subtraction stops float error from rounding an exact tick count up by one;
		// e.g. 40 blocks at 4 per tick is 10 ticks.
		return Math.max(travel, (float) Math.ceil(distance / speed - 0.0001));
	}

	/** Whether this layer flies with the cast rather than staying on an entity or aura. */
	public static boolean flies(FxStyle.Layer l) {
		var p = l.params();
		if (p.getOrDefault("entity", 0f) > 0 || p.getOrDefault("aura", 0f) > 0) return false;
		return switch (l.primitive()) {
			case PROJECTILE, PROJECTILE_TRAIL -> true;
			case BILLBOARD -> p.getOrDefault("debris", 0f) > 0;
			default -> false;
		};
	}

	/**
	 * Where this cast flies, for how long, and how many extra ticks the hold
	 * must add. Without an explicit travel, it spans the layer's in plus hold.
	 */
	public static Flight flight(@Nullable Technique t, float reach, Map<String, Float> p,
			int in, int hold) {
		float data = dataReach(t);
		float travel = Math.max(1, p.getOrDefault("travel", (float) Math.max(1, in + hold)));
		boolean explicit = p.containsKey("distance");
		float dataDistance = p.getOrDefault("distance", data);
		// Upright layers and casts the reach does not apply to keep their authored distance and
		// travel.
		if (!applies(t, reach) || p.getOrDefault("upright", 0f) > 0) return new Flight(dataDistance, travel, 0);
		// t is non-null here because applies returned true.
		boolean wave = t.archetype() == Technique.Archetype.WAVE;
		// riding the wave: keep the distance, wait for the front
		if (p.getOrDefault("ride", 0f) > 0) {
			int extra = waveTicks(t, reach);
			return new Flight(dataDistance, travel + extra, extra);
		}
		// an explicit distance on a wave is kept; elsewhere it scales with reach
		float distance = !explicit ? reach
				: wave ? dataDistance : Math.max(dataDistance, dataDistance * reach / Math.max(data, 0.001f));
		if (p.getOrDefault("sky", 0f) > 0) return new Flight(distance, travel, 0);
		float stretched = stretch(travel, dataDistance, distance, !shapeGrows(t));
		// extra is never negative since stretch never returns less than travel.
		return new Flight(distance, stretched, (int) Math.ceil(stretched - travel - 0.0001f));
	}

	/** Whether a layer stays anchored to its emitter instead of following a wave's front. */
	static boolean anchored(FxStyle.Layer l) {
		if (l.params().getOrDefault("follow", 0f) >= 1) return true;
		return switch (l.primitive()) {
			case BILLBOARD -> l.params().getOrDefault("debris", 0f) <= 0;
			case SHELL, RING, SIGIL, DRAIN_ORB, DRAIN_STREAM, LINE_DECAL, FAN_STREAKS -> true;
			case PALM -> l.params().getOrDefault("ahead", -1f) >= 0;
			default -> false;
		};
	}

	/** Whether this layer rides a wave's front. */
	static boolean followsFront(@Nullable Technique t, FxStyle.Layer l) {
		return t != null && t.archetype() == Technique.Archetype.WAVE
				&& !flies(l) && !anchored(l);
	}

	/**
	 * Ticks this layer stays beyond its authored life: a flying layer's extra
	 * flight, or the time a wave's front needs to reach the reach.
	 */
	public static int extraHold(@Nullable Technique t, float reach, float front, FxStyle.Layer l) {
		if (!applies(t, reach)) return 0;
		if (flies(l)) return flight(t, reach, l.params(), l.lifetime().in(), l.lifetime().hold()).extra();
		// The front is capped at the reach, so a wave never holds longer than it needs to get
		// there.
		return followsFront(t, l) ? waveTicks(t, Math.min(front, reach)) : 0;
	}
}
