// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

/** A small 3D grid of values (size cubed cells), each cell holding one value. */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) {
        return ((y % size) * size + (z % size)) * size + (x % size);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    public void set(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }
}
