/*
 * Registers two command trees, realm council (status, vote, propose) and sect alliance (vote,
 * propose), built from the same vote and propose nodes. Handlers resolve typed names to realm ids
 * through realmNamed, hand the work to RealmCouncil and turn its Result into a chat line. A
 * handler returns 1 only when a vote is counted or a motion opens, passes or fails. The public
 * propose and mayPropose run the same checks without a command context, so other callers get the
 * same gatekeeping.
 */
package com.syrobex.murimcraft.realm.council;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmCommand;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.war.CasusBelli;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarSize;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Council commands: the council's status, votes on the open motion, and war motions.
 */
public final class CouncilCommand {
    private CouncilCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // A bare "council" and "council status" both pass an empty name, so status falls back to
        // the caller's own realm.
        d.register(MurimPerms.root(d).then(Commands.literal("realm")
                .then(Commands.literal("council")
                        .executes(c -> status(c, ""))
                        .then(Commands.literal("status")
                                .executes(c -> status(c, ""))
                                .then(Commands.argument("faction", StringArgumentType.word())
                                        .suggests(RealmCommand.FACTIONS)
                                        .executes(c -> status(c, StringArgumentType.getString(c, "faction")))))
                        .then(vote())
                        .then(propose()))));
        // The alliance tree reuses the same vote and propose nodes, so its handlers act on the
        // player's own realm, exactly as the council tree does.
        d.register(MurimPerms.root(d).then(Commands.literal("sect")
                .then(Commands.literal("alliance").then(vote())
                        .then(propose()))));
    }

    /** Shared by the realm council and sect alliance trees. */
    private static LiteralArgumentBuilder<CommandSourceStack> vote() {
        return Commands.literal("vote")
                .then(Commands.literal("yes").executes(c -> vote(c, true)))
                .then(Commands.literal("no").executes(c -> vote(c, false)));
    }

    /**
     * These are suggestions only: realmNamed also accepts full ids and sect names, which resolve
     * to the realm the sect sides with.
     */
    private static final SuggestionProvider<CommandSourceStack> ENEMIES = (c, b) ->
            SharedSuggestionProvider.suggest(new String[]{"cult", "alliance"}, b);
    private static final SuggestionProvider<CommandSourceStack> SIZES = (c, b) ->
            SharedSuggestionProvider.suggest(
                    Arrays.stream(WarSize.values()).map(s -> s.name().toLowerCase(Locale.ROOT)), b);
    private static final SuggestionProvider<CommandSourceStack> CASUS = (c, b) ->
            SharedSuggestionProvider.suggest(
                    Arrays.stream(CasusBelli.values()).map(s -> s.name().toLowerCase(Locale.ROOT)), b);

    private static LiteralArgumentBuilder<CommandSourceStack> propose() {
        // When omitted, size and casus fall back to "small" and "claim_site". propose then
        // upper-cases them into enum names, so any WarSize or CasusBelli name typed in any case
        // works.
        return Commands.literal("propose")
                .then(Commands.argument("enemy", StringArgumentType.word()).suggests(ENEMIES)
                        .executes(c -> propose(c, "small", "claim_site"))
                        .then(Commands.argument("size", StringArgumentType.word()).suggests(SIZES)
                                .executes(c -> propose(c, StringArgumentType.getString(c, "size"),
                                        "claim_site"))
                                .then(Commands.argument("casus", StringArgumentType.word()).suggests(CASUS)
                                        .executes(c -> propose(c, StringArgumentType.getString(c, "size"),
                                                StringArgumentType.getString(c, "casus"))))));
    }

    /** Resolves a player-facing name or an id to a realm id. */
    static Optional<String> realmNamed(String name) {
        // Player-facing names map to the two realm ids. Any other name without a colon gets the
        // murimcraft namespace, so "foo" becomes "murimcraft:foo", while "other:foo" is kept as
        // typed.
        String id = switch (name.toLowerCase(Locale.ROOT)) {
            case "cult" -> RealmFactions.CULT_ID;
            case "alliance" -> RealmFactions.ALLIANCE_ID;
            default -> name.contains(":") ? name : "murimcraft:" + name;
        };
        // An id that is itself a realm wins. Only otherwise is it tried as a sect.
        if (RealmFactions.get(id).isPresent()) return Optional.of(id);
        // A sect resolves to the realm it sides with.
        Identifier sect = Identifier.tryParse(id);
        return WarSides.realmOf(sect).map(Identifier::toString);
    }

    private static int status(CommandContext<CommandSourceStack> c, String name) {
        ServerPlayer player = c.getSource().getPlayer();
        // Precedence: an explicit name, resolved or left raw; then the caller's realm; then the
        // cult realm for the console or for a player who belongs to no realm.
        String faction = !name.isBlank() ? realmNamed(name).orElse(name)
                : player == null ? RealmFactions.CULT_ID
                        : RealmGovernance.realmOf(player).orElse(RealmFactions.CULT_ID);
        // A name that resolved to nothing is passed through raw and is rejected here, and the
        // message shows the name as typed.
        if (RealmFactions.get(faction).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + name));
            return 0;
        }
        String text = String.join("\n", RealmCouncil.status(c.getSource().getServer(), faction));
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static int vote(CommandContext<CommandSourceStack> c, boolean yes) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        RealmCouncil.Result r = RealmCouncil.vote(player, yes);
        // Results not listed, such as BUSY or BAD_ENEMY, are shown by their enum name.
        c.getSource().sendSuccess(() -> Component.literal(switch (r) {
            case OK -> "Your " + (yes ? "yes" : "no") + " is counted.";
            case PASSED -> "Your vote carried the motion.";
            case FAILED -> "The motion fell.";
            case NO_REALM -> "You belong to no realm.";
            case NOT_COUNCIL -> "You do not sit on your realm's council.";
            case NO_MOTION -> "No motion is open.";
            default -> r.name();
        }), false);
        // Only a counted vote succeeds.
        return r == RealmCouncil.Result.OK || r == RealmCouncil.Result.PASSED
                || r == RealmCouncil.Result.FAILED ? 1 : 0;
    }

    /** Council members and holders of the realm rank may move a war. */
    public static boolean mayPropose(ServerPlayer player, String faction) {
        // Either condition is enough. A realm-rank holder needs no council seat.
        return RealmCouncil.seatOf(player, faction).isPresent()
                || RealmGovernance.holdsRealmRank(player);
    }

    private static int propose(CommandContext<CommandSourceStack> c, String size, String casus)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        String enemyName = StringArgumentType.getString(c, "enemy");
        WarSize s;
        CasusBelli cb;
        // Both values are parsed in one try, so a bad size and a bad casus give the same message,
        // which echoes both inputs.
        try {
            s = WarSize.valueOf(size.toUpperCase(Locale.ROOT));
            cb = CasusBelli.valueOf(casus.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            c.getSource().sendFailure(Component.literal("Unknown size or casus: " + size + " " + casus));
            return 0;
        }
        RealmCouncil.Result r = propose(player, enemyName, s, cb);
        // This is used only for display. If the name resolves to no realm, the raw input is shown.
        String enemy = realmNamed(enemyName).map(Realm::factionName).orElse(enemyName);
        String line = switch (r) {
            case PASSED -> "The council approved war on the " + enemy + "; it is declared.";
            case FAILED -> "The council refused war on the " + enemy + ".";
            case NO_REALM -> "You belong to no realm.";
            case NOT_COUNCIL -> "Only a council member or the realm's top seat may move a war.";
            case OPEN -> "War on the " + enemy + " is before the council: /murim realm council vote yes|no.";
            // The motion carried, but the declaration that followed failed. The reason is read
            // back from RealmCouncil after the fact.
            case REFUSED -> "The council approved, but the declaration was refused: "
                    + RealmCouncil.refusal(player.level().getServer());
            case BUSY -> "The council sits on another motion.";
            case BAD_ENEMY -> "No enemy realm named " + enemyName + ".";
            default -> r.name();
        };
        // OPEN counts as success because the motion is now before the council. REFUSED, BUSY and
        // every rejection are sent as failures.
        boolean ok = r == RealmCouncil.Result.OPEN || r == RealmCouncil.Result.PASSED
                || r == RealmCouncil.Result.FAILED;
        if (!ok) c.getSource().sendFailure(Component.literal(line));
        else c.getSource().sendSuccess(() -> Component.literal(line), false);
        return ok ? 1 : 0;
    }

    /** Puts a war motion from the player's realm against the named enemy realm. */
    public static RealmCouncil.Result propose(ServerPlayer player, String enemyName,
            WarSize size, CasusBelli casus) {
        // The checks run in a fixed order: membership, then the right to propose, then the enemy.
        // A player without a realm always gets NO_REALM, even if the enemy name is also bad.
        var realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) return RealmCouncil.Result.NO_REALM;
        if (!mayPropose(player, realm.get())) return RealmCouncil.Result.NOT_COUNCIL;
        var enemy = realmNamed(enemyName);
        // A realm cannot move war on itself. This also catches a sect name that resolves to the
        // mover's own realm.
        if (enemy.isEmpty() || enemy.get().equals(realm.get())) return RealmCouncil.Result.BAD_ENEMY;
        return RealmCouncil.proposeWar(player.level().getServer(),
                realm.get(), enemy.get(), size, casus, "", "", player);
    }
}
