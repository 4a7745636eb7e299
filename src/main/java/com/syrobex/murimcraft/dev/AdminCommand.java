/*
 * Builds the /murim admin command tree and runs each verb against the players it picks: either the
 * caller, via getPlayerOrException, or an entity selector. Each leaf hands its players to a
 * private handler, which applies the change, reports per-player failures and one summary line, and
 * returns a count as the command result. Verbs that take a technique check the identifier against
 * the technique registry before touching any player. Tier words are checked only at execution by
 * tier(); TIERS merely suggests them. The stop and restore verbs share one builder that turns the
 * bare, "all" and numeric forms into a radius for an AreaAction.
 */
package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.admin.Deity;
import com.syrobex.murimcraft.admin.MurimAdmin;
import com.syrobex.murimcraft.aftermath.AftermathRestore;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin verbs under /murim: technique mastery, test casts (including FX-only previews at a forced tier), effect
 * clearance, aftermath restoration, godmode and deity mode.
 */
public final class AdminCommand {
    /**
     * Radius used when stop or restore is given neither "all" nor a number.
     */
    static final double DEFAULT_RADIUS = 64.0;
    /**
     * Built once at class load from tierNames(), so the message lists every SwordTier constant in
     * declaration order after "none".
     */
    private static final SimpleCommandExceptionType BAD_TIER = new SimpleCommandExceptionType(
            Component.literal("murim: tier must be none, " + String.join(", ", tierNames())));

