/*
 * Builds the crime subcommand under the mod's command root. With no arguments it reports the
 * caller's bounty per jurisdiction; admin branches set a bounty, send hunters at once, or print a
 * wanted poster. Every branch reads and writes bounties through Crime.bounty, Crime.owed and
 * Crime.update, so board syncs follow the same rules as in play. Each handler returns a count that
 * becomes the command's result.
 */
package com.syrobex.murimcraft.crime;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.command.MurimPerms;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.level.levelgen.Heightmap;

final class CrimeCommand {
    private CrimeCommand() {}

    /**
     * Taels range from 0 to 1,000,000; the bounty and hunters branches without targets act on the
     * caller, and getPlayerOrException fails when the source is not a player.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d).then(Commands.literal("crime")
            .executes(CrimeCommand::mine)
            .then(MurimPerms.admin("bounty")
                .then(MurimPerms.arg("land", StringArgumentType.word())
                    .then(MurimPerms.arg("taels", IntegerArgumentType.integer(0, 1_000_000))
                        .executes(c -> bounty(c, List.of(c.getSource().getPlayerOrException())))
                        .then(MurimPerms.arg("targets", EntityArgument.players())
                            .executes(c -> bounty(c, EntityArgument.getPlayers(c, "targets"))))))))
            .then(MurimPerms.admin("hunters")
                .executes(c -> hunters(c, List.of(c.getSource().getPlayerOrException())))
                .then(MurimPerms.arg("targets", EntityArgument.players())
                    .executes(c -> hunters(c, EntityArgument.getPlayers(c, "targets")))))
            .then(MurimPerms.admin("poster")
                .then(MurimPerms.arg("player", EntityArgument.player())
                    .then(MurimPerms.arg("land", StringArgumentType.word())
                        .executes(CrimeCommand::poster)))));
    }

    /** Sends hunters at once after each target who is Notorious here or a Cult deserter. */
    private static int hunters(CommandContext<CommandSourceStack> c,
                               Collection<ServerPlayer> targets) {
        int sent = 0;
        for (ServerPlayer p : targets) {
            ServerLevel level = p.level();
            String land = Hunters.wantedHere(level, p, CrimeRules.get(level.registryAccess()));
            // A player not wanted here is still hunted as a Cult deserter, with an empty land
            // passed to Hunters.send.
            if (land == null && !Hunters.cultDeserter(p)) {
                c.getSource().sendFailure(Component.literal(
                    "murim: " + p.getName().getString()
                        + " is neither Notorious here nor a Cult deserter"));
                continue;
            }
            // Hunters appear 24 blocks ahead of where the target faces, then are raised to the top
            // solid non-leaf block so they do not start buried in terrain.
            BlockPos at = p.blockPosition()
                .relative(p.getDirection(), 24);
            at = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
            // Only sends that return a non-null result are counted.
            if (Hunters.send(level, p, at, land == null ? "" : land) != null) sent++;
        }
        // Copied into a final local so the message lambda can capture it.
        int n = sent;
        c.getSource().sendSuccess(
            () -> Component.literal("murim: hunters sent after " + n + " player(s)"), true);
        return sent;
    }

    private static int mine(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        CrimeRules rules = CrimeRules.get(p.level().registryAccess());
        Bounty b = Crime.bounty(p);

        // A TreeMap lists lands in sorted id order, so the report reads the same each time.
        Map<String, Integer> owed = new TreeMap<>();
        for (String land : b.lines().keySet()) {
            // Amounts come from Crime.owed, so a worn mask adds each masked line to its land.
            owed.put(land, Crime.owed(p, land));
        }

        // The title key depends only on whether any line exists, not on the amounts.
        MutableComponent out = Component
            .translatable(owed.isEmpty() ? "murimcraft.command.crime.clean"
                                         : "murimcraft.command.crime.title").withStyle(ChatFormatting.GOLD);
        for (var e : owed.entrySet()) {
            // Each amount maps to a tier; Notorious lines are red, all others gray.
            CrimeRules.Tier tier = rules.tier(e.getValue());
            out.append(Component.literal("\n")).append(Component
                .translatable("murimcraft.command.crime.line",
                    Jurisdictions.name(e.getKey()), e.getValue(),
                    Component.translatable("murimcraft.crime.tier." + tier.id()))
                .withStyle(tier == CrimeRules.Tier.NOTORIOUS ? ChatFormatting.RED : ChatFormatting.GRAY));
        }
        // Whose mark the player bears, if any.
        if (FaceTattoo.marked(p)) {
            out.append(Component.literal("\n"))
                .append(Component.translatable("murimcraft.command.crime.mark",
                        Jurisdictions.name(FaceTattoo.of(p)))
                    .withStyle(ChatFormatting.DARK_RED));
        }
        c.getSource().sendSuccess(() -> out, false);
        // The result is the number of lands listed, zero when clean.
        return owed.size();
    }

    private static int bounty(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> targets) {
        String land = StringArgumentType.getString(c, "land");
        int taels = IntegerArgumentType.getInteger(c, "taels");

        for (ServerPlayer p : targets) {
            // Zero clears the land's line without noting anything; any other amount sets the line
            // and notes murder as its record.
            Crime.update(p, b -> taels == 0 ? b.set(land, 0)
                                            : b.set(land, taels).noted(land, "murder"));
        }
        c.getSource().sendSuccess(() -> Component
            .literal("murim: bounty " + land + " = " + taels + " for " + targets.size() + " player(s)"), true);
        // Each target counts once, whether or not its bounty actually changed.
        return targets.size();
    }

    private static int poster(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer wanted = EntityArgument.getPlayer(c, "player");
        String land = StringArgumentType.getString(c, "land");
        // Sync the board first so the poster prints current numbers.
        WantedBoard.sync(wanted, Crime.bounty(wanted));
        var stack = WantedPosters.print(c.getSource().getServer(), wanted.getUUID(), land);
        var me = c.getSource().getPlayerOrException();
        // When the caller's inventory is full the poster drops at their feet instead of being
        // lost.
        if (!me.getInventory().add(stack)) me.drop(stack, false, Prediction.PREDICTED);
        return 1;
    }
}
