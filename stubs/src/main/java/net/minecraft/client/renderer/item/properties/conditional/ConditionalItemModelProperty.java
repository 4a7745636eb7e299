// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.item.properties.conditional;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A true/false property that picks an item model. */
public interface ConditionalItemModelProperty {
    boolean get(ItemStack stack, ClientLevel level, LivingEntity owner, int seed, ItemDisplayContext context);

    MapCodec<? extends ConditionalItemModelProperty> type();
}
