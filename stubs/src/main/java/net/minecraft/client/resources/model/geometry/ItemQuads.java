// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

/** The quads of an item model. */
public record ItemQuads(List<BakedQuad> all) {
    public static final ItemQuads EMPTY = new ItemQuads(List.of());
}
