// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.resources;

import net.minecraft.world.entity.player.PlayerSkin;

/** The skin a player without one of their own gets. */
public class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin();

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT;
    }
}
