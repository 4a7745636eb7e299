/*
 * Registers the innerworld admin commands under the MurimPerms root and turns their results into
 * chat feedback. The visit branch resolves a game-profile argument to exactly one player, then
 * hands the executing player and that player's UUID to InnerWorld.visit. The leave branch acts on
 * the sender, or on a named online player, and leaves only when InnerWorld.inside and
 * InnerWorld.leave both report true. Each handler returns 1 on success and 0 on failure as the
 * Brigadier result count.
 */
package com.syrobex.murimcraft.innerworld;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.command.MurimPerms;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/** Admin commands to visit a player's inner world and to leave one. */
public final class InnerWorldCommand {
    private InnerWorldCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // leave runs on its own against the sender, or with a player argument against that player;
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player.
        dispatcher.register(MurimPerms.root(dispatcher).then(MurimPerms.admin("innerworld")
                .then(MurimPerms.admin("visit").then(MurimPerms.arg("player", GameProfileArgument.gameProfile())
                        .executes(InnerWorldCommand::visit)))
                .then(MurimPerms.admin("leave").executes(c -> leave(c, c.getSource().getPlayerOrException()))
                        .then(MurimPerms.arg("player", EntityArgument.player())
                                .executes(c -> leave(c, EntityArgument.getPlayer(c, "player")))))));
    }

    private static int visit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The visitor must be a player, so running this from the console fails with a syntax
        // exception before any lookup.
        ServerPlayer admin = c.getSource().getPlayerOrException();
        Collection<NameAndId> targets = GameProfileArgument.getGameProfiles(c, "player");
        // A profile selector can match zero or several profiles (for example @a), and both cases
        // are rejected with the same message.
        if (targets.size() != 1) {
            c.getSource().sendFailure(Component.translatable("murimcraft.inner_world.cmd.one"));
            return 0;
        }
        NameAndId target = targets.iterator().next();
        // A false result from InnerWorld.visit is reported to the sender as the busy message.
        if (!InnerWorld.visit(admin, target.id())) {
            c.getSource().sendFailure(Component.translatable("murimcraft.inner_world.cmd.busy"));
            return 0;
        }
        // Passing true also broadcasts the success to other operators.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.inner_world.cmd.visit", target.name()), true);
        return 1;
    }

    private static int leave(CommandContext<CommandSourceStack> c, ServerPlayer who) {
        // && short-circuits, so leave is only attempted when the player is inside, and any false
        // result falls through to the not_inside failure.
        if (InnerWorld.inside(who) && InnerWorld.leave(who)) {
            c.getSource().sendSuccess(() -> Component.translatable("murimcraft.inner_world.cmd.left", who.getName()), true);
            return 1;
        }
        c.getSource().sendFailure(Component.translatable("murimcraft.inner_world.cmd.not_inside", who.getName()));
        return 0;
    }
}
