// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return new ColorParticleOption(type, net.minecraft.util.ARGB.color(255, (int) (r * 255), (int) (g * 255), (int) (b * 255)));
    }

    public int getColor() {
        return color;
    }

    public float getRed() {
        return (color >> 16 & 0xFF) / 255f;
    }

    public float getGreen() {
        return (color >> 8 & 0xFF) / 255f;
    }

    public float getBlue() {
        return (color & 0xFF) / 255f;
    }

    public float getAlpha() {
        return (color >>> 24) / 255f;
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
