package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.gear.ArmourWeight;
import com.syrobex.murimcraft.gear.TreasureSlotItem;
import com.syrobex.murimcraft.identity.IdentityItems;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.Equippable;

import org.jspecify.annotations.Nullable;

/**
 * Applies a forged grade to a finished piece: armour values and weight scale by the
 * grade's row, armour is tinted by its metal, a shield blocks faster, an inner-gear
 * piece stores its grade factor, tools gain mining efficiency, and fitted parts are
 * read onto the piece.
 */
public final class ForgedGear {

	public static final TagKey<Item> ARMOUR = TagKey.create(
			Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "forge/armour"));
	public static final TagKey<Item> TOOLS = TagKey.create(
			Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "forge/tools"));

	/** Tint used when the grade names no known metal. */
	public static final int IRON_TINT = 0xc9ccd4;
	/** Fraction of a shield's block delay and cooldown each grade removes. */
	public static final float SHIELD_STEP = 0.10f;
	/** Fraction of a forge damage modifier that becomes armour toughness on worn gear. */
	public static final float DAMAGE_TO_TOUGHNESS = 0.5f;

	private ForgedGear() {
	}

	public static void apply(RegistryAccess access, ItemStack piece,
							 @Nullable ForgePattern pattern, ForgeGrade grade) {
		// The piece is graded without applying fitted parts.
		apply(access, piece, pattern, grade, null);
	}

	/**
	 * @param work the work the piece was forged from, whose fitted parts are applied;
	 *             may be null
	 */
	public static void apply(RegistryAccess access, ItemStack piece,
							 @Nullable ForgePattern pattern, ForgeGrade grade,
							 @Nullable ForgeWork work) {
		// An empty stack gets no components.
		if (piece.isEmpty()) return;
		ForgeRules rules = ForgeGrades.rules(access);
		// Without forge rules or a row for this grade, factors stay neutral: armour and weight
		// times 1, no mining bonus.
		ForgeRules.GradeRow table = rules == null ? null : rules.row(grade.grade());
		float armourX = table == null ? 1f : table.armour();
		float weightX = table == null ? 1f : table.weight();
		float mining = table == null ? 0f : table.mining();
		// modifiers already forged into the piece; their weight effects scale the weight below
		List<Identifier> kept = piece.getOrDefault(
				MurimItems.FORGE_MODIFIERS.get(), List.of());
		var equippable = piece.get(DataComponents.EQUIPPABLE);
		boolean armour = equippable != null && equippable.slot().isArmor();
		BlocksAttacks blocks = piece.get(DataComponents.BLOCKS_ATTACKS);
		boolean inner = TreasureSlotItem.of(piece) != null;
		// Inner gear also has its attributes rewritten, but armour scaling applies only to pieces
		// worn in an armour slot.
		if (armour || blocks != null || inner) {
			ItemAttributeModifiers attrs = piece.getOrDefault(
					DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
			attrs = worn(attrs, armour ? armourX : 1f, Smithing.slotGroup(piece));
			piece.set(DataComponents.ATTRIBUTE_MODIFIERS, attrs);
		}
		// Only armour and shields get a weight, clamped to -0.5..1 after scaling; a piece in the
		// armour tag is also tinted by its metal.
		if (armour || blocks != null) {
			float base = ArmourWeight.dataWeight(piece);
			piece.set(ArmourItems.ARMOUR_WEIGHT.get(),
					Math.clamp(weight(base,
							weightX, modifierWeight(access, kept)), -0.5f, 1f));
			if (piece.is(ARMOUR)) tint(access, piece, grade);
		}
		if (blocks != null) {
			// keep the stock reductions, scale delay and disable cooldown together
			float f = shieldFactor(grade.grade());
			piece.set(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(
					blocks.blockDelaySeconds() * f,
					blocks.disableCooldownScale() * f,
					blocks.damageReductions(), blocks.itemDamage(),
					blocks.bypassedBy(), blocks.blockSound(), blocks.disableSound()));
		}
		// Inner gear keeps the raw armour factor, 1 when there is no grade row.
		if (inner) piece.set(ArmourItems.GEAR_FACTOR.get(), armourX);
		// graded tools gain mining efficiency in the main hand
		if (mining > 0f && piece.is(TOOLS)) {
			piece.set(DataComponents.ATTRIBUTE_MODIFIERS, piece.getOrDefault(
					DataComponents.ATTRIBUTE_MODIFIERS,
					ItemAttributeModifiers.EMPTY)
					.withModifierAdded(Attributes.MINING_EFFICIENCY,
							new AttributeModifier(id("forge/grade_mining"), mining,
									AttributeModifier.Operation.ADD_VALUE),
							EquipmentSlotGroup.MAINHAND));
		}
		// Parts go last, so a plated robe's asset change comes after tinting.
		if (work != null) fitted(piece, work);
	}

	/** Rewrites attribute rows for worn gear: forge attack-speed rows are dropped, forge
	 *  attack-damage rows become armour toughness at {@link #DAMAGE_TO_TOUGHNESS} in the
	 *  given slot group, other armour and toughness rows scale by {@code armourX}, and
	 *  everything else is kept as is. */
	public static ItemAttributeModifiers worn(ItemAttributeModifiers attrs,
											  float armourX, EquipmentSlotGroup group) {
		ItemAttributeModifiers.Builder out = ItemAttributeModifiers.builder();
		for (var e : attrs.modifiers()) {
			var a = e.attribute();
			var m = e.modifier();
			// Forge rows are those whose modifier id is in the murimcraft namespace; every other
			// row counts as stock.
			boolean forge = "murimcraft".equals(m.id().getNamespace());
			if (forge && a.is(Attributes.ATTACK_SPEED)) continue;
			if (forge && a.is(Attributes.ATTACK_DAMAGE)) {
				// The row keeps its id and operation but moves to the given group, dropping its
				// own slot and display.
				out.add(Attributes.ARMOR_TOUGHNESS,
						new AttributeModifier(m.id(),
								m.amount() * DAMAGE_TO_TOUGHNESS, m.operation()),
						group);
			} else if (!forge && (a.is(Attributes.ARMOR) || a.is(Attributes.ARMOR_TOUGHNESS))
					&& armourX != 1f) {
				out.add(a, new AttributeModifier(m.id(), scaled(m.amount(), armourX),
						m.operation()), e.slot(), e.display());
			} else {
				out.add(a, m, e.slot(), e.display());
			}
		}
		return out.build();
	}

	/**
	 * Scales an amount and rounds it to two decimals.
	 */
	public static double scaled(double amount, float factor) {
		// Example: 3 * 1.25 gives 3.75, and 2.333 * 1 gives 2.33.
		return Math.round(amount * factor * 100.0) / 100.0;
	}

	/**
	 * Scales a positive base weight by the grade and modifier factors; a zero or
	 * negative base is returned unchanged.
	 */
	public static float weight(float base, float gradeX, float modifierX) {
		// A weight of zero or below means weightless or lightening, and grading leaves it as is.
		return base > 0 ? base * gradeX * modifierX : base;
	}

	/**
	 * Each grade step removes {@value #SHIELD_STEP} from the factor, never going below 0.5.
	 */
	public static float shieldFactor(ForgeGrade.Grade grade) {
		// Works by ordinal: the first grade keeps 1.0, the third gets 0.8, and the sixth and later
		// all get 0.5.
		return Math.max(0.5f, 1f - SHIELD_STEP * grade.ordinal());
	}

	/**
	 * Product of the "weight" amounts of the kept modifiers' effects and drawbacks;
	 * unknown modifier ids are skipped.
	 */
	static float modifierWeight(RegistryAccess access, List<Identifier> kept) {
		float f = 1f;
		for (Identifier id : kept) {
			ForgeModifier m = Smithing.modifiers(access).getValue(id);
			if (m == null) continue;
			// Effect and drawback each count when named "weight", so one modifier can multiply
			// twice.
			if ("weight".equals(m.effect().id())) f *= m.effect().amount();
			if ("weight".equals(m.drawback().id())) f *= m.drawback().amount();
		}
		return f;
	}

	/** Dyes the piece with its material's tint and hides the dye line in the tooltip. */
	static void tint(RegistryAccess access, ItemStack piece, ForgeGrade grade) {
		Identifier id = grade.material().isEmpty()
				? null : Identifier.tryParse(grade.material());
		ForgeMaterial metal = id == null ? null : Smithing.material(access, id);
		// The high byte is masked off, so only RGB reaches the dye.
		int rgb = metal == null ? IRON_TINT : (metal.tint() & 0xffffff);
		piece.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb));
		piece.set(DataComponents.TOOLTIP_DISPLAY,
				piece.getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT)
						.withHidden(DataComponents.DYED_COLOR, true));
	}

	/** Applies fitted parts: a robe plates a plated robe, a tassel's dye sets the plume. */
	static void fitted(ItemStack piece, ForgeWork work) {
		for (ForgeWork.Part part : work.parts()) {
			// Parts are matched by slot name; a robe part changes only a plated robe.
			Item item = BuiltInRegistries.ITEM.getValue(part.item());
			if ("robe".equals(part.slot())
					&& piece.is(ArmourItems.PLATED_ROBE.get())) {
				plate(piece, item);
			}
			if ("tassel".equals(part.slot())) {
				// Only a tassel whose item carries a dye component sets the plume.
				DyeColor dye = item.components().get(DataComponents.DYE);
				if (dye != null) piece.set(ArmourItems.PLUME.get(),
						dye.getTextureDiffuseColor() & 0xffffff);
			}
		}
	}

	/** Records the robe under the piece, copies its garb, and for a chest robe switches
	 *  the piece to the matching plated asset. */
	public static void plate(ItemStack piece, Item robe) {
		piece.set(ArmourItems.BASE_ROBE.get(), BuiltInRegistries.ITEM.getKey(robe));
		Identifier sect = robe.components().get(IdentityItems.GARB.get());
		if (sect != null) piece.set(IdentityItems.GARB.get(), sect);
		var robeAsset = robe.components().get(DataComponents.EQUIPPABLE);
		var chest = piece.get(DataComponents.EQUIPPABLE);
		// The plated asset takes the robe asset's path with a "plated_" prefix; all other equip
		// settings come from the piece's own equippable.
		if (robeAsset != null && !robeAsset.assetId().isEmpty() && chest != null
				&& robeAsset.slot() == EquipmentSlot.CHEST) {
			piece.set(DataComponents.EQUIPPABLE, new Equippable(chest.slot(),
					chest.equipSound(), Optional.of(ArmourItems.asset(
					"plated_" + robeAsset.assetId().get().identifier().getPath())),
					chest.cameraOverlay(), chest.allowedEntities(),
					chest.dispensable(), chest.swappable(), chest.damageOnHurt(),
					chest.equipOnInteract(), chest.canBeSheared(),
					chest.shearingSound()));
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("murimcraft", path);
	}
}
