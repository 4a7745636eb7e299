// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.WorldGenLevel;

/** The part of a server level that one chunk's generation step may touch. */
public abstract class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    protected WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }
}
