// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.GpuFormat;

/** The named uniforms a pipeline binds, with their types. */
public record BindGroupLayout(Map<String, UniformType> uniforms) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            this.uniforms.put(name, type);
            return this;
        }

        public Builder withUniform(String name, UniformType type, GpuFormat texelFormat) {
            return withUniform(name, type);
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(Map.copyOf(this.uniforms));
        }
    }
}
