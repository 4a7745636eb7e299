// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner (a block) and the function that makes its states. */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Function<Map<Property<?>, Object>, S> factory;
    private final Map<Map<Property<?>, Object>, S> states = new LinkedHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Function<Map<Property<?>, Object>, S> factory) {
        this.owner = owner;
        this.properties = properties;
        this.factory = factory;
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state with the given values, made once and kept, so that equal states are the same object. */
    public synchronized S stateOf(Map<Property<?>, Object> values) {
        // States are made lazily on first request here, while Minecraft builds every combination
        // of values when create runs.
        S state = states.get(values);
        if (state == null) {
            Map<Property<?>, Object> copy = new LinkedHashMap<>(values);
            state = factory.apply(java.util.Collections.unmodifiableMap(copy));
            states.put(copy, state);
        }
        return state;
    }

    /** A state with the first possible value of every property. */
    public S any() {
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.getPossibleValues().get(0));
        return stateOf(values);
    }

    public List<S> getPossibleStates() {
        List<Map<Property<?>, Object>> all = new ArrayList<>();
        all.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Object>> next = new ArrayList<>();
            for (Map<Property<?>, Object> m : all) {
                for (Object v : p.getPossibleValues()) {
                    Map<Property<?>, Object> n = new LinkedHashMap<>(m);
                    n.put(p, v);
                    next.add(n);
                }
            }
            all = next;
        }
        List<S> out = new ArrayList<>();
        for (Map<Property<?>, Object> m : all) out.add(stateOf(m));
        return out;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected here. Minecraft also checks the name pattern
                // and requires a property to have more than one value.
                if (properties.containsKey(p.getName())) {
                    throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                }
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<Map<Property<?>, Object>, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
