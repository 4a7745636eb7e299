// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

/** What a sampler may keep between samples; the stand-in keeps no caches. */
public final class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext(false);

    private final boolean caches;

    private SamplerContext(boolean caches) {
        this.caches = caches;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean caches;

        public Builder enableCaches() {
            caches = true;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(caches);
        }
    }
}
