package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.alchemy.FurnaceBrew;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The smithing session as a pure state machine: no entity, no UI, no world.
 * The menu drives it by sending strikes, quenches and polish strokes and
 * reading back the outcome and the stage.
 *
 * <p>Stages run FOLD, then STEP (anvil modifiers), QUENCH, FIT (fitting-room
 * pieces and fit modifiers), POLISH, and end in DONE or RUINED. Purity,
 * impurity and the achievable maximum accumulate as the session goes, and the
 * score is the furnace's formula over them.
 */
public final class ForgeSequence {

	// ─── Score weights ─────────────────────────────────────────────────

	public static final float CLEAN = 1f;
	/**
	 * Score per good strike: CLEAN on the beat, OFF_BEAT off it. Each strike raises the maximum by
	 * 1, so an off-beat strike counts half.
	 */
	public static final float OFF_BEAT = 0.5f;
	public static final float QUENCH_POINTS = 2f;
	public static final float POLISH_POINTS = 1f;
	/**
	 * Impurity weights: COLD for a strike below the band, CRACK on top of it when the roll cracks,
	 * HOT above the band, SOFT and QUENCH_CRACK for a bad quench.
	 */
	public static final float COLD = 1f;
	public static final float CRACK = 2f;
	public static final float HOT = 0.5f;
	public static final float SOFT = 2f;
	public static final float QUENCH_CRACK = 4f;
	/**
	 * A cold strike cracks when crackRoll is below this, so a roll drawn uniformly from [0, 1)
	 * cracks 15% of the time.
	 */
	public static final float CRACK_CHANCE = 0.15f;
	/**
	 * Third crack ruins the session at once, whatever the stage.
	 */
	public static final int RUIN_CRACKS = 3;

	/**
	 * Quench slack past the band: cracked above hi + 4, soft below lo - 6. With a band of 10..20,
	 * quenching at 25 cracks and at 3 is soft.
	 */
	public static final float QUENCH_COLD = 6f;
	public static final float QUENCH_HOT = 4f;

	/**
	 * The last polish stroke ruins the blade when the score is under this.
	 */
	public static final float RUIN_SCORE = 0.25f;
	/** Impurity a fitting-room piece set off the beat costs. */
	public static final float PART_MISS = 1f;

	// ─── Data ──────────────────────────────────────────────────────────

	public enum Stage {
		FOLD, STEP, QUENCH, FIT, POLISH, DONE, RUINED;

		public static final Codec<Stage> CODEC = DataCodecs .enumCodec(Stage.class);

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public enum Outcome {
		// Hits
		CLEAN, OFF_BEAT, FOLDED, COLD, CRACK, HOT, STEP_DONE, STEP_FAILED, RUINED, NOT_NOW, CAPPED,
		// Quench
		QUENCH_GOOD, QUENCH_SOFT, QUENCH_CRACKED,
		// Polish
		POLISHED, DONE;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * A planned step. {@code failable} is true for modifiers and false for
	 * fitting-room pieces; a failed modifier is added to the lost list, while
	 * a piece is never lost. For a piece, {@code modifier} encodes the slot as
	 * {@code part/<slot>}.
	 */
	public record Planned(Identifier modifier, ForgeModifier.Step step, boolean failable) {

		public Planned(Identifier modifier, ForgeModifier.Step step) {
			this(modifier, step, true);
		}

		/**
		 * failable defaults to true when absent, so a stored entry without the field reads back as
		 * a modifier.
		 */
		static final Codec<Planned> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.fieldOf("modifier").forGetter(Planned::modifier),
				ForgeModifier.Step.CODEC.fieldOf("step").forGetter(Planned::step),
				Codec.BOOL.optionalFieldOf("failable", true).forGetter(Planned::failable)
				)
				.apply(i,
						(modifier, step, failable) -> new Planned(modifier, step, failable)));

