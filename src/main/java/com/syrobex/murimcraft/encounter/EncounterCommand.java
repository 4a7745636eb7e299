/*
 * Registers the admin commands "encounter stop" and "encounter <id>" under the event branch, with
 * id suggestions drawn from the encounter registry keys. Stopping hands the calling player to
 * EncounterDirector.stop. Starting resolves the id, picks a surface spot ahead of the player and
 * passes both to EncounterDirector.start.
 */
package com.syrobex.murimcraft.encounter;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.MurimRegistries;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.Heightmap;

/** Admin hook to fire an encounter by id on the surface 16 blocks ahead of you. */
public final class EncounterCommand {
	private EncounterCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> d) {
		d.register(MurimPerms.root(d).then(MurimPerms.admin("event")
				.then(MurimPerms.admin("encounter")
						.then(MurimPerms.admin("stop").executes(c -> {
							// getPlayerOrException throws when the source is not a player, so
							// Brigadier reports the failure and nothing is stopped.
							EncounterDirector.stop(c.getSource().getPlayerOrException());
							c.getSource().sendSuccess(() -> Component.literal("murim: encounter stopped"), false);
							return 1;
						}))
						.then(MurimPerms.arg("id", IdentifierArgument.id())
								.suggests((c, b) -> SharedSuggestionProvider.suggestResource(
										c.getSource().registryAccess().lookupOrThrow(MurimRegistries.ENCOUNTER).keySet(), b))
								.executes(EncounterCommand::start)))));
	}

	private static int start(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		var p = c.getSource().getPlayerOrException();
		Identifier id = IdentifierArgument.getId(c, "id");
		var e = c.getSource().registryAccess().lookupOrThrow(MurimRegistries.ENCOUNTER)
				.getOptional(ResourceKey.create(MurimRegistries.ENCOUNTER, id));
		if (e.isEmpty()) {
			c.getSource().sendFailure(Component.literal("murim: no encounter " + id));
			// A zero result marks the command as failed, and the director is never called.
			return 0;
		}
		// Sixteen blocks ahead along the look direction, on the surface.
		var look = p.getLookAngle();
		// Only the horizontal look parts are scaled, so a steep look shortens the reach: with
		// look.x at 0.5 and look.z at 0, the spot lands 8 blocks along x.
		int x = (int) Math.floor(p.getX() + look.x * 16), z = (int) Math.floor(p.getZ() + look.z * 16);
		// The Y passed here is replaced by the column's height, so the spot lands on ground and
		// not inside leaves.
		var at = p.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				new BlockPos(x, 0, z));
		EncounterDirector.start(p.level(), p, id, e.get(), at);
		c.getSource().sendSuccess(() -> Component.literal("murim: encounter " + id + " at " + at.toShortString()), false);
		return 1;
	}
}
