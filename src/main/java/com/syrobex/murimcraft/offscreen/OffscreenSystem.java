package com.syrobex.murimcraft.offscreen;

/**
 * One offscreen system, with the hooks where it touches the live world.
 *
 * <ul>
 *   <li>{@link #foldAll} — called when the server stops;</li>
 *   <li>{@link #onUnloaded} — called for an entity that left without being destroyed;</li>
 *   <li>{@link #orphan} — may cancel an entity joining a level;</li>
 *   <li>{@link #catchUp} — replays minutes missed while the server was down.</li>
 * </ul>
 */
public interface OffscreenSystem {
    /** Stable id; registering a second system with the same id is ignored. */
    String id();

    /**
     * Called on server stop with every system in turn; it should leave no record relying on a live
     * entity.
     */
    default void foldAll(net.minecraft.server.MinecraftServer server) {}

    /**
     * Called for every unloaded entity, not only ones this system owns, so implementations must
     * filter by themselves.
     */
    default void onUnloaded(net.minecraft.server.MinecraftServer server, net.minecraft.world.entity.Entity entity) {}

    /** Return true to cancel the join of an entity that no active record recognises. */
    default boolean orphan(net.minecraft.server.MinecraftServer server,
                           net.minecraft.world.entity.Entity entity, boolean loadedFromDisk) { return false; }

    /** Replay the accounting for {@code missedMinutes} that elapsed while the server was down. */
    default void catchUp(net.minecraft.server.MinecraftServer server, int missedMinutes) {}
}
