package com.syrobex.murimcraft.forge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Rules for choosing forge modifiers, as pure functions of the chosen set. Checks run in
 * order: started, alignment, rank, grade, item, then the other chosen modifiers and slots.
 */
public final class ModifierRules {

	private ModifierRules() {
	}

	/** Why a modifier is refused; {@link #key()} gives its translation key. */
	public enum Refusal {
		/**
		 * Order of constants does not match check order; add new ones at the end if ordinal is
		 * stored anywhere.
		 */
		OK, RANK, GRADE, ITEM, FAMILY_TAKEN, NO_SLOT, CONFLICT, STARTED, ALIGNMENT, COST;

		public String key() {
			return "murimcraft.smithy.refuse." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** Same as the full check with alignment allowed. */
	public static Refusal check(Identifier id, ForgeModifier m,
								Map<Identifier, ForgeModifier> chosen,
								ForgeGrade.Grade grade, int slots, int rank,
								boolean fitsItem, boolean started) {
		// Alignment is passed as true here, so this overload never returns ALIGNMENT.
		return check(id, m, chosen, grade, slots, rank, fitsItem, started, true);
	}

	public static Refusal check(Identifier id, ForgeModifier m,
								Map<Identifier, ForgeModifier> chosen,
								ForgeGrade.Grade grade, int slots, int rank,
								boolean fitsItem, boolean started, boolean alignmentOk) {
		// A started sequence refuses every change before any other rule is checked, so the caller
		// sees only the first reason.
		if (started) return Refusal.STARTED;
		if (!alignmentOk) return Refusal.ALIGNMENT;
		if (rank < m.minRank()) return Refusal.RANK;
		// Grades compare by ordinal, so the enum order is their rank.
		if (grade.ordinal() < m.minGrade().ordinal()) return Refusal.GRADE;
		if (!fitsItem) return Refusal.ITEM;
		for (var e : chosen.entrySet()) {
			// The modifier itself may already be in the chosen set; skipping it lets a re-check
			// pass rather than clash with itself.
			if (e.getKey().equals(id)) continue;
			if (e.getValue().family() == m.family()) return Refusal.FAMILY_TAKEN;
			// Conflicts count in either direction, so only one side needs to list the other.
			if (m.conflicts().contains(e.getKey())
					|| e.getValue().conflicts().contains(id)) {
				return Refusal.CONFLICT;
			}
		}
		// The modifier's own entry is left out of the count, so re-checking a chosen modifier does
		// not count it twice; with slots 2 and two others taking slots, a third is refused.
		if (m.family().takesSlot() && used(chosen, id) >= slots) return Refusal.NO_SLOT;
		return Refusal.OK;
	}

	/**
	 * No alignment allows every side. Orthodox allows only righteous, unorthodox allows
	 * unorthodox and demonic, demonic allows only demonic; any other alignment allows none.
	 */
	public static boolean alignmentAllows(Optional<String> alignment, Optional<String> side) {
		if (alignment.isEmpty()) return true;
		String s = side.orElse("");
		return switch (alignment.get()) {
			case "orthodox" -> s.equals("righteous");
			case "unorthodox" -> s.equals("unorthodox") || s.equals("demonic");
			case "demonic" -> s.equals("demonic");
			// An alignment not named here refuses every side, including an absent one.
			default -> false;
		};
	}

	/**
	 * Counts chosen modifiers that take a slot, other than the given id.
	 */
	public static int used(Map<Identifier, ForgeModifier> chosen, Identifier except) {
		int n = 0;
		for (var e : chosen.entrySet()) {
			if (!e.getKey().equals(except) && e.getValue().family().takesSlot()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The planned steps of the chosen modifiers, ordered by family, then by id.
	 */
	public static List<ForgeSequence.Planned> steps(Map<Identifier, ForgeModifier> chosen) {
		List<Map.Entry<Identifier, ForgeModifier>> in = new ArrayList<>(chosen.entrySet());
		in.sort(Comparator.<Map.Entry<Identifier, ForgeModifier>>comparingInt(
						e -> e.getValue().family().ordinal())
				.thenComparing(e -> e.getKey().toString()));
		List<ForgeSequence.Planned> out = new ArrayList<>();
		for (var e : in) out.add(new ForgeSequence.Planned(e.getKey(), e.getValue().step()));
		return out;
	}

	/** Whether the step is done at the anvil: fold and groove. */
	public static boolean anvilStep(ForgeModifier.StepKind kind) {
		return kind == ForgeModifier.StepKind.FOLD || kind == ForgeModifier.StepKind.GROOVE;
	}

	/** The grade a rank corresponds to. */
	public static ForgeGrade.Grade rankGrade(int rank) {
		// Rank 3 and up is treasure, 1 to 2 fine, and anything lower, negatives included, common.
		if (rank >= 3) return ForgeGrade.Grade.TREASURE;
		if (rank >= 1) return ForgeGrade.Grade.FINE;
		return ForgeGrade.Grade.COMMON;
	}
}
