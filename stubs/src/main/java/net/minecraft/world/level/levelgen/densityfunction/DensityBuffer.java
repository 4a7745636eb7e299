// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Arrays;

/** The values of a sampled volume, by cell index. */
public class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public float get(int index) {
        return values[index];
    }

    public void set(int index, float value) {
        values[index] = value;
    }

    public void setRange(int start, int length, float value) {
        Arrays.fill(values, start, start + length, value);
    }
}
