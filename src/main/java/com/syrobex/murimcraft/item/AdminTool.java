package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.settings.AdminSettings;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Shared door for the creator tools.
 *
 * <p>The whole set shares ONE permission check ({@link AdminSettings#isAdmin}), so no
 * tool can drift to a looser rule than the others.
 */
public interface AdminTool {

	/**
	 * Whether {@code player} may use the admin tools. {@code false} on the client — no tool
	 * result ever originates there.
	 */
	static boolean allowed(Player player) {
		// Pattern matching also rejects null and any client-side player, so only a server player
		// can ever be checked against the admin settings.
		return player instanceof ServerPlayer server && AdminSettings.isAdmin(server);
	}

	/**
	 * The single gate. {@code true} when allowed.
	 *
	 * <p>A refusal is logged and the player is told why, instead of the tool silently
	 * doing nothing.
	 */
	static boolean permit(ServerPlayer player, String tool) {
		if (allowed(player)) return true;
		// The refusal goes to the log as a warning so denied attempts sit beside the info entries
		// written by log.
		Murimcraft.LOGGER.warn("MURIM_ADMIN refused: {} has no admin permission (tried tool {})",
				player.getGameProfile().name(), tool);
		// A translation key rather than fixed text, so the refusal shows in the player's own
		// language.
		player.sendSystemMessage(Component.translatable("murimcraft.admin_tool.denied"));
		return false;
	}

	/**
	 * The paper trail a tool writes for what it does. The {@code MURIM_ADMIN} prefix makes
	 * the entries easy to find in the server log.
	 */
	static void log(ServerPlayer player, String tool, String action) {
		Murimcraft.LOGGER.info("MURIM_ADMIN {} {} {}", player.getGameProfile().name(), tool, action);
	}
}
