/*
 * Registers the `/murim realm spy` command tree and turns RealmSpies results into chat text. Each
 * command handler first goes through commander, which rejects non-players, players with no realm
 * and players who fail mayCommand. The handler then resolves the player's faction, calls
 * RealmSpies with the ledger from Realm.found, and hands the result to answer, which shows either
 * the handler's success text or message's wording for the failure. The war table uses fromTable
 * and sendOrRecruit instead: they return a Reply rather than writing to a command source, and they
 * hire a spy on their own when none is free.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.war.WarTableAccess;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * `/murim realm spy`: recruit, send, recall and dismiss a realm's spies and
 * read their reports.
 */
public final class SpyCommand {

    private SpyCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // A bare "spy" and "spy status" both run status. "send" takes a one-word mission and then
        // a greedy holding name, so the name may contain spaces but must come last. "recall" and
        // "dismiss" take a greedy id. The MISSIONS suggestions are only hints and do not restrict
        // what may be typed.
        d.register(MurimPerms.root(d).then(Commands.literal("realm")
                .then(Commands.literal("spy")
                        .executes(SpyCommand::status)
                        .then(Commands.literal("status").executes(SpyCommand::status))
                        .then(Commands.literal("intel").executes(SpyCommand::intel))
                        .then(Commands.literal("recruit").executes(SpyCommand::recruit))
                        .then(Commands.literal("send")
                                .then(Commands.argument("mission", StringArgumentType.word())
                                        .suggests(MISSIONS)
                                        .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                .executes(c -> send(c,
                                                        StringArgumentType.getString(c, "mission"),
                                                        StringArgumentType.getString(c, "holding"))))))
                        .then(Commands.literal("recall")
                                .then(Commands.argument("id", StringArgumentType.greedyString())
                                        .executes(c -> recall(c, StringArgumentType.getString(c, "id")))))
                        .then(Commands.literal("dismiss")
                                .then(Commands.argument("id", StringArgumentType.greedyString())
                                        .executes(c -> dismiss(c, StringArgumentType.getString(c, "id"))))))));
    }

    /** Suggested mission names. */
    private static final SuggestionProvider<CommandSourceStack> MISSIONS =
            (c, b) -> SharedSuggestionProvider.suggest(List.of("scout", "purse", "sabotage"), b);

    /** Whether the player may command the realm's spies: realm rank, admin,
     * or ruler of one of the realm's holdings. */
    public static boolean mayCommand(ServerPlayer player) {
        // The realm check comes first, so an admin with no realm is refused too.
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) {
            return false;
        }
        // Realm rank or admin rights are enough on their own, without any holding.
        if (RealmGovernance.holdsRealmRank(player) || WarTableAccess.admin(player)) {
            return true;
        }
        MinecraftServer server = player.level().getServer();
        // Scans every holding and returns true on the first one that belongs to the player's realm
        // and whose ruler is the player's UUID.
        for (Holding h : RealmLedger.get(server).holdings()) {
            if (h.faction().equals(realm.get()) && player.getUUID().equals(h.ruler)) {
                return true;
            }
        }
        return false;
    }

    /** One voice for the command and the table. */
    public static Component message(RealmSpies.Result r, String faction, String mission, String target) {
        // An empty faction falls back to SpyRules.DEFAULT, so callers with no realm to name can
        // still get text. The costs and limits quoted for NO_TAELS and FULL come from these rules.
        SpyRules rules = faction.isEmpty() ? SpyRules.DEFAULT : SpyRules.of(faction);
        // This switch expression has no default branch, so every new RealmSpies.Result constant
        // needs a case here or the code will not compile.
        return Component.literal(switch (r) {
            case OK -> "Done.";
            case NO_REALM -> "You belong to no realm.";
            case RANK -> "Only the realm's top seat or a holding's ruler commands spies.";
            case NO_TAELS -> "The treasury cannot pay a spy (" + rules.recruitTaels() + " taels).";
            case FULL -> "The realm keeps " + rules.maxSpies() + " spies already.";
            case NO_SPY -> "No spy is free; recruit one (/murim realm spy recruit) or recall one.";
            case UNKNOWN_MISSION -> "No mission " + mission + "; scout, purse or sabotage.";
            // An empty target reads "No holding there.", which fits a table click on a cell with
            // no holding; otherwise the name is quoted.
            case NO_TARGET -> "No holding " + (target.isEmpty() ? "there" : "named " + target) + ".";
            case OWN_HOLDING -> "That holding is your own realm's.";
            case BUSY -> "A spy already runs " + mission + " at " + target + ".";
            case NONE -> "That spy is at home.";
        });
    }

    /** Whether a spy order went through, and the text to show. */
    public record Reply(boolean ok, Component text) {}

    /** Sends a spy from the war table to the holding at cell (cx, cz). */
    public static Reply fromTable(ServerPlayer player, String mission, int cx, int cz) {
        MinecraftServer server = player.level().getServer();
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) {
            // There is no faction yet, so the message uses the default rules.
            return new Reply(false, message(RealmSpies.Result.NO_REALM, "", mission, ""));
        }
        // Refuse with the rank message before trying to send.
        if (!mayCommand(player)) {
            // A realm exists at this point, so a false from mayCommand can only mean a missing
            // rank.
            return new Reply(false, message(RealmSpies.Result.RANK, realm.get(), mission, ""));
        }
        RealmLedger ledger = Realm.found(server);
        // A cell with no holding gives null, which sendOrRecruit passes on to RealmSpies.send with
        // an empty name for the message.
        Holding h = RealmGovernance.atCell(ledger, cx, cz).orElse(null);
        // A blank mission from the table defaults to scout.
        return sendOrRecruit(server, ledger, realm.get(), mission.isBlank() ? "scout" : mission, h);
    }

    /** Sends the named mission, recruiting a spy first when none is free. */
    public static Reply sendOrRecruit(MinecraftServer server, RealmLedger ledger, String faction,
                                      String mission, Holding h) {
        RealmSpies spies = RealmSpies.get(server);
        String name = h == null ? "" : h.name;
        // First tries a spy the realm already has, stamped with the ledger's last day.
        RealmSpies.Result r = spies.send(ledger, faction, mission, h, ledger.lastDay());
        boolean recruited = false;
        // Only NO_SPY triggers one hire and one retry of the send; every other first result goes
        // straight to the check below.
        if (r == RealmSpies.Result.NO_SPY) {
            RealmSpies.Result hire = spies.recruit(ledger, faction);
            // If hiring fails, for example on NO_TAELS, that reason is reported; FULL is reworded
            // as NO_SPY, because a full roster with none free means no spy can go.
            if (hire != RealmSpies.Result.OK) {
                // A full roster reads as no free spy.
                return new Reply(false,
                        message(hire == RealmSpies.Result.FULL ? RealmSpies.Result.NO_SPY : hire,
                                faction, mission, name));
            }
            recruited = true;
            r = spies.send(ledger, faction, mission, h, ledger.lastDay());
        }
        if (r != RealmSpies.Result.OK) {
            return new Reply(false, message(r, faction, mission, name));
        }
        // Expects send to have returned OK only for a mission listed in this faction's rules;
        // otherwise orElseThrow throws NoSuchElementException.
        SpyRules.Mission m = SpyRules.of(faction).mission(mission).orElseThrow();
        // For example, a fresh hire on a one-day mission reads "Recruited a spy (N taels) and sent
        // a spy to scout at X; it reports in 1 day."
        return new Reply(true, Component.literal((recruited
                ? "Recruited a spy (" + SpyRules.of(faction).recruitTaels() + " taels) and sent" : "Sent")
                + " a spy to " + mission + " at " + name + "; it reports in "
                + m.days() + (m.days() == 1 ? " day." : " days.")));
    }

    /**
     * Returns null after it has already sent the failure text, so each caller just returns 0. The
     * RANK text is built with the default rules because the faction does not matter to it.
     */
    private static ServerPlayer commander(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) {
            c.getSource().sendFailure(Component.literal("Only a player commands spies."));
            return null;
        }
        if (RealmGovernance.realmOf(player).isEmpty()) {
            c.getSource().sendFailure(message(RealmSpies.Result.NO_REALM, "", "", ""));
            return null;
        }
        if (!mayCommand(player)) {
            c.getSource().sendFailure(message(RealmSpies.Result.RANK, "", "", ""));
            return null;
        }
        return player;
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = commander(c);
        if (player == null) {
            return 0;
        }
        // commander has already confirmed a realm, so this orElseThrow does not throw.
        String faction = RealmGovernance.realmOf(player).orElseThrow();
        MinecraftServer server = c.getSource().getServer();
        RealmLedger ledger = Realm.found(server);
        SpyRules rules = SpyRules.of(faction);
        // Header with the spy count against the faction's cap and its recruit and daily wage
        // costs.
        StringBuilder out = new StringBuilder("Spies of the " + Realm.factionName(faction)
                + " (" + RealmSpies.get(server).spies(faction).size() + " of " + rules.maxSpies()
                + "; recruit " + rules.recruitTaels() + " taels, wage " + rules.wageTaels() + " a day):");
        for (RealmSpies.Spy s : RealmSpies.get(server).spies(faction)) {
            // An idle spy shows "at home". A busy spy shows its target's holding name, or the raw
            // key if no holding matches, and its day against the mission length, which is 0 if the
            // rules no longer list that mission.
            String where = s.idle() ? "at home"
                    : s.mission() + " at " + ledger.holdingByKey(s.target())
                    .map(h -> h.name).orElse(s.target())
                    + ", day " + s.daysDone() + " of " + rules.mission(s.mission())
                    .map(SpyRules.Mission::days).orElse(0);
            out.append("\n  ").append(s.id()).append(": cover ").append(s.cover())
                    .append(", ").append(where)
                    .append(s.exposed() ? " (noticed)" : "");
        }
        out.append("\nMissions:");
        // One entry per mission in the faction's rules, shown as its length in days and the cover
        // it drains each day.
        rules.missions().forEach((id, m) -> out.append(' ').append(id)
                .append(" (").append(m.days()).append("d, cover -").append(m.drain()).append("/day)"));
        // false keeps the reply from being echoed to server operators.
        c.getSource().sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    /** Lists the fresh spy reports, one block per report. */
    private static int intel(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = commander(c);
        if (player == null) {
            return 0;
        }
        String faction = RealmGovernance.realmOf(player).orElseThrow();
        MinecraftServer server = c.getSource().getServer();
        // RealmSpies picks which reports count as fresh, using the ledger's last day.
        List<RealmSpies.Intel> reports = RealmSpies.get(server)
                .intel(faction, Realm.found(server).lastDay());
        if (reports.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal("No fresh spy reports."), false);
            return 1;
        }
        StringBuilder out = new StringBuilder("Spy reports:");
        for (RealmSpies.Intel r : reports) {
            out.append("\n").append(r.name()).append(" (").append(r.mission())
                    .append(", day ").append(r.day()).append("):");
            for (String line : r.lines()) {
                out.append("\n  ").append(line);
            }
        }
        c.getSource().sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    private static int recruit(CommandContext<CommandSourceStack> c) {
        ServerPlayer player = commander(c);
        if (player == null) {
            return 0;
        }
        String faction = RealmGovernance.realmOf(player).orElseThrow();
        RealmSpies.Result r = RealmSpies.get(c.getSource().getServer())
                .recruit(Realm.found(c.getSource().getServer()), faction);
        // Failures need no mission or target text, so both are passed empty.
        return answer(c, r, faction, "", "",
                "Recruited a spy for " + SpyRules.of(faction).recruitTaels() + " taels.");
    }

    private static int send(CommandContext<CommandSourceStack> c, String mission, String target) {
        ServerPlayer player = commander(c);
        if (player == null) {
            return 0;
        }
        String faction = RealmGovernance.realmOf(player).orElseThrow();
        MinecraftServer server = c.getSource().getServer();
        RealmLedger ledger = Realm.found(server);
        // Resolves the typed name for this player. When nothing matches, the raw typed text is
        // used in both the failure and the success wording.
        Holding h = RealmGovernance.find(ledger, player, target).orElse(null);
        RealmSpies.Result r = RealmSpies.get(server).send(ledger, faction, mission, h, ledger.lastDay());
        return answer(c, r, faction, mission, h == null ? target : h.name,
                "Sent a spy to " + mission + " at " + (h == null ? target : h.name) + ".");
    }

    private static int recall(CommandContext<CommandSourceStack> c, String id) {
        ServerPlayer player = commander(c);
        if (player == null) {
            return 0;
        }
        String faction = RealmGovernance.realmOf(player).orElseThrow();
        // The success text echoes the id exactly as typed.
        return answer(c, RealmSpies.get(c.getSource().getServer()).recall(faction, id), faction, "", "",
                "Recalled " + id + ".");
    }

    private static int dismiss(CommandContext<CommandSourceStack> c, String id) {
        ServerPlayer player = commander(c);
        if (player == null) {
            return 0;
        }
        String faction = RealmGovernance.realmOf(player).orElseThrow();
        // Unlike recall, dismiss also needs the server.
        return answer(c, RealmSpies.get(c.getSource().getServer())
                .dismiss(c.getSource().getServer(), faction, id), faction, "", "", "Dismissed " + id + ".");
    }

    private static int answer(CommandContext<CommandSourceStack> c, RealmSpies.Result r,
                              String faction, String mission, String target, String ok) {
        // Returns 1 on OK and 0 otherwise, which becomes the command's result value.
        if (r == RealmSpies.Result.OK) {
            c.getSource().sendSuccess(() -> Component.literal(ok), false);
            return 1;
        }
        c.getSource().sendFailure(message(r, faction, mission, target));
        return 0;
    }
}
