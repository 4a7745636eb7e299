/*
 * Builds one spawn egg item per entry of NpcVariants.ALL when the class loads and keeps the eggs
 * in EGGS, keyed by variant id. Each egg's properties stamp ENTITY_DATA with the entity type
 * chosen by typeOf plus the variant's preset data, and take on that type's required feature flags.
 * register must hand ITEMS to the mod bus before any EGGS value can be resolved with get().
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.npc.NpcVariant;
import com.syrobex.murimcraft.npc.NpcVariants;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.village.MurimVillages;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.TypedEntityData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers one spawn egg per {@link NpcVariant}. Each egg's default component stamps its
 * {@code EntityType} plus the variant's preset entity data into the new entity.
 */
public final class NpcSpawnEggs {

    /**
     * Entries become real items under the "murimcraft" namespace only after register passes this
     * register to the mod bus.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");

    /** id → item, in variant order. */
    public static final Map<String, DeferredItem<SpawnEggItem>> EGGS = new LinkedHashMap<>();

    static {
        // EGGS is filled in the static initializer, so it is complete the first time any code
        // touches the class. The LinkedHashMap keeps NpcVariants.ALL order, and if two variants
        // share an id, the later egg replaces the earlier one in the map.
        for (NpcVariant v : NpcVariants.ALL)
            EGGS.put(v.id(), ITEMS.registerItem(v.itemId(), SpawnEggItem::new, p -> egg(p, v)));
    }

    private NpcSpawnEggs() {}

    /** What a variant summons: masters and disciples are sect masters. */
    public static EntityType<?> typeOf(final NpcVariant v) {
        // The switch expression has no default, so a new kind will not compile until it is mapped
        // here. MASTER and DISCIPLE share the sect master type and differ only in their entity
        // data.
        return switch (v.kind()) {
            case MASTER, DISCIPLE -> MurimSites.SECT_MASTER.get();
            case VILLAGER -> MurimVillages.VILLAGER.get();
            case WARRIOR -> MurimVillages.WARRIOR.get();
            case BANDIT -> FactionMobs.GREEN_FOREST_BANDIT.get();
        };
    }

    private static Item.Properties egg(final Item.Properties p, final NpcVariant v) {
        final EntityType<?> type = typeOf(v);
        // Copying the type's required features means the egg is disabled wherever its entity type
        // is disabled.
        return p.component(
                        DataComponents.ENTITY_DATA, TypedEntityData.of(type, v.entityData()))
                .requiredFeatures(type.requiredFeatures());
    }

    public static void register(final IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
