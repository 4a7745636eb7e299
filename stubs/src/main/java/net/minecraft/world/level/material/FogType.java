// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    ATMOSPHERIC,
    NONE
}
