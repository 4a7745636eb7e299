/*
 * Registers the debug perf commands under murim at ADMIN level: a summary, a reset, and one detail
 * subcommand for each Section value. Each handler builds chat lines from PerfReport, or a reset
 * notice after TickTimings.reset(). send both delivers those lines to the source and keeps their
 * plain text in a static field. lastPlain exposes that text until the next perf command replaces
 * it.
 */
package com.syrobex.murimcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.perf.PerfReport;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class PerfCommand {
    /** The most recent report as plain text, captured from the components sent to the source. */
    private static List<String> lastPlain = List.of();

    private PerfCommand() {
    }

    public static List<String> lastPlain() {
        return lastPlain;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> perf = MurimPerms.admin("perf")
                .executes(PerfCommand::summary)
                .then(MurimPerms.admin("reset").executes(PerfCommand::reset));
        for (Section section : Section.values()) {
            Section chosen = section;
            // Each Section's id becomes a literal, and the lambda captures chosen so that each
            // detail node reports its own section.
            perf = perf.then(MurimPerms.admin(chosen.id).executes(c -> detail(c, chosen)));
        }
        dispatcher.register(MurimPerms.root(dispatcher).then(MurimPerms.admin("debug").then(perf)));
    }

    private static int summary(CommandContext<CommandSourceStack> context) {
        return send(context.getSource(), PerfReport.summary(context.getSource().getServer()));
    }

    private static int detail(CommandContext<CommandSourceStack> context, Section section) {
        return send(context.getSource(), PerfReport.detail(context.getSource().getServer(), section));
    }

    private static int reset(CommandContext<CommandSourceStack> context) {
        TickTimings.reset();
        return send(context.getSource(), List.of(Component.translatable("murimcraft.perf.reset")));
    }

    private static int send(CommandSourceStack source, List<Component> lines) {
        List<String> plain = new ArrayList<>(lines.size());
        for (Component line : lines) {
            plain.add(line.getString());
            // false keeps each line from also being broadcast to other operators.
            source.sendSuccess(() -> line, false);
        }
        // An unmodifiable copy replaces the field whole, so a list already handed out by lastPlain
        // is not changed by later sends. The method returns 1 whatever the line count.
        lastPlain = List.copyOf(plain);
        return 1;
    }
}
