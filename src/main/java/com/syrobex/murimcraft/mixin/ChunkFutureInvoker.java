/*
 * Mixin adds this interface to the server chunk cache, so casting the cache to it lets callers
 * invoke the private request method directly.
 */
package com.syrobex.murimcraft.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the server chunk cache's private main-thread chunk-future request. */
@Mixin(ServerChunkCache.class)
public interface ChunkFutureInvoker {

	/**
	 * Arguments pass straight through: chunk coordinates, the status wanted, and whether the
	 * result joins the cache.
	 */
	@Invoker("getChunkFutureMainThread")
	CompletableFuture<ChunkResult<ChunkAccess>> murimcraft$requestChunk(
			int chunkX, int chunkZ, ChunkStatus status, boolean addToCache);
}
