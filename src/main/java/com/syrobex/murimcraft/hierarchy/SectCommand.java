/*
 * Backs the /murim sect command tree, which reads the player's standing and the shared SeatRoll
 * and renders both ladders as chat text. Player branches pass their work to SectSeats,
 * AllianceRanks, Arena, SectLeaving and CultExchange, and turn each result into either a success
 * message or a thrown CommandSyntaxException. Before any ladder is built, settle is called so the
 * ranks shown match the current roll. The admin branches edit the roll directly and then re-settle
 * the players involved, so that ranks follow the change.
 */
package com.syrobex.murimcraft.hierarchy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.tang.TangClan;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /murim sect} commands: the sect and alliance ladders, seat challenges, leaving,
 * donating, and the admin seat tools.
 *
 * <p>{@code leave} on its own only states the warning; {@code leave confirm} performs it.
 */
public final class SectCommand {

    private SectCommand() {}

    /**
     * Each branch's integer result shows whether it acted: 1 on success and 0 for a refusal that
     * does not throw. For example, donate returns 1 only when the tribute is above zero.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d)
            .then(Commands.literal("sect")
                .executes(SectCommand::ladder)

                // /murim sect challenge
                .then(Commands.literal("challenge")
                    .executes(SectCommand::challenge))

                // /murim sect leave [confirm]
                .then(Commands.literal("leave")
                    .executes(c -> {
                        // The bare leave branch only warns. The warning text depends on whether
                        // the player is a TangClan member.
                        ServerPlayer leaving = c.getSource().getPlayerOrException();
                        // Only the warning; the leave itself needs confirm.
                        String warn = TangClan.member(leaving) ? "murimcraft.tang.leave.warn" : "murimcraft.sect.leave.warn";
                        c.getSource().sendSuccess(() -> Component.translatable(warn), false);
                        // Returning 0 marks the command as done with no effect, since only leave
                        // confirm calls SectLeaving.
                        return 0;
                    })
                    .then(Commands.literal("confirm")
                        .executes(c -> SectLeaving.leave(c.getSource().getPlayerOrException()) == SectLeaving.Result.LEFT ? 1 : 0)))

                // /murim sect donate
                .then(Commands.literal("donate")
                    .executes(c -> CultExchange.tribute(c.getSource().getPlayerOrException(), true) > 0 ? 1 : 0))

                // /murim sect alliance [challenge]
                .then(Commands.literal("alliance")
                    .executes(SectCommand::alliance)
                    .then(Commands.literal("challenge").executes(SectCommand::allianceChallenge)))

                // /murim sect alliance merit <player> <merit>
                .then(Commands.literal("alliance")
                    .then(MurimPerms.admin("merit")
                        .then(MurimPerms.arg("player", EntityArgument.player())
                            .then(MurimPerms.arg("merit", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(SectCommand::allianceSet)))))

                // /murim sect vacate <player>
                .then(MurimPerms.admin("vacate")
                    .then(MurimPerms.arg("player", EntityArgument.player())
                        .executes(SectCommand::vacate)))

                // /murim sect clear <sect>
                .then(MurimPerms.admin("clear")
                    .then(MurimPerms.arg("sect", IdentifierArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                            c.getSource().registryAccess().lookupOrThrow(MurimRegistries.HIERARCHY)
                                .stream().map(Hierarchy::sect).distinct().toList(), b))
                        .executes(SectCommand::clear)))));
    }

    /** The whole sect ladder, with the player's own standing first. */
    private static int ladder(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Hierarchy h = CultMerit.hierarchy(p).orElseThrow(() ->
            error(Component.translatable("murimcraft.sect.refuse.not_member")));
        // Settling before the roll is read keeps the highlighted rank and the seat counts in step.
        // Its return value is the rank index compared against k below.
        int rank = SectSeats.settle(p);
        SeatRoll roll = SeatRoll.get(c.getSource().getServer());

        MutableComponent out = Component.translatable("murimcraft.sect.ladder.you",
            SectRanks.rankName(h, rank).copy().withStyle(SectSeats.color(h)),
            CultMerit.earned(p), CultMerit.merit(p),
            SectSeats.realmName(c.getSource().getServer(), MurimAttachments.get(p).realm()));

        // Walks every rank index in order. The player's own rank gets the sect colour and the rest
        // are grey, so on a three-rank ladder with rank 1 only the middle line is coloured.
        for (int k = 0; k < h.ranks().size(); k++) {
            Hierarchy.Rank r = h.rank(k);
            MutableComponent line = Component.literal("\n").append(SectRanks.rankName(h, k).copy()
                .withStyle(k == rank ? SectSeats.color(h) : ChatFormatting.GRAY));
            line.append(Component.translatable("murimcraft.sect.ladder.needs", r.merit(),
                SectSeats.realmName(c.getSource().getServer(), r.realm())).withStyle(ChatFormatting.DARK_GRAY));
            // Unseated ranks have no seat line. For these ranks SeatRoll.free and npcHeld would
            // also return 0.
            if (r.seated()) {
                line.append(seats(h, r, roll));
            }
            out.append(line);
        }
        c.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    /**
     * The seat line: an NPC-seat note while NPCs hold seats of the rank, otherwise the number of
     * holders out of the rank's seats.
     */
    static Component seats(Hierarchy h, Hierarchy.Rank r, SeatRoll roll) {
        // npcHeld is the rank's seat count minus its holders, never below zero. So a three-seat
        // NPC rank with one player holder shows the NPC note, and with three holders it shows 3 of
        // 3.
        int players = roll.holders(h.sect(), r.id()).size();
        if (r.npcSeat() && roll.npcHeld(h.sect(), r) > 0) {
            return Component.translatable("murimcraft.sect.ladder.npc_seat").withStyle(ChatFormatting.DARK_GRAY);
        }
        return Component.translatable("murimcraft.sect.ladder.seats", players, r.seats())
            .withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * A failed challenge either throws, so its refusal text reaches the player, or returns 0 after
     * a loss.
     */
    private static int challenge(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // A hierarchy with titles is challenged through the arena instead of the seat roll.
        if (CultMerit.hierarchy(p).filter(h -> !h.titles().isEmpty()).isPresent()) {
            // Arena.challenge gets a null second argument here. Its boolean result maps straight
            // to 1 or 0.
            return Arena.challenge(p, null) ? 1 : 0;
        }
        SectSeats.Challenge result = SectSeats.challenge(p);
        // The hierarchy is looked up after the challenge has run, and only to colour the claim
        // message. GOLD is used when none is present.
        Optional<Hierarchy> h = CultMerit.hierarchy(p);
        // Refusals throw, so the player sees their text.
        switch (result) {
            case NOT_MEMBER -> throw error(Component.translatable("murimcraft.sect.refuse.not_member"));
            case NOTHING -> throw error(Component.translatable("murimcraft.sect.seat.nothing"));
            case COOLDOWN -> throw error(Component.translatable("murimcraft.sect.seat.cooldown"));
            case CLAIMED -> c.getSource().sendSuccess(() -> Component.translatable("murimcraft.sect.seat.claimed")
                .withStyle(h.map(SectSeats::color).orElse(ChatFormatting.GOLD)), false);
            default -> {}
        }
        // A loss returns 0 without an error.
        return result == SectSeats.Challenge.LOST ? 0 : 1;
    }

    /**
     * Same layout as the sect ladder but built from AllianceRanks: AQUA highlighting, alliance
     * merit only, and no spendable-merit column.
     */
    private static int alliance(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Hierarchy h = AllianceRanks.hierarchy(p).orElseThrow(() ->
            error(Component.translatable("murimcraft.alliance.refuse.not_member")));
        // settle runs only for its side effect. The highlighted rank comes from
        // AllianceRanks.rank, not from its return value.
        SectSeats.settle(p);
        int rank = AllianceRanks.rank(p);
        SeatRoll roll = SeatRoll.get(c.getSource().getServer());

        MutableComponent out = Component.translatable("murimcraft.alliance.ladder.you",
            SectRanks.rankName(h, rank).copy().withStyle(ChatFormatting.AQUA),
            AllianceRanks.earned(p), SectSeats.realmName(c.getSource().getServer(), MurimAttachments.get(p).realm()));

        for (int k = 0; k < h.ranks().size(); k++) {
            Hierarchy.Rank r = h.rank(k);
            MutableComponent line = Component.literal("\n").append(SectRanks.rankName(h, k).copy()
                .withStyle(k == rank ? ChatFormatting.AQUA : ChatFormatting.GRAY));
            line.append(Component.translatable("murimcraft.sect.ladder.needs",
                r.merit(), SectSeats.realmName(c.getSource().getServer(), r.realm())).withStyle(ChatFormatting.DARK_GRAY));
            // Unlike the sect ladder, the alliance NPC note is checked before seated, with its own
            // translation key. A rank that is not seated can still show it, and otherwise seated
            // ranks fall through to the shared seats line.
            if (r.npcSeat() && roll.npcHeld(h.sect(), r) > 0)
                line.append(Component.translatable("murimcraft.alliance.ladder.npc_seat").withStyle(ChatFormatting.DARK_GRAY));
            else if (r.seated())
                line.append(seats(h, r, roll));
            out.append(line);
        }
        c.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    /**
     * Follows the sect challenge pattern, but the cooldown refusal reuses the sect key, because
     * the roll keeps one cooldown per player for all sects.
     */
    private static int allianceChallenge(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        AllianceRanks.Challenge result = AllianceRanks.challenge(p);
        switch (result) {
            case NOT_MEMBER -> throw error(Component.translatable("murimcraft.alliance.refuse.not_member"));
            case NOTHING -> throw error(Component.translatable("murimcraft.alliance.seat.nothing"));
            case COOLDOWN -> throw error(Component.translatable("murimcraft.sect.seat.cooldown"));
            case CLAIMED -> c.getSource().sendSuccess(() -> Component.translatable("murimcraft.alliance.seat.claimed")
                .withStyle(ChatFormatting.AQUA), false);
            default -> {}
        }
        return result == AllianceRanks.Challenge.LOST ? 0 : 1;
    }

    /**
     * The merit argument is limited to 0 through 1,000,000 by its integer type, so
     * AllianceRanks.set never receives a negative value from here. The true flag also reports the
     * change to other operators.
     */
    private static int allianceSet(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        int merit = IntegerArgumentType.getInteger(c, "merit");
        AllianceRanks.set(p, merit);
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.alliance.admin.set",
            p.getName(), merit), true);
        return 1;
    }

    /**
     * Frees a player's seat in every sect. sectsHeldBy returns a new list, so releasing inside the
     * loop does not alter the collection being walked.
     */
    private static int vacate(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        SeatRoll roll = SeatRoll.get(c.getSource().getServer());
        // Counts sects, not ranks. Because release clears every rank of a sect in one call, a
        // player seated in two sects gives 2.
        int freed = 0;
        // Counts every sect the player was released from.
        for (Identifier sect : roll.sectsHeldBy(p.getUUID()))
            if (roll.release(sect, p.getUUID())) freed++;
        // Re-settles the player so their rank follows the emptied roll.
        SectSeats.settle(p);
        // freed is changed inside the loop, so the message lambda captures this fixed copy
        // instead.
        int n = freed;
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.sect.admin.vacated", p.getName(), n), true);
        // Returns the number of sects freed, so vacating a player who held nothing reports 0.
        return freed;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        Identifier sect = IdentifierArgument.getId(c, "sect");
        // Removes the sect's holders and its seeded markers. Once the markers are gone, a later
        // SeatRoll.seed call for that sect fills its ranks afresh.
        SeatRoll.get(c.getSource().getServer()).clear(sect);

        // Re-settle every online player against the cleared roll.
        for (ServerPlayer p : c.getSource().getServer().getPlayerList().getPlayers())
            SectSeats.settle(p);
        // Only players online at the time are re-settled. Offline holders are not touched here.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.sect.admin.cleared", sect.toString()), true);
        return 1;
    }

    /**
     * Builds the exception but does not throw it, so callers can hand it to orElseThrow or throw
     * it themselves. Either way Brigadier shows the message to the command source.
     */
    private static CommandSyntaxException error(Component message) {
        return new SimpleCommandExceptionType(message).create();
    }
}
