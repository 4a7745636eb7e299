package com.syrobex.murimcraft.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The numbers on one throwable weapon, as data carried on the item.
 *
 * @param damage  base damage to whatever the ball hits
 * @param range   how far it can get out before it turns around
 * @param speed   the throw's muzzle speed
 * @param gravity per-tick gravity, because a hammer arcs and a dart does not
 * @param reel    speed of the trip back
 */
public record ChainWeaponStats(float damage, float range, float speed, float gravity,
		float reel, float knockback, int stagger, float guardBreak) {
	/**
	 * Decoding rejects values outside these ranges; the four optional fields fall back to the
	 * defaults shown when absent.
	 */
	public static final Codec<ChainWeaponStats> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.floatRange(0, 100).fieldOf("damage").forGetter(ChainWeaponStats::damage),
			Codec.floatRange(1, 32).fieldOf("range").forGetter(ChainWeaponStats::range),
			Codec.floatRange(0.1F, 5).fieldOf("speed").forGetter(ChainWeaponStats::speed),
			Codec.floatRange(0, 0.2F).optionalFieldOf("gravity", 0.01F).forGetter(ChainWeaponStats::gravity),
			Codec.floatRange(0.1F, 5).fieldOf("reel").forGetter(ChainWeaponStats::reel),
			Codec.floatRange(0, 5).optionalFieldOf("knockback", 0.0F).forGetter(ChainWeaponStats::knockback),
			Codec.intRange(0, 200).optionalFieldOf("stagger_ticks", 0).forGetter(ChainWeaponStats::stagger),
			Codec.floatRange(0, 10).optionalFieldOf("guard_break", 0.0F).forGetter(ChainWeaponStats::guardBreak)
	).apply(i, ChainWeaponStats::new));

	/**
	 * The field order here must match the record and the decode order, or clients read the wrong
	 * numbers.
	 */
	public static final StreamCodec<ByteBuf, ChainWeaponStats> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.FLOAT, ChainWeaponStats::damage,
			ByteBufCodecs.FLOAT, ChainWeaponStats::range,
			ByteBufCodecs.FLOAT, ChainWeaponStats::speed,
			ByteBufCodecs.FLOAT, ChainWeaponStats::gravity,
			ByteBufCodecs.FLOAT, ChainWeaponStats::reel,
			ByteBufCodecs.FLOAT, ChainWeaponStats::knockback,
			ByteBufCodecs.VAR_INT, ChainWeaponStats::stagger,
			ByteBufCodecs.FLOAT, ChainWeaponStats::guardBreak,
			ChainWeaponStats::new
	);

	/** Fast and light, with no knockback or stagger. */
	public static final ChainWeaponStats ROPE_DART =
			new ChainWeaponStats(4.0F, 8.0F, 2.2F, 0.01F, 1.4F, 0.0F, 0, 0.0F);

	/** The heavy end: slower and shorter, but it knocks back, staggers and breaks guard. */
	public static final ChainWeaponStats METEOR_HAMMER =
			new ChainWeaponStats(6.0F, 6.0F, 1.5F, 0.03F, 1.1F, 0.6F, 12, 1.2F);

	/** How long it may fly before it is called back — twice the outward time plus a margin. */
	public int maxOutTicks() {
		// The cast binds before the multiply: rope dart 8/2.2 gives ceil 4, times 2 plus 6, so 14
		// ticks.
		return (int) Math.ceil(range / speed) * 2 + 6;
	}
}
