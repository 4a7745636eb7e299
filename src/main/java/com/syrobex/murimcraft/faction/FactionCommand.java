/*
 * Registers the admin faction commands under the mod's root command: show lists a player's
 * standing with each faction, set writes one standing value for several players, and deed records
 * a named deed for several players, optionally tied to one faction. Faction ids typed by the admin
 * are checked against the faction registry before anything changes; an unknown id sends a failure
 * message and makes the command return 0. Faction and deed suggestions are read from that same
 * registry each time suggestions are requested, so they follow whatever factions the server has
 * loaded.
 */
package com.syrobex.murimcraft.faction;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The admin {@code faction} commands: show a player's standing, set it, and record deeds. */
public final class FactionCommand {

    private FactionCommand() {}

    /**
     * Suggests every faction id in the server's faction registry.
     */
    private static final SuggestionProvider<CommandSourceStack> FACTIONS = (c, b) ->
            SharedSuggestionProvider.suggestResource(
                    c.getSource().registryAccess().lookupOrThrow(MurimRegistries.FACTION).keySet(), b);

    /** Every deed name known to any faction, deduplicated across factions. */
    private static final SuggestionProvider<CommandSourceStack> DEEDS = (c, b) -> {
        // The TreeSet drops a deed name that several factions share and sorts the names
        // alphabetically before they are suggested.
        TreeSet<String> deeds = new TreeSet<>();
        for (var f : c.getSource().registryAccess().lookupOrThrow(MurimRegistries.FACTION)) deeds.addAll(f.deeds().keySet());
        return SharedSuggestionProvider.suggest(deeds, b);
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The tree is faction show [player], faction set <targets> <faction> <value>, and faction
        // deed <targets> <deed> [faction]; show without a player falls back to the source's own
        // player and throws if the source is not one, and the argument type rejects a set value
        // outside -1000..1000 before set runs.
        dispatcher.register(MurimPerms.root(dispatcher)
                .then(MurimPerms.admin("faction")
                        .then(MurimPerms.admin("show")
                                .executes(c -> show(c, c.getSource().getPlayerOrException()))
                                .then(MurimPerms.arg("player", EntityArgument.player())
                                        .executes(c -> show(c, EntityArgument.getPlayer(c, "player")))))
                        .then(MurimPerms.admin("set")
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .then(MurimPerms.arg("faction", IdentifierArgument.id())
                                                .suggests(FACTIONS)
                                                .then(MurimPerms.arg("value", IntegerArgumentType.integer(-1000, 1000))
                                                        .executes(FactionCommand::set)))))
                        .then(MurimPerms.admin("deed")
                                .then(MurimPerms.arg("targets", EntityArgument.players())
                                        .then(MurimPerms.arg("deed", StringArgumentType.word())
                                                .suggests(DEEDS)
                                                .executes(c -> deed(c, null))
                                                .then(MurimPerms.arg("faction", IdentifierArgument.id())
                                                        .suggests(FACTIONS)
                                                        .executes(c -> deed(c, IdentifierArgument.getId(c, "faction"))))))))
        );
    }

    private static int show(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Each row becomes one line: the faction name, the numeric standing, the tier name, then
        // the attitude id in parentheses, with ", affiliated" added for the faction the player is
        // affiliated with; the command returns 1 however many rows there are.
        for (var r : FactionView.of(p))
            c.getSource().sendSuccess(() -> Factions.name(r.faction()).copy()
                    .append(": " + r.standing() + " ").append(Factions.tierName(r.tier()))
                    .append(" (" + r.attitude().id() + (r.affiliated() ? ", affiliated)" : ")")), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The faction is validated before the targets are resolved, so an unknown id changes
        // nothing and returns 0.
        Identifier f = known(c, IdentifierArgument.getId(c, "faction"));
        if (f == null) return 0;
        var players = EntityArgument.getPlayers(c, "targets");
        int value = IntegerArgumentType.getInteger(c, "value");
        for (ServerPlayer p : players) Factions.set(p, f, value);
        // The true flag also broadcasts the message to other operators; the player count becomes
        // the command's result.
        c.getSource().sendSuccess(() -> Component.literal(
                "murim: faction updated for " + players.size() + " player(s)"), true);
        return players.size();
    }

    private static int deed(CommandContext<CommandSourceStack> c, Identifier faction) throws CommandSyntaxException {
        // A null faction means the deed is recorded without one, so only a faction that was
        // actually given is validated.
        if (faction != null && known(c, faction) == null) return 0;
        var players = EntityArgument.getPlayers(c, "targets");
        String deed = StringArgumentType.getString(c, "deed");
        for (ServerPlayer p : players) Factions.deed(p, deed, faction);
        c.getSource().sendSuccess(() -> Component.literal(
                "murim: deed " + deed + " for " + players.size() + " player(s)"), true);
        return players.size();
    }

    /** The id, or null after reporting it when no faction has that id. */
    private static Identifier known(CommandContext<CommandSourceStack> c, Identifier f) {
        // Only ids present in the registry count, so a typo never reaches Factions.set or
        // Factions.deed.
        if (c.getSource().registryAccess().lookupOrThrow(MurimRegistries.FACTION).containsKey(f)) return f;
        c.getSource().sendFailure(Component.literal("murim: unknown faction " + f));
        return null;
    }
}
