// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

/** What a client told about itself (language, view distance...); plain defaults. */
public record ClientInformation(String language, int viewDistance, boolean allowsListing) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 8, true);
    }
}
