// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The local player's body for the first-person view. */
public class PlayerRenderState {
    public final AvatarRenderState avatarRenderState = new AvatarRenderState();
}
