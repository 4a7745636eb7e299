package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A data-driven pill formula, loaded through a world-scope datapack
 * registry.
 *
 * <p>A pill is brewed in 2-4 fire phases, each with a heat band and a
 * duration. A main herb goes in first, followed by its aux ingredients;
 * a {@link #timedInsertions() timed insertion} ({@link Aux#timed}) must
 * go in during a given window of a given phase.</p>
 */
public record AlchemyRecipe(
	Identifier result, Main main, List<Aux> aux, List<ElementLine> elements,
	List<Phase> phases, int minFurnace, float requiredPotency,
	Optional<Identifier> sect, boolean discoverable) {

	/** The principal herb and the minimum bracket it must be inserted at. */
	public record Main(Identifier item, int minBracket) {
		static final Codec<Main> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC.fieldOf("item").forGetter(Main::item),
			Codec.intRange(0, 5).optionalFieldOf("min_bracket", 0)
				.forGetter(Main::minBracket)).apply(i, Main::new)));
	}

	/**
	 * One required ingredient. Without {@code phase} it is part of the
	 * payload. With {@code phase} set it is a timed insertion: it must be
	 * inserted in that phase, during its {@code from}–{@code to} seconds.
	 */
	public record Aux(Identifier item, int count, Optional<Integer> phase,
			float from, float to, int minBracket) {
		/**
		 * from and to are only checked against each other when phase is set; for a payload aux
		 * they are decoded but never compared.
		 */
		static final Codec<Aux> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
				Identifier.CODEC.fieldOf("item").forGetter(Aux::item),
				Codec.intRange(1, 16).optionalFieldOf("count", 1)
					.forGetter(Aux::count),
				Codec.intRange(0, 3).optionalFieldOf("phase")
					.forGetter(Aux::phase),
				Codec.floatRange(0f, 120f).optionalFieldOf("from", 0f)
					.forGetter(Aux::from),
				Codec.floatRange(0f, 120f).optionalFieldOf("to", 0f)
					.forGetter(Aux::to),
				Codec.intRange(0, 5).optionalFieldOf("min_bracket", 0)
					.forGetter(Aux::minBracket))
			.apply(i, Aux::new)),
			aux -> aux.phase().isPresent() && aux.to() <= aux.from()
				? "a timed insertion needs to > from" : null);

		/**
		 * Shorthand with min_bracket 0, matching the codec default.
		 */
		public Aux(Identifier item, int count, Optional<Integer> phase,
			float from, float to) {
			this(item, count, phase, from, to, 0);
		}

		public boolean timed() { return phase.isPresent(); }
	}

	/** An element count band the recipe requires. */
	public record ElementLine(ElementTable.Element element, int min, int max) {
		static final Codec<ElementLine> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
				ElementTable.Element.CODEC.fieldOf("element")
					.forGetter(ElementLine::element),
				Codec.intRange(0, 16).optionalFieldOf("min", 0)
					.forGetter(ElementLine::min),
				Codec.intRange(0, 16).optionalFieldOf("max", 16)
					.forGetter(ElementLine::max)).apply(i, ElementLine::new)),
			l -> l.min() > l.max() ? "element min above max" : null);

		/**
		 * Both ends are inclusive: min 2, max 3 accepts 2 and 3.
		 */
		public boolean met(int count) { return count >= min && count <= max; }
	}

	/** One fire phase. The band must be wider than the drift (±5) or
	 *  no cook can hold it. */
	public record Phase(float lo, float hi, float seconds) {
		/**
		 * The 8-wide minimum is checked only as hi minus lo, so a band with min above max is also
		 * refused here, because its width is negative.
		 */
		static final Codec<Phase> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.floatRange(0f, 110f).fieldOf("min")
					.forGetter(Phase::lo),
				Codec.floatRange(0f, 110f).fieldOf("max")
					.forGetter(Phase::hi),
				Codec.floatRange(5f, 120f).fieldOf("seconds")
					.forGetter(Phase::seconds)).apply(i, Phase::new)),
			p -> p.hi() - p.lo() < 8f
				? "a heat band narrower than 8 cannot be held (drift is +-5)"
				: null);
	}

	public static final Codec<AlchemyRecipe> CODEC = DataCodecs.strict(
		RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC.fieldOf("result").forGetter(AlchemyRecipe::result),
			Main.CODEC.fieldOf("main").forGetter(AlchemyRecipe::main),
			Aux.CODEC.listOf().optionalFieldOf("aux", List.of())
				.forGetter(AlchemyRecipe::aux),
			ElementLine.CODEC.listOf().optionalFieldOf("elements", List.of())
				.forGetter(AlchemyRecipe::elements),
			Phase.CODEC.listOf().fieldOf("phases")
				.forGetter(AlchemyRecipe::phases),
			Codec.intRange(1, 3).optionalFieldOf("min_furnace", 1)
				.forGetter(AlchemyRecipe::minFurnace),
			Codec.floatRange(0.5f, 100f).fieldOf("required_potency")
				.forGetter(AlchemyRecipe::requiredPotency),
			Identifier.CODEC.optionalFieldOf("sect")
				.forGetter(AlchemyRecipe::sect),
			Codec.BOOL.optionalFieldOf("discoverable", false)
				.forGetter(AlchemyRecipe::discoverable))
		.apply(i, AlchemyRecipe::new)), AlchemyRecipe::problem);

	/**
	 * Returns the first rule a decoded recipe breaks, or null when it passes. Phase indices are
	 * checked against the list size before the list is indexed, so the window check never reads
	 * past the end.
	 */
	private static String problem(AlchemyRecipe r) {
		if (r.phases().size() < 2 || r.phases().size() > 4)
			return "a recipe has 2-4 phases, got " + r.phases().size();
		for (Aux a : r.aux()) {
			if (a.timed() && a.phase().get() >= r.phases().size())
				return "timed insertion in phase " + a.phase().get()
					+ " of " + r.phases().size();
			// The window is measured against the phase's own seconds: a timed aux at phase 1 with
			// to 40 fails when phase 1 lasts 30.
			if (a.timed() && a.to() > r.phases().get(a.phase().get()).seconds())
				return "timed insertion window past the end of its phase";
		}
		// The main herb may not also appear as an aux.
		if (r.aux().stream().anyMatch(a -> a.item().equals(r.main().item())))
			return "the main herb is not an aux";
		return null;
	}

	/** The phases as the brewer's phase records. */
	public List<FurnaceBrew.Phase> brewPhases() {
		List<FurnaceBrew.Phase> out = new ArrayList<>();
		for (Phase p : phases)
			out.add(new FurnaceBrew.Phase(p.lo(), p.hi(), p.seconds()));
		return out;
	}

	/** Total count of timed insertions. */
	public int timedInsertions() {
		int n = 0;
		for (Aux a : aux) if (a.timed()) n += a.count();
		return n;
	}
}
