/*
 * Builds Brigadier command nodes for the murim tree with permission checks already attached.
 * Subcommand literals and arguments get one of two fixed permission predicates. The root literal
 * instead gets a check that looks up the registered murim node each time it is evaluated, and
 * passes when the source can use at least one child.
 */
package com.syrobex.murimcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** The two permission levels every {@code /murim} subcommand uses. */
public final class MurimPerms {
    private MurimPerms() {
    }

    /** Game master permission level. */
    public static final Predicate<CommandSourceStack> ADMIN = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    /** Admin permission level. */
    public static final Predicate<CommandSourceStack> DESTRUCTIVE = Commands.hasPermission(Commands.LEVEL_ADMINS);

    /** The {@code /murim} root: visible to anyone holding at least one subcommand. */
    public static LiteralArgumentBuilder<CommandSourceStack> root(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The lambda runs at check time, after registration, so it reads the dispatcher's live
        // murim node rather than this builder. If no node exists yet it returns false, and if no
        // child passes for this source the whole root is hidden.
        return Commands.literal("murim").requires(s -> {
            CommandNode<CommandSourceStack> murim = dispatcher.getRoot().getChild("murim");
            if (murim == null) return false;
            for (CommandNode<CommandSourceStack> child : murim.getChildren()) {
                if (child.canUse(s)) return true;
            }
            return false;
        });
    }

    /**
     * The requirement sits on this node, so anything added under it is reachable only by sources
     * that pass ADMIN.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return Commands.literal(name).requires(ADMIN);
    }

    /**
     * Same shape as admin, but gated by the stricter DESTRUCTIVE predicate.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> destructive(String name) {
        return Commands.literal(name).requires(DESTRUCTIVE);
    }

    /** An argument that requires the {@link #ADMIN} level. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> arg(String name, ArgumentType<T> type) {
        return Commands.argument(name, type).requires(ADMIN);
    }
}
