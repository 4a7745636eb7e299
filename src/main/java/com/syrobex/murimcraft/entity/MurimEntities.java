/*
 * Declares every murimcraft entity type on one deferred register and wires that register to the
 * mod event bus. Each type is a holder built from a constructor reference, a mob category and a
 * builder setting hitbox size, client tracking range and update interval, with some types also
 * marked noSave, noSummon or noLootTable. Calling register with the mod bus attaches the register
 * and adds two listeners: one supplies attribute sets for the war puppet, heart demon, poison
 * beast and gold serpent, and the other gives the gold serpent its spawn placement. The holders
 * resolve only after register has run and the registry event has fired, so their get must not be
 * called before then.
 */
package com.syrobex.murimcraft.entity;

import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.tang.MechanismShot;
import com.syrobex.murimcraft.tang.MechanismTurret;
import com.syrobex.murimcraft.war.mass.WarPuppet;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All murimcraft entity types. */
public final class MurimEntities {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private MurimEntities() {}

    /**
     * Every entity type below is queued here under the murimcraft namespace, and nothing is
     * created until this register is attached to a bus in register.
     */
    private static final DeferredRegister.Entities ENTITIES =
        DeferredRegister.createEntities("murimcraft");

    /** The qi projectile thrown by techniques. */
    public static final DeferredHolder<EntityType<?>, EntityType<QiProjectile>> QI_PROJECTILE =
        ENTITIES.registerEntityType(
            "qi_projectile",
            QiProjectile::new,
            MobCategory.MISC,
            b -> b.sized(0.25f, 0.25f)
                .clientTrackingRange(4)
                .updateInterval(10)
                .noSave()
                .noSummon()
        );

    /** The cart. */
    public static final DeferredHolder<EntityType<?>, EntityType<CartEntity>> CART = ENTITIES.registerEntityType(
        "cart",
        CartEntity::new,
        MobCategory.MISC,
        b -> b.sized(1.5f, 2.1f)
            .clientTrackingRange(8)
            .updateInterval(3)
    );

    /** The war puppet; not saved and not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<WarPuppet>> WAR_PUPPET = ENTITIES.registerEntityType(
        "war_puppet",
        WarPuppet::new,
        MobCategory.MISC,
        b -> b.sized(0.6f, 1.95f)
            .eyeHeight(1.62f)
            .clientTrackingRange(4)
            .updateInterval(60)
            .noSave()
            .noSummon()
    );

    /** The shot fired by a mechanism. */
    public static final DeferredHolder<EntityType<?>, EntityType<MechanismShot>> MECHANISM_SHOT =
        ENTITIES.registerEntityType(
            "mechanism_shot", MechanismShot::new, MobCategory.MISC,
            b -> b.sized(0.25f, 0.25f)
                .clientTrackingRange(4).updateInterval(2).noSave().noSummon()
        );

    /** The mechanism turret. */
    public static final DeferredHolder<EntityType<?>, EntityType<MechanismTurret>> MECHANISM_TURRET =
        ENTITIES.registerEntityType(
            "mechanism_turret", MechanismTurret::new, MobCategory.MISC,
            b -> b.sized(0.6f, 0.9f)
                .clientTrackingRange(8).updateInterval(2).noSummon()
        );

    /** The heart demon of the trial; see {@link HeartDemonApparition}. */
    public static final DeferredHolder<EntityType<?>, EntityType<HeartDemonApparition>> HEART_DEMON_APPARITION =
        ENTITIES.registerEntityType(
            "heart_demon_apparition", HeartDemonApparition::new, MobCategory.MISC,
            b -> b.sized(0.6f, 1.8f).eyeHeight(1.62f)
                .clientTrackingRange(8).updateInterval(2).noSave().noSummon().noLootTable()
        );

    /** The poison beast. */
    public static final DeferredHolder<EntityType<?>, EntityType<PoisonBeast>> POISON_BEAST =
        ENTITIES.registerEntityType(
            "poison_beast", PoisonBeast::new, MobCategory.CREATURE,
            b -> b.sized(0.9f, 0.5f).eyeHeight(0.35f)
                .clientTrackingRange(8).updateInterval(3).noLootTable()
        );

    /** The gold serpent. */
    public static final DeferredHolder<EntityType<?>, EntityType<GoldSerpent>> GOLD_SERPENT =
        ENTITIES.registerEntityType(
            "gold_serpent", GoldSerpent::new, MobCategory.CREATURE,
            b -> b.sized(0.7f, 0.35f).eyeHeight(0.25f)
                .clientTrackingRange(8).updateInterval(3).noLootTable()
        );

    /**
     * Register the entity registry, the mob attributes and the gold serpent's spawn placement.
     */
    public static void register(IEventBus modBus) {
        // Without this call the holders never bind, and the get calls in both listeners below
        // would have no entity type to return.
        ENTITIES.register(modBus);
        // Each listed type gets its attribute set from its own attributes builder; the heart
        // demon's, for example, starts at 20 max health and 4 attack damage, which its become
        // method later resets from its owner.
        modBus.addListener(EntityAttributeCreationEvent.class, event -> {
            event.put(WAR_PUPPET.get(), WarPuppet.attributes().build());
            event.put(HEART_DEMON_APPARITION.get(), HeartDemonApparition.attributes().build());
            event.put(POISON_BEAST.get(), PoisonBeast.attributes().build());
            event.put(GOLD_SERPENT.get(), GoldSerpent.attributes().build());
        });
        // REPLACE discards any placement already registered for the gold serpent rather than
        // combining with it; the serpent spawns on the ground at the
        // motion-blocking-without-leaves height, and checkSpawn decides each attempt.
        modBus.addListener(RegisterSpawnPlacementsEvent.class,
            event -> event.register(GOLD_SERPENT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, GoldSerpent::checkSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE));
    }
}
