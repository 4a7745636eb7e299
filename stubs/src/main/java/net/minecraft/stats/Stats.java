// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** The statistics the mod names; a player keeps a count per stat. */
public class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    public static final StatType<Item> ITEM_USED = new StatType<>("used");
    public static final Identifier SLEEP_IN_BED = Identifier.withDefaultNamespace("sleep_in_bed");
    public static final Identifier TIME_SINCE_REST = Identifier.withDefaultNamespace("time_since_rest");

    /** A kind of statistic; one stat per value. */
    public static class StatType<T> {
        private final String name;
        private final Map<T, Stat<T>> stats = new HashMap<>();

        public StatType(String name) {
            this.name = name;
        }

        public synchronized Stat<T> get(T value) {
            return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
        }

        public String getName() {
            return name;
        }
    }

    public record Stat<T>(StatType<T> type, T value) {
    }
}
