package com.syrobex.murimcraft.client.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Client-side reduction of the place layers: drops duplicate quest goals and labels, and decides
 * at which zoom levels each label fits on screen without clashing with others.
 */
public final class PlaceLayers {
    private PlaceLayers() {}

    /** How close, in blocks on both axes, two labels of the same street may be before one is dropped. */
    static final int REPEAT = 160;

    public record Goal(int questId, String label, int x, int y, int z, boolean tracked, boolean shared) {}

    public record Label(String text, int x, int z, boolean street) {}

    public record Quests(List<Goal> goals, @Nullable Goal tracked, int signature) {}

    public record Labels(List<Label> labels, int signature) {}

    public static Quests quests(List<Goal> incoming) {
        List<Goal> goals = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Goal g : incoming) {
            // The key covers shared-ness, quest and label, so one quest may keep several goals
            // with different labels, and a shared and an own goal with the same label both stay.
            if (seen.add((g.shared() ? "s" : "o") + g.questId() + "|" + g.label())) goals.add(g);
        }
        // The sort is stable, so the incoming order holds within each group, and tracked goals are
        // drawn last, on top.
        goals.sort(Comparator.comparing(Goal::tracked)); // false before true: the tracked one last
        Goal tracked = null;
        // If several goals are tracked, the last one after sorting wins.
        for (Goal g : goals) if (g.tracked()) tracked = g;
        // The signature is the list's hash, so callers can cheaply tell whether the result
        // changed; equal hashes do not prove equal lists.
        return new Quests(List.copyOf(goals), tracked, goals.hashCode());
    }

    public static Labels labels(List<Label> incoming) {
        List<Label> kept = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Districts before streets.
        for (boolean street : new boolean[]{false, true}) {
            for (Label l : incoming) {
                if (l.street() != street || l.text() == null || l.text().isBlank()) continue;
                // The shift by 8 buckets coordinates into 256-block cells; two labels either side
                // of a cell line are not caught here, which repeats covers for streets.
                String key = (street ? "s|" : "d|") + l.text() + "|" + (l.x() >> 8) + "," + (l.z() >> 8);
                if (!seen.add(key)) continue; // the same name within the same 256-block cell
                if (street && repeats(kept, l)) continue;
                kept.add(l);
            }
        }
        return new Labels(List.copyOf(kept), kept.hashCode());
    }

    /** Whether an already kept street label with the same text lies within {@link #REPEAT} blocks. */
    private static boolean repeats(List<Label> kept, Label l) {
        for (Label k : kept) {
            if (k.street() && k.text().equals(l.text())
                    && Math.abs(k.x() - l.x()) < REPEAT && Math.abs(k.z() - l.z()) < REPEAT) return true;
        }
        return false;
    }

    /** A label with the Journey Map zoom range over which it is shown. */
    public record Shown(Label label, int minZoom, int maxZoom) {}

    /** The Journey Map zoom levels walked, doubling at each step. */
    public static final int JM_ZOOM_MIN = 2;
    public static final int JM_ZOOM_MAX = 16384;

    /** The coarsest view, in blocks per screen pixel, at which any label is shown. */
    public static final double DISTRICT_BPP = 3;

    /** The coarsest view, in blocks per screen pixel, at which street labels are shown. */
    public static final double STREET_BPP = 1.2;

    /** The clearance around a label's box, in screen pixels. */
    public static final int PAD = 2;

    /** How close, in screen pixels on both axes, two labels of the same street may be. */
    public static final int REPEAT_PX = 80;

    public static List<Shown> journeyMap(Labels in, ToIntFunction<String> width, double guiScale) {
        List<Label> labels = in.labels();
        int n = labels.size();
        int[] from = new int[n];
        int[] to = new int[n];
        List<Shown> out = new ArrayList<>();

        for (int zoom = JM_ZOOM_MIN; zoom <= JM_ZOOM_MAX; zoom *= 2) {
            // Screen pixels per block at this zoom.
            double ppb = zoom / 512.0 / guiScale;
            boolean[] kept = keptAt(labels, width, ppb);
            // A run stays open while consecutive levels keep the label; a level that drops it
            // closes the run, and a later level that keeps it again starts a new one.
            int max = (zoom == JM_ZOOM_MAX) ? JM_ZOOM_MAX : zoom * 2 - 1;
            for (int i = 0; i < n; i++) {
                if (kept[i]) {
                    // Zero marks no open run; this works because zoom never falls below 2.
                    if (from[i] == 0) from[i] = zoom;
                    to[i] = max;
                } else if (from[i] != 0) {
                    out.add(new Shown(labels.get(i), from[i], to[i]));
                    from[i] = 0;
                }
            }
        }
        // Runs still open after the last level end at the top zoom.
        for (int i = 0; i < n; i++) if (from[i] != 0) out.add(new Shown(labels.get(i), from[i], to[i]));
        return List.copyOf(out);
    }

    /**
     * Which labels survive at {@code ppb} screen pixels per block: placed in list order, each kept
     * only if its box clears every box already kept.
     */
    static boolean[] keptAt(List<Label> labels, ToIntFunction<String> width, double ppb) {
        boolean[] kept = new boolean[labels.size()];
        double bpp = 1.0 / ppb;
        // Views coarser than 3 blocks per pixel keep nothing, and all flags stay false.
        if (bpp > DISTRICT_BPP) return kept; // too far out for any label
        List<double[]> taken = new ArrayList<>(); // boxes of the labels kept so far
        List<double[]> streets = new ArrayList<>(); // screen positions of the kept street labels
        List<String> streetNames = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            Label l = labels.get(i);
            if (l.street() && bpp > STREET_BPP) continue; // a street only reads up close
            double sx = (l.x() + 0.5) * ppb;
            double sy = (l.z() + 0.5) * ppb;
            // Skip a street name already kept close by.
            if (l.street() && repeatsNear(streets, streetNames, l.text(), sx, sy)) continue;
            double w = width.applyAsInt(l.text());
            // Boxes are 10 pixels tall around the label centre, widened by PAD on each side.
            double[] box = {sx - w / 2 - PAD, sy - 5, sx + w / 2 + PAD, sy + 5};
            if (clashes(taken, box)) continue;
            taken.add(box);
            if (l.street()) { streets.add(new double[]{sx, sy}); streetNames.add(l.text()); }
            kept[i] = true;
        }
        return kept;
    }

    private static boolean repeatsNear(List<double[]> at, List<String> names, String text, double sx,
            double sy) {
        for (int k = 0; k < at.size(); k++) {
            if (names.get(k).equals(text)
                    && Math.abs(at.get(k)[0] - sx) < REPEAT_PX && Math.abs(at.get(k)[1] - sy) < REPEAT_PX) return true;
        }
        return false;
    }

    private static boolean clashes(List<double[]> taken, double[] b) {
        for (double[] o : taken) {
            // A second PAD here means kept boxes need a gap of four pixels in total.
            if (b[0] < o[2] + PAD && o[0] < b[2] + PAD && b[1] < o[3] + PAD && o[1] < b[3] + PAD) return true;
        }
        return false;
    }
}
