// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(SharedState state, Executor background, PreparationBarrier barrier,
            Executor game) {
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(state.resourceManager()), game);
    }
}
