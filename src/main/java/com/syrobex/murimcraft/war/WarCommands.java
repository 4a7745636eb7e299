/*
 * Registers the war commands under the mod's root command with Brigadier: admin switches for
 * battle size and offline sect destruction, and the war subcommands enlist, declare, status, peace
 * and list. Each executor reads its arguments and takes the current WarState from WarLedger. It
 * passes rule checks to WarMath or WarEnlist, and only on success writes the returned state back
 * with WarLedger.update before logging, announcing or calling hooks. The suggestion providers read
 * the element table and the ledger each time a suggestion is asked for, so they follow live data.
 * Replies go through ok and fail, and each executor's int return is the Brigadier result.
 */
package com.syrobex.murimcraft.war;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** War commands under the mod's root command, plus the admin battlesize and
 *  offline_sect_destruction switches. */
public final class WarCommands {
    private WarCommands() {}

    /**
     * Suggests sect ids from the WU_XING element table at suggestion time; if that table entry is
     * absent the builder completes with no suggestions, while a missing registry makes
     * lookupOrThrow throw.
     */
    private static final SuggestionProvider<CommandSourceStack> SECTS = (ctx, b) -> {
        ElementTable t = ctx.getSource().registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE).getValue(MurimRegistries.WU_XING);
        return t == null ? b.buildFuture() : SharedSuggestionProvider.suggestResource(t.sects().keySet(), b);
    };

    /**
     * Suggests lowercase enum names, which is the exact spelling enumOf accepts when declare
     * parses the size word.
     */
    private static final SuggestionProvider<CommandSourceStack> SIZES =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(WarSize.values()).map(s -> s.name().toLowerCase(Locale.ROOT)), b);

    /**
     * Same lowercase scheme as SIZES, so every suggested cause parses in declare.
     */
    private static final SuggestionProvider<CommandSourceStack> CAUSES =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(CasusBelli.values()).map(s -> s.name().toLowerCase(Locale.ROOT)), b);

    /**
     * Suggests the id of every war in the ledger's current state, the same ids that statusOne and
     * peace look up.
     */
    private static final SuggestionProvider<CommandSourceStack> WARS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    WarLedger.get(ctx.getSource().getServer()).state().wars().stream()
                            .map(WarState.War::id), b);

    /**
     * The admin branch holds battlesize (optional size, 1 to 150) and offline_sect_destruction
     * (optional boolean); each queries with no argument and sets with one. Under war, enlist is
     * built with plain Commands nodes, while the other war subcommands use MurimPerms builders.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d)
                .then(MurimPerms.admin("admin")
                        .then(MurimPerms.admin("battlesize")
                                .executes(WarCommands::battleSizeQuery)
                                .then(MurimPerms.arg("size", IntegerArgumentType.integer(1, 150))
                                        .executes(WarCommands::battleSizeSet)))
                        .then(MurimPerms.admin("offline_sect_destruction")
                                .executes(WarCommands::offlineQuery)
                                .then(MurimPerms.arg("allowed", BoolArgumentType.bool())
                                        .executes(WarCommands::offlineSet))))
                .then(Commands.literal("war")
                        .then(Commands.literal("enlist")
                                .then(Commands.argument("sect", IdentifierArgument.id()).suggests(SECTS)
                                        .executes(WarCommands::enlist)))
                        .then(declare())
                        .then(MurimPerms.admin("status")
                                .executes(WarCommands::statusAll)
                                .then(MurimPerms.arg("war", StringArgumentType.word()).suggests(WARS)
                                        .executes(WarCommands::statusOne)))
                        .then(peace())
                        .then(MurimPerms.admin("list").executes(WarCommands::list))));
    }

    /**
     * Size and casus are free words here; they are only checked later, when declare maps them
     * through enumOf. The trailing override literal sends the same arguments to declare with
     * override set to true.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> declare() {
        return MurimPerms.admin("declare")
                .then(MurimPerms.arg("attacker", IdentifierArgument.id()).suggests(SECTS)
                        .then(MurimPerms.arg("defender", IdentifierArgument.id()).suggests(SECTS)
                                .then(MurimPerms.arg("size", StringArgumentType.word()).suggests(SIZES)
                                        .then(MurimPerms.arg("casus", StringArgumentType.word()).suggests(CAUSES)
                                                .executes(ctx -> declare(ctx, false))
                                                .then(MurimPerms.admin("override")
                                                        .executes(ctx -> declare(ctx, true)))))));
    }

    /**
     * Every peace term hangs off the shared war argument node; only white has the optional mutual
     * form, and site carries a percentage-like value from 1 to 100 into Term.site.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> peace() {
        var root = MurimPerms.admin("peace");
        var war = MurimPerms.arg("war", StringArgumentType.word()).suggests(WARS);

        war.then(MurimPerms.admin("white")
                .executes(ctx -> peace(ctx, WarState.Term.WHITE, false))
                .then(MurimPerms.admin("mutual").executes(ctx -> peace(ctx, WarState.Term.WHITE, true))));
        war.then(MurimPerms.admin("reparations")
                .executes(ctx -> peace(ctx, WarState.Term.REPARATIONS, false)));
        war.then(MurimPerms.admin("humiliation")
                .executes(ctx -> peace(ctx, WarState.Term.HUMILIATION, false)));
        war.then(MurimPerms.admin("destroy")
                .executes(ctx -> peace(ctx, WarState.Term.DESTROY, false)));
        war.then(MurimPerms.admin("site")
                .then(MurimPerms.arg("value", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> peace(ctx, WarState.Term.site(
                                IntegerArgumentType.getInteger(ctx, "value")), false))));
        // Brigadier's then() builds the child node when it is called, so every term must be
        // attached to war before war is attached to root, or later terms would not appear.
        return root.then(war);
    }

    private static int enlist(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws a CommandSyntaxException for sources without a player, so enlisting from the
        // console fails before WarEnlist runs.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Identifier sect = IdentifierArgument.getId(ctx, "sect");
        // WarEnlist sends its own messages, so this only turns its outcome into a result of 1 or
        // 0.
        return WarEnlist.enlist(player, sect) ? 1 : 0;
    }

    private static int battleSizeQuery(CommandContext<CommandSourceStack> ctx) {
        int size = WarTicker.battleSize(ctx.getSource().getServer());
        ok(ctx, "Battle size: " + size + " per side");
        // Returns the size itself rather than 1, so the result can be stored; for example a size
        // of 40 yields 40.
        return size;
    }

    private static int battleSizeSet(CommandContext<CommandSourceStack> ctx) {
        int size = IntegerArgumentType.getInteger(ctx, "size");
        var server = ctx.getSource().getServer();
        // The argument type has already enforced 1 to 150, so no further check is made before the
        // game rule is written.
        server.overworld().getGameRules()
                .set(MurimGameRules.BATTLE_SIZE.get(), size, server);
        ok(ctx, "Battle size set to " + size + " per side");
        return size;
    }

    private static int offlineQuery(CommandContext<CommandSourceStack> ctx) {
        boolean allowed = WarTicker.offlineDestruction(ctx.getSource().getServer());
        ok(ctx, "offline_sect_destruction: " + allowed);
        // Result is 1 when destruction is allowed and 0 otherwise, so the switch can be read as a
        // result.
        return allowed ? 1 : 0;
    }

    private static int offlineSet(CommandContext<CommandSourceStack> ctx) {
        boolean allowed = BoolArgumentType.getBool(ctx, "allowed");
        var server = ctx.getSource().getServer();
        server.overworld().getGameRules()
                .set(MurimGameRules.OFFLINE_SECT_DESTRUCTION.get(), allowed, server);
        ok(ctx, "offline_sect_destruction: " + allowed);
        return allowed ? 1 : 0;
    }

    // --- declare ------------------------------------------------------------------------

    private static int declare(CommandContext<CommandSourceStack> ctx, boolean override)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Identifier attacker = IdentifierArgument.getId(ctx, "attacker");
        Identifier defender = IdentifierArgument.getId(ctx, "defender");
        // enumOf returns null for any word that is not an exact lowercase constant name, for
        // example "Large" or "LARGE".
        WarSize size = enumOf(WarSize.class, StringArgumentType.getString(ctx, "size"));
        CasusBelli casus = enumOf(CasusBelli.class, StringArgumentType.getString(ctx, "casus"));

        if (size == null || casus == null) {
            // The list of accepted words is written out in this message, so it must be kept in
            // step with the enums.
            fail(ctx, "size is small, medium or large; casus is claim_site, mission, supremacy or extermination");
            return 0;
        }
        var server = ctx.getSource().getServer();
        // Sources without a player (console, command blocks) always declare with override.
        boolean adminOverride = override || !(ctx.getSource().getEntity() instanceof ServerPlayer);

        // Stays empty for console and command-block sources, so WarMath receives no rank for them.
        java.util.Optional<String> rank = Optional.empty();
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            // The membership check runs only for players who did not use the override literal.
            if (!override && !WarAuthority.memberOf(player, attacker)) {
                fail(ctx, "only a member of the attacking sect can declare, unless override");
                return 0;
            }
            rank = WarAuthority.rankId(player);
        }

        // WarMath works on the current snapshot and returns a new state; nothing is stored until
        // update below, so a refusal leaves the ledger untouched.
        var outcome = WarMath.declare(WarLedger.get(server).state(), attacker, defender, size, casus,
                rank, adminOverride, WarTicker.rules(server));
        if (!outcome.ok()) {
            fail(ctx, outcome.message());
            return 0;
        }
        WarLedger.get(server).update(outcome.state());
        // Looks up the new war's id in the updated state by its two sides; if no active war is
        // found there, the log entry is skipped but the announcement still goes out.
        outcome.state().activeBetween(attacker, defender).ifPresent(war ->
                WarLog.note(server, WarLog.Kind.DECLARED, war.id(), attacker.toString(), defender.toString(),
                        size.name().toLowerCase(Locale.ROOT) + ":" + casus.name().toLowerCase(Locale.ROOT),
                        0L, 0, 0, 0, 0));
        WarAnnounce.declared(server, attacker, defender, size, casus);
        ok(ctx, outcome.message());
        return 1;
    }

    // --- status / list / peace ----------------------------------------------------------

    private static int statusAll(CommandContext<CommandSourceStack> ctx) {
        return sendStatus(ctx, WarLedger.get(ctx.getSource().getServer()).state());
    }

    private static int statusOne(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().getServer();
        String id = StringArgumentType.getString(ctx, "war");
        WarState state = WarLedger.get(server).state();
        var one = state.war(id);
        if (one.isEmpty()) {
            fail(ctx, "no such war " + id);
            return 0;
        }
        // Copies every field of the state but replaces the wars with a one-element list, so
        // WarStatusText reports just that war alongside the shared power, fronts and enlistment
        // data.
        WarState single = new WarState(state.lastTickMs(), state.lastMinuteIndex(), state.nextId(),
                state.power(), state.destroyed(), java.util.List.of(one.get()), state.truceMinutes(),
                state.fronts(), state.enlisted());
        return sendStatus(ctx, single);
    }

    private static int sendStatus(CommandContext<CommandSourceStack> ctx, WarState state) {
        var server = ctx.getSource().getServer();
        String text = WarStatusText.format(state, WarTicker.rules(server),
                WarTicker.battleSize(server), WarTicker.offlineDestruction(server));
        // Each line of the formatted text is sent as its own chat message, because a single
        // literal component would not break into separate chat lines.
        for (String line : text.split("\n")) {
            String shown = line;
            ctx.getSource().sendSuccess(() -> Component.literal(shown), false);
        }
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        WarState state = WarLedger.get(ctx.getSource().getServer()).state();
        // Returns 0 when there are no wars; otherwise it returns the number of wars listed.
        if (state.wars().isEmpty()) {
            ok(ctx, "No wars.");
            return 0;
        }
        for (WarState.War war : state.wars()) {
            // Each line reads id, end name, attacker vs defender, lowercase size and signed score;
            // the rules are fetched again for each war.
            String line = war.id() + " " + WarMath.endName(war.end()) + " " + war.attacker()
                    + " vs " + war.defender() + " " + war.size().name().toLowerCase(Locale.ROOT)
                    + " score " + Milli.signed(war.score(WarTicker.rules(ctx.getSource().getServer())));
            ok(ctx, line);
        }
        return state.wars().size();
    }

    private static int peace(CommandContext<CommandSourceStack> ctx, WarState.Term term, boolean mutual) {
        var server = ctx.getSource().getServer();
        String id = StringArgumentType.getString(ctx, "war");
        // Like declare, WarMath builds a new state from the snapshot, and the ledger is changed
        // only when the outcome is ok.
        var outcome = WarMath.peace(WarLedger.get(server).state(), id, term, mutual,
                WarTicker.rules(server), WarTicker.view(server));
        if (!outcome.ok()) {
            fail(ctx, outcome.message());
            return 0;
        }
        WarLedger.get(server).update(outcome.state());
        // The note reads end:peaceNote, plus :mutual for the mutual white peace, taken from the
        // war as stored after the update.
        outcome.state().war(id).ifPresent(war ->
                WarLog.note(server, WarLog.Kind.ENDED, war.id(), war.attacker().toString(),
                        war.defender().toString(), war.end().name().toLowerCase(Locale.ROOT) + ":"
                                + war.peaceNote() + (mutual ? ":mutual" : ""), 0L, 0, 0, 0, 0));
        // Runs whether or not the war was found for the log entry above.
        WarHooks.ended(server, id);
        ok(ctx, outcome.message());
        return 1;
    }

    // --- helpers -------------------------------------------------------------------------

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        // Linear scan with an exact lowercase comparison: a constant named FOO_BAR matches only
        // "foo_bar", and any other word gives null.
        for (E value : type.getEnumConstants()) {
            if (value.name().toLowerCase(Locale.ROOT).equals(name)) return value;
        }
        return null;
    }

    private static void ok(CommandContext<CommandSourceStack> ctx, String text) {
        // The false flag keeps success messages from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    private static void fail(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendFailure(Component.literal(text));
    }
}
