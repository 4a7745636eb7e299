package com.syrobex.murimcraft.village;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The village's people and placements: the sect villager and the sect warrior, the spread and twin
 * placements of sect settlements, and the palette processor of their templates.
 */
public final class MurimVillages {

    private MurimVillages() {
    }

    /**
     * The three registers must be hooked onto the mod bus in register() before registration runs;
     * the holders below resolve only after that.
     */
    private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructurePlacement>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "murimcraft");

    /** A sect's villager: trades, works and lives in the settlement. */
    public static final DeferredHolder<EntityType<?>, EntityType<SectVillager>> VILLAGER =
            ENTITIES.registerEntityType("sect_villager", SectVillager::new, MobCategory.MISC,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /** A sect's warrior: the same body, armed and tougher. */
    public static final DeferredHolder<EntityType<?>, EntityType<SectVillager>> WARRIOR =
            ENTITIES.registerEntityType("sect_warrior", SectVillager::new, MobCategory.MISC,
                    b -> b.sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10));

    /**
     * These registered names are the placement and processor type ids that structure JSON refers
     * to under the murimcraft namespace.
     */
    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<SectSpreadPlacement>>
            SECT_SPREAD = PLACEMENTS.register("sect_spread", () -> SectSpreadPlacement.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<TwinPlacement>>
            TWIN = PLACEMENTS.register("twin", () -> TwinPlacement.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<PaletteProcessor>>
            PALETTE = PROCESSORS.register("palette", () -> PaletteProcessor.CODEC);

    /** Registers the types and the attributes of both bodies, and the cult's realm floor. */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        PLACEMENTS.register(modBus);
        PROCESSORS.register(modBus);
        // Every living entity type needs its default attributes put here; a type left out cannot
        // be spawned.
        modBus.addListener(EntityAttributeCreationEvent.class, event -> {
            // .get() runs only once this event fires, when the entity types are already
            // registered.
            event.put(VILLAGER.get(), SectVillager.villagerAttributes().build());
            event.put(WARRIOR.get(), SectVillager.warriorAttributes().build());
        });
        // The realm floor listens on the game bus, since it acts as entities join levels.
        DivineCult.register();
    }
}
