// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.particles;

/** A particle to show: its type and settings (particles are not drawn by the stand-in). */
public interface ParticleOptions {
    ParticleType<?> getType();
}
