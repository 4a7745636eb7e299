/*
 * Chooses, takes, refunds and applies the parts a forge pattern needs. choose picks one item per
 * pattern part and only reserves counts in memory, removing nothing, so its list is what take
 * removes and refund gives back. apply reads the same list to add attribute modifiers, scale max
 * damage, set tint colours and record the fittings on the output stack. Players with infinite
 * materials lose nothing to take and get nothing back from refund.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jspecify.annotations.Nullable;

/** Picking the parts and applying the build to the blade. */
public final class ForgeParts {
	private ForgeParts() {
	}

	/**
	 * TINTED and DEFAULT_TINT share index order; colors folds shaft parts into the handle slot.
	 */
	public static final List<String> TINTED = List.of("guard", "tassel", "handle");
	/**
	 * Plain RGB without alpha; colors adds full alpha before storing.
	 */
	public static final int[] DEFAULT_TINT = { 0xF2C14E, 0xC8302A, 0xFFFFFF }; // guard, tassel, handle defaults

	/**
	 * One planned step per pattern part, in the pattern's order.
	 */
	public static List<ForgeSequence.Planned> steps(ForgePattern pattern) {
		return pattern.parts().stream().map(p -> ForgeSequence.Planned.part(p.slot())).toList();
	}

	/** The first item marked as base for a slot, or null. */
	public static @Nullable Item base(String slot) {
		// Scans the whole item registry on each call and returns the first base part for the slot
		// in registry order.
		for (var h : BuiltInRegistries.ITEM.listElements().toList()) {
			ForgePart d = h.getData(ForgePart.MAP);
			if (d != null && d.base() && d.fills(slot)) {
				return h.value();
			}
		}
		return null;
	}

	/**
	 * The parts a pattern needs: per slot the preferred or remembered item if the
	 * player has enough, else a fitting part from the inventory. Players with
	 * infinite materials get the preferred or base item for nothing. Null means a
	 * part was missing, after telling the player which.
	 */
	public static @Nullable List<ForgeWork.Part> choose(ServerPlayer p, ForgePattern pattern,
			Map<String, Identifier> preferred) {
		List<ForgeWork.Part> out = new ArrayList<>();
		Inventory inv = p.getInventory();
		Map<Item, Integer> reserved = new HashMap<>();
		boolean free = p.hasInfiniteMaterials();
		for (ForgePattern.Part need : pattern.parts()) {
			Item pick = null;
			// A preference passed in for this slot overrides the one remembered on the player.
			Identifier pref = preferred.containsKey(need.slot())
					? preferred.get(need.slot())
					: SmithAttachments.part(p, need.slot());
			Item prefItem = pref == null ? null : BuiltInRegistries.ITEM.getOptional(pref).orElse(null);
			// a preferred item that doesn't fit this slot is ignored
			if (prefItem != null && !ForgePart.fits(new ItemStack(prefItem), need.slot())) {
				prefItem = null;
			}
			// With infinite materials the pick is the preference, else the base item; when neither
			// exists the slot is silently left out, so the list can be shorter than the pattern's
			// parts.
			if (free) {
				pick = prefItem != null ? prefItem : base(need.slot());
				if (pick == null) continue;
			} else {
				// reserved holds what earlier slots already claimed, so two slots each needing 2
				// of one item require 4 in the inventory.
				if (prefItem != null && have(inv, prefItem) - reserved.getOrDefault(prefItem, 0) >= need.count()) {
					pick = prefItem;
				}
				// base parts on the first pass, any other fitting part on the second
				for (int pass = 0; pass < 2 && pick == null; pass++) {
					for (int i = 0; i < inv.getContainerSize() && pick == null; i++) {
						ItemStack s = inv.getItem(i);
						ForgePart d = ForgePart.of(s);
						if (d != null && d.fills(need.slot()) && (pass == 0) == d.base()
								&& have(inv, s.getItem()) - reserved.getOrDefault(s.getItem(), 0) >= need.count()) {
							pick = s.getItem();
						}
					}
				}
				if (pick == null) {
					Item b = base(need.slot());
					// The message gives the count, the slot name and the slot's base item, or "?"
					// when none is marked base.
					p.sendOverlayMessage(Component.translatable("murimcraft.smithy.need_part", need.count(),
							Component.translatable("murimcraft.forge.part." + need.slot()),
							b == null ? Component.literal("?") : new ItemStack(b).getHoverName()));
					return null;
				}
				// Only reached in the paying branch; free picks reserve nothing.
				reserved.merge(pick, need.count(), Integer::sum);
			}
			out.add(new ForgeWork.Part(need.slot(), BuiltInRegistries.ITEM.getKey(pick), need.count()));
		}
		return out;
	}

