// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

/** Where an item is worn and how. */
public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId,
                         Optional<Identifier> cameraOverlay, Optional<HolderSet<EntityType<?>>> allowedEntities,
                         boolean dispensable, boolean swappable, boolean damageOnHurt, boolean equipOnInteract,
                         boolean canBeSheared, Holder<SoundEvent> shearingSound) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static class Builder {
        private final EquipmentSlot slot;
        private Holder<SoundEvent> equipSound;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();

        Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> sound) {
            this.equipSound = sound;
            return this;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) {
            this.assetId = Optional.ofNullable(asset);
            return this;
        }

        public Equippable build() {
            // In this stub the equip sound stays null unless set and the shearing sound is always
            // null, whereas Minecraft's builder gives both a default sound; the camera overlay and
            // allowed entities are always empty here.
            return new Equippable(slot, equipSound, assetId, Optional.empty(), Optional.empty(), true, true, true, false,
                false, null);
        }
    }
}
