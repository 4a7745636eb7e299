// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Which players see which chunks; in the single-player stand-in every player of the level sees all. */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        return level.players().stream().filter(p -> p != entity).toList();
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        // Ignores both arguments, unlike Minecraft, which gives only the chunk's trackers.
        return List.copyOf(level.players());
    }

    /** Sends the chunks' biomes to the players again; there is no client connection to send to. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }
}
