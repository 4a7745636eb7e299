// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        // Values are kept without checking their serialised names, while Minecraft throws when two
        // values share a name.
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) {
        return create(name, clazz, v -> true);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> all = new ArrayList<>();
        T[] constants = clazz.getEnumConstants();
        if (constants != null) {
            for (T v : constants) if (filter.test(v)) all.add(v);
        }
        return new EnumProperty<>(name, clazz, all);
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, Arrays.asList(values));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, List<T> values) {
        return new EnumProperty<>(name, clazz, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    protected String valueName(T value) {
        return value.getSerializedName();
    }
}