    /**
     * Reads the technique registry from the source's registry access each time suggestions are
     * requested, so suggestions match the same lookup that known() checks.
     */
    private static final SuggestionProvider<CommandSourceStack> TECHNIQUES =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    c.getSource().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE).keySet(), b);
    /**
     * Suggestions only: "none" first, then the lowercase tier names. The tier argument is a free
     * word, so any other text reaches tier() and is rejected there.
     */
    private static final SuggestionProvider<CommandSourceStack> TIERS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    java.util.stream.Stream.concat(java.util.stream.Stream.of("none"),
                            Arrays.stream(tierNames())), b);

    private AdminCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier prefers a matching literal child over argument children, so "deity off" always
        // means undeity. The mastery range 0 to 1 is enforced by the float argument before
        // mastery() runs.
        dispatcher.register(MurimPerms.root(dispatcher)
                // Sets technique mastery for the caller or the given players.
                .then(Commands.literal("technique")
                        .then(MurimPerms.admin("mastery").then(MurimPerms.arg("technique", IdentifierArgument.id())
                                .suggests(TECHNIQUES)
                                .then(MurimPerms.arg("mastery", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(0, 1))
                                        .executes(c -> mastery(c, List.of(c.getSource().getPlayerOrException())))
                                        .then(MurimPerms.arg("targets", EntityArgument.players())
                                                .executes(c -> mastery(c, EntityArgument.getPlayers(c, "targets"))))))))
                .then(MurimPerms.admin("admin")
                        .then(MurimPerms.admin("cast").then(technique()
                                .executes(c -> cast(c, TechniqueCaster.Options.ADMIN, self(c)))
                                .then(MurimPerms.arg("tier", StringArgumentType.word()).suggests(TIERS)
                                        .executes(c -> cast(c, TechniqueCaster.Options.ADMIN.atTier(tier(c)), self(c)))
                                        .then(MurimPerms.arg("targets", EntityArgument.players())
                                                .executes(c -> cast(c, TechniqueCaster.Options.ADMIN.atTier(tier(c)),
                                                        EntityArgument.getPlayers(c, "targets")))))))
                        .then(MurimPerms.admin("fx").then(technique()
                                .executes(c -> cast(c, TechniqueCaster.Options.ADMIN.visuals(), self(c)))
                                .then(MurimPerms.arg("tier", StringArgumentType.word()).suggests(TIERS)
                                        .executes(c -> cast(c, TechniqueCaster.Options.ADMIN.visuals().atTier(tier(c)), self(c))))))
                        .then(area("stop", AdminCommand::stop))
                        .then(area("restore", AdminCommand::restore))
                        .then(MurimPerms.admin("deity")
                                .executes(c -> deity(c, self(c)))
                                .then(MurimPerms.admin("off")
                                        .executes(c -> undeity(c, self(c)))
                                        .then(MurimPerms.arg("targets", EntityArgument.players())
                                                .executes(c -> undeity(c, EntityArgument.getPlayers(c, "targets")))))
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .executes(c -> deity(c, EntityArgument.getPlayers(c, "targets")))))
                        .then(MurimPerms.admin("undeity")
                                .executes(c -> undeity(c, self(c)))
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .executes(c -> undeity(c, EntityArgument.getPlayers(c, "targets")))))
                        .then(MurimPerms.admin("godmode").then(MurimPerms.arg("on", BoolArgumentType.bool())
                                .executes(c -> godmode(c, List.of(c.getSource().getPlayerOrException())))
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .executes(c -> godmode(c, EntityArgument.getPlayers(c, "targets"))))))));
    }

    // --- arguments ---------------------------------------------------------------------------------------------

    private static ArgumentBuilder<CommandSourceStack, ?> area(String name, AreaAction action) {
        // Three forms share one action: no argument uses DEFAULT_RADIUS, "all" passes
        // Double.POSITIVE_INFINITY, and a number must lie between 1 and 100000 or Brigadier
        // rejects it.
        return MurimPerms.admin(name)
                .executes(c -> action.run(c, DEFAULT_RADIUS))
                .then(MurimPerms.admin("all").executes(c -> action.run(c, Double.POSITIVE_INFINITY)))
                .then(MurimPerms.arg("radius", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(1, 100000))
                        .executes(c -> action.run(c, DoubleArgumentType.getDouble(c, "radius"))));
    }

    /**
     * Shared by cast and fx so both suggest registry keys; the mastery branch builds the same node
     * inline.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> technique() {
        return MurimPerms.arg("technique", IdentifierArgument.id()).suggests(TECHNIQUES);
    }

    /**
     * Throws a command error when the source is not a player, such as the server console, so the
     * caller-only forms fail there instead of acting on nobody.
     */
    private static Collection<ServerPlayer> self(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return List.of(c.getSource().getPlayerOrException());
    }

    /**
     * Lowercased with Locale.ROOT so the names do not change with the server's default locale;
     * tier() compares against the same form.
     */
    static String[] tierNames() {
        return java.util.Arrays.stream(com.syrobex.murimcraft.data.SwordTier.values())
                .map(t -> t.name().toLowerCase(java.util.Locale.ROOT))
                .toArray(String[]::new);
    }

    /** The named tier, or null for "none". Throws a command error on unknown names. */
    static com.syrobex.murimcraft.data.SwordTier tier(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The match is exact and case-sensitive, so an uppercase spelling of a valid tier is
        // rejected.
        String name = StringArgumentType.getString(c, "tier");
        // A null tier is passed to atTier, and the cast report then prints "at none".
        if (name.equals("none")) return null;
        for (com.syrobex.murimcraft.data.SwordTier t : com.syrobex.murimcraft.data.SwordTier.values()) {
            if (t.name().toLowerCase(java.util.Locale.ROOT).equals(name)) return t;
        }
        // Any word that is neither "none" nor a lowercase tier name fails the whole command before
        // any cast is attempted.
        throw BAD_TIER.create();
    }

    // --- technique ---------------------------------------------------------------------------------------------

    private static int cast(CommandContext<CommandSourceStack> c, TechniqueCaster.Options options,
            Collection<ServerPlayer> players) {
        // An unknown identifier is reported once and returns 0, so no player attempts the cast.
        Identifier id = IdentifierArgument.getId(c, "technique");
        if (!known(c, id)) return 0;
        int ok = 0;
        for (ServerPlayer p : players) {
            // Each player casts in their own level with the same options. For example, with three
            // targets of which one fails, there is one failure line, the report says "by 2
            // player(s)", and the command returns 2.
            TechniqueCaster.Result r = TechniqueCaster.cast(p.level(), p, id, options);
            if (r.ok()) {
                ok++;
            } else {
                c.getSource().sendFailure(Component.literal("murim: " + p.getName().getString() + " "
                        + id + " -> " + r.name().toLowerCase(java.util.Locale.ROOT)));
            }
        }
        // Copied into an effectively final local so the message lambda can capture it.
        int n = ok;
        // Passing false keeps this report from being broadcast to other operators, unlike the
        // admin verbs below, which pass true.
        c.getSource().sendSuccess(() -> Component.literal("murim: "
                + (options.visualsOnly() ? "fx " : "cast ") + id
                + (options.forceTier() ? " at " + (options.tier() == null ? "none"
                        : options.tier().name().toLowerCase(java.util.Locale.ROOT)) : "")
                + " by " + n + " player(s)"), false);
        return n;
    }

    private static boolean known(CommandContext<CommandSourceStack> c, Identifier id) {
        // lookupOrThrow throws if the technique registry is absent; otherwise a missing key
        // produces a chat failure and a false return instead of an exception.
        if (c.getSource().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .containsKey(ResourceKey.create(MurimRegistries.TECHNIQUE, id))) {
            return true;
        }
        c.getSource().sendFailure(Component.literal("murim: unknown technique " + id));
        return false;
    }

    // --- admin -------------------------------------------------------------------------------------------------

    /** An action over a sphere of the given radius around the command source. */
    @FunctionalInterface
    private interface AreaAction {
        /**
         * Returns the number of things affected, which becomes the command result.
         */
        int run(CommandContext<CommandSourceStack> c, double radius);
    }

    private static int stop(CommandContext<CommandSourceStack> c, double radius) {
        // Centred on the source's position, so running it from a command block or with execute
        // moves the sphere.
        int n = MurimAdmin.stopAll(c.getSource().getLevel(), c.getSource().getPosition(), radius);
        c.getSource().sendSuccess(() -> Component.literal("murim: stopped " + n + " running effect(s)"), true);
        return n;
    }

    private static int restore(CommandContext<CommandSourceStack> c, double radius) {
        ServerLevel level = c.getSource().getLevel();
        // Only the source's dimension is searched; the current game time is passed along with the
        // centre and radius.
        int n = AftermathRestore.get(level).restoreNow(
                level.getGameTime(), c.getSource().getPosition(), radius);
        c.getSource().sendSuccess(() -> Component.literal("murim: restoring " + n + " block(s)"), true);
        return n;
    }

    private static int godmode(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // The same value is set on every target, and the returned count includes players whose
        // flag already had that value.
        boolean on = BoolArgumentType.getBool(c, "on");
        for (ServerPlayer p : players) AdminFlags.setGodmode(p, on);
        c.getSource().sendSuccess(() -> Component.literal("murim: godmode " + (on ? "on" : "off")
                + " for " + players.size() + " player(s)"), true);
        return players.size();
    }

    /** Put each player into deity mode and report the resulting summary; undeity puts the saved state back. */
    private static int deity(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // One success line per player, built from the summary Deity.apply returns. The result is
        // always the target count, since apply reports no failure.
        for (ServerPlayer p : players) {
            Deity.Summary s = Deity.apply(p);
            c.getSource().sendSuccess(() -> Component.literal("murim: deity " + p.getName().getString()
                    + ": realm " + s.realm()
                    + ", inner qi " + Math.round(s.innerQi()) + " years (full), "
                    + s.known() + " techniques at full mastery (" + s.learnedNow() + " new), slots "
                    + s.slots().values() + ", deviation cleared"), true);
        }
        return players.size();
    }

    /** Restore the saved pre-deity cultivation state for each player. */
    private static int undeity(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // Only players whose saved state was actually restored are counted; the others each get a
        // failure hint.
        int n = 0;
        for (ServerPlayer p : players) {
            if (Deity.restore(p)) {
                n++;
            } else {
                c.getSource().sendFailure(Component.literal("murim: " + p.getName().getString()
                        + " has no saved pre-deity state (use /murim cultivation reset to start over)"));
            }
        }
        // Copy the tally into an effectively final local for the lambda.
        int restored = n;
        // No summary line is sent when nobody was restored, so a lone failure is not followed by
        // "deity off for 0".
        if (n > 0) {
            c.getSource().sendSuccess(() -> Component.literal("murim: deity off for " + restored
                    + " player(s), cultivation restored"), true);
        }
        return n;
    }

    private static int mastery(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // Unknown techniques return 0 before any player is changed. Otherwise each target's
        // attachment gets the same mastery, so 0.5 for two players returns 2.
        Identifier id = IdentifierArgument.getId(c, "technique");
        if (!known(c, id)) return 0;
        float mastery = com.mojang.brigadier.arguments.FloatArgumentType.getFloat(c, "mastery");
        for (ServerPlayer p : players) {
            com.syrobex.murimcraft.cultivation.MurimAttachments.update(
                    p, x -> x.withMastery(id, mastery));
        }
        c.getSource().sendSuccess(() -> Component.literal("murim: mastery of " + id + " = " + mastery
                + " for " + players.size() + " player(s)"), true);
        return players.size();
    }
}
