/*
 * Declares the Green Forest bandit entity type in a deferred register and hooks it to the mod
 * event bus, so the type, its attributes and its spawn placement are each registered at the
 * loading stage that needs them. register must be called with the mod bus during mod setup; the
 * listeners call GREEN_FOREST_BANDIT.get() only when their events fire, after the type itself
 * exists.
 */
package com.syrobex.murimcraft.faction;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Hostile faction mob entity types. */
public final class FactionMobs {

    /**
     * Entries are created under the murimcraft namespace and exist only once this register is
     * attached to the mod bus in register.
     */
    private static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("murimcraft");

    /** The bandits of the Green Forest. */
    public static final DeferredHolder<EntityType<?>, EntityType<FactionWarrior>> GREEN_FOREST_BANDIT =
            ENTITIES.registerEntityType(
                    "green_forest_bandit", FactionWarrior::new, MobCategory.MONSTER,
                    b -> b.sized(0.6F, 1.95F).eyeHeight(1.62F).clientTrackingRange(8));

    private FactionMobs() {}

    public static void register(IEventBus modBus) {
        // Attaching the register first lets the type be created before the attribute and
        // spawn-placement events resolve it with get().
        ENTITIES.register(modBus);
        // Vindicator attributes as the humanoid baseline.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(GREEN_FOREST_BANDIT.get(), Vindicator.createAttributes().build()));
        // Bandits spawn on solid ground, placed using the heightmap that ignores leaves, and under
        // the standard monster rules for light level and difficulty.
        modBus.addListener((RegisterSpawnPlacementsEvent e) ->
                e.register(GREEN_FOREST_BANDIT.get(), SpawnPlacementTypes.ON_GROUND,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Monster::checkMonsterSpawnRules,
                        // Replace any existing placement entry for this type.
                        RegisterSpawnPlacementsEvent.Operation.REPLACE));
    }
}
