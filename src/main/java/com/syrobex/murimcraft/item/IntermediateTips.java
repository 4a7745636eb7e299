package com.syrobex.murimcraft.item;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds a "used for" line to the tooltip of every item in the intermediate tag, so each half-product
 * tells the player what it is made into.
 */
public final class IntermediateTips {

	/** Items carrying this tag get the extra tooltip line. */
	public static final TagKey<Item> TAG = TagKey.create(Registries.ITEM,
			Identifier.fromNamespaceAndPath("murimcraft", "intermediate"));

	private IntermediateTips() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(IntermediateTips::onTooltip);
	}

	/**
	 * The translation key an intermediate's line reads from: {@code item.{ns}.{path}.used_for}.
	 */
	public static String langKey(Identifier id) {
		// For example murimcraft:rough_pill reads its line from
		// item.murimcraft.rough_pill.used_for, so every tagged item needs that key in its language
		// file.
		return "item." + id.getNamespace() + "." + id.getPath() + ".used_for";
	}

	private static void onTooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		// Untagged items keep their tooltip unchanged.
		if (!stack.is(TAG)) {
			return;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// index 1: directly under the item name
		event.getToolTip().add(1, Component.translatable(langKey(id)).withStyle(ChatFormatting.GRAY));
	}
}