		/** A fitting-room piece for the given slot: one FIT strike, not failable. */
		public static Planned part(String slot) {
			return new Planned(
					Identifier.fromNamespaceAndPath("murimcraft", "part/" + slot),
					new ForgeModifier.Step(ForgeModifier.StepKind.FIT, 1, 0f, Optional.empty()),
					false
					);
		}

		/** A fitting-room piece rather than a modifier. */
		public boolean isPart() {
			// The part/modifier split rests only on this flag, not on the path, so a non-failable
			// entry with any path counts as a part.
			return !failable;
		}

		/** The slot a part is for, or null for a modifier — read from the
		 * {@code part/<slot>} modifier path. */
		public String slot() {
			// Null also when the flag says part but the path lacks the prefix.
			return isPart() && modifier.getPath().startsWith("part/")
					? modifier.getPath().substring("part/".length())
					: null;
		}
	}

	public record Metal(ForgeMaterial.Band band, int folds, int foldCap) {

		public static Metal of(ForgeMaterial m) {
			return new Metal(m.band(), m.folds(), m.foldCap());
		}
	}

	private final Metal metal;
	private final int perFold;
	private final int polishStrokes;
	private List<Planned> plan;
	/** Modifiers whose step failed; they are skipped from then on. */
	private final List<Identifier> lost = new ArrayList<>();

	private Stage stage = Stage.FOLD;
	private int folds;
	private int good;
	private int step;
	private int stepCount;
	private int cracks;
	private int polish;

	private float purity;
	private float impurity;
	private float max;

	private ForgeGrade.Quality cap = ForgeGrade.Quality.HIGH;
	private String fill = "";

	public ForgeSequence(Metal metal, List<Planned> plan, int perFold, int polishStrokes) {
		this.metal = metal;
		// The plan is copied so that later changes to the caller's list don't reach the session.
		this.plan = List.copyOf(plan);
		// Clamped to at least 1, so a fold always needs one good strike and the polish always
		// needs one stroke.
		this.perFold = Math.max(1, perFold);
		this.polishStrokes = Math.max(1, polishStrokes);
	}

	// ─── Read ──────────────────────────────────────────────────────────

	public Stage stage() {
		return stage;
	}

	public int folds() {
		return folds;
	}

	public int good() {
		return good;
	}

	public int cracks() {
		return cracks;
	}

	public int polish() {
		return polish;
	}

	public float purity() {
		return purity;
	}

	public float impurity() {
		return impurity;
	}

	public float maxPurity() {
		return max;
	}

	public String fill() {
		return fill;
	}

	public ForgeGrade.Quality qualityCap() {
		return cap;
	}

	public List<Planned> planned() {
		return plan;
	}

	public List<Identifier> lost() {
		return List.copyOf(lost);
	}

	/** Good strikes a fold takes. */
	public int perFold() {
		return perFold;
	}

	/** Strokes the polish takes. */
	public int polishStrokes() {
		return polishStrokes;
	}

	public int requiredFolds() {
		return metal.folds();
	}

	public int foldCap() {
		return metal.foldCap();
	}

	/** Every fitting-room piece in the plan. */
	public List<Planned> parts() {
		return plan.stream().filter(Planned::isPart).toList();
	}

	/** How many pieces remain to be fitted: all of them before the fitting
	 * stage, those from the current step on during it, none after it. */
	public int partsLeft() {
		// Relies on the enum order FOLD < STEP < QUENCH < FIT: earlier stages still have every
		// piece ahead, and later ones none. RUINED counts as after.
		if (stage != Stage.FIT)
			return stage.ordinal() < Stage.FIT.ordinal() ? parts().size() : 0;
		int n = 0;
		// Lost modifiers in the range are never counted, since only parts are counted and parts
		// are never lost.
		for (int k = step; k < plan.size(); k++)
			if (plan.get(k).isPart())
				n++;
		return n;
	}

