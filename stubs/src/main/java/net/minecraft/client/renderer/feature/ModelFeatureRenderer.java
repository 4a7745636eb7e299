// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** The block-breaking overlay to draw over a model: its progress and pose. */
    public record CrumblingOverlay(int progress) {
    }
}
