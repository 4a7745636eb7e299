/*
 * Defines the item data map that marks an item as a forge part, with its decoding. An entry lists
 * the slots the part fills, each name checked against SLOTS, plus a base flag, an effect and a
 * drawback that default to NONE, an optional tint and a tint-from-dye flag. The map is keyed
 * murimcraft:forge_part on the item registry and synced to clients without being mandatory there.
 * The lookups read it from an item's built-in registry holder.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jspecify.annotations.Nullable;

/**
 * Data map entry marking an item as a part that fills one or more slots of a
 * forged build, with an effect, a drawback and an optional tint.
 */
public record ForgePart(List<String> slots, boolean base, ForgeModifier.Effect effect,
		ForgeModifier.Effect drawback, Optional<Integer> tint, boolean tintFromDye) {
	/** Every slot a part may fill; any other name fails to decode. */
	public static final List<String> SLOTS = List.of("handle", "shaft", "guard", "tassel", "cord", "chain",
			"leaf", "strap", "lining", "lacing", "board", "robe", "powder");

	/**
	 * A misspelt slot fails with a message that names the bad value and lists every allowed one.
	 */
	public static final Codec<String> SLOT_CODEC = Codec.STRING.validate(
			s -> SLOTS.contains(s) ? DataResult.success(s) :
					DataResult.error(() -> "unknown forge part slot " + s + ", expected one of " + SLOTS));

	/**
	 * The slots list must have at least one entry and at most as many as there are slot names.
	 */
	public static final Codec<ForgePart> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(i -> i.group(
					SLOT_CODEC.listOf(1, SLOTS.size()).fieldOf("slots").forGetter(ForgePart::slots),
					Codec.BOOL.optionalFieldOf("base", false).forGetter(ForgePart::base),
					ForgeModifier.Effect.CODEC.optionalFieldOf("effect", ForgeModifier.Effect.NONE)
							.forGetter(ForgePart::effect),
					ForgeModifier.Effect.CODEC.optionalFieldOf("drawback", ForgeModifier.Effect.NONE)
							.forGetter(ForgePart::drawback),
					DataCodecs.COLOR.optionalFieldOf("tint")
							.forGetter(ForgePart::tint),
					Codec.BOOL.optionalFieldOf("tint_from_dye", false).forGetter(ForgePart::tintFromDye))
							.apply(i, ForgePart::new)));

	/**
	 * Its data is read through builtInRegistryHolder().getData, here and in ForgeParts.
	 */
	public static final DataMapType<Item, ForgePart> MAP = DataMapType.builder(
			Identifier.fromNamespaceAndPath("murimcraft", "forge_part"), Registries.ITEM, CODEC)
			.synced(CODEC, false)
			.build();

	/**
	 * The data map type only exists once this listener has run on the mod bus.
	 */
	static void register(IEventBus modBus) {
		modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(MAP));
	}

	public boolean fills(String slot) {
		return slots.contains(slot);
	}

	/**
	 * An empty stack returns null before any registry lookup; an item without an entry also gives
	 * null.
	 */
	public static @Nullable ForgePart of(ItemStack stack) {
		return stack.isEmpty() ? null : stack.getItem().builtInRegistryHolder().getData(MAP);
	}

	/**
	 * False for an empty stack, a non-part, or a part whose slots don't include this one.
	 */
	public static boolean fits(ItemStack stack, String slot) {
		ForgePart p = of(stack);
		return p != null && p.fills(slot);
	}
}
