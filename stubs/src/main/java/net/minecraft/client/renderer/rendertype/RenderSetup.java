// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** A render type's pipeline and bound textures by sampler name. */
public class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, TextureBinding> textures;

    private RenderSetup(RenderPipeline pipeline, Map<String, TextureBinding> textures) {
        this.pipeline = pipeline;
        this.textures = textures;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public RenderPipeline pipeline() {
        return this.pipeline;
    }

    /** A texture bound to a sampler. */
    record TextureBinding(Identifier location) {
    }

    public static class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();

        Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            this.textures.put(sampler, new TextureBinding(texture));
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this.pipeline, Map.copyOf(this.textures));
        }
    }
}
