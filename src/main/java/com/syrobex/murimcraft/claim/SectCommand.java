/*
 * Runs the three /sect subcommands, each under the permission root from MurimPerms and each with
 * no arguments. Every handler resolves the executing player, then the player's sect through
 * sectOf, and returns 0 at once if either is missing. Claim and unclaim look up the site at the
 * player's block position through ClaimService, turn its Result into a translated message, and
 * return 1 on success or 0 otherwise. Listing reads the SectClaims ledger directly and changes
 * nothing.
 */
package com.syrobex.murimcraft.claim;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /sect} — listing the player's sect claims, and claiming or unclaiming the site the
 * player is standing on.
 *
 * <p>Everything it decides is server state; the player must belong to a sect.
 */
public final class SectCommand {

    private SectCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(MurimPerms.root(dispatcher).then(Commands.literal("sect")
                .then(Commands.literal("claims").executes(SectCommand::list))
                .then(Commands.literal("claim").executes(SectCommand::claim))
                .then(Commands.literal("unclaim").executes(SectCommand::unclaim))));
    }

    private static int claim(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Identifier> sect = sectOf(c, p);
        if (sect.isEmpty()) return 0;

        // siteAt checks for a claimable mine structure first and then for a herb-valley biome, so
        // a spot inside both yields the mine.
        Optional<ClaimService.Site> site = ClaimService.siteAt(p.level(), p.blockPosition());
        if (site.isEmpty()) {
            c.getSource().sendFailure(ClaimService.msg("refuse.not_site"));
            return 0;
        }
        Component kind = kindName(site.get().kind());

        return switch (ClaimService.claim(c.getSource().getServer(), sect.get(), site.get())) {
            case CLAIMED -> {
                c.getSource().sendSuccess(() -> ClaimService.msg("claimed", kind,
                        ClaimService.sectName(sect.get())).withStyle(ChatFormatting.GOLD), false);
                // Haul is only delivered into a bound chest, so this hint warns that the new
                // claim's owed days will pile up to MAX_OWED with nowhere to go.
                if (SectClaims.get(c.getSource().getServer()).chest(sect.get()).isEmpty()) {
                    c.getSource().sendSuccess(() -> ClaimService.msg("hint.no_chest")
                            .withStyle(ChatFormatting.GRAY), false);
                }
                yield 1;
            }
            case ALREADY_OURS -> {
                c.getSource().sendFailure(ClaimService.msg("refuse.already_ours", kind));
                yield 0;
            }
            case HELD_BY_OTHER -> {
                // This re-reads the ledger for the same key that claim() has just reported as
                // held, so orElseThrow expects that entry to be present.
                Component holder = ClaimService.sectName(SectClaims.get(c.getSource().getServer())
                        .claim(site.get().key()).orElseThrow().sect());
                c.getSource().sendFailure(ClaimService.msg("refuse.held", holder));
                yield 0;
            }
            case LIMIT -> {
                c.getSource().sendFailure(ClaimService.msg("refuse.limit", ClaimRules.MAX_CLAIMS));
                yield 0;
            }
            default -> 0; // unreachable — claim() does not un-claim
        };
    }

    private static int unclaim(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Identifier> sect = sectOf(c, p);
        if (sect.isEmpty()) return 0;

        Optional<ClaimService.Site> site = ClaimService.siteAt(p.level(), p.blockPosition());
        // A missing site, a site nobody holds and a site held by another sect all produce the same
        // not_ours refusal.
        if (site.isEmpty() || ClaimService.unclaim(c.getSource().getServer(), sect.get(), site.get())
                != ClaimService.Result.UNCLAIMED) {
            c.getSource().sendFailure(ClaimService.msg("refuse.not_ours"));
            return 0;
        }
        c.getSource().sendSuccess(() -> ClaimService.msg("unclaimed", kindName(site.get().kind())), false);
        return 1;
    }

    /**
     * The return value is the number of claims listed, so a sect with no claims gets its header
     * and a return of 0.
     */
    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Identifier> sect = sectOf(c, p);
        if (sect.isEmpty()) return 0;

        SectClaims ledger = SectClaims.get(c.getSource().getServer());
        List<Map.Entry<String, SectClaims.Claim>> mine = ledger.claimsOf(sect.get());

        MutableComponent out = ClaimService.msg("list.header", ClaimService.sectName(sect.get()),
                mine.size(), ClaimRules.MAX_CLAIMS).withStyle(ChatFormatting.GOLD);
        // The chest line comes before the rows and falls back to the same no-chest hint that claim
        // uses.
        out.append("\n").append(ledger.chest(sect.get())
                .map(at -> ClaimService.msg("list.chest", where(at)))
                .orElseGet(() -> ClaimService.msg("hint.no_chest"))
                .withStyle(ChatFormatting.GRAY));
        // Rows come in key order from claimsOf, and owed is the stored count, so it can lag behind
        // current time until the next pass or delivery.
        for (var e : mine) {
            SectClaims.Claim claim = e.getValue();
            out.append("\n").append(ClaimService.msg("list.row", kindName(claim.kind()),
                    where(claim.at()), claim.owed()).withStyle(ChatFormatting.YELLOW));
        }
        c.getSource().sendSuccess(() -> out, false);
        return mine.size();
    }

    /**
     * This sends the refusal itself, so every caller only has to return 0 when the result is
     * empty.
     */
    private static Optional<Identifier> sectOf(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        Optional<Identifier> sect = MurimAttachments.get(p).sect();
        if (sect.isEmpty()) {
            c.getSource().sendFailure(ClaimService.msg("refuse.no_sect"));
        }
        return sect;
    }

    private static Component kindName(ClaimRules.Kind kind) {
        return ClaimService.msg("kind." + kind.id());
    }

    /**
     * The dimension's namespace is dropped, so a chest at 10, 64, -3 in minecraft:the_nether is
     * shown as "10 64 -3 (the_nether)".
     */
    private static String where(GlobalPos at) {
        return at.pos().getX() + " " + at.pos().getY() + " " + at.pos().getZ()
                + " (" + at.dimension().identifier().getPath() + ")";
    }
}
