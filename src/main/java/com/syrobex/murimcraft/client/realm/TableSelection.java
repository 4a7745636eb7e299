/*
 * Tracks a selection of keys, kept in the order they were added, plus nine numbered groups that
 * can be saved from it and recalled into it. Clicks and drag boxes edit the selection; assign
 * stores a snapshot in a group, and recall loads one back and reports a quick repeat as a request
 * to centre.
 */
package com.syrobex.murimcraft.client.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

public final class TableSelection {

    public record Pick(String key, int x, int y) {}

    public enum Recall { EMPTY, SELECT, CENTRE }

    public static final int GROUPS = 9;

    public static final long DOUBLE_TAP_MS = 400L;

    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final List<List<String>> groups = new ArrayList<>();
    private int lastGroup = -1;
    /**
     * Half the minimum, so nowMs - lastAt does not wrap around for ordinary clock values.
     */
    private long lastAt = Long.MIN_VALUE / 2;

    public TableSelection() {
        for (int i = 0; i < GROUPS; i++) groups.add(List.of());
    }

    public List<String> selected() { return List.copyOf(selected); }
    public boolean isEmpty() { return selected.isEmpty(); }
    public boolean has(String key) { return selected.contains(key); }
    public void clear() { selected.clear(); }

    /**
     * Without add the key becomes the only selection; with add it is toggled.
     */
    public void click(String key, boolean add) {
        if (!add) {
            selected.clear();
            selected.add(key);
        } else if (!selected.remove(key)) {
            selected.add(key);
        }
    }

    /**
     * Corners may come in any order and edges are inclusive; the count is of distinct keys inside,
     * including keys already selected.
     */
    public int box(Collection<Pick> picks, int x0, int y0, int x1, int y1, boolean add) {
        int minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        int minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
        List<String> caught = new ArrayList<>();
        for (Pick p : picks) {
            if (p.x() >= minX && p.x() <= maxX && p.y() >= minY && p.y() <= maxY
                && !caught.contains(p.key())) {
                caught.add(p.key());
            }
        }
        if (!add) selected.clear();
        selected.addAll(caught);
        return caught.size();
    }

    /**
     * Drops keys that fail the test from the selection and from every group, but the result
     * reports only changes to the selection.
     */
    public boolean retain(Predicate<String> alive) {
        boolean changed = selected.removeIf(k -> !alive.test(k));
        for (int i = 0; i < GROUPS; i++) {
            List<String> g = groups.get(i);
            if (!g.stream().allMatch(alive)) {
                groups.set(i, g.stream().filter(alive).toList());
            }
        }
        return changed;
    }

    public void assign(int n) {
        if (n < 1 || n > GROUPS) return;
        groups.set(n - 1, List.copyOf(selected));
    }

    public Recall recall(int n, long nowMs, boolean add) {
        if (n < 1 || n > GROUPS) return Recall.EMPTY;
        List<String> g = groups.get(n - 1);
        if (g.isEmpty()) {
            lastGroup = -1;
            return Recall.EMPTY;
        }
        // A repeat within DOUBLE_TAP_MS of the last recall of the same group gives CENTRE: taps at
        // 1000 and 1300 give CENTRE, and a third tap at 1800 gives SELECT. An empty group resets
        // this tracking and leaves the selection untouched.
        boolean twice = lastGroup == n && nowMs - lastAt <= DOUBLE_TAP_MS;
        lastGroup = n;
        lastAt = nowMs;
        if (!add) selected.clear();
        selected.addAll(g);
        return twice ? Recall.CENTRE : Recall.SELECT;
    }

    public void load(List<List<String>> saved) {
        for (int i = 0; i < GROUPS; i++) {
            // Missing saved groups become empty and extra ones are ignored.
            groups.set(i, i < saved.size() ? List.copyOf(saved.get(i)) : List.of());
        }
    }

    public List<String> group(int n) {
        return n >= 1 && n <= GROUPS ? groups.get(n - 1) : List.of();
    }

    /**
     * Lowest group number holding the key, or 0 if none.
     */
    public int groupOf(String key) {
        for (int i = 0; i < GROUPS; i++) if (groups.get(i).contains(key)) return i + 1;
        return 0;
    }
}
