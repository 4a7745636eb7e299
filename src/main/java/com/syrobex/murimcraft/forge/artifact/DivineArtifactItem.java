/*
 * Reports where an artifact item is on the server: each tick it is carried, each update while it
 * lies as a dropped entity, and when that entity is destroyed, with each case passed to
 * ArtifactTracking. For hidden-name items, the display name becomes an unknown key until the
 * stack's mark is appraised.
 */
package com.syrobex.murimcraft.forge.artifact;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A legendary artifact item. Carrying, lying on the ground and destruction
 * are reported to {@link ArtifactTracking}.
 */
public class DivineArtifactItem extends Item {

    /** Whether the name stays hidden until the copy is appraised. */
    private final boolean hiddenName;

    public DivineArtifactItem(Properties properties, boolean hiddenName) {
        super(properties);
        this.hiddenName = hiddenName;
    }

    @Override
    public Component getName(ItemStack stack) {
        ArtifactMark m = stack.get(Artifacts.ARTIFACT.get());
        // An unmarked stack shows its real name. For example, chunjun's description key gets the
        // suffix .unknown while its mark is unappraised.
        if (hiddenName && m != null && !m.appraised()) {
            return Component.translatable(getDescriptionId() + ".unknown");
        }
        return super.getName(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // The slot may be null and is passed on to tracking as given.
        ArtifactTracking.carried(stack, level, owner, slot);
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (entity.level() instanceof ServerLevel level) {
            ArtifactTracking.onGround(stack, level, entity);
        }
        // Returning false lets the dropped entity's normal update carry on after the report.
        return false;
    }

    @Override
    public void onDestroyed(net.minecraft.world.entity.item.ItemEntity entity,
            net.minecraft.world.damagesource.DamageSource source) {
        if (entity.level() instanceof ServerLevel level) {
            // Reported before super runs, with the entity's block position as the place of loss.
            ArtifactTracking.lost(entity.getItem(), level, entity.blockPosition());
        }
        super.onDestroyed(entity, source);
    }
}
