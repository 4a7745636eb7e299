/*
 * Registers admin-only subcommands under the mod's root command that play or cancel a cutscene for
 * a set of players. With no targets, both branches act on the player who ran the command. `play`
 * resolves the typed id into a cutscene key and asks `Cinematics.start` for each player. `stop`
 * ends each target's cutscene as `CANCELLED`, which tells its audience and runs any listener.
 */
package com.syrobex.murimcraft.cine;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /murim cinematic <cutscene> [targets]} and {@code /murim cinematic stop [targets]},
 * both admin only.
 */
final class CinematicCommand {
    private CinematicCommand() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // `stop` and the cutscene id argument are siblings, so a lone word `stop` is matched as
        // the literal before it could be read as an id. Suggestions offer every key of the
        // cutscene registry.
        dispatcher.register(MurimPerms.root(dispatcher)
                .then(MurimPerms.admin("cinematic")
                        .then(MurimPerms.admin("stop")
                                .executes(c -> stop(c, List.of(c.getSource().getPlayerOrException())))
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .executes(c -> stop(c, EntityArgument.getPlayers(c, "targets")))))
                        .then(MurimPerms.arg("cutscene", IdentifierArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                        c.getSource().registryAccess()
                                                .lookupOrThrow(MurimRegistries.CUTSCENE).keySet(), b))
                                .executes(c -> play(c, List.of(c.getSource().getPlayerOrException())))
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .executes(c -> play(c, EntityArgument.getPlayers(c, "targets")))))));
    }

    private static int play(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "cutscene");
        // `n` counts players for whom `start` returned true; `start` fails only for an id the
        // registry lacks, so a zero total is reported as an unknown cutscene.
        int n = 0;
        for (ServerPlayer p : players) {
            n += Cinematics.start(p, ResourceKey.create(MurimRegistries.CUTSCENE, id), null) ? 1 : 0;
        }
        if (n == 0) {
            c.getSource().sendFailure(Component.literal("murim: unknown cutscene " + id));
            return 0;
        }
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int played = n;
        // The true flag also relays the success message to other admins.
        c.getSource().sendSuccess(() -> Component.literal(
                "murim: cinematic " + id + " on " + played + " player(s)"), true);
        return n;
    }

    /**
     * Reports and returns the number of targets, not how many had a cutscene running, because
     * `Cinematics.stop` returns quietly when none is running.
     */
    private static int stop(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        for (ServerPlayer p : players) {
            Cinematics.stop(p, Cinematics.Outcome.CANCELLED);
        }
        c.getSource().sendSuccess(() -> Component.literal(
                "murim: stopped " + players.size() + " player(s)"), true);
        return players.size();
    }
}
