// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

/** Set-up a batch of tests runs in (game rules, weather...); the stand-in's does nothing. */
public interface TestEnvironmentDefinition<T> {
    default T setup(ServerLevel level) {
        return null;
    }

    default void teardown(ServerLevel level, T state) {
    }
}
