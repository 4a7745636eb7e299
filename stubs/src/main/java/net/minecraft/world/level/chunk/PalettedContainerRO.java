// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

/** A read-only 3D grid of values. */
public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}
