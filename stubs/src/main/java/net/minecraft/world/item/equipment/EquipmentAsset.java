// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.equipment;

/** The look of worn equipment, known by key. */
public interface EquipmentAsset {
}
