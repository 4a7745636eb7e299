package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.forge.artifact.ArtifactLegends;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * How forged equipment changes the cost and damage of the arts used with it.
 */
public final class ForgeArts {
	private ForgeArts() {
	}

	/**
	 * How the art pays, as a single factor on what it costs: the artifact
	 * legend's factor, times each element core's factor when the held item
	 * carries forge modifiers and the art has an element.
	 */
	public static float costFactor(ServerLevel level, LivingEntity caster, Technique t) {
		ItemStack held = caster.getMainHandItem();
		float legend = ArtifactLegends.costFactor(caster, t);
		// Without forge modifiers or with an elementless art, only the legend factor applies.
		if (!held.has(MurimItems.FORGE_MODIFIERS.get()) || t.element().isEmpty()) {
			return legend;
		}
		ElementTable table = CombatDamage.elements(level);
		float f = 1f;
		for (ForgeModifier.Effect e : ForgeModifierEffects.effects(caster)) {
			// Only element cores that carry an element change cost; other effects are ignored
			// here.
			if (!"element_core".equals(e.id()) || e.element().isEmpty()) {
				continue;
			}
			// Several cores multiply together, so two matching cores at 0.2 give 0.8 × 0.8 = 0.64.
			f *= coreFactor(table, e.element().get(), t.element().get(), e.amount());
		}
		return f * legend;
	}

	/** Cheaper for an art of the core's own element, dearer for one that
	 *  controls it, unchanged otherwise. */
	public static float coreFactor(ElementTable table, ElementTable.Element core,
			ElementTable.Element art, float amount) {
		// Element equality is by identity, so core and art must be the same Element instance.
		if (art == core) {
			return 1f - amount;
		}
		// Example: amount 0.25 gives 0.75 for the matching element and 1.25 for an element that
		// controls the core.
		if (table.controls(art, core)) {
			return 1f + amount;
		}
		return 1f;
	}

	/** How hard the art hits. The held item's affinity and each forge
	 *  modifier multiply together. */
	public static float damageFactor(ServerLevel level, LivingEntity caster, Technique t) {
		ItemStack held = caster.getMainHandItem();
		float f = 1f;
		var affinity = held.get(RareMetals.FORGE_AFFINITY.get());
		// The affinity bonus applies only when the art's element equals the item's affinity; an
		// elementless art never gets it.
		if (affinity != null && t.element().filter(affinity::equals).isPresent()) {
			f *= 1f + RareMetals.refining(level.registryAccess()).affinity();
		}
		if (!held.has(MurimItems.FORGE_MODIFIERS.get())) {
			return f;
		}
		// Sect membership is checked only when the cultivation attachment exists, so an entity
		// without it counts as no sect.
		boolean sect = caster.hasData(MurimAttachments.CULTIVATION)
				&& MurimAttachments.get(caster).sect().isPresent();
		for (ForgeModifier.Effect e : ForgeModifierEffects.effects(caster)) {
			f *= artFactor(e, t.element(), sect);
		}
		return f;
	}

	/** One effect's damage factor: art damage applies when it has no element
	 *  or matches the art's, sect art only for sect members. */
	public static float artFactor(ForgeModifier.Effect e, Optional<ElementTable.Element> element,
			boolean sect) {
		return switch (e.id()) {
			// Art damage with no element boosts every art; with an element it boosts only arts of
			// that element, and never an elementless art.
			case "art_damage" -> !e.element().isEmpty() && !e.element().equals(element)
					? 1f : 1f + e.amount();
			case "sect_art" -> sect ? 1f + e.amount() : 1f;
			default -> 1f;
		};
	}

	/** The combined damage factor of all the given effects. */
	static float artFactor(List<ForgeModifier.Effect> effects, Optional<ElementTable.Element> element,
			boolean sect) {
		float f = 1f;
		for (var e : effects) {
			f *= artFactor(e, element, sect);
		}
		return f;
	}
}
