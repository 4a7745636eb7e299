/*
 * Builds the Brigadier tree under the murim root for reading and editing a player's cultivation,
 * techniques, arts, weapon paths and sect. register wires every leaf. Most cultivation edits go
 * through targeted or learn, which make a UnaryOperator<Cultivation> from the parsed arguments;
 * apply then runs it on each target through MurimAttachments.update. Realm, comprehension, weapon
 * path, art, method, breakthrough and tribulation have their own handlers, because they call other
 * systems or check ids before changing anything. A leaf without an explicit target acts on the
 * sender through getPlayerOrException, which throws a CommandSyntaxException when the source is
 * not a player.
 */
package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.admin.RealmParity;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.command.PlayerCommands;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.Breakthrough;
import com.syrobex.murimcraft.cultivation.Comprehension;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Deviation;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.Manuals;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.Registry;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

/** {@code /murim cultivation ...} - the cultivation state editor, plus the
 *  {@code technique} and {@code sect} subtrees. Gated by {@link MurimPerms}. */
public final class CultivateCommand {

    /**
     * Holds only static builders and handlers, so it is never instantiated.
     */
    private CultivateCommand() {}

    // --- suggestion providers --------------------------------------------

    private static final SuggestionProvider<CommandSourceStack> TECHNIQUES =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    c.getSource().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE).keySet(), b);

    /**
     * Reads the tribulation registry through the sender's level, the same lookup that
     * tribulation() uses to check the chosen id, so every suggested id passes that check.
     */
    private static final SuggestionProvider<CommandSourceStack> TRIBULATIONS =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    c.getSource().getLevel().registryAccess().lookupOrThrow(MurimRegistries.TRIBULATION).keySet(), b);

    /**
     * Sect ids come from the sects map of the WU_XING entry in the element table registry, not
     * from a registry of their own. They are only suggestions: sect set stores whatever id is
     * typed.
     */
    private static final SuggestionProvider<CommandSourceStack> SECTS =
            (c, b) -> SharedSuggestionProvider.suggestResource(c.getSource().getServer()
                    .registryAccess().lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                    .getValue(MurimRegistries.WU_XING).sects().keySet(), b);

    /**
     * Offers every registered cultivation method id. method() relies on CultivationMethods.learn
     * to reject ids it cannot use.
     */
    private static final SuggestionProvider<CommandSourceStack> METHODS =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    c.getSource().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD).keySet(), b);

    /**
     * Offers every registered art manual id. art() treats a null grant result as an unknown id.
     */
    private static final SuggestionProvider<CommandSourceStack> ARTS =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    c.getSource().registryAccess().lookupOrThrow(MurimRegistries.ART_MANUAL).keySet(), b);

    /**
     * Offers every registered weapon path id. path() checks the typed id against WeaponPaths.path
     * before changing anything.
     */
    private static final SuggestionProvider<CommandSourceStack> PATHS =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    c.getSource().registryAccess().lookupOrThrow(MurimRegistries.WEAPON_PATH).keySet(), b);

    // --- weapon-path operations (apply to one or many players) -----------

    /** A single change to one player's weapon-path state. */
    private interface PathChange {
        /**
         * Called once per target, and only after path() has found the id, so an implementation
         * never sees an unknown path.
         */
        void apply(CommandContext<CommandSourceStack> c, ServerPlayer player, Identifier path);
    }

    /** Applies {@code change} to the given players for the {@code path} argument and reports back. */
    private static int path(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players, PathChange change) {
        // The id is checked once, before the loop, so an unknown path fails without touching any
        // player.
        Identifier id = IdentifierArgument.getId(c, "path");
        if (WeaponPaths.path(c.getSource().registryAccess(), id) == null) {
            c.getSource().sendFailure(Component.literal("murim: unknown weapon path " + id));
            return 0;
        }
        // Each change reads its own arguments from c, such as points or on, so one PathChange
        // serves every player in the collection.
        for (ServerPlayer p : players) change.apply(c, p, id);
        c.getSource().sendSuccess(() -> Component.literal(
                "murim: path " + id + " changed for " + players.size() + " player(s)"), true);
        // The result is the number of players changed, for example 3 for a selector that matched
        // three players.
        return players.size();
    }

    /** Attaches {@code [<targets>]} to {@code node}: defaults to the sender, an explicit selector edits any player. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T pathTargeted(
            T node, PathChange change) {
        // The bare node acts on the sender, wrapped in List.of, and the optional targets child
        // reuses the same change. Both branches therefore share one code path in path().
        return node.executes(c -> path(c, List.of(c.getSource().getPlayerOrException()), change))
                .then(MurimPerms.arg("targets", EntityArgument.players())
                        .executes(c -> path(c, EntityArgument.getPlayers(c, "targets"), change)));
    }

    /** The {@code path ...} subtree: points and focus of one weapon path. */
    private static ArgumentBuilder<CommandSourceStack, ?> pathNode() {
        // The path argument sits above the action literals, so add, set, main and cultivate can
        // all read it. Add reads the current points by the id string and writes the sum, so 120
        // plus 30 stores 150, while set writes 30 directly. Main passes true and true to setFocus.
        // Cultivate passes the typed boolean with false as the fourth argument.
        return MurimPerms.admin("path").then(
                MurimPerms.arg("path", IdentifierArgument.id()).suggests(PATHS)
                        // add raises the path's points, set replaces them.
                        .then(MurimPerms.admin("add").then(pathTargeted(
                                MurimPerms.arg("points", FloatArgumentType.floatArg(0, 1_000_000f)),
                                (c, p, id) -> WeaponPaths.setPoints(p, id,
                                        MurimAttachments.comprehension(p).paths().points(id.toString())
                                                + FloatArgumentType.getFloat(c, "points")))))
                        .then(MurimPerms.admin("set").then(pathTargeted(
                                MurimPerms.arg("points", FloatArgumentType.floatArg(0, 1_000_000f)),
                                (c, p, id) -> WeaponPaths.setPoints(p, id,
                                        FloatArgumentType.getFloat(c, "points")))))
                        .then(pathTargeted(MurimPerms.admin("main"),
                                (c, p, id) -> WeaponPaths.setFocus(p, id, true, true)))
                        .then(MurimPerms.admin("cultivate").then(pathTargeted(
                                MurimPerms.arg("on", BoolArgumentType.bool()),
                                (c, p, id) -> WeaponPaths.setFocus(p, id,
                                        BoolArgumentType.getBool(c, "on"), false)))));
    }

    // --- breakthrough -------------------------------------------------------

    /** Optionally forces the outcome, then starts a breakthrough; the force is cleared when it is refused. */
    private static int breakthrough(CommandContext<CommandSourceStack> c, Boolean outcome)
            throws CommandSyntaxException {
        // Only the sender can be pushed into a breakthrough from this node. There is no targets
        // argument.
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The forced outcome is stored before start, so Breakthrough.start can see it. Passing
        // null, as the bare command does, sets no forced outcome.
        Session.of(p).force(outcome);
        String refusal = Breakthrough.start(p, true);
        if (refusal != null) {
            // A refused start clears the force, so it cannot carry over to a later breakthrough
            // that is not forced.
            Session.of(p).force(null);
            c.getSource().sendFailure(Component.translatable(refusal));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("murim: breakthrough started"), false);
        return 1;
    }

    // --- tribulation ----------------------------------------------------------

    /** Starts a breakthrough with the chosen tribulation type. */
    static int tribulation(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Package-private and given the player explicitly, so the sender form and the
        // player-argument form share this one handler.
        Identifier type = IdentifierArgument.getId(c, "type");
        // The id is checked against the tribulation registry before starting, so an unknown type
        // is reported here rather than passed to Breakthrough.start.
        if (c.getSource().getLevel().registryAccess().lookupOrThrow(MurimRegistries.TRIBULATION)
                .getOptional(type).isEmpty()) {
            // Both the unknown-type and refused cases are logged at info level as well as sent to
            // the source, so failures stay visible in the server log.
            Murimcraft.LOGGER.info("murim cultivation tribulation: unknown tribulation {}", type);
            c.getSource().sendFailure(Component.literal("murim: unknown tribulation " + type));
            return 0;
        }
        // The same start call as a plain breakthrough, with the chosen tribulation type added as a
        // third argument.
        String refusal = Breakthrough.start(p, true, type);
        if (refusal != null) {
            Murimcraft.LOGGER.info("murim cultivation tribulation: {} refused: {}",
                    p.getScoreboardName(), refusal);
            // The refusal string is used as a translation key, as in breakthrough().
            c.getSource().sendFailure(Component.translatable(refusal));
            return 0;
        }
        c.getSource().sendSuccess(
                () -> Component.literal("murim: tribulation " + type + " on " + p.getScoreboardName()), true);
        return 1;
    }

    // --- art / method ---------------------------------------------------------

    /** Grants {@code art} to each player and reports how many now have it as main. */
    private static int art(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // Counts players for whom the art is main after the grant, whether it was newly switched
        // or already main.
        Identifier id = IdentifierArgument.getId(c, "art");
        int main = 0;
        for (ServerPlayer p : players) {
            ArtManuals.SwitchResult r = ArtManuals.grant(p, id);
            // The id is the same for every player, so an unknown art is met on the first player in
            // the loop and the whole command returns 0.
            if (r == null) {
                c.getSource().sendFailure(Component.literal("murim: unknown art " + id));
                return 0;
            }
            if (r == ArtManuals.SwitchResult.SWITCHED || r == ArtManuals.SwitchResult.SAME) {
                main++;
            } else {
                c.getSource().sendFailure(Component.literal("murim: " + p.getScoreboardName()
                        + " collected " + id + " but cannot make it main: " + r));
            }
        }
        // The lambda needs an effectively final copy of the counter, which was changed inside the
        // loop.
        int n = main;
        c.getSource().sendSuccess(() -> Component.literal("murim: art " + id + " for "
                + players.size() + " player(s), main for " + n), true);
        // Returns the number of targets, not the number made main. Two players with one main give
        // 2 and the message "main for 1".
        return players.size();
    }

    /** Teaches a cultivation method; stops at the first player who cannot learn it. */
    private static int method(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // Stops at the first player whose result is not LEARNED and returns 0. Players earlier in
        // the collection keep the method they were taught.
        Identifier id = IdentifierArgument.getId(c, "method");
        for (ServerPlayer p : players) {
            CultivationMethods.LearnResult result = CultivationMethods.learn(p, id);
            if (result != CultivationMethods.LearnResult.LEARNED) {
                // NEEDS_METHODS gets a refusal built from the methods this player is missing.
                // Every other non-LEARNED result gets a generic message.
                Component why = result == CultivationMethods.LearnResult.NEEDS_METHODS
                        ? CultivationMethods.foundationRefusal(
                                CultivationMethods.missing(p, id))
                        : Component.literal("murim: cannot use cultivation method " + id);
                c.getSource().sendFailure(why);
                return 0;
            }
        }
        c.getSource().sendSuccess(() -> Component.literal("murim: method " + id
                + " for " + players.size() + " player(s)"), true);
        return players.size();
    }

    /**
     * Registers the whole tree in a single dispatcher.register call on the root that MurimPerms
     * builds.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare cultivation, technique and technique list go to PlayerCommands, and forget is built
        // with plain Commands.argument rather than the MurimPerms helpers. The other leaves use
        // MurimPerms.admin, arg or destructive. Realm accepts 0 to 9. Qi writes the same years
        // value to both inner qi and qi. Slot accepts 1 to 6 and subtracts one, so slot 1 becomes
        // index 0. Reset replaces the whole cultivation with Cultivation.EMPTY. Sect set wraps the
        // id in Optional.of.
        dispatcher.register(MurimPerms.root(dispatcher)
            .then(Commands.literal("cultivation")
                // Everyone: read your own state.
                .executes(PlayerCommands::cultivation)
                .then(MurimPerms.admin("info")
                    .executes(c -> info(c, c.getSource().getPlayerOrException()))
                    .then(MurimPerms.arg("player", EntityArgument.player())
                        .executes(c -> info(c, EntityArgument.getPlayer(c, "player")))))
                // Admin: edit cultivation.
                .then(MurimPerms.admin("realm")
                    .then(realmNode(MurimPerms.arg("realm", IntegerArgumentType.integer(0, 9)))))
                .then(MurimPerms.admin("qi")
                    .then(targeted(MurimPerms.arg("years", FloatArgumentType.floatArg(0, 100_000)),
                            c -> x -> x.withInnerQi(FloatArgumentType.getFloat(c, "years"))
                                    .withQi(FloatArgumentType.getFloat(c, "years")))))
                .then(MurimPerms.admin("method")
                    .then(MurimPerms.arg("method", IdentifierArgument.id()).suggests(METHODS)
                        .executes(c -> method(c, List.of(c.getSource().getPlayerOrException())))
                        .then(MurimPerms.arg("targets", EntityArgument.players())
                            .executes(c -> method(c, EntityArgument.getPlayers(c, "targets"))))))
                // /murim cultivation breakthrough [success|fail] optionally forces the outcome.
                .then(MurimPerms.admin("breakthrough")
                    .executes(c -> breakthrough(c, null))
                    .then(MurimPerms.admin("success").executes(c -> breakthrough(c, true)))
                    .then(MurimPerms.admin("fail").executes(c -> breakthrough(c, false))))
                // Start a breakthrough with a chosen tribulation.
                .then(MurimPerms.admin("tribulation")
                    .then(MurimPerms.arg("type", IdentifierArgument.id()).suggests(TRIBULATIONS)
                        .executes(c -> tribulation(c, c.getSource().getPlayerOrException()))
                        .then(MurimPerms.arg("player", EntityArgument.player())
                            .executes(c -> tribulation(c,
                                EntityArgument.getPlayer(c, "player"))))))
                // Calm a qi deviation.
                .then(MurimPerms.admin("rescue")
                    .executes(c -> {
                        // Rescue acts only on the sender, with null as the second argument. A
                        // false result means there was nothing to calm.
                        boolean ok = Deviation.rescue(c.getSource().getPlayerOrException(), null);
                        // Both outcomes are sent as success feedback. Only the returned 1 or 0
                        // tells the caller which happened.
                        c.getSource().sendSuccess(() -> Component.literal("murim: rescue "
                                + (ok ? "done" : "had nothing to calm")), false);
                        return ok ? 1 : 0;
                    }))
                // Comprehension: read or edit the points.
                .then(MurimPerms.admin("comprehension")
                    .then(MurimPerms.arg("targets", EntityArgument.players())
                        .executes(CultivateCommand::comprehensionInfo)
                        .then(MurimPerms.admin("add")
                            .then(MurimPerms.arg("points", FloatArgumentType.floatArg(-100_000, 100_000))
                                .executes(c -> comprehension(c, true))))
                        .then(MurimPerms.admin("set")
                            .then(MurimPerms.arg("points", FloatArgumentType.floatArg(0, 100_000))
                                .executes(c -> comprehension(c, false))))))
                // Weapon paths: per-path points and focus.
                .then(pathNode())
                .then(targeted(MurimPerms.destructive("reset"), c -> x -> Cultivation.EMPTY)))
            // Techniques: list, forget, learn, slot, cast, and arts.
            .then(Commands.literal("technique")
                // Everyone: list your own techniques.
                .executes(PlayerCommands::techniques)
                .then(Commands.literal("list").executes(PlayerCommands::techniques))
                // Forget a known technique.
                .then(Commands.literal("forget")
                    .then(Commands.argument("technique", IdentifierArgument.id())
                        .suggests(PlayerCommands.KNOWN)
                        .executes(PlayerCommands::forget)
                        .then(MurimPerms.arg("targets", EntityArgument.players())
                            .executes(PlayerCommands::forgetFor))))
                .then(MurimPerms.admin("learn")
                    .then(learn(MurimPerms.arg("technique", IdentifierArgument.id()).suggests(TECHNIQUES))))
                .then(MurimPerms.admin("slot")
                    .then(MurimPerms.arg("slot", IntegerArgumentType.integer(1, 6))
                        .then(MurimPerms.arg("technique", IdentifierArgument.id()).suggests(TECHNIQUES)
                            .executes(c -> apply(c, List.of(c.getSource().getPlayerOrException()),
                                x -> x.withSlot(IntegerArgumentType.getInteger(c, "slot") - 1,
                                        IdentifierArgument.getId(c, "technique")))))))
                // Cast a technique directly as the sender.
                .then(MurimPerms.admin("cast")
                    .then(MurimPerms.arg("technique", IdentifierArgument.id()).suggests(TECHNIQUES)
                        .executes(c -> cast(c, TechniqueCaster.Options.NORMAL))
                        // free casts with the admin options.
                        .then(MurimPerms.admin("free")
                            .executes(c -> cast(c, TechniqueCaster.Options.ADMIN)))))
                // Arts: grant one and try to make it main.
                .then(MurimPerms.admin("art")
                    .then(MurimPerms.arg("art", IdentifierArgument.id()).suggests(ARTS)
                        .executes(c -> art(c, List.of(c.getSource().getPlayerOrException())))
                        .then(MurimPerms.arg("targets", EntityArgument.players())
                            .executes(c -> art(c, EntityArgument.getPlayers(c, "targets")))))))
           .then(Commands.literal("sect")
                .then(MurimPerms.admin("set")
                    .then(targeted(MurimPerms.arg("sect", IdentifierArgument.id()).suggests(SECTS),
                            c -> x -> x.withSect(Optional.of(IdentifierArgument.getId(c, "sect"))))))));
    }

    /** {@code /murim cultivation comprehension <targets> add|set <points>}: {@code add}
     *  changes the points by the amount, {@code set} replaces them; insight is
     *  refreshed either way. */
    private static int comprehension(CommandContext<CommandSourceStack> c, boolean add)
            throws CommandSyntaxException {
        // Add accepts -100000 to 100000, so it can also lower the points, while set accepts only 0
        // to 100000. For example, 40 points with add -15 becomes 25, and set 10 becomes 10.
        Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "targets");
        float n = FloatArgumentType.getFloat(c, "points");
        for (ServerPlayer p : players) {
            // A single update reads the current points and writes the new value, so add works from
            // each player's own starting value.
            MurimAttachments.updateComprehension(p, x -> x.withPoints(add ? x.points() + n : n));
            // Insight is refreshed right after each player's update, so anything derived from the
            // points matches the new value.
            Insight.refresh(p);
        }
        c.getSource().sendSuccess(() -> Component.literal("murim: comprehension of "
                + players.size() + " player(s) " + (add ? "raised by " : "set to ") + n), true);
        return players.size();
    }

    /** Prints each target's comprehension points, stages, fatigue keys and count of firsts. */
    private static int comprehensionInfo(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // Sends one line per target and returns 1 however many players matched.
        for (ServerPlayer p : EntityArgument.getPlayers(c, "targets")) {
            // The snapshot is read once per player, and the feedback lambda captures it, so the
            // line shows the state at the time of the call.
            Comprehension x = MurimAttachments.comprehension(p);
            c.getSource().sendSuccess(() -> Component.literal("murim: " + p.getName().getString()
                    + " comprehension " + Insight.number(x.points()) + ", stages " + x.stages()
                    + ", fatigue " + x.fatigue().keySet() + ", " + x.seen().size() + " firsts"),
                    false);
        }
        return 1;
    }

    /** Builds modifies-cultivation commands: act on the sender when no target is given,
     *  or on an explicit selector. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T targeted(T node, Change change) {
        // change.of(c) runs once per execution, before any player is touched, so bad arguments
        // throw before anything changes. The same operator is then applied to every target.
        return node.executes(c -> apply(c, List.of(c.getSource().getPlayerOrException()), change.of(c)))
                .then(MurimPerms.arg("targets", EntityArgument.players())
                    .executes(c -> apply(c, EntityArgument.getPlayers(c, "targets"), change.of(c))));
    }

    /** learn [mastery] [targets] - grants with the given mastery (0-1); the path "all" teaches every technique. */
    private static ArgumentBuilder<CommandSourceStack, ?> learn(ArgumentBuilder<CommandSourceStack, ?> technique) {
        // When the optional mastery argument is absent it defaults to 0, and any value given lies
        // between 0 and 1. Only the path of the id is compared with "all", so an id with any
        // namespace and the path all teaches the whole registry.
        Change one = c -> {
            float mastery = has(c, "mastery") ? FloatArgumentType.getFloat(c, "mastery") : 0f;
            Identifier id = IdentifierArgument.getId(c, "technique");
            // The ordering key is whether a technique is not a DOMAIN. False sorts before true, so
            // domains come first, and ties are broken by the id string.
            Registry<Tiered<Technique>> reg = c.getSource()
                    .registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
            // Domains sort first, the rest by id.
            Collection<Identifier> ids = id.getPath().equals("all")
                    ? reg.keySet().stream()
                            .sorted(Comparator.comparing(
                                    (Identifier k) -> reg.getValue(k).base().archetype() != Technique.Archetype.DOMAIN)
                                    .thenComparing(Identifier::toString))
                            .toList()
                    : List.of(id);
            // The id list is computed once, and each player's cultivation is folded through
            // Manuals.learn and then withMastery for every id. This sets the given mastery even on
            // techniques the player already knew.
            return x -> {
                for (Identifier t : ids) {
                    x = Manuals.learn(x, t, reg.getValue(t)).withMastery(t, mastery);
                }
                return x;
            };
        };
        // Three entry points share one Change: technique alone, technique with mastery, and
        // technique with mastery and targets. Targets can only follow mastery, so choosing players
        // needs an explicit mastery value.
        return technique.executes(c -> apply(c, List.of(c.getSource().getPlayerOrException()), one.of(c)))
                .then(MurimPerms.arg("mastery", FloatArgumentType.floatArg(0, 1))
                    .executes(c -> apply(c, List.of(c.getSource().getPlayerOrException()), one.of(c)))
                    .then(MurimPerms.arg("targets", EntityArgument.players())
                        .executes(c -> apply(c, EntityArgument.getPlayers(c, "targets"), one.of(c)))));
    }

    /**
     * Detects whether an optional argument was parsed on the path that ran. Brigadier's
     * getArgument throws IllegalArgumentException for a name that was not parsed, and asking for
     * Object.class means no type mismatch can cause a false result.
     */
    private static boolean has(CommandContext<CommandSourceStack> c, String name) {
        try {
            c.getArgument(name, Object.class);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Builds {@code realm <level>} with optional targets, all handled by {@link #realm}. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T realmNode(T node) {
        // Same sender-or-targets pattern as targeted, but routed to realm() because RealmParity
        // must be told about each change.
        return node.executes(c -> realm(c, List.of(c.getSource().getPlayerOrException())))
                .then(MurimPerms.arg("targets", EntityArgument.players())
                    .executes(c -> realm(c, EntityArgument.getPlayers(c, "targets"))));
    }

    /** Sets the realm and passes the old and new realm on to {@link RealmParity}. */
    private static int realm(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players) {
        // The realm value was already limited to 0 to 9 by the argument type.
        int realm = IntegerArgumentType.getInteger(c, "realm");
        for (ServerPlayer p : players) {
            // The old realm is read before the update, so RealmParity gets both ends of the
            // change, for example from 2 to 5. Reading it after the update would pass 5 and 5.
            int from = MurimAttachments.get(p).realm();
            MurimAttachments.update(p, x -> x.withRealm(realm));
            RealmParity.raise(p, from, realm);
        }
        c.getSource().sendSuccess(() -> Component.literal("murim: updated " + players.size() + " player(s)"), true);
        return players.size();
    }

    /**
     * Shared end point for the operator-based edits. It applies the change to each player and
     * returns the player count.
     */
    private static int apply(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> players,
                             UnaryOperator<Cultivation> change) {
        for (ServerPlayer p : players) MurimAttachments.update(p, change);
        c.getSource().sendSuccess(() -> Component.literal("murim: updated " + players.size() + " player(s)"), true);
        return players.size();
    }

    /** Builds a change to one player's cultivation. */
    private interface Change {
        /**
         * Building the operator reads command arguments, so it may throw CommandSyntaxException.
         * That propagates from targeted and learn before any update is made.
         */
        UnaryOperator<Cultivation> of(CommandContext<CommandSourceStack> c) throws CommandSyntaxException;
    }

    /** Casts a technique as the sender with the given options and reports the result. */
    private static int cast(CommandContext<CommandSourceStack> c, TechniqueCaster.Options options)
            throws CommandSyntaxException {
        // Casting always uses the sender as the caster, in the sender's current level.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Identifier id = IdentifierArgument.getId(c, "technique");
        // An unknown id is rejected before TechniqueCaster runs, so cast only receives registered
        // techniques.
        if (!c.getSource().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .containsKey(ResourceKey.create(MurimRegistries.TECHNIQUE, id))) {
            c.getSource().sendFailure(Component.literal("murim: unknown technique " + id));
            return 0;
        }
        TechniqueCaster.Result r = TechniqueCaster.cast(p.level(), p, id, options);
        // A success message is sent for every cast result, including failed ones. The lowercased
        // result name tells them apart, and the returned 1 or 0 follows r.ok().
        c.getSource().sendSuccess(() -> Component.literal("murim: cast " + id + " -> "
                + r.name().toLowerCase(Locale.ROOT)), false);
        return r.ok() ? 1 : 0;
    }

    /**
     * Dumps the player's whole cultivation record by encoding it to NBT with its codec. getOrThrow
     * throws if encoding fails.
     */
    private static int info(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        Cultivation x = MurimAttachments.get(p);
        c.getSource().sendSuccess(() -> Component.literal("murim: "
                + Cultivation.CODEC.encodeStart(NbtOps.INSTANCE, x).getOrThrow()), false);
        return 1;
    }

}
