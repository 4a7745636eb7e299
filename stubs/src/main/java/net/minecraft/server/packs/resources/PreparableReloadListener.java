// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Loads data when the packs (re)load: prepares off-thread, waits at the barrier, then applies. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier,
            Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }

    /** What every listener of one reload shares: the packs' files. */
    class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }

    /** Runs each listener's reload now, with the caller's thread as both executors, and waits for all. */
    static void reloadAll(Iterable<? extends PreparableReloadListener> listeners, ResourceManager manager) {
        SharedState state = new SharedState(manager);
        Executor direct = Runnable::run;
        // Nothing waits: each listener applies before the next prepares, unlike Minecraft, where
        // all prepare first.
        PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener l : listeners) l.reload(state, direct, barrier, direct).join();
    }
}
