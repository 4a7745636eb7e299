/*
 * Registers the road pool element type and two structure processor codecs under the murimcraft
 * namespace through deferred registers. ROAD supplies RoadElement.CODEC, LAVA_CAP supplies
 * LavaCapProcessor.CODEC and GRANARY supplies NetherGranaryProcessor.CODEC; the holders resolve
 * only after register has attached both deferred registers to the mod event bus.
 */
package com.syrobex.murimcraft.village.road;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.village.nether.NetherGranaryProcessor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Регистрация элемента пула дороги и процессоров структур.
 */
public final class MurimRoads {
    private static final DeferredRegister<StructurePoolElementType<?>> ELEMENTS = DeferredRegister
            .create(Registries.STRUCTURE_POOL_ELEMENT, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS = DeferredRegister
            .create(Registries.STRUCTURE_PROCESSOR, "murimcraft");

    public static final DeferredHolder<StructurePoolElementType<?>, StructurePoolElementType<RoadElement>> ROAD = ELEMENTS
            .register("road", () -> () -> RoadElement.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<LavaCapProcessor>> LAVA_CAP = PROCESSORS
            .register("lava_cap", () -> LavaCapProcessor.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<NetherGranaryProcessor>> GRANARY = PROCESSORS
            .register("nether_granary", () -> NetherGranaryProcessor.CODEC);

    private MurimRoads() {
    }

    /**
     * Both deferred registers must be attached before registry events fire, or the ROAD, LAVA_CAP
     * and GRANARY holders never resolve.
     */
    public static void register(IEventBus modBus) {
        ELEMENTS.register(modBus);
        PROCESSORS.register(modBus);
    }
}
