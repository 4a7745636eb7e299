// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite in a texture atlas: its atlas and its uv rectangle there. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public Identifier atlasLocation() {
        return this.atlasLocation;
    }

    public Identifier name() {
        return this.name;
    }

    public float getU(float u) {
        return this.u0 + (this.u1 - this.u0) * u;
    }

    public float getV(float v) {
        return this.v0 + (this.v1 - this.v0) * v;
    }

    public float getU0() {
        return this.u0;
    }

    public float getU1() {
        return this.u1;
    }

    public float getV0() {
        return this.v0;
    }

    public float getV1() {
        return this.v1;
    }
}