	/** Replace the fitting-room pieces, keeping every modifier; the new pieces
	 * go first. Refused once the session has started. */
	public boolean setParts(List<Planned> parts) {
		if (started())
			return false;
		// Pieces in the argument are taken as given; any modifiers in it are kept as well, ahead
		// of the existing modifiers.
		List<Planned> next = new ArrayList<>(parts);
		for (Planned p : plan)
			if (!p.isPart())
				next.add(p);
		plan = List.copyOf(next);
		return true;
	}

	/** The planned modifiers that haven't been lost. */
	public List<Identifier> kept() {
		List<Identifier> out = new ArrayList<>();
		for (Planned p : plan)
			if (!p.isPart() && !lost.contains(p.modifier()))
				out.add(p.modifier());
		return out;
	}

	/** Whether the session has moved on from its first fold. */
	public boolean started() {
		// True as soon as a fold lands or the stage moves on. Good strikes short of a fold don't
		// count yet.
		return folds > 0 || stage != Stage.FOLD;
	}

	/** Swap the modifiers for a new set while the forge is still cold. The
	 * pieces already planned are kept, and any pieces in {@code next} are
	 * ignored. */
	public boolean replan(List<Planned> next) {
		if (started())
			return false;
		List<Planned> merged = new ArrayList<>(parts());
		for (Planned m : next)
			if (!m.isPart())
				merged.add(m);
		plan = List.copyOf(merged);
		// Resets the step cursor, since the plan's indices have changed.
		step = 0;
		stepCount = 0;
		return true;
	}

	/** Strikes already landed on the current step. */
	public int stepCount() {
		return stepCount;
	}

	/** The planned step being worked, at the anvil or in the fitting room. */
	public Planned current() {
		// Null outside STEP and FIT, and also when the cursor has run past the plan.
		return (stage == Stage.STEP || stage == Stage.FIT) && step < plan.size() ? plan.get(step) : null;
	}

	/**
	 * The heat band for the next strike: the metal's band, narrowed when the
	 * current step is a FOLD step.
	 */
	public ForgeMaterial.Band band() {
		Planned p = current();
		if (p != null && p.step().kind() == ForgeModifier.StepKind.FOLD) {
			return metal.band().narrowed(p.step().narrow());
		}
		return metal.band();
	}

	/** The metal's own band, without any step's narrowing. */
	public ForgeMaterial.Band metalBand() {
		return metal.band();
	}

	// ─── Hits ──────────────────────────────────────────────────────────

	/**
	 * One strike at the given heat. The caller rolls {@code crackRoll}, which
	 * decides whether a cold strike cracks the metal.
	 *
	 * <p>An outcome can move the stage; the menu reads the stage after every
	 * hit.
	 */
	public Outcome strike(float heat, boolean onBeat, float crackRoll) {
		// The fitting room judges timing only, no heat.
		if (stage == Stage.FIT)
			return tap(onBeat);
		if (stage != Stage.FOLD && stage != Stage.STEP && stage != Stage.QUENCH)
			return Outcome.NOT_NOW;
		// Extra folds before the quench stop at the metal's fold cap.
		if (stage == Stage.QUENCH && folds >= metal.foldCap())
			return Outcome.CAPPED;

		ForgeMaterial.Band band = band();
		// Every strike that reaches the heat check raises the maximum, even cold, hot or cracking
		// ones, so misses lower the score ratio.
		max += 1f;

		if (heat < band.lo()) {
			impurity += COLD;
			Outcome out = Outcome.COLD;
			if (crackRoll < CRACK_CHANCE) {
				cracks++;
				impurity += CRACK;
				out = Outcome.CRACK;
				// Ruin returns before the step is failed, so the modifier isn't added to the lost
				// list.
				if (cracks >= RUIN_CRACKS) {
					stage = Stage.RUINED;
					return Outcome.RUINED;
				}
			}
			// A cold strike on an anvil step fails the step.
			return stage == Stage.STEP ? failStep() : out;
		}
		if (heat > band.hi()) {
			impurity += HOT;
			return stage == Stage.STEP ? failStep() : Outcome.HOT;
		}

		// Purity is added before the GROOVE check, so an off-beat GROOVE strike still scores
		// OFF_BEAT while failing the step.
		purity += onBeat ? CLEAN : OFF_BEAT;

		if (stage == Stage.STEP) {
			Planned p = current();
			// A GROOVE wants rhythm as well as warmth.
			if (p.step().kind() == ForgeModifier.StepKind.GROOVE && !onBeat)
				return failStep();
			// A step asking for 0 or fewer strikes still takes one.
			if (++stepCount >= Math.max(1, p.step().strikes())) {
				step++;
				stepCount = 0;
				advanceAnvil();
				return Outcome.STEP_DONE;
			}
			return onBeat ? Outcome.CLEAN : Outcome.OFF_BEAT;
		}

		// FOLD and QUENCH both fold; reaching the required folds in the FOLD
		// stage moves on to the anvil steps.
		if (++good >= perFold) {
			good = 0;
			folds++;
			// advanceAnvil may skip straight to QUENCH when the plan has no anvil steps.
			if (stage == Stage.FOLD && folds >= metal.folds())
				advanceAnvil();
			return Outcome.FOLDED;
		}
		return onBeat ? Outcome.CLEAN : Outcome.OFF_BEAT;
	}

