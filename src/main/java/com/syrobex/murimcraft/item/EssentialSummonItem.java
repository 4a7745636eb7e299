/*
 * Summons one NPC from a fixed catalog at the player's position, with the choice stored on the
 * stack as an id component. Shift-use advances that id through the catalog. Plain use resolves it,
 * asks the seat system to place the NPC at the player's block position, and reports the spawned
 * mob's name. Reads always go through selected, so an absent or unknown id acts as the first
 * catalog entry, and only a server player with admin permission gets past the gate.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Summons the selected essential NPC at the player's position.
 *
 * <p><b>Creator tool for playtesting.</b> Right-click summons, shift-right-click steps to
 * the next catalog entry.
 */
public final class EssentialSummonItem extends Item implements AdminTool {
	public EssentialSummonItem(Properties properties) {
		super(properties);
	}

	/** Same door as every admin tool. */
	public static boolean allowed(Player player) {
		return AdminTool.allowed(player);
	}

	public static String selected(ItemStack stack) {
		String id = stack.get(MurimItems.ESSENTIAL_ID.get());
		if (EssentialCatalog.resolve(id) == null) {
			/* A missing or unknown id falls back to the first catalog entry */
			return EssentialCatalog.FIRST;
		}
		return id;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!(player instanceof ServerPlayer server) || !(level instanceof ServerLevel serverLevel)) {
			return InteractionResult.SUCCESS;
		}
		// Unlike AdminTool.permit, this refusal sends the tool's own message and writes no log
		// entry; nothing else this item does is logged either.
		if (!allowed(server)) {
			server.sendSystemMessage(Component.translatable("item.murimcraft.essential_summon.denied"));
			return InteractionResult.FAIL;
		}
		ItemStack stack = server.getItemInHand(hand);

		if (server.isShiftKeyDown()) {
			// Cycles from the validated selection rather than from the raw component.
			String next = EssentialCatalog.cycle(selected(stack));
			stack.set(MurimItems.ESSENTIAL_ID.get(), next);
			EssentialCatalog def = EssentialCatalog.resolve(next);
			server.sendSystemMessage(Component.translatable("item.murimcraft.essential_summon.chosen",
					def == null ? Component.literal(next) : def.label()));
			return InteractionResult.SUCCESS;
		}

		EssentialCatalog def = EssentialCatalog.resolve(selected(stack));
		// A selection that does not resolve stops here, before anything is summoned.
		if (def == null) {
			return InteractionResult.FAIL;
		}
		NpcSeats.Summoned summoned = NpcSeats.summonSeat(serverLevel, selected(stack), server.blockPosition());
		Mob mob = summoned.mob();
		if (mob == null) {
			// A null mob with unloaded set gets a message naming the NPC; any other null mob fails
			// without a message.
			if (summoned.unloaded()) {
				server.sendSystemMessage(Component.translatable("item.murimcraft.essential_summon.unloaded", def.label()));
			}
			return InteractionResult.FAIL;
		}
		server.sendSystemMessage(Component.translatable("item.murimcraft.essential_summon.summoned", mob.getName()));
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Player player = context.getPlayer();
		// A block use with no player behind it is passed on untouched; otherwise it behaves as a
		// use in the air.
		if (player == null) {
			return InteractionResult.PASS;
		}
		return use(context.getLevel(), player, context.getHand());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The tooltip shows the catalog label, or the raw id when it does not resolve.
		EssentialCatalog def = EssentialCatalog.resolve(selected(stack));
		tooltip.accept(Component.translatable("item.murimcraft.essential_summon.hint"));
		tooltip.accept(Component.translatable("item.murimcraft.essential_summon.selected",
				def == null ? Component.literal(selected(stack)) : def.label()));
	}
}
