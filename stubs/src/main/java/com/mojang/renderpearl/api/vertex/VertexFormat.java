// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.GpuFormat;

/** A vertex layout: named attributes and their formats. */
public class VertexFormat {
    private final List<String> names;
    private final List<GpuFormat> formats;
    private final int vertexSize;

    private VertexFormat(List<String> names, List<GpuFormat> formats) {
        this.names = List.copyOf(names);
        this.formats = List.copyOf(formats);
        int size = 0;
        for (GpuFormat f : formats) {
            size += sizeOf(f);
        }
        this.vertexSize = size;
    }

    private static int sizeOf(GpuFormat format) {
        return switch (format) {
            case RGBA8_UNORM, RGBA8_SNORM, DEPTH32_FLOAT -> 4;
            case RG32_FLOAT -> 8;
            case RGB32_FLOAT -> 12;
            case RGBA32_FLOAT -> 16;
        };
    }

    public static Builder builder(int binding) {
        return new Builder();
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    public List<String> getElementAttributeNames() {
        return this.names;
    }

    public List<GpuFormat> formats() {
        return this.formats;
    }

    @Override
    public String toString() {
        return "VertexFormat" + this.names;
    }

    /** Adds attributes in order. */
    public static class Builder {
        private final List<String> names = new ArrayList<>();
        private final List<GpuFormat> formats = new ArrayList<>();

        public Builder addAttribute(String name, GpuFormat format) {
            this.names.add(name);
            this.formats.add(format);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(this.names, this.formats);
        }
    }
}
