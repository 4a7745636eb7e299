// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.syncher;

/** The key of one synced value of an entity. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
