// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

/** The chunks a player is sent; in the single-player stand-in, all within the view distance. */
public interface ChunkTrackingView {
    boolean contains(int chunkX, int chunkZ);

    static ChunkTrackingView of(int centreX, int centreZ, int viewDistance) {
        // A square here; Minecraft's view is roughly circular.
        return (x, z) -> Math.abs(x - centreX) <= viewDistance && Math.abs(z - centreZ) <= viewDistance;
    }
}
