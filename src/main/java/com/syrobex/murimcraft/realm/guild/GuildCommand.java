/*
 * Registers the realm guild subcommands under the mod's root command and turns them into calls on
 * MerchantGuild. The status command resolves a faction from its argument or from the caller's
 * realm, then prints the guild's status text for it. The buy command resolves a destination
 * holding, checks that the caller may order there, places the order with the guild and turns each
 * failure result into a message. Both return 1 on success and 0 on failure, as the command's
 * result.
 */
package com.syrobex.murimcraft.realm.guild;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmCommand;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/** {@code realm guild} under the mod's root command: the guild's status and its order desk. */
public final class GuildCommand {

    private GuildCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier bounds items to 1..960, so buy never sees zero or a larger count; goods
        // suggestions use the caller's own faction, since buy takes no faction argument.
        dispatcher.register(MurimPerms.root(dispatcher)
                .then(Commands.literal("realm")
                        .then(Commands.literal("guild")
                                .executes(c -> status(c, ""))
                                .then(Commands.literal("status").executes(c -> status(c, ""))
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests(RealmCommand.FACTIONS)
                                                .executes(c -> status(c, StringArgumentType.getString(c, "faction")))))
                                .then(Commands.literal("buy")
                                        .then(Commands.argument("goods", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        GuildRules.of(factionOf(c, "")).goods().keySet(), b))
                                                .then(Commands.argument("items", IntegerArgumentType.integer(1, 960))
                                                        .executes(c -> buy(c, "")) // ships to the capital
                                                        .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                                .executes(c -> buy(c, StringArgumentType.getString(c, "holding"))))))))));
    }

    /**
     * "cult" and "alliance" map to faction ids, and any other non-blank name passes through
     * unchecked, so callers test it with RealmFactions.get. A blank name falls back to the
     * caller's realm, or to the cult when the source is not a player or belongs to no realm.
     */
    private static String factionOf(CommandContext<CommandSourceStack> c, String name) {
        if (!name.isBlank()) return switch (name) {
            case "cult" -> RealmFactions.CULT_ID;
            case "alliance" -> RealmFactions.ALLIANCE_ID;
            default -> name;
        };
        var player = c.getSource().getPlayer();
        return player == null ? RealmFactions.CULT_ID
                : RealmGovernance.realmOf(player).orElse(RealmFactions.CULT_ID);
    }

    private static int status(CommandContext<CommandSourceStack> c, String name) {
        String faction = factionOf(c, name);
        // For example, "status foo" resolves to faction "foo", finds no realm and returns 0.
        if (RealmFactions.get(faction).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + name));
            return 0;
        }
        // Called before the guild is read; its returned ledger is not used here.
        Realm.found(c.getSource().getServer());
        String text = MerchantGuild.get(c.getSource().getServer())
                .status(c.getSource().getServer(), faction);
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /** Admins may always order; otherwise the player must belong to the holding's realm and either
     *  rule the holding or hold the rank its tier requires. */
    private static boolean mayOrder(CommandSourceStack source, Holding on) {
        if (MurimPerms.ADMIN.test(source)) return true;
        var player = source.getPlayer();
        if (player == null || on == null) return false;
        // A player with no realm yields false through orElse and is refused.
        if (!RealmGovernance.realmOf(player)
                .map(f -> f.equals(on.faction())).orElse(false)) return false;
        // Ruling the holding is enough on its own; otherwise the rank needed comes from the
        // holding's tier under its own faction's rules.
        return on.ruler().map(player.getUUID()::equals).orElse(false)
                || RealmGovernance.atLeast(player, on.faction(),
                        RealmFactions.rules(on.faction()).governanceRank(on.tier));
    }

    private static int buy(CommandContext<CommandSourceStack> c, String holding) {
        var server = c.getSource().getServer();
        RealmLedger ledger = Realm.found(server);
        // Taken from the caller only; it chooses the capital when no holding is named.
        String faction = factionOf(c, "");
        Holding dest = null;
        if (holding.isBlank()) {
            // A null capital falls through to the failure check below.
            dest = MerchantGuild.capital(ledger, faction);
        } else for (Holding h : ledger.holdings()) {
            if (h.name.equalsIgnoreCase(holding.trim())) dest = h;
        }
        if (dest == null) {
            c.getSource().sendFailure(Component.literal("No holding named " + holding));
            return 0;
        }
        if (!mayOrder(c.getSource(), dest)) {
            c.getSource().sendFailure(Component.literal("You do not govern " + dest.name + "."));
            return 0;
        }
        String goods = StringArgumentType.getString(c, "goods");
        int items = IntegerArgumentType.getInteger(c, "items");
        // The order is charged to the destination's faction, which for a named holding may differ
        // from the caller's; mayOrder lets non-admins through only when the two match.
        var placed = MerchantGuild.get(server).order(server, dest.faction(), goods, items, null, dest);
        if (placed.result() != MerchantGuild.Order.OK) {
            // Each known result gets its own message, and any other non-OK result is named in the
            // default text.
            c.getSource().sendFailure(Component.literal(switch (placed.result()) {
                case UNKNOWN_GOODS -> "The guild does not deal in " + goods + ".";
                case TOO_MANY -> "One caravan carries at most "
                        + GuildRules.of(dest.faction()).cargoMax() + " items.";
                case NO_MARKET -> "No market holding can send a caravan to " + dest.name + ".";
                case NO_TAELS -> "The treasury cannot pay for it.";
                default -> "The guild cannot take that order (" + placed.result() + ").";
            }));
            return 0;
        }
        var s = placed.shipment();
        // dest is assigned more than once, so the lambda below cannot capture it; this effectively
        // final copy stands in for it.
        Holding to = dest;
        c.getSource().sendSuccess(() -> Component.literal("The guild sends caravan " + s.id()
                + " with " + items + " " + goods + " from " + s.fromName() + " to "
                + to.name + "; the road is being planned."), true);
        return 1;
    }
}
