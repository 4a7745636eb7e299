// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** The attribute suppliers of the entity types, vanilla and those registered at start (EntityAttributeCreationEvent). */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();
    private static AttributeSupplier fallback;

    private static AttributeSupplier player;

    /** The type's supplier: a registered one, the player's, or (for other vanilla kinds) a mob's. */
    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = type == null ? null : SUPPLIERS.get(type);
        if (s != null) {
            return s;
        }
        if (type == EntityType.PLAYER) {
            if (player == null) {
                player = net.minecraft.world.entity.player.Player.createAttributes().build();
            }
            return player;
        }
        // Unregistered living types share one mob supplier here; the game's map has no such
        // fallback.
        if (fallback == null) {
            fallback = Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_KNOCKBACK).build();
        }
        return fallback;
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type) || type != null && type.isLiving();
    }

    /** Registers the supplier of a type (what the attribute-creation event's put does). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
