/*
 * Registers the mod's site content under the "murimcraft" namespace through three deferred
 * registers: two structure processor codecs, the sect site structure type and the sect master
 * entity type. The public holders are filled only once register has attached each deferred
 * register to the mod event bus, so their get must not run before that. register also adds a
 * listener that supplies the sect master's attribute set when the attribute creation event fires.
 */
package com.syrobex.murimcraft.site;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Murim's world content: the structure processors for sites, the sect site structure
 *  type, and the sect master entity. */
public final class MurimSites {

    private static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "murimcraft");

    private static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("murimcraft");

    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>,
            MapCodec<FoundationProcessor>> FOUNDATION =
            PROCESSORS.register("foundation", () -> FoundationProcessor.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>,
            MapCodec<LibraryShelvesProcessor>> LIBRARY_SHELVES =
            PROCESSORS.register("library_shelves", () -> LibraryShelvesProcessor.CODEC);

    /**
     * The outer lambda is the registry supplier; the inner one is the StructureType itself, whose
     * single method returns the codec used to read sect site structures.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<SectSiteStructure>> SECT_SITE =
            TYPES.register("sect_site", () -> () -> SectSiteStructure.CODEC);

    /**
     * A hitbox 0.6 wide and 1.95 tall with eyes at 1.62, tracked by clients within 10 chunks;
     * fireImmune keeps fire and lava from harming it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SectMaster>> SECT_MASTER =
            ENTITIES.registerEntityType("sect_master", SectMaster::new, MobCategory.MISC, b -> b
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .fireImmune());

    private MurimSites() {
    }

    public static void register(IEventBus modBus) {
        PROCESSORS.register(modBus);
        TYPES.register(modBus);
        ENTITIES.register(modBus);
        // SECT_MASTER.get() runs inside the listener, after registration has filled the holder,
        // not while register is still wiring things up.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(SECT_MASTER.get(), SectMaster.attributes().build()));
    }
}
