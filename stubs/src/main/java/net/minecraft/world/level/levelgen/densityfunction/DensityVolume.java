// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

/** A box of cells from a corner; cells are indexed with y innermost, then x, then z. */
public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
    public int blockX(int x) {
        return minX + x;
    }

    public int blockY(int y) {
        return minY + y;
    }

    public int blockZ(int z) {
        return minZ + z;
    }

    public int indexUnchecked(int x, int y, int z) {
        return (z * sizeX + x) * sizeY + y;
    }
}
