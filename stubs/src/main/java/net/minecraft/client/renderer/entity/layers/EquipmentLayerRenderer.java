// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.entity.layers;

/** Draws worn equipment layers; the stand-in draws none. */
public class EquipmentLayerRenderer {
}
