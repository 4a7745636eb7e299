// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.stencil;

import com.mojang.renderpearl.api.pipeline.CompareOp;

/** What the stencil does on failing, depth-failing and passing pixels of one face, and its comparison. */
public record StencilPerFaceTest(StencilOperation fail, StencilOperation depthFail, StencilOperation pass,
        CompareOp compare) {
}
