// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    public final int min;
    public final int max;
    private final List<Integer> values;

    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        // Here a single value (min equal to max) and a negative min both pass, while Minecraft
        // rejects both.
        if (max < min) throw new IllegalArgumentException("max < min for " + name);
        this.min = min;
        this.max = max;
        List<Integer> all = new ArrayList<>();
        for (int i = min; i <= max; i++) all.add(i);
        this.values = List.copyOf(all);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }

    @Override
    protected String valueName(Integer value) {
        return value.toString();
    }
}
