// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.biome;

/** The climate noise that multi-noise biome sources read; the stand-in samples nothing. */
public final class Climate {
    private Climate() {
    }

    /** A climate sampler; the stand-in's samplers hold no noise. */
    public static final class Sampler {
    }
}
