package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.perf.PacketTally;
import com.syrobex.murimcraft.perf.PerfReport;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * {@code /perfbench [ticks]}: a timed bench. The tick timings are cleared and the outbound packet
 * meter watches the caller; after the given ticks (default 200) one {@code MURIM_PERF} line with the
 * mean tick time and the packet tally goes to the log, the caller gets the timing summary, and the
 * meter is switched off again.
 */
public final class PerfBenchCommand {
    private PerfBenchCommand() { }

    /** Packet kinds listed in the result line. */
    static final int TOP = 8;

    /** The bench in progress: who watches and the server tick it ends on. */
    private record Bench(UUID player, int ticks, int endsAt) { }

    /**
     * Only one bench exists at a time; starting another replaces it, and the earlier one is never
     * reported.
     */
    private static @Nullable Bench bench;
    private static boolean listening;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command runs TickTimings.WINDOW ticks; an explicit count must lie between 20
        // and 72000.
        dispatcher.register(Commands.literal("perfbench").requires(MurimPerms.ADMIN)
                .executes(c -> start(c, TickTimings.WINDOW))
                .then(Commands.argument("ticks", IntegerArgumentType.integer(20, 72_000))
                        .executes(c -> start(c, IntegerArgumentType.getInteger(c, "ticks")))));
    }

    private static int start(CommandContext<CommandSourceStack> c, int ticks) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // The tick listener is added only once and never removed; it stays idle while no bench is
        // set.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(PerfBenchCommand::tick);
        }
        TickTimings.reset();
        PacketTally.reset(player.getUUID());
        // endsAt is the current server tick plus the length; starting at tick 1000 with 200 ends
        // on tick 1200.
        bench = new Bench(player.getUUID(), ticks, c.getSource().getServer().getTickCount() + ticks);
        c.getSource().sendSuccess(() -> Component.literal("perfbench: " + ticks + " ticks"), false);
        return 1;
    }

    private static void tick(ServerTickEvent.Post event) {
        // The field is read once, so the check and the report use the same bench even if a new one
        // is started meanwhile.
        Bench b = bench;
        MinecraftServer server = event.getServer();
        if (b == null || server.getTickCount() < b.endsAt()) return;
        // The bench is cleared before reporting, so each bench reports exactly once.
        bench = null;
        String line;
        // The tally fields are read while holding the PacketTally class lock, so the line is not
        // built while code synchronized on that lock is updating them.
        synchronized (PacketTally.class) {
            line = String.format(Locale.ROOT,
                    "MURIM_PERF bench ticks=%d mspt=%.2f packets=%d bytes=%d largest=%d(%s) top=%s",
                    b.ticks(), PerfReport.meanMspt(server), PacketTally.total, PacketTally.bytes,
                    PacketTally.largest, PacketTally.largestKind, PacketTally.top(TOP));
        }
        // reset(null) switches the meter off once the tally has been read.
        PacketTally.reset(null);
        Murimcraft.LOGGER.info(line);
        ServerPlayer player = server.getPlayerList().getPlayer(b.player());
        // A caller who has left still gets the log line but no chat message.
        if (player == null) return;
        player.sendSystemMessage(Component.literal(line));
        PerfReport.summary(server).forEach(player::sendSystemMessage);
    }
}
