// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.samplers.SamplerCache;
import com.mojang.renderpearl.api.vertex.IndexType;

import net.minecraft.client.renderer.DynamicGpuData;

/** The render system: the device, samplers, compiled pipelines and shared index buffers. */
public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new HashMap<>();

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicGpuData getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return getCompiledPipeline(pipeline);
    }

    /**
     * Binds nothing, where the game attaches its shared uniform buffers to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    /**
     * Never checks the thread; the game throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, t -> new AutoStorageIndexBuffer());
    }

    /** An index buffer of 0, 1, 2, ... grown to the size asked for. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;

        public GpuBuffer getBuffer(int indexCount) {
            if (this.buffer == null || this.buffer.size() < indexCount * 4L) {
                this.buffer = DEVICE.createBuffer(() -> "sequential indices", 64, Math.max(indexCount, 1) * 4L);
            }
            return this.buffer;
        }

        public IndexType type() {
            // Always INT; the game starts with SHORT and widens only when the count needs it.
            return IndexType.INT;
        }
    }
}
