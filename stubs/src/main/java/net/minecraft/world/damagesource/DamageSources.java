// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Makes damage sources of the vanilla damage types (plain holders with their keys and vanilla tags). */
public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> TYPES = new HashMap<>();

    static {
        // Tag membership is fixed here to these few tags and lists, where Minecraft reads it from
        // the loaded data packs; any other tag matches no vanilla type in this stub.
        Map<TagKey<DamageType>, List<ResourceKey<DamageType>>> tags = Map.of(
            DamageTypeTags.IS_FIRE, List.of(DamageTypes.IN_FIRE, DamageTypes.CAMPFIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA,
                DamageTypes.HOT_FLOOR, DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.LIGHTNING_BOLT),
            DamageTypeTags.IS_FALL, List.of(DamageTypes.FALL, DamageTypes.ENDER_PEARL, DamageTypes.STALAGMITE),
            DamageTypeTags.IS_FREEZING, List.of(DamageTypes.FREEZE),
            DamageTypeTags.IS_EXPLOSION, List.of(DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION, DamageTypes.FIREWORKS,
                DamageTypes.BAD_RESPAWN_POINT),
            DamageTypeTags.IS_PROJECTILE, List.of(DamageTypes.ARROW, DamageTypes.TRIDENT, DamageTypes.MOB_PROJECTILE,
                DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.FIREBALL, DamageTypes.WITHER_SKULL, DamageTypes.THROWN,
                DamageTypes.WIND_CHARGE),
            DamageTypeTags.BYPASSES_INVULNERABILITY, List.of(DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL),
            DamageTypeTags.BYPASSES_SHIELD, List.of(DamageTypes.FALL, DamageTypes.MAGIC, DamageTypes.WITHER, DamageTypes.FREEZE,
                DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL, DamageTypes.STARVE, DamageTypes.DROWN,
                DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.INDIRECT_MAGIC));
        for (java.lang.reflect.Field f : DamageTypes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked")
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
                // Every vanilla type gets the one-argument DamageType, with exhaustion 0.1 and the
                // key's path as message id, where Minecraft takes each type's values from its
                // data.
                Holder.Reference<DamageType> ref = new Holder.Reference<>(null, key, new DamageType(key.identifier().getPath()));
                java.util.List<TagKey<DamageType>> in = new java.util.ArrayList<>();
                for (Map.Entry<TagKey<DamageType>, List<ResourceKey<DamageType>>> e : tags.entrySet()) {
                    if (e.getValue().contains(key)) {
                        in.add(e.getKey());
                    }
                }
                ref.bindTags(in);
                TYPES.put(key, ref);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Where data-pack damage types are looked up; null for the running server's registries. */
    private final RegistryAccess registries;

    /**
     * Minecraft's DamageSources always needs a RegistryAccess; without one, this stub looks up
     * non-vanilla keys in the running server's registries.
     */
    public DamageSources() {
        this.registries = null;
    }

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    /** The holder of a vanilla damage type. */
    public static Holder<DamageType> vanilla(ResourceKey<DamageType> key) {
        Holder.Reference<DamageType> ref = TYPES.get(key);
        return ref != null ? ref : Holder.direct(new DamageType(key.identifier().getPath()));
    }

    /** A vanilla type's holder, else the loaded data-pack type (with its tags), else a plain one. */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        if (TYPES.containsKey(key)) {
            return TYPES.get(key);
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryAccess access = registries != null ? registries : server != null ? server.registryAccess() : null;
        Optional<Holder.Reference<DamageType>> loaded = access == null ? Optional.empty()
            : access.lookup(Registries.DAMAGE_TYPE).flatMap(r -> r.get(key));
        // A key found nowhere still gets a plain holder, where Minecraft's lookup throws.
        return loaded.isPresent() ? loaded.get() : vanilla(key);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(type(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(type(key), direct, causing);
    }

    /**
     * Each call builds a new DamageSource, where Minecraft keeps one instance per such source and
     * returns it every time.
     */
    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource lightningBolt() {
        return source(DamageTypes.LIGHTNING_BOLT);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA);
    }

    public DamageSource hotFloor() {
        return source(DamageTypes.HOT_FLOOR);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource wither() {
        return source(DamageTypes.WITHER);
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource mace(Entity attacker) {
        return source(DamageTypes.MACE_SMASH, attacker);
    }

    public DamageSource thrown(Entity projectile, Entity owner) {
        return source(DamageTypes.THROWN, projectile, owner);
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource thorns(Entity entity) {
        return source(DamageTypes.THORNS, entity);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
