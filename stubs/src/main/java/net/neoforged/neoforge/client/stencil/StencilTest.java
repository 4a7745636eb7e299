// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.stencil;

/** A stencil test: the same for both faces, or one for each. */
public record StencilTest(StencilPerFaceTest front, StencilPerFaceTest back, int readMask, int writeMask,
        int referenceValue) {
    public StencilTest(StencilPerFaceTest both, int readMask, int writeMask, int referenceValue) {
        this(both, both, readMask, writeMask, referenceValue);
    }
}
