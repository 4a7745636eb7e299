// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

/** Values taken highest priority first, and in the order added within one priority. */
public class SequencedPriorityIterator<T> {
    private final TreeMap<Integer, Deque<T>> byPriority = new TreeMap<>();

    public void add(T value, int priority) {
        byPriority.computeIfAbsent(priority, p -> new ArrayDeque<>()).addLast(value);
    }

    public boolean hasNext() {
        for (Deque<T> q : byPriority.values()) if (!q.isEmpty()) return true;
        return false;
    }

    public T next() {
        for (Map.Entry<Integer, Deque<T>> e : byPriority.descendingMap().entrySet()) {
            T v = e.getValue().pollFirst();
            if (v != null) return v;
        }
        // Gives null when empty; Minecraft's iterator throws NoSuchElementException instead.
        return null;
    }
}
