// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.syncher;

/** How a synced value is copied (plain values here). */
public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }
}