	/** Adds impurity unless the session has already ended. */
	public void burn(float amount) {
		if (stage == Stage.DONE || stage == Stage.RUINED)
			return;
		impurity += amount;
	}

	// ─── The quench ────────────────────────────────────────────────────

	/**
	 * Quench at the given heat into the given fill. Too hot cracks the blade
	 * and caps its quality at LOW; too cold leaves it soft. Either way the
	 * session moves on to the fitting room, or to the polish when nothing is
	 * left to fit.
	 */
	public Outcome quench(float heat, String fillId) {
		if (stage != Stage.QUENCH)
			return Outcome.NOT_NOW;
		// The fill is recorded before any outcome, so it is set even for a cracked quench.
		fill = fillId;

		// The quench always judges against the metal's own band, never a narrowed one.
		ForgeMaterial.Band band = metal.band();
		max += QUENCH_POINTS;

		Outcome out;
		if (heat > band.hi() + QUENCH_HOT) {
			impurity += QUENCH_CRACK;
			cap = ForgeGrade.Quality.LOW;
			out = Outcome.QUENCH_CRACKED;
		} else if (heat < band.lo() - QUENCH_COLD) {
			impurity += SOFT;
			out = Outcome.QUENCH_SOFT;
		} else {
			purity += QUENCH_POINTS;
			out = Outcome.QUENCH_GOOD;
		}

		// A QUENCH modifier survives only an uncracked quench into the right
		// fill close to the band's middle.
		for (Planned p : plan) {
			if (p.step().kind() != ForgeModifier.StepKind.QUENCH || lost.contains(p.modifier()))
				continue;
			// A QUENCH step without a fill accepts any fill. Closeness is at least ±1 around the
			// band's middle.
			boolean rightFill = p.step().fill().map(fillId::equals).orElse(true);
			boolean close = Math.abs(heat - band.mid()) <= Math.max(1f, p.step().narrow());
			if (out == Outcome.QUENCH_CRACKED || !rightFill || !close)
				lost.add(p.modifier());
		}

		step = 0;
		stepCount = 0;
		// The stage is set to FIT first so advanceTo can fall through to POLISH when no FIT step
		// is left.
		stage = Stage.FIT;
		advanceTo(ForgeModifier.StepKind.FIT, Stage.POLISH);
		return out;
	}

	// ─── Hits — fitting room and polish ────────────────────────────────

	/**
	 * One polish stroke. The last stroke finishes the blade, or ruins it when
	 * the score falls below {@link #RUIN_SCORE}.
	 */
	public Outcome stroke() {
		if (stage != Stage.POLISH)
			return Outcome.NOT_NOW;
		polish++;
		purity += POLISH_POINTS;
		max += POLISH_POINTS;
		if (polish >= polishStrokes) {
			// Ruin is judged only on the last stroke, after its points are added.
			stage = score() < RUIN_SCORE ? Stage.RUINED : Stage.DONE;
			return stage == Stage.DONE ? Outcome.DONE : Outcome.RUINED;
		}
		return Outcome.POLISHED;
	}

