// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** A render pipeline: shaders, defines, bindings and fixed-function state, as plain values. */
public class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    private final Map<String, Object> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final boolean cull;
    private final Optional<DepthStencilState> depthStencilState;
    private final ColorTargetState colorTargetState;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.shaderDefines = Map.copyOf(b.shaderDefines);
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.cull = b.cull;
        this.depthStencilState = b.depthStencilState;
        this.colorTargetState = b.colorTargetState;
        this.vertexBindings = Map.copyOf(b.vertexBindings);
        this.primitiveTopology = b.primitiveTopology;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) {
            b.bindGroupLayouts.addAll(s.bindGroupLayouts());
            b.shaderDefines.putAll(s.shaderDefines());
        }
        return b;
    }

    public Identifier getLocation() {
        return this.location;
    }

    public String getVertexShader() {
        return this.vertexShader;
    }

    public String getFragmentShader() {
        return this.fragmentShader;
    }

    public Map<String, Object> getShaderDefines() {
        return this.shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return this.bindGroupLayouts;
    }

    public boolean isCull() {
        return this.cull;
    }

    public Optional<DepthStencilState> getDepthStencilState() {
        return this.depthStencilState;
    }

    public ColorTargetState getColorTargetState() {
        return this.colorTargetState;
    }

    public Map<Integer, VertexFormat> getVertexBindings() {
        return this.vertexBindings;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return this.primitiveTopology;
    }

    @Override
    public String toString() {
        return String.valueOf(this.location);
    }

    /** Shared parts that pipelines start from. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts, Map<String, Object> shaderDefines) {
    }

    public static class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private final Map<String, Object> shaderDefines = new LinkedHashMap<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private boolean cull = true;
        private Optional<DepthStencilState> depthStencilState = Optional.of(DepthStencilState.DEFAULT);
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = String.valueOf(shader);
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = String.valueOf(shader);
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String flag) {
            this.shaderDefines.put(flag, Boolean.TRUE);
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            this.shaderDefines.put(name, value);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            this.shaderDefines.put(name, value);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.ofNullable(state);
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexBindings.put(binding, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(this.bindGroupLayouts), Map.copyOf(this.shaderDefines));
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
