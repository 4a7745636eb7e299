// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.config.ModConfig;

/**
 * A config: an ordered list of values, each with its path, default and range. Values hold their default until
 * set; they are kept in memory (the stand-in reads and writes no files).
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private ModConfig config;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Called when a mod container registers this spec. */
    public void loaded(ModConfig config) {
        this.config = config;
    }

    public boolean isLoaded() {
        return config != null;
    }

    public ModConfig getConfig() {
        return config;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /**
     * The body is empty here, so nothing is written, whereas NeoForge's save writes the loaded
     * config to its file.
     */
    public void save() {
    }

    public enum RestartType {
        NONE,
        WORLD,
        GAME
    }

    public static class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        public Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(V value) {
            return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
        }
    }

    public static class ValueSpec {
        private final List<String> comment;
        private final String translationKey;
        private final Range<?> range;
        private final RestartType restartType;

        ValueSpec(List<String> comment, String translationKey, Range<?> range, RestartType restartType) {
            this.comment = comment;
            this.translationKey = translationKey;
            this.range = range;
            this.restartType = restartType;
        }

        public String getComment() {
            return String.join("\n", comment);
        }

        public String getTranslationKey() {
            return translationKey;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public RestartType restartType() {
            return restartType;
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private List<String> comment = List.of();
        private String translation;
        private RestartType restart = RestartType.NONE;

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder worldRestart() {
            restart = RestartType.WORLD;
            return this;
        }

        public Builder gameRestart() {
            restart = RestartType.GAME;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private ValueSpec spec(Range<?> range) {
            ValueSpec spec = new ValueSpec(comment, translation, range, restart);
            comment = List.of();
            translation = null;
            restart = RestartType.NONE;
            return spec;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return Collections.unmodifiableList(p);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, spec(null)));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathOf(name), defaultValue, spec(null)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, spec(new Range<>(min, max))));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(name), defaultValue, spec(new Range<>(min, max))));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, spec(new Range<>(min, max))));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(pathOf(name), defaultValue, spec(null)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final ValueSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, ValueSpec spec) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.spec = spec;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            // This works whether or not loaded has been called, giving the default until set is
            // called. NeoForge's get throws an IllegalStateException while the config is not yet
            // loaded.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public ValueSpec getSpec() {
            return spec;
        }

        public void set(T value) {
            this.value = value;
        }

        /**
         * The body is empty here, so a value changed with set is never written, whereas in
         * NeoForge this saves the config that holds the value.
         */
        public void save() {
        }

        /**
         * The body is empty because this stub keeps no cache, since get reads the field directly.
         * In NeoForge this drops the cached value so that the next get reads the config again.
         */
        public void clearCache() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements java.util.function.BooleanSupplier {
        BooleanValue(List<String> path, Boolean defaultValue, ValueSpec spec) {
            super(path, defaultValue, spec);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements java.util.function.IntSupplier {
        IntValue(List<String> path, Integer defaultValue, ValueSpec spec) {
            super(path, defaultValue, spec);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements java.util.function.LongSupplier {
        LongValue(List<String> path, Long defaultValue, ValueSpec spec) {
            super(path, defaultValue, spec);
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements java.util.function.DoubleSupplier {
        DoubleValue(List<String> path, Double defaultValue, ValueSpec spec) {
            super(path, defaultValue, spec);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue, ValueSpec spec) {
            super(path, defaultValue, spec);
        }
    }
}
