// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.densityfunction;

/** A compiled density function: values at block positions, one at a time or a whole volume. */
public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    /** Fills the buffer with the value at each cell of the volume. */
    default void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
        for (int z = 0; z < volume.sizeZ(); z++)
            for (int x = 0; x < volume.sizeX(); x++)
                for (int y = 0; y < volume.sizeY(); y++)
                    out.set(volume.indexUnchecked(x, y, z),
                            sampleValue(context, volume.blockX(x), volume.blockY(y), volume.blockZ(z)));
    }

    default Bound bind(SamplerContext context) {
        return new Bound(this, context);
    }

    /** A sampler together with the context it samples in. */
    record Bound(DensitySampler sampler, SamplerContext context) {
        public float sampleValue(int x, int y, int z) {
            return sampler.sampleValue(context, x, y, z);
        }

        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            ScopedDensityBuffer buffer = new ScopedDensityBuffer(volume.sizeX() * volume.sizeY() * volume.sizeZ());
            sampler.sampleVolume(context, buffer, volume);
            return buffer;
        }
    }
}
