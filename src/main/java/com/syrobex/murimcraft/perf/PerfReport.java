package com.syrobex.murimcraft.perf;

import com.syrobex.murimcraft.village.network.WorldRoads;
import com.syrobex.murimcraft.war.MassBattle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Renders the tick-timing windows into an operator report.
 *
 * <p>Tick time comes from the server's own rolling window ({@code getTickTimesNanos}); the measured
 * section means are shown as a share of it.
 */
public final class PerfReport {
    private PerfReport() {
    }

    /** The quick look: every section's window against the server's mean tick time. */
    public static List<Component> summary(MinecraftServer server) {
        int ticks = TickTimings.recordedTicks();
        // Nothing recorded gives a single empty line in place of a table of zeros.
        if (ticks == 0) {
            return List.of(Component.translatable("murimcraft.perf.empty"));
        }
        double mspt = meanMspt(server);
        List<Component> lines = new ArrayList<>(Section.values().length + 2);
        lines.add(Component.translatable("murimcraft.perf.header", Integer.toString(ticks), msptText(mspt)));
        for (Section section : Section.values()) {
            lines.add(row(section, TickTimings.stats(section), mspt));
        }
        WorldRoads.Workers w = WorldRoads.workers();
        lines.add(Component.translatable("murimcraft.perf.workers", Integer.toString(w.building()),
                Integer.toString(w.planning()), Integer.toString(w.poolRunning()), Integer.toString(w.poolQueued())));
        return List.copyOf(lines);
    }

    /** The deep look at one section: mean, tail percentiles, extremes and the idle/busy split. */
    public static List<Component> detail(MinecraftServer server, Section section) {
        TickWindow.Stats s = TickTimings.stats(section);
        double mspt = meanMspt(server);
        Component label = Component.translatable("murimcraft.perf.section." + section.id);
        if (s.samples() == 0) {
            return List.of(
                    Component.translatable("murimcraft.perf.detail", label, section.id, "0"),
                    Component.translatable("murimcraft.perf.empty"));
        }
        List<Component> out = new ArrayList<>(List.of(
                Component.translatable("murimcraft.perf.detail", label, section.id, Integer.toString(s.samples())),
                Component.translatable("murimcraft.perf.detail.stats", ms(s.meanNanos()), ms(s.p50Nanos()),
                        ms(s.p95Nanos()), ms(s.p99Nanos()), ms(s.minNanos()), ms(s.maxNanos())),
                Component.translatable("murimcraft.perf.detail.calls", Integer.toString(s.calls()),
                        Integer.toString(s.busyTicks()), Integer.toString(s.idleTicks()), ms(s.busyMeanNanos())),
                Component.translatable("murimcraft.perf.detail.share", share(s.meanNanos(), mspt), msptText(mspt)),
                Component.translatable("murimcraft.perf.detail.newest", ms(s.newestNanos()))));
        if (section == Section.MASS) {
            // The governor values go to the translation in order: three whole numbers cut toward
            // zero, then one with two decimals.
            double[] g = MassBattle.governor(server.overworld());
            out.add(Component.translatable("murimcraft.perf.mass.governor",
                    Integer.toString((int) g[0]), Integer.toString((int) g[1]),
                    Integer.toString((int) g[2]), String.format(Locale.ROOT, "%.2f", g[3])));
        }
        return List.copyOf(out);
    }

    private static Component row(Section section, TickWindow.Stats s, double mspt) {
        return Component.translatable("murimcraft.perf.row",
                Component.translatable("murimcraft.perf.section." + section.id), section.id,
                ms(s.meanNanos()), ms(s.p95Nanos()), ms(s.maxNanos()), Integer.toString(s.calls()),
                share(s.meanNanos(), mspt));
    }

    /** Nanoseconds as a millisecond figure fit for a chat line. */
    static String ms(double nanos) {
        return String.format(Locale.ROOT, "%.4f", nanos / 1_000_000);
    }

    static String ms(long nanos) {
        return ms((double) nanos);
    }

    /** The share of this server's own tick time a section's mean accounts for, in percent. */
    static String share(double meanNanos, double mspt) {
        // Negated so that NaN, zero and negative tick times all show "n/a".
        if (!(mspt > 0)) {
            return "n/a";
        }
        // Example: a mean of 2,500,000 ns against a 50 ms tick gives 2.5 / 50 * 100 = "5.00".
        return String.format(Locale.ROOT, "%.2f", (meanNanos / 1_000_000) / mspt * 100);
    }

    private static String msptText(double mspt) {
        return mspt > 0 ? String.format(Locale.ROOT, "%.3f", mspt) : "n/a";
    }

    /** The server's rolling tick time: mean of the non-zero {@code getTickTimesNanos} entries, in ms. */
    public static double meanMspt(MinecraftServer server) {
        long[] times = server.getTickTimesNanos();
        if (times == null || times.length == 0) {
            return 0;
        }
        long sum = 0;
        int n = 0;
        for (long t : times) {
            if (t > 0) { // zero slots haven't been filled yet
                sum += t;
                n++;
            }
        }
        // Example: entries 40 ms and 60 ms with the rest zero give 100,000,000 / (2 * 1e6) = 50.0
        // ms.
        return n == 0 ? 0 : sum / (n * 1_000_000.0);
    }
}
