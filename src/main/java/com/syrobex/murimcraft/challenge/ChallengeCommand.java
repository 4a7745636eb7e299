/*
 * Serves the /challenge command under the shared murim root. Bare /challenge lists the caller's
 * status, accept and decline take an optional challenger name, and a player argument sends a new
 * challenge. Each executor requires a player source, passes the current wall-clock milliseconds to
 * ChallengeClock, and gives the Result to report. report turns any result other than OK into a
 * refusal message.
 */
package com.syrobex.murimcraft.challenge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The challenge commands. Every rule lives in {@link ChallengeClock}, every word
 * comes out of the {@code murimcraft.challenge.*} table.
 */
public final class ChallengeCommand {

    private ChallengeCommand() {}

    /** accept/decline name completion — your standing challengers. */
    private static final SuggestionProvider<CommandSourceStack> CHALLENGERS = (c, b) -> {
        // Only a player source has incoming challenges to offer; any other source, such as the
        // console, gets an empty suggestion list.
        Entity e = c.getSource().getEntity();
        return e instanceof ServerPlayer p
                ? SharedSuggestionProvider.suggest(
                        ChallengeClock.challengers(c.getSource().getServer(), p.getUUID()), b)
                : b.buildFuture();
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The greedy string takes the rest of the input as the name, which ChallengeClock matches
        // case-insensitively. Leaving the name out passes null, and ChallengeClock then takes the
        // first incoming challenge.
        dispatcher.register(MurimPerms.root(dispatcher).then(Commands.literal("challenge")
                // /challenge -> your record and what is owed either way
                .executes(ChallengeCommand::status)
                // challenge / accept / decline grammar
                .then(Commands.literal("accept")
                        .executes(c -> accept(c, null))
                        .then(Commands.argument("challenger", StringArgumentType.greedyString())
                                .suggests(CHALLENGERS)
                                .executes(c -> accept(c, StringArgumentType.getString(c, "challenger")))))
                .then(Commands.literal("decline")
                        .executes(c -> decline(c, null))
                        .then(Commands.argument("challenger", StringArgumentType.greedyString())
                                .suggests(CHALLENGERS)
                                .executes(c -> decline(c, StringArgumentType.getString(c, "challenger")))))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ChallengeCommand::send))));
    }

    private static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        for (Component line : ChallengeClock.status(p, System.currentTimeMillis())) {
            // The false argument keeps these status lines private to the caller rather than
            // echoing them to operators.
            c.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    private static int send(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(c, "player");
        // The target's name fills the refusal message, so a SELF or PENDING refusal names the
        // player the caller tried to challenge.
        return report(c, ChallengeClock.challenge(p, target, System.currentTimeMillis()),
                target.getName().getString());
    }

    private static int accept(CommandContext<CommandSourceStack> c, @Nullable String from)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // With no name given, "?" fills the refusal's name slot. A NONE refusal then reads with
        // "?" as the name.
        return report(c, ChallengeClock.accept(p, from, System.currentTimeMillis()), from == null ? "?" : from);
    }

    private static int decline(CommandContext<CommandSourceStack> c, @Nullable String from)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        return report(c, ChallengeClock.decline(p, from), from == null ? "?" : from);
    }

    /**
     * Returns the command result of 1 on OK and 0 on refusal. For example, Result.AWAY sends
     * murimcraft.challenge.refuse.away with who as its argument, so every Result constant except
     * OK needs a matching key.
     */
    private static int report(CommandContext<CommandSourceStack> c, ChallengeClock.Result r, String who) {
        if (r == ChallengeClock.Result.OK) return 1;
        c.getSource().sendFailure(ChallengeClock.msg("refuse." + r.name().toLowerCase(Locale.ROOT), who));
        return 0;
    }
}
