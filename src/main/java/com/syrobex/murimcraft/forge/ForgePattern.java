package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A forging recipe as data: template and result items, material count and
 * accepted materials, rank and realm requirements, an optional book that
 * teaches it, the parts to fit, the result count and the qi cost.
 */
public record ForgePattern(Optional<Identifier> template, Identifier result, int materialCount, int minRank,
		List<Identifier> materials, Optional<Identifier> book, List<Part> parts, int resultCount,
		int minRealm, float qi) {
	public ForgePattern(Optional<Identifier> template, Identifier result, int materialCount, int minRank,
			List<Identifier> materials) {
		// Shorter forms default to no book, no parts, one result, realm 0 and no qi.
		this(template, result, materialCount, minRank, materials, Optional.empty(), List.of());
	}

	public ForgePattern(Optional<Identifier> template, Identifier result, int materialCount, int minRank,
			List<Identifier> materials, Optional<Identifier> book, List<Part> parts) {
		this(template, result, materialCount, minRank, materials, book, parts, 1, 0, 0f);
	}

	public boolean bundle() {
		// A pattern is a bundle when it makes more than one item.
		return resultCount > 1;
	}

	public record Part(String slot, int count) {
		/**
		 * Part counts run from 1 to 16 and default to 1.
		 */
		public static final Codec<Part> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				ForgePart.SLOT_CODEC.fieldOf("slot").forGetter(Part::slot),
				Codec.intRange(1, 16).optionalFieldOf("count", 1).forGetter(Part::count)).apply(i, Part::new)));
	}

	/**
	 * A pattern takes at most eight parts; material count defaults to 3 and result count to 1.
	 */
	public static final Codec<ForgePattern> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC.optionalFieldOf("template").forGetter(ForgePattern::template),
			Identifier.CODEC.fieldOf("result").forGetter(ForgePattern::result),
			Codec.intRange(1, 16).optionalFieldOf("material_count", 3).forGetter(ForgePattern::materialCount),
			Codec.intRange(0, 5).optionalFieldOf("min_rank", 0).forGetter(ForgePattern::minRank),
			Identifier.CODEC.listOf().optionalFieldOf("materials", List.of()).forGetter(ForgePattern::materials),
			Identifier.CODEC.optionalFieldOf("book").forGetter(ForgePattern::book),
			Part.CODEC.listOf(0, 8).optionalFieldOf("parts", List.of()).forGetter(ForgePattern::parts),
			Codec.intRange(1, 64).optionalFieldOf("result_count", 1).forGetter(ForgePattern::resultCount),
			Codec.intRange(0, 9).optionalFieldOf("min_realm", 0).forGetter(ForgePattern::minRealm),
			Codec.floatRange(0f, 10000f).optionalFieldOf("qi", 0f).forGetter(ForgePattern::qi))
			.apply(i, ForgePattern::new)));

	/** An empty material list takes anything. */
	public boolean takes(Identifier material) {
		return materials.isEmpty() || materials.contains(material);
	}

	/** With no material list, takes non-metals and metals allowed in any pattern. */
	public boolean takes(Identifier material, @Nullable ForgeMaterial metal) {
		// An empty list still turns away metals not allowed in any pattern, while a given list
		// ignores the metal entirely.
		return materials.isEmpty() ? metal == null || metal.anyPattern() : materials.contains(material);
	}

	/** Patterns without a book are known from the start. */
	public boolean starter() {
		return book.isEmpty();
	}

	/** What a melt hands back: half the material count, at least one. */
	public int salvage() {
		// Integer halving rounds down, so one material still returns one.
		return Math.max(1, materialCount / 2);
	}

	/** The melt of this pattern's materials, in nuggets. */
	public int salvageNuggets() {
		return salvageNuggets(materialCount);
	}

	/** Half of the given ingots, counted in nuggets. */
	public static int salvageNuggets(int ingots) {
		// Nine nuggets to the ingot, halved and rounded down: 3 ingots give 13 nuggets.
		return ingots * 9 / 2;
	}
}
