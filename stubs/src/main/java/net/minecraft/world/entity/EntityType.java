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

    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = EntityTypes.ARMOR_STAND;
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = EntityTypes.ARROW;
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = EntityTypes.BAT;
    public static final EntityType<net.minecraft.world.entity.animal.Animal> CHICKEN = EntityTypes.CHICKEN;
    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW = EntityTypes.COW;
    public static final EntityType<net.minecraft.world.entity.animal.equine.Donkey> DONKEY = EntityTypes.DONKEY;
    public static final EntityType<net.minecraft.world.entity.monster.Giant> GIANT = EntityTypes.GIANT;
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE = EntityTypes.HORSE;
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = EntityTypes.LIGHTNING_BOLT;
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = EntityTypes.PIG;
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> PIGLIN = EntityTypes.PIGLIN;
    public static final EntityType<net.minecraft.world.entity.monster.piglin.PiglinBrute> PIGLIN_BRUTE = EntityTypes.PIGLIN_BRUTE;
    public static final EntityType<net.minecraft.world.entity.monster.skeleton.Skeleton> SKELETON = EntityTypes.SKELETON;
    public static final EntityType<net.minecraft.world.entity.animal.equine.AbstractHorse> SKELETON_HORSE = EntityTypes.SKELETON_HORSE;
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = EntityTypes.VILLAGER;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = EntityTypes.ZOMBIE;
    public static final EntityType<net.minecraft.world.entity.animal.equine.AbstractHorse> ZOMBIE_HORSE = EntityTypes.ZOMBIE_HORSE;
    public static final EntityType<net.minecraft.world.entity.monster.zombie.ZombifiedPiglin> ZOMBIFIED_PIGLIN = EntityTypes.ZOMBIFIED_PIGLIN;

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
    private final net.minecraft.core.Holder.Reference<EntityType<?>> builtInRegistryHolder =
        ((net.minecraft.core.MappedRegistry<EntityType<?>>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE)
            .createIntrusiveHolder(this);

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
               boolean summon, boolean fireImmune, int clientTrackingRange, int updateInterval,
               ResourceKey<EntityType<?>> key, Identifier id, boolean living) {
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
        BY_ID.put(id, this);
    }

    /** The type with the given id, among the types built so far. */
    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) {
            return Optional.empty();
        }
        EntityType<?> t = BY_ID.get(parsed);
        if (t == null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(parsed)) {
            t = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(parsed);
        }
        return Optional.ofNullable(t);
    }

    public static Identifier getKey(EntityType<?> type) {
        return type.id;
    }

    // ---- creating ----

    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public T create(ServerLevel level, Consumer<T> configure, BlockPos pos, EntitySpawnReason reason,
                    boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T e = create(level, reason);
        if (e == null) {
            return null;
        }
        e.snapTo(pos.getX() + 0.5, pos.getY() + (shouldOffsetY ? 1.0 : 0.0), pos.getZ() + 0.5, 0.0F, 0.0F);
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
            level.addFreshEntity(e);
        }
        return e;
    }

    /** Makes the entity the saved data names (its "id") and loads the data into it. */
    public static Optional<Entity> create(net.minecraft.world.level.storage.ValueInput input, Level level, EntitySpawnReason reason) {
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

    /** Applies an item's stored entity data to the entity; the stand-in keeps no such data. */
    public static <T extends Entity> Consumer<T> updateCustomEntityTag(Level level,
            net.minecraft.world.entity.player.Player player, T entity,
            net.minecraft.world.item.component.TypedEntityData<EntityType<?>> data) {
        return e -> {
        };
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
                updateInterval, key, id, living);
        }
    }
}
