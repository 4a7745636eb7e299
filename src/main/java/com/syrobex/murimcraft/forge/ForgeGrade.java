/*
 * Records a forged item's grade, quality within the grade, smith name, material and creation time,
 * with a codec for saved data and a stream codec for the network.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * 锻造阶品：{@link Grade}（普通…神品）为阶，{@link Quality}（下品/中品/上品）为同阶内的品次，
 * 另记匠名、材质与锻成时刻。
 */
public record ForgeGrade(Grade grade, Quality quality, String smith, String material, long madeAt) {
	/**
	 * Default for ungraded items: common, mid quality, no smith or material, time 0.
	 */
	public static final ForgeGrade PLAIN = new ForgeGrade(Grade.COMMON, Quality.MID, "", "", 0);

	/** 阶，由低到高，各带显示颜色。 */
	public enum Grade {
		COMMON(ChatFormatting.GRAY),
		FINE(ChatFormatting.GREEN),
		TREASURE(ChatFormatting.BLUE),
		FAMOUS(ChatFormatting.GOLD),
		DIVINE(ChatFormatting.RED);

		public static final Codec<Grade> CODEC = DataCodecs.enumCodec(Grade.class);

		public final ChatFormatting color;

		Grade(ChatFormatting color) {
			this.color = color;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public Grade max(Grade other) {
			// Compares by declaration order, so reordering the constants changes which grade wins.
			return other.ordinal() > ordinal() ? other : this;
		}
	}

	/** 同阶内的品次。 */
	public enum Quality {
		LOW, MID, HIGH;

		public static final Codec<Quality> CODEC = DataCodecs.enumCodec(Quality.class);

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		/** -1 / 0 / +1：下/中/上品的偏移。 */
		public int step() {
			return ordinal() - 1;
		}
	}

	/**
	 * Only grade is required; data missing the rest decodes as mid quality, empty names and time
	 * 0, and smith or material strings over 64 characters fail to decode.
	 */
	public static final Codec<ForgeGrade> CODEC = RecordCodecBuilder.create(i -> i.group(
			Grade.CODEC.fieldOf("grade").forGetter(ForgeGrade::grade),
			Quality.CODEC.optionalFieldOf("quality", Quality.MID).forGetter(ForgeGrade::quality),
			Codec.string(0, 64).optionalFieldOf("smith", "").forGetter(ForgeGrade::smith),
			Codec.string(0, 64).optionalFieldOf("material", "").forGetter(ForgeGrade::material),
			Codec.LONG.optionalFieldOf("made_at", 0L).forGetter(ForgeGrade::madeAt)
	).apply(i, ForgeGrade::new));

	/**
	 * Grade and quality travel as ordinals, so both sides need the same constant order; an index
	 * outside the enum throws on lookup.
	 */
	public static final StreamCodec<ByteBuf, ForgeGrade> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.idMapper(i -> Grade.values()[i], Grade::ordinal),
			ForgeGrade::grade,
			ByteBufCodecs.idMapper(i -> Quality.values()[i], Quality::ordinal),
			ForgeGrade::quality,
			ByteBufCodecs.STRING_UTF8,
			ForgeGrade::smith,
			ByteBufCodecs.STRING_UTF8,
			ForgeGrade::material,
			ByteBufCodecs.VAR_LONG,
			ForgeGrade::madeAt,
			ForgeGrade::new);

	/**
	 * Builds a grade with no smith or material and time 0.
	 */
	public static ForgeGrade of(Grade grade, Quality quality) {
		return new ForgeGrade(grade, quality, "", "", 0L);
	}
}
