package com.syrobex.murimcraft.client.fx.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

/**
 * The impact frame's stencil mask: {@link FxPipelines#IMPACT_MASK} marks the struck bodies and
 * {@link FxPipelines#IMPACT_SILHOUETTE} reads the mark back. Both need a depth target with a
 * stencil aspect.
 */
final class FxImpactMask {
    private FxImpactMask() {}

    /** Whether the target's depth texture carries a stencil aspect the mask can use. */
    static boolean hasStencil(RenderTarget target) {
        // A target with no depth texture has nothing to hold the mark, so it counts as having no
        // stencil.
        return target.getDepthTexture() != null && target.getDepthTexture().getFormat().hasStencilAspect();
    }
}
