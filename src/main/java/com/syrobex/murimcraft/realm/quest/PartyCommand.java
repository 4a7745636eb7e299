/*
 * Registers the party subcommands under the mod's command root and sends each one to Party, plus
 * an admin command that hands out a cargo item. Brigadier parses the arguments, and each handler
 * reads them back from the context by name, so the names used in register must match the getter
 * calls. Join and leave share one handler, picked by a boolean. Every handler returns 1 for
 * success and 0 otherwise, and that becomes the command's result count.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.mission.SectMissions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The formed-party commands — {@code quest share | join | leave}, all routed
 *  through {@link Party}, plus an admin {@code cargo} command.
 */
final class PartyCommand {
    private PartyCommand() {}

    /**
     * Quest ids must be at least 1, and cargo value must lie in 0 to 100000. Cargo has two
     * executes: without a player argument it targets the sender, and with one it targets the named
     * player.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The owner suggestions list only online players, but any single word is accepted and
        // checked later in member.
        dispatcher.register(MurimPerms.root(dispatcher)
            .then(Commands.literal("quest")
                // Opens one of my quests to a party.
                .then(Commands.literal("share")
                    .then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(PartyCommand::share)))
                // <owner> is a plain name, suggested from the online players;
                // the owner has to be online.
                .then(Commands.literal("join")
                    .then(Commands.argument("owner", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            c.getSource().getOnlinePlayerNames(), b))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> member(c, true)))))
                .then(Commands.literal("leave")
                    .then(Commands.argument("owner", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            c.getSource().getOnlinePlayerNames(), b))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> member(c, false)))))
                // Admin: a cargo item for the sender or a named player.
                .then(MurimPerms.admin("cargo")
                    .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            new String[] {"crate", "letter", "token"}, b))
                        .then(Commands.argument("employer", IdentifierArgument.id())
                            .then(Commands.argument("value", IntegerArgumentType.integer(0, 100_000))
                                .executes(c -> cargo(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                    .executes(c -> cargo(c, EntityArgument.getPlayer(c, "player"))))))))));
    }

    private static int share(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Party.Result r = Party.share(c.getSource().getPlayerOrException(),
            IntegerArgumentType.getInteger(c, "id"));
        // Any Party result other than OK becomes 0. Any message for that case is left to Party.
        return r == Party.Result.OK ? 1 : 0;
    }

    private static int member(CommandContext<CommandSourceStack> c, boolean join) throws CommandSyntaxException {
        // getPlayerOrException throws a syntax error when the source is not a player, such as the
        // console, so Party is never reached.
        ServerPlayer me = c.getSource().getPlayerOrException();
        // getPlayerByName returns null when no online player has that name.
        ServerPlayer owner = c.getSource().getServer().getPlayerList()
            .getPlayerByName(StringArgumentType.getString(c, "owner"));
        // An offline or misspelled owner gets the same no-quest refusal the player would see for a
        // missing quest.
        if (owner == null) {
            me.sendSystemMessage(Component.translatable("murimcraft.party.refused.no_quest"));
            return 0;
        }
        int id = IntegerArgumentType.getInteger(c, "id");
        Party.Result r = join ? Party.join(me, owner, id) : Party.leave(me, owner, id);
        return r == Party.Result.OK ? 1 : 0;
    }

    private static int cargo(CommandContext<CommandSourceStack> c, ServerPlayer to) {
        Identifier employer = IdentifierArgument.getId(c, "employer");
        // The employer must resolve in the recipient's registries. If it does not, the command
        // fails and nothing is given.
        if (Employer.of(to.level().registryAccess(), employer).isEmpty()) {
            c.getSource().sendFailure(Component.translatable("murimcraft.employer.unknown", employer.toString()));
            return 0;
        }
        // Suggestions do not restrict input, so any kind other than letter or token, including a
        // typo, gives a crate.
        Cargo.CargoItem given = switch (StringArgumentType.getString(c, "kind")) {
            case "letter" -> Cargo.SEALED_LETTER.get();
            case "token" -> Cargo.BOUNTY_TOKEN.get();
            default -> Cargo.CARGO_CRATE.get();
        };
        SectMissions.giveBesideHand(to, Cargo.loose(given, employer,
            IntegerArgumentType.getInteger(c, "value"), ""));
        // The true flag also lets the success message be logged to operators. The item's name
        // comes from a fresh one-item stack of the chosen cargo.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.cargo.given",
            given.getName(new ItemStack(given)), to.getDisplayName()), true);
        return 1;
    }
}
