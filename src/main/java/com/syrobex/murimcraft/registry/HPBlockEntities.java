package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.alchemy.BrewingCauldronBlockEntity;
import com.syrobex.murimcraft.block.FormationCoreBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /**
     * The supplier is resolved lazily at registration, so HPBlocks.FORMATION_CORE must already be
     * registered. Blocks register before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FormationCoreBlockEntity>>
            FORMATION_CORE = BLOCK_ENTITIES.register("formation_core",
            () -> new BlockEntityType<>(FormationCoreBlockEntity::new, new Block[]{HPBlocks.FORMATION_CORE.get()}));

    /**
     * Only the BREWING_CAULDRON block may host this block entity. Any other block using it would
     * be rejected by the type's valid-block list.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrewingCauldronBlockEntity>>
            BREWING_CAULDRON = BLOCK_ENTITIES.register("brewing_cauldron",
            () -> new BlockEntityType<>(BrewingCauldronBlockEntity::new, new Block[]{HPBlocks.BREWING_CAULDRON.get()}));
}
