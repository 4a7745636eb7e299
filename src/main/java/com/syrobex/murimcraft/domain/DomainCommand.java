/*
 * Adds admin-only domain subcommands under the mod's root command, and both need a player to run
 * them. open looks up the style in the domain registry and takes base damage from the default
 * progression at the player's realm. It then opens a 600-tick domain around the player through
 * DomainArchetype.open with fixed combat settings. close ends the caller's domain through
 * DomainManager by player UUID.
 */
package com.syrobex.murimcraft.domain;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /murim domain} admin tools. {@code domain open <style> [radius] [tier]} opens a demo domain
 * around the caller; {@code domain close} ends it.
 */
public final class DomainCommand {
    /** 30 s demo duration. */
    static final int DURATION = 600;

    private DomainCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The style alone uses radius 16 and tier 1; radius accepts 2..64 and tier accepts 1..3.
        // Style suggestions list every key in the domain registry.
        dispatcher.register(MurimPerms.root(dispatcher).then(MurimPerms.admin("domain")
                .then(MurimPerms.admin("open")
                        .then(MurimPerms.arg("style", IdentifierArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                        c.getSource()
                                                .registryAccess()
                                                .lookupOrThrow(MurimRegistries.DOMAIN)
                                                .keySet(),
                                        b))
                                .executes(c -> open(c, 16f, 1))
                                .then(MurimPerms.arg(
                                                "radius", FloatArgumentType.floatArg(2f, 64f))
                                        .executes(c -> open(c, FloatArgumentType.getFloat(c, "radius"), 1))
                                        .then(MurimPerms.arg(
                                                        "tier",
                                                        IntegerArgumentType.integer(1, 3))
                                                .executes(c -> open(
                                                        c,
                                                        FloatArgumentType.getFloat(c, "radius"),
                                                        IntegerArgumentType.getInteger(c, "tier")))))))
                .then(MurimPerms.admin("close").executes(DomainCommand::close))));
    }

    private static int open(CommandContext<CommandSourceStack> c, float radius, int tier)
            throws CommandSyntaxException {
        // Throws for a non-player source, so the console cannot run this.
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.level();
        Identifier style = IdentifierArgument.getId(c, "style");
        Domain rules = level.registryAccess()
                .lookupOrThrow(MurimRegistries.DOMAIN)
                .getValue(style);
        // An unknown style reports failure, opens nothing and returns 0.
        if (rules == null) {
            c.getSource().sendFailure(Component.literal("murim: unknown domain " + style));
            return 0;
        }
        // Base damage from the default progression curve at the caster's realm.
        Progression progression = level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        float base = DamagePipeline.techniqueBase(progression, MurimAttachments.get(p).realm(), 0f, 0.15f);
        // The style doubles as the technique id, so the block mode is looked up under the style
        // id. An expand speed of 8 per second becomes 0.4 blocks per tick. The four-argument
        // Combat has a 20-tick interval, ramp 1.5, cost multiplier 0.8 and no drain.
        DomainManager.Result r = DomainArchetype.open(
                level,
                p,
                style,
                rules,
                MurimAttachments.get(p).sect(),
                style, // techniqueId
                radius,
                8f,
                tier,
                DURATION,
                new ActiveDomain.Combat(base, 20, 1.5f, 0.8f));
        // The outcome is reported as a success message even when the domain did not open; only
        // OPENED returns 1.
        String msg = "murim: domain " + style + " r=" + radius + " tier " + tier + " -> "
                + r.name().toLowerCase(Locale.ROOT);
        c.getSource().sendSuccess(() -> Component.literal(msg), true);
        return r == DomainManager.Result.OPENED ? 1 : 0;
    }

    private static int close(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Ends the domain keyed by the caller's UUID, and the command reports "closed" whether or
        // not one existed.
        DomainManager.get(p.level()).end(p.level(), p.getUUID());
        c.getSource().sendSuccess(() -> Component.literal("murim: domain closed"), true);
        return 1;
    }
}
