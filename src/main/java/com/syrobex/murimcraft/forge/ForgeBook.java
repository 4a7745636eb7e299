package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A forge book's data.
 *
 * @param autoRank    rank from which the craft is known without the book
 * @param price       price of the book
 * @param uses        number of uses
 * @param soldBy      smiths that sell it
 * @param blackMarket whether it is sold on the black market
 * @param teachSects  sects that teach it
 * @param cover       cover colour
 * @param where       translation key overriding the default "where" text
 * @param membersOnly whether only sect members may get it
 * @param merit       merit required
 * @param rank        rank required
 */
public record ForgeBook(Optional<Integer> autoRank, int price, int uses,
		List<ForgeRules.Smith> soldBy, boolean blackMarket, List<Identifier> teachSects,
		int cover, Optional<String> where, boolean membersOnly, int merit,
		Optional<String> rank) {

	/** Without membership, merit or rank requirements. */
	public ForgeBook(Optional<Integer> autoRank, int price, int uses,
			List<ForgeRules.Smith> soldBy, boolean blackMarket, List<Identifier> teachSects,
			int cover, Optional<String> where) {
		// Defaults match the codec's: not members only, no merit, no rank.
		this(autoRank, price, uses, soldBy, blackMarket, teachSects, cover, where, false, 0,
				Optional.empty());
	}

	/**
	 * Strict codec; each range bounds the data file: auto_rank 0 to 5, price 0 to 999, uses 1 to
	 * 64, at most four smiths and merit up to 100000.
	 */
	public static final Codec<ForgeBook> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.intRange(0, 5).optionalFieldOf("auto_rank").forGetter(ForgeBook::autoRank),
			Codec.intRange(0, 999).optionalFieldOf("price", 0).forGetter(ForgeBook::price),
			Codec.intRange(1, 64).optionalFieldOf("uses", 2).forGetter(ForgeBook::uses),
			ForgeRules.Smith.CODEC.listOf(0, 4).optionalFieldOf("sold_by", List.of())
					.forGetter(ForgeBook::soldBy),
			Codec.BOOL.optionalFieldOf("black_market", false).forGetter(ForgeBook::blackMarket),
			Identifier.CODEC.listOf().optionalFieldOf("teach_sects", List.of())
					.forGetter(ForgeBook::teachSects),
			DataCodecs.COLOR.optionalFieldOf("cover", 0x7A2E22).forGetter(ForgeBook::cover),
			Codec.STRING.optionalFieldOf("where").forGetter(ForgeBook::where),
			Codec.BOOL.optionalFieldOf("members_only", false).forGetter(ForgeBook::membersOnly),
			Codec.intRange(0, 100000).optionalFieldOf("merit", 0).forGetter(ForgeBook::merit),
			Codec.STRING.optionalFieldOf("rank").forGetter(ForgeBook::rank)
	).apply(i, (auto, price, uses, soldBy, blackMarket, teachSects, cover, where, membersOnly, merit, rank) ->
			new ForgeBook(auto, price, uses, soldBy, blackMarket, teachSects, cover, where, membersOnly, merit, rank))));

	/**
	 * With no auto rank the book is never known without being read; otherwise any rank at or above
	 * it counts.
	 */
	public boolean autoAt(int rank) {
		return autoRank.isPresent() && rank >= autoRank.get();
	}

	public static String nameKey(Identifier book) {
		return "murimcraft.forge_book." + book.getPath();
	}

	public static String groupKey(Identifier book) {
		return "murimcraft.forge_book.group." + book.getPath();
	}

	/**
	 * A given where key replaces the default built from the book path, used as written.
	 */
	public String whereKey(Identifier book) {
		return where.orElse("murimcraft.forge_book.where." + book.getPath());
	}
}
