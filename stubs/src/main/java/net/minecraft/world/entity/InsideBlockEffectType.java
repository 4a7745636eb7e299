// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

public enum InsideBlockEffectType {
    FREEZE, FIRE_IGNITE, LAVA_IGNITE, EXTINGUISH;
}
