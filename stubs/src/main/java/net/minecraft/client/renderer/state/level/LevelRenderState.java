// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.state.level;

/** What the level renderer draws one frame from (added by helper neoforge for the render events). */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
