// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.samplers;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

/** The samplers by filter. */
public class SamplerCache {
    private final GpuSampler clampLinear = new GpuSampler(FilterMode.LINEAR, true);
    private final GpuSampler clampNearest = new GpuSampler(FilterMode.NEAREST, true);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return filter == FilterMode.LINEAR ? this.clampLinear : this.clampNearest;
    }
}
