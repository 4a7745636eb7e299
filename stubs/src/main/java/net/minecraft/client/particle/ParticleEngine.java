// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.particle;

/** The client's particles; the stand-in shows none. */
public class ParticleEngine {
    public void clearParticles() {
    }
}
