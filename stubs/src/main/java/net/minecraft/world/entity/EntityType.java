// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory, category, size and id. Types are known by id once built. */
public class EntityType<T extends Entity> {
    private static final Map<Identifier, EntityType<?>> BY_ID = new ConcurrentHashMap<>();

    // The vanilla types the mod names (EntityTypes holds the same objects). Types without their own
    // stand-in class make their nearest kind.
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<net.minecraft.world.entity.decoration.ArmorStand>of(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F), true);
    public static final EntityType<net.minecraft.world.entity.AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", EntityType.Builder.<net.minecraft.world.entity.AreaEffectCloud>of(net.minecraft.world.entity.AreaEffectCloud::new, MobCategory.MISC).sized(6.0F, 0.5F), false);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = register("arrow", EntityType.Builder.<net.minecraft.world.entity.projectile.arrow.Arrow>of(net.minecraft.world.entity.projectile.arrow.Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F), false);
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = register("bat", EntityType.Builder.<net.minecraft.world.entity.ambient.Bat>of(net.minecraft.world.entity.ambient.Bat::new, MobCategory.AMBIENT).sized(0.5F, 0.9F), true);
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> BOGGED = register("bogged", EntityType.Builder.<net.minecraft.world.entity.monster.skeleton.Skeleton>of(net.minecraft.world.entity.monster.skeleton.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F), true);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> CHICKEN = register("chicken", EntityType.Builder.<net.minecraft.world.entity.animal.Animal>of(net.minecraft.world.entity.animal.Animal::new, MobCategory.CREATURE).sized(0.4F, 0.7F), true);
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = register("cow", EntityType.Builder.<net.minecraft.world.entity.animal.cow.Cow>of(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F), true);
    public static final EntityType<net.minecraft.world.entity.animal.equine.Donkey> DONKEY = register("donkey", EntityType.Builder.<net.minecraft.world.entity.animal.equine.Donkey>of(net.minecraft.world.entity.animal.equine.Donkey::new, MobCategory.CREATURE).sized(1.3964844F, 1.5F), true);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Drowned> DROWNED = register("drowned", EntityType.Builder.<net.minecraft.world.entity.monster.zombie.Drowned>of(net.minecraft.world.entity.monster.zombie.Drowned::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = register("item_frame", EntityType.Builder.<net.minecraft.world.entity.decoration.ItemFrame>of(net.minecraft.world.entity.decoration.ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F), false);
    public static final EntityType<net.minecraft.world.entity.ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<net.minecraft.world.entity.ExperienceOrb>of(net.minecraft.world.entity.ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F), false);
    public static final EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", EntityType.Builder.<net.minecraft.world.entity.projectile.FireworkRocketEntity>of(net.minecraft.world.entity.projectile.FireworkRocketEntity::new, MobCategory.MISC).sized(0.25F, 0.25F), false);
    public static final EntityType<net.minecraft.world.entity.monster.Giant> GIANT = register("giant", EntityType.Builder.<net.minecraft.world.entity.monster.Giant>of(net.minecraft.world.entity.monster.Giant::new, MobCategory.MONSTER).sized(3.6F, 12.0F), true);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> HOGLIN = register("hoglin", EntityType.Builder.<net.minecraft.world.entity.animal.Animal>of(net.minecraft.world.entity.animal.Animal::new, MobCategory.MONSTER).sized(1.3964844F, 1.4F), true);
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE = register("horse", EntityType.Builder.<net.minecraft.world.entity.animal.equine.Horse>of(net.minecraft.world.entity.animal.equine.Horse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F), true);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Husk> HUSK = register("husk", EntityType.Builder.<net.minecraft.world.entity.monster.zombie.Husk>of(net.minecraft.world.entity.monster.zombie.Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.animal.golem.IronGolem> IRON_GOLEM = register("iron_golem", EntityType.Builder.<net.minecraft.world.entity.animal.golem.IronGolem>of(net.minecraft.world.entity.animal.golem.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F), true);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", EntityType.Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F), false);
    public static final EntityType<net.minecraft.world.entity.Entity> ITEM_DISPLAY = register("item_display", EntityType.Builder.<net.minecraft.world.entity.Entity>of(net.minecraft.world.entity.Entity::new, MobCategory.MISC).sized(0.0F, 0.0F), false);
    public static final EntityType<net.minecraft.world.entity.LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", EntityType.Builder.<net.minecraft.world.entity.LightningBolt>of(net.minecraft.world.entity.LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F), false);
    public static final EntityType<net.minecraft.world.entity.monster.cubemob.MagmaCube> MAGMA_CUBE = register("magma_cube", EntityType.Builder.<net.minecraft.world.entity.monster.cubemob.MagmaCube>of(net.minecraft.world.entity.monster.cubemob.MagmaCube::new, MobCategory.MONSTER).sized(0.52F, 0.52F), true);
    public static final EntityType<net.minecraft.world.entity.decoration.Mannequin> MANNEQUIN = register("mannequin", EntityType.Builder.<net.minecraft.world.entity.decoration.Mannequin>of(net.minecraft.world.entity.decoration.Mannequin::new, MobCategory.MISC).sized(0.6F, 1.8F), true);
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = register("pig", EntityType.Builder.<net.minecraft.world.entity.animal.pig.Pig>of(net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F), true);
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> PIGLIN = register("piglin", EntityType.Builder.<net.minecraft.world.entity.monster.piglin.Piglin>of(net.minecraft.world.entity.monster.piglin.Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.monster.piglin.PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", EntityType.Builder.<net.minecraft.world.entity.monster.piglin.PiglinBrute>of(net.minecraft.world.entity.monster.piglin.PiglinBrute::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.monster.illager.Pillager> PILLAGER = register("pillager", EntityType.Builder.<net.minecraft.world.entity.monster.illager.Pillager>of(net.minecraft.world.entity.monster.illager.Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", EntityType.Builder.<net.minecraft.world.entity.player.Player>of((t, l) -> null, MobCategory.MISC).sized(0.6F, 1.8F), true);
    public static final EntityType<net.minecraft.world.entity.animal.Animal> POLAR_BEAR = register("polar_bear", EntityType.Builder.<net.minecraft.world.entity.animal.Animal>of(net.minecraft.world.entity.animal.Animal::new, MobCategory.CREATURE).sized(1.4F, 1.4F), true);
    public static final EntityType<net.minecraft.world.entity.monster.Ravager> RAVAGER = register("ravager", EntityType.Builder.<net.minecraft.world.entity.monster.Ravager>of(net.minecraft.world.entity.monster.Ravager::new, MobCategory.MONSTER).sized(1.95F, 2.2F), true);
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> SKELETON = register("skeleton", EntityType.Builder.<net.minecraft.world.entity.monster.skeleton.Skeleton>of(net.minecraft.world.entity.monster.skeleton.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F), true);
    public static final EntityType<net.minecraft.world.entity.animal.equine.AbstractHorse> SKELETON_HORSE = register("skeleton_horse", EntityType.Builder.<net.minecraft.world.entity.animal.equine.AbstractHorse>of(net.minecraft.world.entity.animal.equine.AbstractHorse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F), true);
    public static final EntityType<net.minecraft.world.entity.monster.Monster> SPIDER = register("spider", EntityType.Builder.<net.minecraft.world.entity.monster.Monster>of(net.minecraft.world.entity.monster.Monster::new, MobCategory.MONSTER).sized(1.4F, 0.9F), true);
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> STRAY = register("stray", EntityType.Builder.<net.minecraft.world.entity.monster.skeleton.Skeleton>of(net.minecraft.world.entity.monster.skeleton.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F), true);
    public static final EntityType<net.minecraft.world.entity.monster.Strider> STRIDER = register("strider", EntityType.Builder.<net.minecraft.world.entity.monster.Strider>of(net.minecraft.world.entity.monster.Strider::new, MobCategory.CREATURE).sized(0.9F, 1.7F), true);
    public static final EntityType<net.minecraft.world.entity.Entity> TEXT_DISPLAY = register("text_display", EntityType.Builder.<net.minecraft.world.entity.Entity>of(net.minecraft.world.entity.Entity::new, MobCategory.MISC).sized(0.0F, 0.0F), false);
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager", EntityType.Builder.<net.minecraft.world.entity.npc.villager.Villager>of(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.monster.illager.Vindicator> VINDICATOR = register("vindicator", EntityType.Builder.<net.minecraft.world.entity.monster.illager.Vindicator>of(net.minecraft.world.entity.monster.illager.Vindicator::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", EntityType.Builder.<net.minecraft.world.entity.monster.skeleton.WitherSkeleton>of(net.minecraft.world.entity.monster.skeleton.WitherSkeleton::new, MobCategory.MONSTER).sized(0.7F, 2.4F), true);
    public static final EntityType<net.minecraft.world.entity.TamableAnimal> WOLF = register("wolf", EntityType.Builder.<net.minecraft.world.entity.TamableAnimal>of(net.minecraft.world.entity.TamableAnimal::new, MobCategory.CREATURE).sized(0.6F, 0.85F), true);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = register("zombie", EntityType.Builder.<net.minecraft.world.entity.monster.zombie.Zombie>of(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.animal.equine.AbstractHorse> ZOMBIE_HORSE = register("zombie_horse", EntityType.Builder.<net.minecraft.world.entity.animal.equine.AbstractHorse>of(net.minecraft.world.entity.animal.equine.AbstractHorse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F), true);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE_VILLAGER = register("zombie_villager", EntityType.Builder.<net.minecraft.world.entity.monster.zombie.Zombie>of(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", EntityType.Builder.<net.minecraft.world.entity.monster.zombie.ZombifiedPiglin>of(net.minecraft.world.entity.monster.zombie.ZombifiedPiglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F), true);


    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;
    private final Identifier id;
    private final boolean living;
    private final boolean lootTable;
    private final net.minecraft.core.Holder.Reference<EntityType<?>> builtInRegistryHolder =
        ((net.minecraft.core.MappedRegistry<EntityType<?>>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE)
            .createIntrusiveHolder(this);

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
               boolean summon, boolean fireImmune, int clientTrackingRange, int updateInterval,
               ResourceKey<EntityType<?>> key, Identifier id, boolean living, boolean lootTable) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
        this.id = id;
        this.living = living;
        this.lootTable = lootTable;
        BY_ID.put(id, this);
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder, boolean living) {
        Identifier id = Identifier.withDefaultNamespace(name);
        ResourceKey<EntityType<?>> key = ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id);
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, key,
            builder.build(key, id, living));
    }

    /** The type with the given id, among the types built so far. */
    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) {
            return Optional.empty();
        }
        EntityType<?> t = BY_ID.get(parsed);
        // Unlike Minecraft, which looks only in the entity type registry, this stub first checks
        // every type constructed so far, so a type that was built but never registered is still
        // found by its id.
        if (t == null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(parsed)) {
            t = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(parsed);
        }
        return Optional.ofNullable(t);
    }

    public static Identifier getKey(EntityType<?> type) {
        return type.id;
    }

    /** The type's loot table in the data, {@code <ns>:entities/<path>}, unless it has none. */
    public Optional<ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getDefaultLootTable() {
        return lootTable ? Optional.of(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                id.withPrefix("entities/"))) : Optional.empty();
    }

    // ---- creating ----

    public T create(Level level, EntitySpawnReason reason) {
        // Unlike Minecraft, which gives null when the type's required features are not enabled in
        // the level, this stub always calls the factory.
        return factory.create(this, level);
    }

    public T create(ServerLevel level, Consumer<T> configure, BlockPos pos, EntitySpawnReason reason,
                    boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T e = create(level, reason);
        if (e == null) {
            return null;
        }
        // Unlike Minecraft, which turns the entity to a random yaw and, when shouldOffsetY is set,
        // lifts it by a height worked out from the blocks at the spot (more with
        // shouldOffsetYMore), this stub always uses yaw 0 and a flat one-block lift and ignores
        // shouldOffsetYMore; for example, pos (2, 64, 5) with shouldOffsetY gives (2.5, 65.0,
        // 5.5).
        e.snapTo(pos.getX() + 0.5, pos.getY() + (shouldOffsetY ? 1.0 : 0.0), pos.getZ() + 0.5, 0.0F, 0.0F);
        if (e instanceof Mob mob) {
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), reason, null);
        }
        if (configure != null) {
            configure.accept(e);
        }
        return e;
    }

    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        return spawn(level, null, pos, reason, false, false);
    }

    public T spawn(ServerLevel level, Consumer<T> configure, BlockPos pos, EntitySpawnReason reason,
                   boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T e = create(level, configure, pos, reason, shouldOffsetY, shouldOffsetYMore);
        if (e != null) {
            // Minecraft adds the entity together with its passengers; this stub adds only the
            // entity itself, so passengers attached in the configure callback are not added to the
            // level.
            level.addFreshEntity(e);
        }
        return e;
    }

    /** Makes the entity the saved data names (its "id") and loads the data into it. */
    public static Optional<Entity> create(net.minecraft.world.level.storage.ValueInput input, Level level, EntitySpawnReason reason) {
        // Minecraft logs a warning when the saved id names no known type; this stub just gives an
        // empty result.
        return input.getString("id").flatMap(EntityType::byString).flatMap(type -> create(type, input, level, reason));
    }

    /** Makes an entity of the type and loads the saved data into it. */
    public static Optional<Entity> create(EntityType<?> type, net.minecraft.world.level.storage.ValueInput input, Level level,
                                          EntitySpawnReason reason) {
        Entity e = type.create(level, reason);
        if (e == null) {
            return Optional.empty();
        }
        e.load(input);
        return Optional.of(e);
    }

    /** Loads an item's stored entity data into the entity, over the entity's own saved data. */
    public static void updateCustomEntityTag(Level level, net.minecraft.world.entity.player.Player player, Entity entity,
            net.minecraft.world.item.component.TypedEntityData<EntityType<?>> data) {
        // Unlike Minecraft, this stub ignores the player, checks neither that the data's type
        // matches the entity's type nor that the player may set such data, and does not restore
        // the entity's UUID if the merged data holds a different one.
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess());
        entity.saveWithoutId(out);
        entity.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                level.registryAccess(), out.buildResult().merge(data.copyTagWithoutId())));
    }

    // ---- properties ----

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean canSummon() {
        return summon;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    /** Whether entities of this type are living ones (they have attributes). */
    public boolean isLiving() {
        return living;
    }

    public String getDescriptionId() {
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        return id.getPath();
    }

    public net.minecraft.core.Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return builtInRegistryHolder.is(tag);
    }

    public FeatureFlagSet requiredFeatures() {
        // Minecraft types default to the vanilla feature set; this stub always gives an empty set,
        // so no type here depends on any feature flag.
        return FeatureFlagSet.of();
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean lootTable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> noLootTable() {
            this.lootTable = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return build(key, key.identifier(), false);
        }

        EntityType<T> build(ResourceKey<EntityType<?>> key, Identifier id, boolean living) {
            EntityDimensions dims = eyeHeight == null ? dimensions : dimensions.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, dims, serialize, summon, fireImmune, clientTrackingRange,
                updateInterval, key, id, living, lootTable);
        }
    }
}
