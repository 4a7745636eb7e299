package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.war.MassBattle;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /masstest}: read-outs of the mass battle for test runs. With no argument it prints the
 * governor line, the tier counts and the soldier cost; {@code squads} lists the bodies per squad,
 * and {@code dump} the full per-unit state. Every read-out also goes to the log as a
 * {@code MURIM_MASS} line.
 */
public final class MassTestCommand {
    private MassTestCommand() { }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every branch reports through send, so what the caller sees and the MURIM_MASS log line
        // always match.
        dispatcher.register(Commands.literal("masstest").requires(MurimPerms.ADMIN)
                .executes(MassTestCommand::state)
                .then(Commands.literal("squads").executes(MassTestCommand::squads))
                .then(Commands.literal("dump").executes(
                        c -> send(c, "dump " + MassBattle.debug(c.getSource().getServer())))));
    }

    private static int state(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        // The format below reads t[0] to t[3] and cost[0] to cost[3], so both arrays need at least
        // four entries.
        int[] t = MassBattle.tierCounts(server);
        double[] cost = MassBattle.soldierCost();
        // The governor line goes out first, so one run of the bare command gives two chat lines
        // and two log lines.
        send(c, "governor " + MassBattle.governorLine(c.getSource().getLevel()));
        return send(c, String.format(Locale.ROOT,
                "tiers bodies=%d embodied=%d bodiless=%d active=%d soldiers agents=%.0f ms=%.2f field=%.2f route=%.2f",
                t[0], t[1], t[2], t[3], cost[0], cost[1], cost[2], cost[3]));
    }

    private static int squads(CommandContext<CommandSourceStack> c) {
        // Copying into a TreeMap sorts squads by name, so the listing keeps the same order between
        // runs; {b=2, a=5} prints as "squads n=2 a=5 b=2".
        Map<String, Integer> states = new TreeMap<>(MassBattle.squadStates(c.getSource().getServer()));
        StringBuilder b = new StringBuilder("squads n=").append(states.size());
        states.forEach((k, v) -> b.append(' ').append(k).append('=').append(v));
        return send(c, b.toString());
    }

    /**
     * Always returns 1, so every read-out counts as success; false keeps the feedback from being
     * broadcast to other operators.
     */
    private static int send(CommandContext<CommandSourceStack> c, String line) {
        Murimcraft.LOGGER.info("MURIM_MASS {}", line);
        c.getSource().sendSuccess(() -> Component.literal("masstest: " + line), false);
        return 1;
    }
}
