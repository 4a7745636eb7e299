// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;

/** The environment values of a level: each attribute's default, changed by the layers added on top. */
public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, List<BiFunction<Object, Long, Object>>> layers;
    private long tick;

    EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<BiFunction<Object, Long, Object>>> layers) {
        this.layers = layers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        Object v = attribute.defaultValue();
        for (BiFunction<Object, Long, Object> layer : layers.getOrDefault(attribute, List.of())) {
            v = layer.apply(v, tick);
        }
        return (T) v;
    }

    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) {
        return getValue(attribute, BlockPos.ZERO);
    }

    /** A layer that changes a value by the time of day. */
    @FunctionalInterface
    public interface TimeBasedLayer<T> {
        T apply(T value, long tick);
    }

    public static class Builder {
        private final Map<EnvironmentAttribute<?>, List<BiFunction<Object, Long, Object>>> layers = new HashMap<>();

        @SuppressWarnings("unchecked")
        public <T> Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, TimeBasedLayer<T> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add((v, t) -> layer.apply((T) v, t));
            return this;
        }

        public EnvironmentAttributeSystem build() {
            return new EnvironmentAttributeSystem(layers);
        }
    }
}
