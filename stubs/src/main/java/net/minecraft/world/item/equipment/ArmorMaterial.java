// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.equipment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** An armour material: durability, defence per piece, sound and look. */
public record ArmorMaterial(int durability, Map<ArmorType, Integer> defense, int enchantmentValue,
                            Holder<SoundEvent> equipSound, float toughness, float knockbackResistance,
                            TagKey<Item> repairIngredient, ResourceKey<EquipmentAsset> assetId) {
    public Equippable equippable(ArmorType type) {
        return Equippable.builder(type.getSlot()).setEquipSound(equipSound).setAsset(assetId).build();
    }

    /** What a piece of the type gives in its slot: the material's defence for the type and its toughness. */
    public ItemAttributeModifiers createAttributes(ArmorType type) {
        Identifier id = Identifier.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        // Knockback resistance is never added, unlike Minecraft, which adds it when above zero.
        return ItemAttributeModifiers.builder()
            .add(Attributes.ARMOR, new AttributeModifier(id, defense.getOrDefault(type, 0), AttributeModifier.Operation.ADD_VALUE), group)
            .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), group)
            .build();
    }
}
