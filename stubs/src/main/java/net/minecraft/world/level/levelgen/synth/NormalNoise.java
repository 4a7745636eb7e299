// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    /** The settings of a noise, an entry of the noise registry. */
    public record NoiseParameters(int firstOctave, java.util.List<Double> amplitudes) {
    }
}
