package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A queued forge order: the item, its grade and quality, how many days it
 * takes, and the game time it is ready at once stamped.
 */
public record ForgeOrder(Identifier item, ForgeGrade.Grade grade, ForgeGrade.Quality quality, int days, long readyAt) {
	/**
	 * Older saves without quality, days or ready_at decode as MID, one day and unstamped.
	 */
	public static final Codec<ForgeOrder> CODEC = RecordCodecBuilder.create(i -> i.group(
			Identifier.CODEC.fieldOf("item").forGetter(ForgeOrder::item),
			ForgeGrade.Grade.CODEC.fieldOf("grade").forGetter(ForgeOrder::grade),
			ForgeGrade.Quality.CODEC.optionalFieldOf("quality", ForgeGrade.Quality.MID).forGetter(ForgeOrder::quality),
			Codec.intRange(0, 30).optionalFieldOf("days", 1).forGetter(ForgeOrder::days),
			Codec.LONG.optionalFieldOf("ready_at", 0L).forGetter(ForgeOrder::readyAt)).apply(i, ForgeOrder::new));

	/**
	 * Grade and quality go by enum ordinal, so reordering either enum changes what decodes on the
	 * other side.
	 */
	public static final StreamCodec<ByteBuf, ForgeOrder> STREAM_CODEC = StreamCodec.composite(
			Identifier.STREAM_CODEC, ForgeOrder::item,
			ByteBufCodecs.idMapper(n -> ForgeGrade.Grade.values()[n], Enum::ordinal), ForgeOrder::grade,
			ByteBufCodecs.idMapper(n -> ForgeGrade.Quality.values()[n], Enum::ordinal), ForgeOrder::quality,
			ByteBufCodecs.VAR_INT, ForgeOrder::days, ByteBufCodecs.VAR_LONG, ForgeOrder::readyAt,
			ForgeOrder::new);

	/** One game day in ticks. */
	public static final long DAY = 24000L;

	/** Sets the ready time once; an unstamped order is never ready (see {@link #ready}). */
	public ForgeOrder stamped(long now) {
		// A ready time of 0 means unstamped, so stamping twice keeps the first time; two days from
		// tick 1000 gives 49000.
		return readyAt > 0 ? this : new ForgeOrder(item, grade, quality, days, now + days * DAY);
	}

	public boolean ready(long now) {
		// A ready time of 0 never becomes ready, whatever the game time.
		return readyAt > 0 && now >= readyAt;
	}
}
