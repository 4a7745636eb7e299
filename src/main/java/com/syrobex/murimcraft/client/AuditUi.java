package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.province.ProvinceMapClient;
import com.syrobex.murimcraft.client.province.ProvinceMapScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Client-side drivers for the audit UI spots, read from the file named by {@code MURIM_AUDIT_SPOTS}.
 *
 * Spot line: {@code id kmap x z span} or {@code id jmfull zoomIns}. Each spot points the province
 * map at the given position / opens the JourneyMap fullscreen map during its window, and closes it
 * before the next spot. */
final class AuditUi {

    /**
     * Read lazily on the first step and kept for the rest of the run; an empty list means no
     * spots.
     */
    private static List<String[]> spots;

    private AuditUi() {}

    static void step(Minecraft mc, int t, int settle, int interval) {
        if (spots == null) spots = read();
        // Each spot's window starts 120 ticks before settle, so the first UI opens 120 ticks ahead
        // of the settle point.
        if (t < settle - 120) return;
        // Example: settle 200, interval 400, t 500 gives day 1, phase 20, meaning the second spot
        // line, 20 ticks into its window.
        int day = (t - settle + 120) / interval;
        int phase = (t - settle + 120) % interval;
        // Once every spot has had its window, nothing more happens.
        if (day >= spots.size()) return;
        String[] f = spots.get(day);
        // A line with only an id is treated as having no UI and does nothing.
        String ui = f.length > 1 ? f[1] : "";
        if (phase == 0) {
            if (ui.equals("kmap")) {
                // Without a span field the half-width defaults to 500 blocks.
                double hw = f.length > 4 ? Double.parseDouble(f[4]) : 500.0;
                ProvinceMapScreen.lookAt(Double.parseDouble(f[2]), Double.parseDouble(f[3]), hw);
                ProvinceMapClient.open(mc);
            } else if (ui.equals("jmfull")) {
                int zoomIns = f.length > 4 ? Integer.parseInt(f[4]) : 3;
                fullscreen(zoomIns);
            }
        }
        // If another screen replaced the JourneyMap fullscreen map, close it and open the map again.
        if (phase == 30 && ui.equals("jmfull") && mc.gui.screen() != null
                && !mc.gui.screen().getClass().getName().endsWith("Fullscreen")) {
            mc.gui.setScreen(null);
            int zoomIns = f.length > 4 ? Integer.parseInt(f[4]) : 3;
            fullscreen(zoomIns);
        }
        // Closes the map at phase 160 so the next spot starts from a game view; this needs
        // interval above 160.
        if (phase == 160 && (ui.equals("kmap") || ui.equals("jmfull")) && mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
    }

    /**
     * JourneyMap is reached only by reflection, so the mod still runs without it; a missing class
     * or method only logs a warning.
     */
    private static void fullscreen(int zoomIns) {
        try {
            Class<?> um = Class.forName("journeymap.client.ui.UIManager");
            Object inst = um.getField("INSTANCE").get(null);
            Object fs = um.getMethod("getOrOpenFullscreenMap").invoke(inst);
            // Start fully zoomed out, then step in zoomIns times.
            for (int i = 0; i < 12; i++) fs.getClass().getMethod("zoomOut").invoke(fs);
            for (int i = 0; i < zoomIns; i++) fs.getClass().getMethod("zoomIn").invoke(fs);
            Murimcraft.LOGGER.info("MURIM_AUDIT JourneyMap fullscreen open, out then {} x zoomIn", zoomIns);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Murimcraft.LOGGER.warn("MURIM_AUDIT no JourneyMap fullscreen: {}", e.toString());
        }
    }

    private static List<String[]> read() {
        List<String[]> out = new ArrayList<>();
        String path = System.getenv("MURIM_AUDIT_SPOTS");
        if (path == null) return out;
        try {
            for (String line : Files.readAllLines(Path.of(path))) {
                // Removes everything from the first '#' on, then trims; blank and comment-only
                // lines are skipped.
                line = line.replaceFirst("#.*", "").trim();
                if (!line.isEmpty()) out.add(line.split("\\s+"));
            }
        } catch (IOException e) {
            Murimcraft.LOGGER.warn("MURIM_AUDIT client cannot read {}", path);
        }
        return out;
    }
}
