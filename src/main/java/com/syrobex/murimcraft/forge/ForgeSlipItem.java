/*
 * Stamps order components on a held stack and builds its tooltip from them. inventoryTick checks a
 * forge order and a pill order on their own, so a stack with both gets both stamped in one tick.
 * appendHoverText reads the same components back. The readyAt value that inventoryTick watches
 * also picks which tooltip line the player sees.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.alchemy.PillOrder;
import com.syrobex.murimcraft.alchemy.PillRecipeItem;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * A paper slip carrying a forge or pill order. While held in an inventory it
 * stamps an unstamped order ({@code readyAt == 0}) with the current game time,
 * and its tooltip describes the order.
 */
public class ForgeSlipItem extends Item {

	public ForgeSlipItem(Properties properties) {
		super(properties);
	}

	@Override
	public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity,
			@Nullable EquipmentSlot slot) {
		// The write happens only while readyAt is still zero; what stamped stores from the game
		// time is up to ForgeOrder.
		ForgeOrder order = stack.get(MurimItems.FORGE_ORDER.get());
		if (order != null && order.readyAt() == 0) {
			stack.set(MurimItems.FORGE_ORDER.get(), order.stamped(level.getGameTime()));
		}
		PillOrder pills = stack.get(MurimItems.PILL_ORDER.get());
		if (pills != null && pills.readyAt() == 0) {
			stack.set(MurimItems.PILL_ORDER.get(), pills.stamped(level.getGameTime()));
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> out, TooltipFlag flag) {
		PillOrder pills = stack.get(MurimItems.PILL_ORDER.get());
		if (pills != null) {
			// The first line names count, grade and pill; the nested grade key is resolved through
			// PillGrade.
			out.accept(Component.translatable("murimcraft.alchemy.order.what",
					pills.count(),
					Component.translatable(PillGrade.nameKey(pills.grade())),
					PillRecipeItem.pillName(pills.pill()))
					.withStyle(ChatFormatting.GRAY));
			// An unstamped order shows the days key and a stamped one the show key; both get
			// days() as their argument.
			out.accept(
					Component.translatable(pills.readyAt() == 0
							? "murimcraft.alchemy.order.days"
							: "murimcraft.alchemy.order.show", pills.days())
							.withStyle(ChatFormatting.DARK_GRAY));
			// Returning here means a pill order hides any forge order on the same stack.
			return;
		}
		ForgeOrder order = stack.get(MurimItems.FORGE_ORDER.get());
		if (order == null)
			return;
		var item = BuiltInRegistries.ITEM.getValue(order.item());
		// The grade name takes the grade's own color, while the line around it stays gray.
		out.accept(Component.translatable("murimcraft.forge.order.what",
				Component.translatable("murimcraft.forge.grade." + order.grade().id()
				).withStyle(order.grade().color), Component.translatable(item.getDescriptionId()))
				.withStyle(ChatFormatting.GRAY));
		out.accept(Component.translatable(order.readyAt() == 0
				? "murimcraft.forge.order.days"
				: "murimcraft.forge.order.show", order.days())
				.withStyle(ChatFormatting.DARK_GRAY));
		// Only the FAMOUS grade adds the gold collect line.
		if (order.grade() == ForgeGrade.Grade.FAMOUS) {
			out.accept(Component.translatable("murimcraft.forge.order.collect")
					.withStyle(ChatFormatting.GOLD));
		}
	}
}