	// ─── Fitting ───────────────────────────────────────────────────────

	/** One tap in the fitting room. A piece takes one tap and is set either
	 * way, costing impurity when off the beat. A FIT modifier tapped off the
	 * beat is lost; on the beat it counts toward its strikes. */
	private Outcome tap(boolean onBeat) {
		Planned p = current();
		if (p == null)
			return Outcome.NOT_NOW;
		if (p.isPart()) {
			// A piece always costs one point of maximum but gains purity only on the beat.
			max += 1f;
			if (onBeat) {
				purity += CLEAN;
			} else {
				impurity += PART_MISS;
			}
			step++;
			stepCount = 0;
			advanceTo(ForgeModifier.StepKind.FIT, Stage.POLISH);
			return onBeat ? Outcome.STEP_DONE : Outcome.OFF_BEAT;
		}
		// One off-beat tap loses a FIT modifier at once, with no partial credit.
		if (!onBeat) {
			lost.add(p.modifier());
			step++;
			stepCount = 0;
			advanceTo(ForgeModifier.StepKind.FIT, Stage.POLISH);
			return Outcome.STEP_FAILED;
		}
		if (++stepCount >= Math.max(1, p.step().strikes())) {
			step++;
			stepCount = 0;
			advanceTo(ForgeModifier.StepKind.FIT, Stage.POLISH);
			return Outcome.STEP_DONE;
		}
		return Outcome.CLEAN;
	}

	// ─── Steps ─────────────────────────────────────────────────────────

	private Outcome failStep() {
		// Only reached in STEP, where current() is non-null because advanceTo left the cursor on a
		// valid step.
		lost.add(current().modifier());
		step++;
		stepCount = 0;
		advanceAnvil();
		return Outcome.STEP_FAILED;
	}

	/** Move to the next anvil step, or to the quench when none is left. */
	private void advanceAnvil() {
		stage = Stage.STEP;
		advanceTo(null, Stage.QUENCH);
	}

	/** Skip lost modifiers and settle on the next step of the wanted kind
	 * (any anvil kind when {@code kind} is null), or reset the cursor and
	 * switch to {@code otherwise} when none is left. */
	private void advanceTo(ForgeModifier.StepKind kind, Stage otherwise) {
		while (step < plan.size()) {
			Planned p = plan.get(step);
			// Any entry whose id is in the lost list is skipped, whatever its kind.
			if (lost.contains(p.modifier())) {
				step++;
				continue;
			}
			ForgeModifier.StepKind k = p.step().kind();
			// A null kind takes any step ModifierRules counts as an anvil step; otherwise only
			// that exact kind.
			if (kind == null ? ModifierRules.anvilStep(k) : k == kind)
				return;
			step++;
		}
		// Running off the end resets the cursor, so the next stage starts scanning the plan from
		// the top.
		step = 0;
		stepCount = 0;
		stage = otherwise;
	}

	// ─── Reading the heat ──────────────────────────────────────────────

	/** The furnace's score over this session's tallies. */
	public float score() {
		// CLEAN (1) is passed as the weight argument to the furnace formula.
		return FurnaceBrew.score(CLEAN, purity, impurity, max);
	}

	/**
	 * The grade this session earned, capped by the quench's cap and by the
	 * given rank cap.
	 */
	public ForgeGrade.Quality quality(float multiplier, ForgeGrade.Quality rankCap) {
		// Asks for three grades: 0 or below gives LOW, 1 gives MID, anything higher gives HIGH.
		// The quench cap and the rank cap then each lower it.
		int g = FurnaceBrew.grade(score() * multiplier, 3);
		ForgeGrade.Quality q = g <= 0 ? ForgeGrade.Quality.LOW
				: g == 1 ? ForgeGrade.Quality.MID : ForgeGrade.Quality.HIGH;
		if (q.ordinal() > cap.ordinal())
			q = cap;
		if (q.ordinal() > rankCap.ordinal())
			q = rankCap;
		return q;
	}

