/*
 * Keeps one reusable GPU vertex buffer for each vertex format. It overwrites that buffer in place
 * when the data fits and replaces it only when the data doesn't fit. The same buffer comes back on
 * each call, so a later upload for a format overwrites the earlier contents.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 顶点缓冲的重传原语: 按顶点格式缓存一个 {@link GpuBuffer}, 容得下就用
 * writeToBuffer 就地覆写, 不够 (或已关闭) 才换新.
 */
public final class ImmediateUpload {
    /**
     * Keyed by object identity, so distinct but equal format instances get separate buffers.
     */
    private static final Map<VertexFormat, GpuBuffer> BUFFERS = new IdentityHashMap<>();

    private ImmediateUpload() {
    }

    /**
     * 写入数据到该 format 的顶点缓冲 (容得下就地覆写, 否则换新) 并返回.
     */
    public static GpuBuffer vertices(VertexFormat format, ByteBuffer data) {
        // The map is unsynchronised, which is why only the render thread may touch it.
        RenderSystem.assertOnRenderThread();
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer target = BUFFERS.get(format);
        if (target == null || target.isClosed() || target.size() < data.remaining()) {
            if (target != null) {
                target.close();
            }
            target = device.createBuffer(() -> "murimcraft immediate vertex buffer for " + format, 40, data);
            BUFFERS.put(format, target);
        } else {
            // Only the first data.remaining() bytes are rewritten. A larger buffer keeps its old
            // tail bytes.
            device.createCommandEncoder().writeToBuffer(target.slice(0, data.remaining()), data);
        }
        return target;
    }

}
