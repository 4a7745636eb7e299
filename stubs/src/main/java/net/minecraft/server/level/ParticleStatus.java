// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

/** The client's particle setting. */
public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
