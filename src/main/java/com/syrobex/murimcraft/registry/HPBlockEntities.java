/*
 * Holds the mod's block entity types. The brewing cauldron's type is registered here, while the
 * formation core's is only re-exported from the formation code.
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.alchemy.BrewingCauldronBlockEntity;
import com.syrobex.murimcraft.world.formation.Formations;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /** The formation core's block entity type, registered by {@link Formations}. */
    public static final DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<?>>
            FORMATION_CORE = Formations.CORE_ENTITY;

    /**
     * The cauldron block is fetched inside the supplier, so it must already be registered when
     * block entity types are built. The type is valid on that one block only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrewingCauldronBlockEntity>>
            BREWING_CAULDRON = BLOCK_ENTITIES.register("brewing_cauldron",
            () -> new BlockEntityType<>(BrewingCauldronBlockEntity::new, new Block[]{HPBlocks.BREWING_CAULDRON.get()}));
}
