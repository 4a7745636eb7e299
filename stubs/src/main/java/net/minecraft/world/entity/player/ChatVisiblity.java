// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, SYSTEM, HIDDEN;
}
