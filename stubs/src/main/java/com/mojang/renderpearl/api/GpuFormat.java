// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api;

/** Texture and vertex data formats. */
public enum GpuFormat {
    RGBA8_UNORM,
    RGBA8_SNORM,
    RG32_FLOAT,
    RGB32_FLOAT,
    RGBA32_FLOAT,
    DEPTH32_FLOAT;

    public boolean hasStencilAspect() {
        return false;
    }
}
