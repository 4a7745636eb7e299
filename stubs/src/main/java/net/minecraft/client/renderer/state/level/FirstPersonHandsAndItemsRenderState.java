// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.state.level;

/** The first-person hands and held items for one frame. */
public class FirstPersonHandsAndItemsRenderState {
    public boolean isScoping;
}
