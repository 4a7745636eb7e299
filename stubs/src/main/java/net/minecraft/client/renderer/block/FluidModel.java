// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.sprite.Material;

/** How a fluid is drawn. */
public class FluidModel {
    /** The fluid's textures and tint, before baking. */
    public record Unbaked(Material stillMaterial, Material flowingMaterial, Material overlayMaterial,
            BlockTintSource tintSource) {
    }
}
