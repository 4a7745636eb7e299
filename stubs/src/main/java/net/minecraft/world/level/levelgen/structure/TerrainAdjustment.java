// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE,
    BURY,
    BEARD_THIN,
    BEARD_BOX,
    ENCAPSULATE;
}
