// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

/** A density buffer lent for one block of code. */
public class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    public ScopedDensityBuffer(int size) {
        super(size);
    }

    @Override
    public void close() {
    }
}
