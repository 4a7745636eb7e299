// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.entity;

import net.minecraft.world.entity.player.PlayerSkin;

/** A player-like entity as the client draws it: it has a skin. */
public interface ClientAvatarEntity {
    PlayerSkin getSkin();
}
