package com.syrobex.murimcraft.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stats for hidden weapons (暗器): the damage a thrown piece carries and whether it can be recovered,
 * stored on the stack rather than the item class.
 */
public record HiddenWeaponStats(float damage, boolean recoverable) {

	/**
	 * Saved damage must lie in 0 to 100, and a missing "recoverable" reads as false, so older
	 * stacks still load.
	 */
	public static final Codec<HiddenWeaponStats> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.floatRange(0, 100).fieldOf("damage").forGetter(HiddenWeaponStats::damage),
			Codec.BOOL.optionalFieldOf("recoverable", false).forGetter(HiddenWeaponStats::recoverable)
	).apply(i, HiddenWeaponStats::new));

	/**
	 * The network form carries both fields in this order with no range check; the two codecs must
	 * stay in step.
	 */
	public static final StreamCodec<ByteBuf, HiddenWeaponStats> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.FLOAT, HiddenWeaponStats::damage,
			ByteBufCodecs.BOOL, HiddenWeaponStats::recoverable,
			HiddenWeaponStats::new);
}