	// ─── Snapshot ──────────────────────────────────────────────────────

	/**
	 * The whole session state as one serializable record: stage, tallies,
	 * accumulators, cap, fill, the plan and the lost modifiers.
	 */
	public record Snapshot(
			Stage stage, int folds, int good, int stepIndex, int stepCount, int cracks, int polish,
			float purity, float impurity, float max,
			ForgeGrade.Quality cap, String fill,
			List<Planned> steps, List<Identifier> lost) {

		public static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
				Stage.CODEC.fieldOf("stage").forGetter(Snapshot::stage),
				Codec.INT.optionalFieldOf("folds", 0).forGetter(Snapshot::folds),
				Codec.INT.optionalFieldOf("good", 0).forGetter(Snapshot::good),
				Codec.INT.optionalFieldOf("step", 0).forGetter(Snapshot::stepIndex),
				Codec.INT.optionalFieldOf("step_count", 0).forGetter(Snapshot::stepCount),
				Codec.INT.optionalFieldOf("cracks", 0).forGetter(Snapshot::cracks),
				Codec.INT.optionalFieldOf("polish", 0).forGetter(Snapshot::polish),
				Codec.FLOAT.optionalFieldOf("purity", 0f).forGetter(Snapshot::purity),
				Codec.FLOAT.optionalFieldOf("impurity", 0f).forGetter(Snapshot::impurity),
				Codec.FLOAT.optionalFieldOf("max", 0f).forGetter(Snapshot::max),
				ForgeGrade.Quality.CODEC.optionalFieldOf("cap", ForgeGrade.Quality.HIGH)
						.forGetter(Snapshot::cap),
				Codec.STRING.optionalFieldOf("fill", "").forGetter(Snapshot::fill),
				Planned.CODEC.listOf().optionalFieldOf("steps", List.of())
						.forGetter(Snapshot::steps),
				Identifier.CODEC.listOf().optionalFieldOf("lost", List.of())
						.forGetter(Snapshot::lost)
				)
				.apply(i,
						(stage, folds, good, step, stepCount, cracks, polish, purity, impurity, max, cap, fill, steps, missed) -> new Snapshot(
								stage, (int) folds, (int) good, (int) step, (int) stepCount, (int) cracks,
								(int) polish, (float) purity, (float) impurity, (float) max,
								cap, fill, steps,
								missed)));

		/**
		 * Matches a new session, except that its plan is empty.
		 */
		public static final Snapshot FRESH = new Snapshot(Stage.FOLD, 0, 0, 0, 0, 0, 0,
				0f, 0f, 0f,
				ForgeGrade.Quality.HIGH, "", List.of(), List.of());
	}

	public Snapshot snapshot() {
		// The plan list goes in as it is; it was already copied when it was set. The lost list is
		// copied here.
		return new Snapshot(stage, folds, good, step, stepCount, cracks, polish,
				purity, impurity, max, cap, fill, plan, List.copyOf(lost));
	}

	/**
	 * Rebuild from a snapshot. The metal is not in it and is passed in by the
	 * caller.
	 */
	public static ForgeSequence restore(Snapshot s, Metal metal, int perFold, int polishStrokes) {
		// The restored plan passes through the constructor's copy. Snapshot values are taken as
		// they are, with no range checks on step or stage.
		ForgeSequence q = new ForgeSequence(metal, s.steps(), perFold, polishStrokes);
		q.stage = s.stage();
		q.folds = s.folds();
		q.good = s.good();
		q.step = s.stepIndex();
		q.stepCount = s.stepCount();
		q.cracks = s.cracks();
		q.polish = s.polish();
		q.purity = s.purity();
		q.impurity = s.impurity();
		q.max = s.max();
		q.cap = s.cap();
		q.fill = s.fill();
		q.lost.addAll(s.lost());
		return q;
	}
}