	/**
	 * Shrinks matching stacks in slot order; if fewer items exist than the count, it stops at what
	 * it found without error.
	 */
	public static void take(ServerPlayer p, List<ForgeWork.Part> parts) {
		if (p.hasInfiniteMaterials()) {
			return;
		}
		Inventory inv = p.getInventory();
		for (ForgeWork.Part part : parts) {
			Item item = BuiltInRegistries.ITEM.getValue(part.item());
			int n = part.count();
			for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
				ItemStack s = inv.getItem(i);
				if (s.is(item)) {
					int t = Math.min(n, s.getCount());
					s.shrink(t);
					n -= t;
				}
			}
		}
	}

	/** Gives the parts back, dropping what doesn't fit in the inventory. */
	public static void refund(ServerPlayer p, List<ForgeWork.Part> parts) {
		if (p.hasInfiniteMaterials()) {
			return;
		}
		for (ForgeWork.Part part : parts) {
			ItemStack back = new ItemStack(BuiltInRegistries.ITEM.getValue(part.item()), part.count());
			// Inventory.add shrinks back by what it stored, so only the leftover is dropped at the
			// player.
			if (!p.getInventory().add(back)) {
				p.drop(back, false, Prediction.PREDICTED);
			}
		}
	}

	/**
	 * Sums the counts of every inventory slot holding the item.
	 */
	private static int have(Inventory inv, Item item) {
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(item)) {
				n += inv.getItem(i).getCount();
			}
		}
		return n;
	}

	/** A part's tint: its own, else its dye colour when it takes one, else none. */
	public static Optional<Integer> tint(ForgeWork.Part part) {
		Item item = BuiltInRegistries.ITEM.getValue(part.item());
		// An id that resolves to air gives an empty stack, and so no part data.
		ForgePart d = new ItemStack(item).isEmpty() ? null : item.builtInRegistryHolder().getData(ForgePart.MAP);
		if (d == null) {
			return Optional.empty();
		}
		if (d.tint().isPresent()) {
			return d.tint();
		}
		// The dye colour name is the path without "_dye", for example red_dye gives red; the alpha
		// bits are masked off.
		if (d.tintFromDye() && part.item().getPath().endsWith("_dye")) {
			DyeColor c = DyeColor.byName(part.item().getPath().substring(0, part.item().getPath().length() - 4), null);
			if (c != null) {
				return Optional.of(c.getTextureDiffuseColor() & 0xFFFFFF);
			}
		}
		return Optional.empty();
	}

	/** The three tintable slots, in {@link #TINTED} order. Empty when no part sets a tint. */
	public static List<Integer> colors(List<ForgeWork.Part> parts) {
		// Cloned so the shared defaults are never overwritten.
		int[] c = DEFAULT_TINT.clone();
		boolean any = false;
		for (var part : parts) {
			// A later part for the same tinted slot overwrites an earlier one's colour; slots
			// outside TINTED are skipped.
			int k = TINTED.indexOf("shaft".equals(part.slot()) ? "handle" : part.slot());
			if (k < 0) {
				continue;
			}
			var t = tint(part);
			if (t.isPresent()) {
				c[k] = t.get();
				any = true;
			}
		}
		// With no tint the list is empty, so apply leaves the model data alone.
		if (!any) {
			return List.of();
		}
		List<Integer> out = new ArrayList<>();
		for (int v : c) {
			out.add(0xFF000000 | v);
		}
		return out;
	}

	/** The assembly, on whatever came out of the forge. */
	public static void apply(RegistryAccess access, ItemStack out, List<ForgeWork.Part> parts,
			EquipmentSlotGroup group) {
		// An empty list leaves the stack untouched, without even a fittings component.
		if (parts.isEmpty()) {
			return;
		}
		// Durability multipliers from effects and drawbacks multiply together: 0.8 and 1.5 give
		// 1.2.
		float durability = 1f;
		ItemAttributeModifiers attrs = out.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
		// numbers repeated slots so each part's modifier gets its own id and stacks
		Map<String, Integer> seen = new LinkedHashMap<>();
		for (var part : parts) {
			ForgePart d = BuiltInRegistries.ITEM.getValue(part.item()).builtInRegistryHolder()
					.getData(ForgePart.MAP);
			if (d == null) {
				continue;
			}
			// n counts parts per slot from 1, giving ids such as forge/part_guard1_effect and
			// forge/part_guard2_effect.
			int n = seen.merge(part.slot(), 1, Integer::sum);
			for (var e : List.of(Map.entry("effect", d.effect()),
					Map.entry("drawback", d.drawback()))) {
				ForgeModifier.Effect fx = e.getValue();
				if ("durability".equals(fx.id())) {
					durability *= fx.amount();
				} else if ("attribute".equals(fx.id()) && fx.attribute().isPresent()) {
					var a = BuiltInRegistries.ATTRIBUTE.get(fx.attribute().get());
					if (a.isEmpty()) {
						continue;
					}
					AttributeModifier.Operation op;
					try {
						// The operation name is upper-cased before lookup; an unknown name falls
						// back to ADD_VALUE.
						op = AttributeModifier.Operation.valueOf(fx.operation().toUpperCase(Locale.ROOT));
					} catch (IllegalArgumentException ex) {
						op = AttributeModifier.Operation.ADD_VALUE;
					}
					attrs = attrs.withModifierAdded(a.get(), new AttributeModifier(
							Identifier.fromNamespaceAndPath("murimcraft", "forge/part_" + part.slot() + n + "_" + e.getKey()),
							fx.amount(), op), group);
				}
			}
		}
		out.set(DataComponents.ATTRIBUTE_MODIFIERS, attrs);
		Integer max = out.get(DataComponents.MAX_DAMAGE);
		// Example: max damage 250 with multiplier 1.2 becomes 300; the result is at least 1, and
		// unbreakable items keep theirs.
		if (max != null && durability != 1f && !out.has(DataComponents.UNBREAKABLE)) {
			out.set(DataComponents.MAX_DAMAGE, Math.max(1, Math.round(max * durability)));
		}
		List<Integer> colors = colors(parts);
		if (!colors.isEmpty()) {
			CustomModelData cmd = out.getOrDefault(DataComponents.CUSTOM_MODEL_DATA, CustomModelData.EMPTY);
			// Keeps the existing floats, flags and strings and replaces only the colours.
			out.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(cmd.floats(), cmd.flags(),
					cmd.strings(), colors));
		}
		// Stores a copy of the parts list on the stack as its fittings.
		out.set(MurimItems.FITTINGS.get(), List.copyOf(parts));
	}
}
