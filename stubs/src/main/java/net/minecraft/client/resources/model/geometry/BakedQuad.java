// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3fc;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** A baked quad: four corners with packed uvs, its facing and its material. */
public record BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return this.positions[vertex];
    }

    public long packedUV(int vertex) {
        return this.packedUVs[vertex];
    }

    /** The sprite a quad samples and its tint layer. */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
    }
}
