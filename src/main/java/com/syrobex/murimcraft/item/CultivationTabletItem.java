/*
 * Runs cultivation admin actions on a player: the holder, or another player they right-click. The
 * action is the pick stored by the cycling base class. Each pick except report becomes a command
 * string built from the target's current cultivation state and is run through the server's command
 * dispatcher. The report pick instead prints the inspector summary and the learned count to the
 * admin. Either way, each action ends with one log entry.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public final class CultivationTabletItem extends CyclingAdminTool {
	public static final String NAME = "cultivation_tablet";

	/** Each action except {@code report} maps to one existing command. */
	public static final List<String> ACTIONS = List.of("report", "realm_up", "realm_down",
			"qi_plus_10", "learn_all", "deity", "deity_off");

	public CultivationTabletItem(Properties properties) {
		super(properties, NAME);
	}

	@Override
	protected List<String> options() {
		return ACTIONS;
	}

	@Override
	protected Component label(String option) {
		return Component.translatable("item.murimcraft.cultivation_tablet.action." + option);
	}

	/** Null for {@code report} (and unknown actions), which is shown in-place instead of run as a command. */
	public static String command(String action, ServerPlayer target) {
		Cultivation c = MurimAttachments.get(target);
		return switch (action) {
			// Realm is clamped to 0..9, so at realm 9 realm_up still sends realm 9, and at realm 0
			// realm_down sends realm 0.
			case "realm_up" -> "murim cultivation realm " + Math.min(9, c.realm() + 1);
			case "realm_down" -> "murim cultivation realm " + Math.max(0, c.realm() - 1);
			// Adds to the current value, so 25.5 inner qi becomes the command "murim cultivation
			// qi 35.5".
			case "qi_plus_10" -> "murim cultivation qi " + (c.innerQi() + 10.0F);
			case "learn_all" -> "murim technique learn all 1";
			case "deity" -> "murim admin deity";
			case "deity_off" -> "murim admin deity off";
			default -> null;
		};
	}

	private boolean act(ServerPlayer admin, ServerPlayer target, String action) {
		String command = command(action, target);
		if (command == null) {
			for (Component line : InspectorWandItem.describe(target)) admin.sendSystemMessage(line);
			admin.sendSystemMessage(Component.translatable("item.murimcraft.cultivation_tablet.learned",
					MurimAttachments.get(target).learned().size()));
		} else {
			// The source keeps the admin's permissions, but the target becomes its executing
			// entity and position, so a command that acts on its source acts on the target.
			admin.level().getServer().getCommands().performPrefixedCommand(
					admin.createCommandSourceStack().withEntity(target).withPosition(target.position()),
					command);
		}
		AdminTool.log(admin, NAME, action + " " + target.getGameProfile().name());
		return true;
	}

	@Override
	protected boolean apply(ServerPlayer player, ItemStack stack, String option) {
		// A plain right-click in the air acts on the holder themself.
		return act(player, player, option);
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
			InteractionHand hand) {
		if (!(player instanceof ServerPlayer admin)) return InteractionResult.SUCCESS;
		// The permission check comes before the target check, so a non-admin is refused even when
		// clicking a mob.
		if (!AdminTool.permit(admin, NAME)) return InteractionResult.FAIL;
		if (!(target instanceof ServerPlayer other)) return InteractionResult.PASS;
		return act(admin, other, selected(stack)) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// Clicking a block behaves like clicking the air.
		return use(context.getLevel(), context.getPlayer(), context.getHand());
	}
}
