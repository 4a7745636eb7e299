package com.syrobex.murimcraft.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Starts the selected world event for testing, or stops one, by running the
 * {@code murim event} command as the player.
 */
public final class EventRodItem extends CyclingAdminTool {
	public static final String NAME = "event_rod";
	public static final String STOP = "stop";

	public static final List<String> EVENTS = List.of(
			"horde", "bandit", "beast", "fire", "assassin", "plague",
			"famine", "infiltrator", "rival_siege", "vengeful_duel", "martial_festival",
			"heavenly_phenomenon", STOP);

	public EventRodItem(Properties properties) {
		super(properties, NAME);
	}

	@Override
	protected List<String> options() {
		return EVENTS;
	}

	@Override
	protected Component label(String option) {
		// Only the shown label loses underscores; the option id passed to the command keeps them.
		return Component.literal(option.replace('_', ' '));
	}

	/** The command string for a pick: {@code stop} maps to the stop command, anything else starts that event. */
	public static String command(String option) {
		// Every stop goes through the bandit event's stop command, whatever event is running.
		return option.equals(STOP) ? "murim event bandit stop" : "murim event " + option + " start";
	}

	@Override
	protected boolean apply(ServerPlayer player, ItemStack stack, String option) {
		run(player, command(option));
		// The log records where the event was started or stopped, taken from the player's block
		// position.
		AdminTool.log(player, NAME, option + " " + player.blockPosition().toShortString());
		return true;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// Clicking a block runs the selected event as well, instead of acting on that block.
		return use(context.getLevel(), context.getPlayer(), context.getHand());
	}
}
