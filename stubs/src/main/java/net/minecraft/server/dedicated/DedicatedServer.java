// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

/** A server run on its own (the stand-in runs single-player, so none is made). */
public class DedicatedServer extends MinecraftServer {
    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
