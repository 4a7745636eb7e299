// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.permissions;

/** A permission, granted from a level upwards. */
public record Permission(String name, int requiredLevel) {
}
