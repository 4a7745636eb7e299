// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol;

/** A message between client and server; the stand-in hands packets over in the same process. */
public interface Packet<T> {
    default void handle(T listener) {
    }
}
