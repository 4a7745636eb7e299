// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.capabilities;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.transfer.item.ContainerResourceHandler;

/** Collects who provides which capability; the host's own item access to the vanilla containers comes first. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /**
     * This stub's constructor itself registers item access for chest, barrel and hopper block
     * entities, so every new event already holds them; NeoForge's constructor registers nothing,
     * and the host adds those through its own listener.
     */
    public RegisterCapabilitiesEvent() {
        for (BlockEntityType<? extends Container> type : List.of(ChestBlockEntity.TYPE, BarrelBlockEntity.TYPE, HopperBlockEntity.TYPE)) {
            registerBlockEntity(Capabilities.Item.BLOCK, type, (container, side) -> new ContainerResourceHandler(container));
        }
    }

    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
            ICapabilityProvider<? super E, C, T> provider) {
        capability.register(entityType, provider);
    }

    public <T, C, B extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<B> blockEntityType, ICapabilityProvider<? super B, C, T> provider) {
        capability.register(blockEntityType, provider);
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider,
            Block... blocks) {
        for (Block block : blocks) {
            capability.register(block, provider);
        }
    }
}
