// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

public class HolderLookup<T> {
    public static class Provider {
    }
    public static class RegistryLookup<T> {
    }
}
