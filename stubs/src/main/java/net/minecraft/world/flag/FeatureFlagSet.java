// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.flag;

/** A set of feature flags; the stand-in has no flags, so every set is the empty one. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return true;
    }

    public boolean isEmpty() {
        return true;
    }
}
