/*
 * Computes the held weapon's path bonuses and writes them onto a player as attribute modifiers.
 * The registered event handlers call refresh, which gets an Amounts from amounts and passes each
 * value to set under a fixed identifier, so each new value replaces the one before it. When there
 * is no held path, the path is not in the registry, or the stage is at most zero, amounts returns
 * NONE. Every path modifier is then removed, while the forge-grade damage modifier is still
 * refreshed.
 */
package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.PathRules;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.forge.ForgeGrades;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Weapon Path bonuses as attribute modifiers driven by the held weapon's
 * path stage. Refreshed on main-hand changes and on player events, so the
 * attributes follow the held weapon without waiting for the next swap.
 */
public final class PathBonus {

    /** A bare hand carries the path at full share. */
    public static final float BARE_HAND_SHARE = 1.0F;

    /**
     * Modifiers are keyed by these ids. DAMAGE, UNARMED and FORGE all sit on attack damage under
     * distinct ids, so they stack instead of replacing one another.
     */
    public static final Identifier DAMAGE = id("path_damage");
    public static final Identifier SPEED = id("path_speed");
    public static final Identifier UNARMED = id("path_unarmed");
    public static final Identifier REACH = id("path_reach");
    public static final Identifier FORGE = id("forge_damage");
    public static final Identifier SWEEP = id("path_sweep");
    public static final Identifier KNOCKBACK = id("path_knockback");
    public static final Identifier WATER = id("path_water");

    /** Scale applied to the path's knockback signature. */
    static final float KNOCKBACK_POINTS = 0.8f;

    private PathBonus() {
    }

    /**
     * Each call adds a new set of listeners to the event bus, so calling it twice would refresh
     * the player twice per event.
     */
    public static void register() {
        PathSignature.register();
        NeoForge.EVENT_BUS.addListener((LivingEquipmentChangeEvent e) -> {
            // Only main-hand changes on server-side players trigger a refresh; off-hand and armour
            // changes leave the bonuses as they are.
            if (e.getSlot() == EquipmentSlot.MAINHAND && e.getEntity() instanceof ServerPlayer p) {
                refresh(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                refresh(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                refresh(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                refresh(p);
            }
        });
    }

    /**
     * damage and speed are fractional multipliers applied as ADD_MULTIPLIED_TOTAL; the other
     * fields are flat amounts added to their attributes.
     */
    public record Amounts(float damage, float speed, float unarmed, float reach,
                          float sweep, float knockback, float water) {
        public static final Amounts NONE = new Amounts(0, 0, 0, 0, 0, 0, 0);
    }

    /** The path bonus amounts for the held weapon, without touching attributes. */
    public static Amounts amounts(ServerPlayer player) {
        // heldPath may return null, and a known id may still be missing from the registry; either
        // case yields NONE.
        Identifier path = WeaponPaths.heldPath(player);
        @Nullable
        WeaponPath wp = path == null ? null : WeaponPaths.path(player.level().registryAccess(), path);
        if (wp == null) return Amounts.NONE;
        int stage = WeaponPaths.stage(player, path);
        if (stage <= 0) {
            return Amounts.NONE;
        }
        PathRules rules = WeaponPaths.rules(player);
        float share = WeaponPaths.share(player, path);
        // The common signature boosts the rules' speed bonus. For example, a rules bonus of 0.1
        // with a signature of 0.5 gives 0.1 × 1.5 = 0.15, which is then multiplied by share.
        float speed = rules.bonus("attack_speed", stage)
                * (1.0F + wp.signature("attack_speed_common", stage));
        return new Amounts(
                rules.bonus("attack_damage", stage) * share,
                speed * share,
                wp.signature("unarmed_damage", stage) * share,
                wp.signature("melee_reach", stage) * share,
                wp.signature("sweep_ratio", stage) * share,
                wp.signature("knockback", stage) * share * KNOCKBACK_POINTS,
                wp.signature("water_speed", stage) * share);
    }

    public static void refresh(ServerPlayer player) {
        // Fields that are zero in the returned Amounts make set remove the matching modifier, so
        // dropping a weapon clears its bonuses.
        Amounts a = amounts(player);
        set(player, Attributes.ATTACK_DAMAGE, DAMAGE, a.damage, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.ATTACK_SPEED, SPEED, a.speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.ATTACK_DAMAGE, UNARMED, a.unarmed, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ENTITY_INTERACTION_RANGE, REACH, a.reach, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.SWEEPING_DAMAGE_RATIO, SWEEP, a.sweep, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ATTACK_KNOCKBACK, KNOCKBACK, a.knockback, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.WATER_MOVEMENT_EFFICIENCY, WATER, a.water, AttributeModifier.Operation.ADD_VALUE);
        // Forge grade damage multiplier, stored as its excess over 1.
        set(player, Attributes.ATTACK_DAMAGE, FORGE, ForgeGrades.damage(player) - 1.0F,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void set(ServerPlayer player,
                            Holder<Attribute> attribute, Identifier id,
                            float amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        // A player without this attribute has nothing to update.
        if (instance == null) {
            return;
        }
        var existing = instance.getModifier(id);
        // Unchanged modifier: skip the remove/add and its attribute sync.
        if (existing != null && existing.amount() == amount && existing.operation() == op) {
            return;
        }
        // An attribute instance will not accept a second modifier under an id it already holds, so
        // the old modifier is removed first.
        instance.removeModifier(id);
        // A zero amount leaves no modifier at all. Transient modifiers are not saved with the
        // player, which is why login, respawn and dimension change also trigger a refresh.
        if (amount != 0.0F) {
            instance.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /**
     * All bonus ids share the murimcraft namespace, so they cannot collide with vanilla modifier
     * ids.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
