package com.syrobex.murimcraft.settlement.event.pub;

import java.util.ArrayList;
import java.util.List;

/**
 * The two square contests — the target range and the lantern race — scored
 * with pure integer rules, so a headless test can pin every number without
 * booting a server.
 */
public final class ContestRules {
	/** Arrows per archery round. */
	public static final int ARROWS = 8;

	/** Which square contest this round holds. */
	public enum Contest { ARCHERY, LANTERNS }

	/** A rival's standing score, precomputed so the board can show it before a shot. */
	public record Rival(String name, int score) { }

	private ContestRules() { }

	/**
	 * Ring points for an arrow landing {@code offset} away from the bullseye:
	 * 10, 7, 5, 3 or 1 from the centre outwards, and nothing past 0.5.
	 */
	public static int ring(double offset) {
		if (offset < 0.08) {
			return 10;
		}
		if (offset < 0.17) {
			return 7;
		}
		if (offset < 0.27) {
			return 5;
		}
		if (offset < 0.38) {
			return 3;
		}
		return offset <= 0.5 ? 1 : 0;
	}

	/**
	 * Score an arrow from where it printed: the ring points scaled by the
	 * shooting distance, clamped to 1..24, so a shot from 12 blocks scores
	 * face value and the farthest station doubles it.
	 */
	public static int arrow(double offset, int distance) {
		// Integer ring points times the clamped distance over 12.0, rounded: a 7 from 6 blocks
		// gives 3.5 and rounds to 4, from 24 blocks gives 14; distances past 24 score as 24 and
		// zero or less as 1.
		return (int) Math.round(ring(offset) * Math.clamp(distance, 1, 24) / 12.0);
	}

	/**
	 * Lanterns lit, in points: ten apiece, plus two per whole second of the
	 * limit left — but only once every lantern is lit.
	 */
	public static int lanterns(int lit, int total, int ticks, int limitTicks) {
		int score = 10 * Math.max(0, lit);
		// With no lanterns at all the time bonus is never paid, even when lit is also zero.
		if (total > 0 && lit >= total) {
			// Integer division floors to whole seconds at 20 ticks each, so 39 ticks left earns
			// one second (2 points); an overrun never takes points away.
			score += 2 * Math.max(0, (limitTicks - ticks) / 20);
		}
		return score;
	}

	/**
	 * The three rivals the player shoots (or races) against: one name from
	 * {@code names} each, skill derived from {@code (seed, contest, slot)} so the
	 * same round always yields the same rivals, best first. For archery the
	 * score scales with the far shot's distance.
	 */
	public static List<Rival> rivals(
		long seed, Contest contest, List<String> names, int far) {
		List<Rival> out = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Each contest and each slot xors in its own odd multiplier before mixing, so the
			// three rivals and the two contests draw from separate hashes of one seed.
			long h = mix(seed ^ ((contest.ordinal() + 1L) * 0x9E3779B97F4A7C15L)
				^ (i * 0xC2B2AE3D27D4EB4FL));
			// floorMod keeps the roll in 0..32 even when the hash is negative.
			int roll = (int) Math.floorMod(h, 33L);
			int score = contest == Contest.ARCHERY
				? (int) Math.round((34 + roll) * Math.clamp(far, 1, 24) / 24.0)
				: lanterns(6, 6, (26 + roll * 18 / 32) * 20, 20 * 60);
			String name = names.isEmpty()
				? "Rival " + (i + 1)
				: names.get(Math.floorMod(h >>> 17, names.size()));
			for (Rival taken : out) { // two rivals may draw the same name; keep them apart
				// Only the new name is suffixed, and checked against each earlier rival in turn,
				// so a third copy can gain the suffix twice.
				if (taken.name().equals(name)) {
					name += " the Younger";
				}
			}
			out.add(new Rival(name, score));
		}
		// Best first; the sort is stable, so equal scores keep slot order.
		out.sort((a, b) -> Integer.compare(b.score(), a.score()));
		return out;
	}

	/** The player's place among four: one plus each rival strictly ahead of them. */
	public static int place(int score, List<Rival> rivals) {
		int place = 1;
		for (Rival r : rivals) {
			// Ties go to the player: a rival with an equal score does not push them down.
			if (r.score() > score) {
				place++;
			}
		}
		return place;
	}

	/** SplitMix64 finalizer. */
	static long mix(long h) {
		// Shift and multiply rounds spread every input bit across the result; changing them
		// changes every rival for existing seeds.
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		return h ^ (h >>> 31);
	}
}
