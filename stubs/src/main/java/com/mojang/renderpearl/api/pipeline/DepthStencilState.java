// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.renderpearl.api.pipeline;

import net.neoforged.neoforge.client.stencil.StencilTest;

/** The depth test, depth write, depth bias and stencil test of a pipeline. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor,
        float depthBiasConstant, StencilTest stencilTest) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);

    public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
        this(depthTest, writeDepth, 0.0F, 0.0F, null);
    }

    public DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor,
            float depthBiasConstant) {
        this(depthTest, writeDepth, depthBiasScaleFactor, depthBiasConstant, null);
    }
}
