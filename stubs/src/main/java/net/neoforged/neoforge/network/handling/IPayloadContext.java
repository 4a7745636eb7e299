// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload's arrival: the player it concerns and the side. */
public interface IPayloadContext {
    /** On the server, the player who sent the payload; on the client, the local player. */
    Player player();

    /** Runs the work on the main thread; the stand-in has one thread, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    void disconnect(Component reason);
}
