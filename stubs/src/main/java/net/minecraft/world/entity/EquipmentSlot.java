// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    BODY, CHEST, FEET, HEAD, LEGS, MAINHAND, OFFHAND, SADDLE;
    public static class Type {
    }
}
