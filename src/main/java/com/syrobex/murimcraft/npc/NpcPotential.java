package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.site.SectMaster;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;

/**
 * NPC potential rolls and the rank-based floor and ceiling for sect NPCs.
 */
public final class NpcPotential {
	/** Roll weights for realm indices 0..8. */
	static final int[] MISC_WEIGHTS = {40, 24, 14, 9, 6, 3, 2, 1, 1};

	/** Potential floor for elders who are not masters. */
	public static final int ELDER_FLOOR = 6;
	/** Potential floor for other non-master sect NPCs. */
	public static final int DISCIPLE_FLOOR = 2;

	private NpcPotential() {}

	/** Clamp an arbitrary integer to a valid realm index in {@code [0,9]}. */
	public static int clamp(int realm) {
		// Negative input maps to 0 and anything above 9 maps to 9, so the result always lies in
		// [0,9].
		if (realm < 0) {
			return 0;
		}
		return Math.min(realm, 9);
	}

	/** Weighted roll over {@link #MISC_WEIGHTS}. */
	public static int rollMisc(RandomSource random) {
		int total = 0;
		for (int weight : MISC_WEIGHTS) {
			total += weight;
		}
		// The pick falls in [0,total), so with these weights it is 0..99 and index 0 wins when
		// pick < 40, index 1 when pick < 64, and so on up to index 8.
		int pick = random.nextInt(total);
		int acc = 0;
		for (int realm = 0; realm < MISC_WEIGHTS.length; realm++) {
			acc += MISC_WEIGHTS[realm];
			if (pick < acc) {
				return realm;
			}
		}
		// Unreachable while every weight is positive, since the last accumulated sum equals total;
		// it only satisfies the compiler.
		return 0;
	}

	/**
	 * Lowest potential this NPC may roll, from its rank on the sect
	 * roster: elders {@link #ELDER_FLOOR}, other non-masters
	 * {@link #DISCIPLE_FLOOR}, everyone else 0.
	 */
	public static int rankFloor(Mob mob) {
		// Masters fall through to 0 even when they are also elders, so the master check must stay
		// ahead of the elder check.
		if (mob instanceof SectMaster sectMaster && !sectMaster.isMaster()) {
			return sectMaster.isElder() ? ELDER_FLOOR : DISCIPLE_FLOOR;
		}
		return 0;
	}

	/**
	 * Highest potential this NPC may roll: 7 or 8 for non-master elders,
	 * otherwise 0.
	 */
	public static int rankCeiling(Mob mob, RandomSource random) {
		if (mob instanceof SectMaster sectMaster && !sectMaster.isMaster() && sectMaster.isElder()) {
			// Yields 8 or 7 with equal chance, since nextInt(2) is 0 or 1.
			return 8 - random.nextInt(2);
		}
		return 0;
	}

}
