// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.equipment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** An armour material: durability, defence per piece, sound and look. */
public record ArmorMaterial(int durability, Map<ArmorType, Integer> defense, int enchantmentValue,
                            Holder<SoundEvent> equipSound, float toughness, float knockbackResistance,
                            TagKey<Item> repairIngredient, ResourceKey<EquipmentAsset> assetId) {
    public Equippable equippable(ArmorType type) {
        return Equippable.builder(type.getSlot()).setEquipSound(equipSound).setAsset(assetId).build();
    }
}
