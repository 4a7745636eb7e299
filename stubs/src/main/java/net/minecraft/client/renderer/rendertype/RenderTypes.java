// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The game's render types, each bound to its texture. */
public class RenderTypes {
    private static RenderType textured(String name, Identifier texture) {
        // Every render type here is built on the GUI textured pipeline, whereas Minecraft gives
        // each entity render type its own pipeline.
        return RenderType.create(name, RenderSetup.builder(RenderPipelines.GUI_TEXTURED)
                .withTexture("Sampler0", texture).createRenderSetup());
    }

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return textured("entity_cutout_cull", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return textured("eyes", texture);
    }

    /**
     * This stub ignores u and v, while Minecraft uses them to offset the swirl texture.
     */
    public static RenderType energySwirl(Identifier texture, float u, float v) {
        return textured("energy_swirl", texture);
    }

    public static RenderType debugQuads() {
        return RenderType.create("debug_quads", RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());
    }
}
