package com.syrobex.murimcraft.forge.ouyezi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

/**
 * Tunables for the old man's visits.
 *
 * @param chance per tavern, per game day, that he is drinking there
 * @param wineMin the moon's vintage is [min, min + spread)
 * @param wineSpread the vintage's width above the minimum
 */
public record OuYeziRules(
	float chance, int rumour, int reach, int watch,
	int wineMin, int wineSpread, int demonicCopy, int lines)
{
	/**
	 * Defaults lie inside every CODEC range below, so a rules file that is missing can fall back
	 * to these without failing validation.
	 */
	public static final OuYeziRules DEFAULT =
		new OuYeziRules(0.03F, 5, 12, 48, 6, 8, 3, 12);

	public static final Codec<OuYeziRules> CODEC = DataCodecs.strict(
		RecordCodecBuilder.<OuYeziRules>mapCodec(i -> i.group(
					DataCodecs.UNIT.fieldOf("chance")
						.forGetter(OuYeziRules::chance),
					Codec.intRange(0, 10000).fieldOf("rumour")
						.forGetter(OuYeziRules::rumour),
					Codec.intRange(2, 32).fieldOf("reach")
						.forGetter(OuYeziRules::reach),
					Codec.intRange(8, 128).fieldOf("watch")
						.forGetter(OuYeziRules::watch),
					Codec.intRange(0, 96).fieldOf("wine_min")
						.forGetter(OuYeziRules::wineMin),
					Codec.intRange(1, 96).fieldOf("wine_spread")
						.forGetter(OuYeziRules::wineSpread),
					Codec.intRange(1, 10).fieldOf("demonic_copy")
						.forGetter(OuYeziRules::demonicCopy),
					Codec.intRange(1, 32).fieldOf("lines")
						.forGetter(OuYeziRules::lines))
				.apply(i, OuYeziRules::new)));

	/**
	 * The moon: eight game days. Floored so negative days count down
	 * from the same zero.
	 */
	public static long moon(long day)
	{
		// Example: day 15 is moon 1, day -1 is moon -1, not 0, so the days before zero still group
		// in eights.
		return Math.floorDiv(day, 8L);
	}

	/**
	 * The vintage for this moon, in [wineMin, wineMin + wineSpread),
	 * from a hash of the seed and the moon.
	 */
	public int vintage(long seed, long moon)
	{
		// The seed and moon are each multiplied by an odd constant so that neighbouring moons hash
		// far apart; overflow simply wraps.
		long h = seed * 0x9E3779B97F4A7C15L + moon * 0xC2B2AE3D27D4EB4FL;

		h ^= h >>> 29;

		// floorMod keeps the offset in [0, wineSpread) even when h is negative. With the default 6
		// and 8 the vintage falls in 6..13. The codec keeps wineSpread at 1 or more, so this never
		// divides by zero.
		return wineMin + (int) Math.floorMod(h, (long) wineSpread);
	}

	/**
	 * Whether he appears at this tavern on this game day: a mix of the
	 * seed, the tavern and the day, turned into a uniform double and
	 * compared against the chance.
	 */
	public boolean appears(long seed, long tavern, long day)
	{
		// Multiplication binds tighter than XOR, so only the tavern and the day are scaled before
		// the three are mixed.
		long h = seed ^ tavern * 0xBF58476D1CE4E5B9L
			^ day * 0x94D049BB133111EBL;

		h ^= h >>> 31;
		h *= 0xD6E8FEB86659FD93L;
		h ^= h >>> 32;

		// The top 53 bits scaled by 2^-53 give a double in [0, 1). A chance of 0 never appears,
		// and a chance of 1 always does.
		return (double) (h >>> 11) * (1.0D / (1L << 53)) < chance;
	}
}
