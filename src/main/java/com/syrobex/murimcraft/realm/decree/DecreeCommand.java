/*
 * Registers the decree subcommands under the murim root (status, list, issue and lift) and turns
 * each into calls on the realm ledger and RealmDecrees. Player paths resolve the speaker's realm
 * through RealmGovernance, test the top seat, and pay merit through CultMerit. Forms that name a
 * faction act as the steward or lift on an admin's word. Every outcome comes back as a
 * RealmDecrees.Result, which message turns into chat text; statusLine and fromTable give the same
 * text to callers outside the command tree.
 */
package com.syrobex.murimcraft.realm.decree;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmCommand;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.ai.RealmAi;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DecreeCommand {
    private DecreeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Bare "decree" behaves like "status" for the speaker's own realm. Only the faction-naming
        // forms of issue and lift carry MurimPerms.ADMIN; status and list accept any faction name.
        d.register(MurimPerms.root(d).then(Commands.literal("realm").then(Commands.literal("decree")
                .executes(c -> status(c, ""))
                .then(Commands.literal("status").executes(c -> status(c, ""))
                        .then(Commands.argument("faction", StringArgumentType.word()).suggests(RealmCommand.FACTIONS)
                                .executes(c -> status(c, StringArgumentType.getString(c, "faction")))))
                .then(Commands.literal("list").executes(c -> list(c, ""))
                        .then(Commands.argument("faction", StringArgumentType.word()).suggests(RealmCommand.FACTIONS)
                                .executes(c -> list(c, StringArgumentType.getString(c, "faction")))))
                .then(Commands.literal("issue")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(IDS)
                                .executes(c -> issue(c, StringArgumentType.getString(c, "id"), ""))
                                // Naming a faction issues the decree as the steward; admins only.
                                .then(Commands.argument("faction", StringArgumentType.word()).suggests(RealmCommand.FACTIONS)
                                        .requires(MurimPerms.ADMIN)
                                        .executes(c -> issue(c, StringArgumentType.getString(c, "id"),
                                                StringArgumentType.getString(c, "faction"))))))
                .then(Commands.literal("lift").executes(c -> lift(c, ""))
                        .then(Commands.argument("faction", StringArgumentType.word()).suggests(RealmCommand.FACTIONS)
                                .requires(MurimPerms.ADMIN)
                                .executes(c -> lift(c, StringArgumentType.getString(c, "faction"))))))));
    }

    /**
     * Suggests ids from the catalogue of the speaker's own realm (factionOf with an empty name),
     * or the cult's when there is none. An admin issuing for another faction is therefore offered
     * the speaker's ids, not that faction's.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS = (c, b) -> SharedSuggestionProvider.suggest(
            DecreeRules.of(factionOf(c.getSource(), "")).decrees().stream()
                    .map(DecreeRules.Decree::id), b);

    /** The argument may name a realm ("cult", "alliance", a faction id) or be empty for the speaker's own;
     * without a player, or a player without a realm, it falls back to the cult. */
    static String factionOf(CommandSourceStack source, String name) {
        // isBlank treats whitespace-only the same as empty.
        if (!name.isBlank()) {
            return switch (name) {
                case "cult" -> RealmFactions.CULT_ID;
                case "alliance" -> RealmFactions.ALLIANCE_ID;
                // Any other name passes through unchanged. Of the callers here, only status checks
                // the result against RealmFactions.
                default -> name;
            };
        }
        ServerPlayer p = source.getPlayer();
        // For example, the console gets the cult, and a player with no realm also gets the cult.
        return p == null ? RealmFactions.CULT_ID : RealmGovernance.realmOf(p).orElse(RealmFactions.CULT_ID);
    }

    /** Only the realm's top seat issues decrees. */
    public static boolean mayDecree(ServerPlayer p) {
        return RealmGovernance.holdsRealmRank(p);
    }

    /** A player's decree: their own realm, their own rank, their own merit. */
    public static RealmDecrees.Result byPlayer(ServerPlayer p, String id) {
        Optional<String> realm = RealmGovernance.realmOf(p);
        // The realm is tested before rank, so a player with no realm gets NO_REALM rather than
        // RANK.
        if (realm.isEmpty()) return RealmDecrees.Result.NO_REALM;
        if (!mayDecree(p)) return RealmDecrees.Result.RANK;
        RealmLedger ledger = Realm.found(p.level().getServer());
        // Adapts the player's merit to RealmDecrees.Merit, so decree logic reads and spends it
        // through CultMerit without handling the player itself.
        RealmDecrees.Merit merit = new RealmDecrees.Merit() {
            @Override public int balance() {
                return CultMerit.merit(p);
            }

            @Override public boolean spend(int amount) {
                return CultMerit.spend(p, amount);
            }
        };
        // The ledger's last recorded day is passed as the issuing day.
        return RealmDecrees.decree(ledger, realm.get(), id,
                new RealmDecrees.Issuer(p.getGameProfile().name(), p.getUUID(), merit), ledger.lastDay());
    }

    /** What the realm table says: the decree in force, the suggested decree issued, or why not. */
    public static Component fromTable(ServerPlayer p) {
        Optional<String> realm = RealmGovernance.realmOf(p);
        if (realm.isEmpty()) return message(RealmDecrees.Result.NO_REALM, "", "");
        RealmLedger ledger = Realm.found(p.level().getServer());
        // A decree already in force is reported before the rank test, so any member of the realm
        // sees the status line.
        if (ledger.decree(realm.get()).isPresent()) return Component.literal(statusLine(ledger, realm.get()));
        if (!mayDecree(p)) return message(RealmDecrees.Result.RANK, realm.get(), "");
        // The advice depends on whether RealmAi reports the realm at war.
        String advice = RealmDecrees.suggestion(ledger, realm.get(),
                RealmAi.hasWar(p.level().getServer(), realm.get()));
        // With no advice, the reply lists the catalogue ids joined by commas; an empty catalogue
        // leaves nothing between the colon and the full stop.
        if (advice.isEmpty())
            return Component.literal("Nothing presses the realm. Decree with /murim realm decree issue <id>: "
                    + String.join(", ", DecreeRules.of(realm.get()).decrees().stream().map(DecreeRules.Decree::id).toList()) + ".");
        // The suggested decree is issued at once as this player, through the same rank and merit
        // path as a typed command.
        return message(byPlayer(p, advice), realm.get(), advice);
    }

    public static Component message(RealmDecrees.Result r, String faction, String id) {
        // The display name is looked up only when both faction and id are given; otherwise the raw
        // id is used, which may be empty. For example, message(RANK, "", "") uses the name "".
        String name = faction.isEmpty() || id.isEmpty() ? id : RealmDecrees.name(faction, id);
        // A switch expression over the enum must cover every constant, so a new Result value will
        // not compile until a text is added here.
        return Component.literal(switch (r) {
            case OK -> "Decreed: " + name + ".";
            case PENDING ->
                    name + " is before the council; it takes effect when the vote passes (/murim realm council).";
            case COUNCIL_BUSY -> "The council sits on another motion; wait for its vote (/murim realm council).";
            case NO_REALM -> "You belong to no realm.";
            case UNKNOWN -> "No decree named " + id + " (see /murim realm decree list).";
            case BUSY -> "A decree is already in force; one at a time.";
            case NO_TAELS -> "The treasury cannot pay for " + name + ".";
            case NO_MERIT -> "You lack the merit for " + name + ".";
            case RANK -> "Only the realm's top seat may decree.";
            case REJECTED -> "The council refused " + name + ".";
            case NONE -> "No decree is in force.";
        });
    }

    public static String statusLine(RealmLedger ledger, String faction) {
        // Example: with endsAfter 12 on ledger day 9 the line reads "3 days left". When
        // RealmDecrees.inForce yields nothing, the effects read "no effect".
        return ledger.decree(faction).map(a -> Realm.factionName(faction) + ": "
                + RealmDecrees.name(faction, a.id()) + " in force, "
                + a.daysLeft(ledger.lastDay()) + " days left (decreed by " + a.issuer() + "); "
                + RealmDecrees.inForce(ledger, faction).map(d -> RealmDecrees.describe(d.effects())).orElse("no effect") + ".")
                .orElse(Realm.factionName(faction) + ": no decree in force.");
    }

    private static int status(CommandContext<CommandSourceStack> c, String arg) {
        String faction = factionOf(c.getSource(), arg);
        // Only this command rejects a faction it cannot find; list and issue go on with whatever
        // name factionOf returns.
        if (RealmFactions.get(faction).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + arg));
            return 0;
        }
        String line = statusLine(Realm.found(c.getSource().getServer()), faction);
        // Passing false means the reply is not broadcast to other operators.
        c.getSource().sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> c, String arg) {
        String faction = factionOf(c.getSource(), arg);
        DecreeRules rules = DecreeRules.of(faction);
        // The title comes from the faction's decree rules, and the codec defaults it when the
        // section omits it.
        StringBuilder out = new StringBuilder("Decrees of the ").append(rules.title()).append(":");
        for (DecreeRules.Decree d : rules.decrees()) out.append("\n  ").append(RealmDecrees.line(d));
        c.getSource().sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    private static int issue(CommandContext<CommandSourceStack> c, String id, String faction) {
        RealmDecrees.Result r;
        String realm;
        if (!faction.isBlank()) {
            // Issued in the steward's name rather than a player's.
            realm = factionOf(c.getSource(), faction);
            RealmLedger ledger = Realm.found(c.getSource().getServer());
            // The steward issues with Issuer.STEWARD and no player merit, using the ledger's last
            // day as today.
            r = RealmDecrees.decree(ledger, realm, id, RealmDecrees.Issuer.STEWARD, ledger.lastDay());
        } else {
            ServerPlayer p = c.getSource().getPlayer();
            if (p == null) {
                c.getSource().sendFailure(Component.literal("Name the realm: /murim realm decree issue <id> <faction>"));
                return 0;
            }
            // This realm is used only to word the reply; it is empty when the player has no realm,
            // and the reply then shows the raw id.
            realm = RealmGovernance.realmOf(p).orElse("");
            r = byPlayer(p, id);
        }
        Component msg = message(r, realm, id);
        // A success is broadcast to operators, while a failure goes only to the sender. The 1 or 0
        // returned is the command's result count.
        if (r == RealmDecrees.Result.OK) c.getSource().sendSuccess(() -> msg, true);
        else c.getSource().sendFailure(msg);
        return r == RealmDecrees.Result.OK ? 1 : 0;
    }

    private static int lift(CommandContext<CommandSourceStack> c, String faction) {
        ServerPlayer p = c.getSource().getPlayer();
        String target;
        String by;
        if (!faction.isBlank()) {
            // A named realm is lifted on an admin's word, without the rank test.
            target = factionOf(c.getSource(), faction);
            by = p == null ? "The court" : p.getGameProfile().name();
        } else {
            // The checks keep the same order as byPlayer: realm first, then rank.
            if (p == null || RealmGovernance.realmOf(p).isEmpty()) {
                c.getSource().sendFailure(message(RealmDecrees.Result.NO_REALM, "", ""));
                return 0;
            }
            if (!mayDecree(p)) {
                c.getSource().sendFailure(message(RealmDecrees.Result.RANK, "", ""));
                return 0;
            }
            // The realm is read again after the presence check above.
            target = RealmGovernance.realmOf(p).get();
            by = p.getGameProfile().name();
        }
        RealmDecrees.Result r = RealmDecrees.lift(Realm.found(c.getSource().getServer()), target, by);
        if (r != RealmDecrees.Result.OK) {
            // The id is left empty here, so each reply is worded without a decree name; for
            // example, NONE gives "No decree is in force."
            c.getSource().sendFailure(message(r, target, ""));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("The decree is lifted."), true);
        return 1;
    }
}
