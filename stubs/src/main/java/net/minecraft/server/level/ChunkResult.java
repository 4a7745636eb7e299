// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

/** The outcome of a chunk request: the chunk, or null when it could not be had. */
public final class ChunkResult<T> {
    private final T value;

    private ChunkResult(T value) {
        this.value = value;
    }

    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value);
    }
}
