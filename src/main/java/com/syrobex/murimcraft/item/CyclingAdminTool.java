package com.syrobex.murimcraft.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The shared shape of the cycling admin wands: ONE item whose job is chosen by a data
 * component rather than minted as many items.
 *
 * <p>The admin gate, the selection component, the cycle and the announcement are written
 * here once. What differs — what a pick does — stays in the tool.
 */
public abstract class CyclingAdminTool extends Item implements AdminTool {
	private final String name;

	protected CyclingAdminTool(Properties properties, String name) {
		super(properties);
		this.name = name;
	}

	/** The picks, in the order shift+right-click steps through them. */
	protected abstract List<String> options();

	/** Chat wants a Component and these ids are not translation keys, so they stay literal. */
	protected Component label(String option) {
		return Component.literal(option);
	}

	/** The tool name, used for permission messages, the log and tooltip keys. */
	public final String name() {
		return name;
	}

	public final String selected(ItemStack stack) {
		String id = stack.get(MurimItems.ADMIN_CHOICE.get());
		List<String> options = options();
		// A missing id, or one no longer among the options, reads as the first option, so the
		// selection always exists.
		return id != null && options.contains(id) ? id : options.get(0);
	}

	protected final String next(ItemStack stack) {
		List<String> options = options();
		// Wraps around: from the last option the next one is the first.
		return options.get((options.indexOf(selected(stack)) + 1) % options.size());
	}

	/**
	 * Only a server player can pass; on the client this is always {@code false}.
	 */
	protected final boolean gate(Player player) {
		return player instanceof ServerPlayer server && AdminTool.permit(server, name());
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The client returns success without acting; the gate and every effect run only on the
		// server.
		if (!(level instanceof ServerLevel) || !(player instanceof ServerPlayer server)) {
			return InteractionResult.SUCCESS;
		}
		if (!AdminTool.permit(server, name())) {
			return InteractionResult.FAIL;
		}
		ItemStack stack = server.getItemInHand(hand);
		if (server.isShiftKeyDown()) {
			String chosen = next(stack);
			/* The pick rides on the stack. */
			stack.set(MurimItems.ADMIN_CHOICE.get(), chosen);
			server.sendSystemMessage(Component.translatable("murimcraft.admin_tool.chosen",
					getName(stack), label(chosen)));
			AdminTool.log(server, name(), "choose " + chosen);
			return InteractionResult.SUCCESS;
		}
		// A plain click runs the current pick; shift only cycles it and never runs it.
		return apply(server, stack, selected(stack)) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}

	/** What the pick DOES. Only reached server-side, after the admin check. */
	protected abstract boolean apply(ServerPlayer player, ItemStack stack, String option);

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		tooltip.accept(Component.translatable("item.murimcraft." + name() + ".hint"));
		tooltip.accept(Component.translatable("murimcraft.admin_tool.selected", label(selected(stack))));
	}

	/** Runs a command as the player themself, so the command's own permission checks still apply. */
	protected static void run(ServerPlayer player, String command) {
		player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
	}
}
