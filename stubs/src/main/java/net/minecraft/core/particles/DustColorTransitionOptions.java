// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.particles;

public class DustColorTransitionOptions implements ParticleOptions {
    private final int fromColor;
    private final int toColor;
    private final float scale;

    public DustColorTransitionOptions(int fromColor, int toColor, float scale) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        // Not clamped here. Minecraft clamps dust scale to between 0.01 and 4.
        this.scale = scale;
    }

    public int getFromColor() {
        return fromColor;
    }

    public int getToColor() {
        return toColor;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }
}
