/*
 * Registers the career subcommands under the mod's root command node and wraps every executor in
 * atDesk, so the desk session check runs first, then the access check, and only then the command
 * body. Handlers hand most work to StrategyService or to the world held by StrategyLedger, and
 * call the ledger's saved() after changing seat state. Each handler returns 1 on success and 0 on
 * failure, and sends the player a message either way.
 */
package com.syrobex.murimcraft.strategy;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.war.WarTableAccess;
import com.syrobex.murimcraft.war.WarTableSession;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The career commands. Every command passes the desk session and access checks before it runs.
 */
public final class StrategyCommands {
    /**
     * Suggestions come from the shipped rule set, not from the server's rules. Employer ids that
     * do not parse as identifiers are filtered out rather than offered.
     */
    private static final SuggestionProvider<CommandSourceStack> EMPLOYERS = (ctx, b) ->
            SharedSuggestionProvider.suggestResource(
                    StrategyRules.SHIPPED.employers().stream()
                            .map(e -> Identifier.tryParse(e.id()))
                            .filter(Objects::nonNull).toList(), b);

    /**
     * Kind names are suggested in lower case, which CareerLogic.kind matches case-insensitively.
     * Any other word is still accepted by the parser and is rejected later in order.
     */
    private static final SuggestionProvider<CommandSourceStack> KINDS = (ctx, b) ->
            SharedSuggestionProvider.suggest(
                    Arrays.stream(CareerLogic.Kind.values())
                            .map(k -> k.name().toLowerCase(Locale.ROOT)), b);

    private StrategyCommands() {}

    /**
     * The tree is career apply <employer>, desk, resign, collect, approve, delegate on|off, and
     * order <employer> <kind>. Each executable leaf goes through atDesk.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(MurimPerms.root(dispatcher)
                .then(Commands.literal("career")
                        .then(Commands.literal("apply")
                                .then(Commands.argument("employer", IdentifierArgument.id()).suggests(EMPLOYERS)
                                        .executes(atDesk(StrategyCommands::apply))))
                        .then(Commands.literal("desk").executes(atDesk(StrategyCommands::desk)))
                        .then(Commands.literal("resign").executes(atDesk(StrategyCommands::resign)))
                        .then(Commands.literal("collect").executes(atDesk(StrategyCommands::collect)))
                        .then(Commands.literal("approve").executes(atDesk(StrategyCommands::approve)))
                        .then(Commands.literal("delegate")
                                .then(Commands.literal("on").executes(atDesk(c -> delegate(c, true))))
                                .then(Commands.literal("off").executes(atDesk(c -> delegate(c, false)))))
                        .then(Commands.literal("order")
                                .then(Commands.argument("employer", IdentifierArgument.id()).suggests(EMPLOYERS)
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .suggests(KINDS)
                                                .executes(atDesk(StrategyCommands::order)))))));
    }

    /** Apply the desk session and access checks before any career command runs. */
    private static Command<CommandSourceStack> atDesk(Command<CommandSourceStack> body) {
        // getPlayerOrException throws for non-player sources, so these commands cannot run from
        // the console. The two checks run in a fixed order, and a failure returns 0 without
        // running the body.
        return ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            if (!WarTableSession.ensure(player)) {
                ctx.getSource().sendFailure(Component.translatable("murimcraft.strategy.desk.away"));
                return 0;
            }
            if (!WarTableAccess.mayUse(player)) {
                ctx.getSource().sendFailure(Component.translatable("murimcraft.strategy.desk.denied"));
                return 0;
            }
            return body.run(ctx);
        };
    }

    private static int apply(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // The employer argument is passed as the identifier's namespace:path string. A null result
        // means the application succeeded; otherwise the result is the text shown to the player.
        String err = StrategyService.apply(player, IdentifierArgument.getId(ctx, "employer").toString());
        if (err != null) {
            ctx.getSource().sendFailure(Component.literal(err));
            return 0;
        }
        player.sendSystemMessage(Component.translatable("murimcraft.career.applied"));
        // The desk screen opens only after a successful application.
        StrategyService.open(player);
        return 1;
    }

    private static int desk(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        StrategyService.open(player);
        return 1;
    }

    private static int resign(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // Resigning needs no seat check here. The success message is sent whatever the world's
        // resign call found.
        StrategyLedger.get(player.level().getServer()).world().resign(player.getStringUUID());
        StrategyLedger.get(player.level().getServer()).saved();
        player.sendSystemMessage(Component.translatable("murimcraft.career.resigned"));
        return 1;
    }

    private static int collect(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        int pay = StrategyService.collect(player);
        // A zero payout gets its own message, and only a positive payout counts as success in the
        // return value.
        player.sendSystemMessage(pay == 0
                ? Component.translatable("murimcraft.career.no_wages")
                : Component.translatable("murimcraft.career.collected", pay));
        return pay > 0 ? 1 : 0;
    }

    private static int approve(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        String err = StrategyService.approve(player);
        if (err != null) {
            ctx.getSource().sendFailure(Component.literal(err));
            return 0;
        }
        return 1;
    }

    private static int delegate(CommandContext<CommandSourceStack> ctx, boolean on)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // Seats are looked up by the player's UUID string; null means the player holds no seat.
        var seat = StrategyLedger.get(player.level().getServer()).world().findPlayer(player.getStringUUID());
        if (seat == null) {
            ctx.getSource().sendFailure(Component.translatable("murimcraft.career.no_seat"));
            return 0;
        }
        // The flag is written straight onto the seat object, so saved() must follow it.
        seat.delegate = on;
        StrategyLedger.get(player.level().getServer()).saved();
        player.sendSystemMessage(Component.translatable(
                on ? "murimcraft.career.delegate.on" : "murimcraft.career.delegate.off"));
        return 1;
    }

    private static int order(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        // The kind is parsed before the seat lookup, so an unknown order name fails before any
        // ledger access.
        var kind = CareerLogic.kind(StringArgumentType.getString(ctx, "kind"));
        if (kind == null) {
            ctx.getSource().sendFailure(Component.translatable("murimcraft.career.unknown_order"));
            return 0;
        }
        var world = StrategyLedger.get(player.level().getServer()).world();
        var seat = world.findPlayer(player.getStringUUID());
        if (seat == null) {
            ctx.getSource().sendFailure(Component.translatable("murimcraft.career.no_seat"));
            return 0;
        }
        String employerId = IdentifierArgument.getId(ctx, "employer").toString();
        // The last argument is a roll from 0 to 99. CareerLogic.judge treats such a salt as obeyed
        // when floorMod(salt, 100) is below the chance: with a chance of 65, rolls 0 to 64 obey
        // and rolls 65 to 99 refuse.
        var verdict = world.order(StrategyService.rules(player.level().getServer()), player.getStringUUID(),
                StrategyService.bestRank(player, StrategyService.rules(player.level().getServer()), seat),
                employerId, kind, player.getRandom().nextInt(100));
        // saved() runs whether the order was refused or obeyed.
        StrategyLedger.get(player.level().getServer()).saved();
        player.sendSystemMessage(Component.literal(verdict.reason()));
        // The reason is always shown, but the command reports success only when the order was both
        // allowed and obeyed.
        return verdict.mayIssue() && verdict.obeyed() ? 1 : 0;
    }
}
