/*
 * Applies a named divine's property in combat through three event listeners that register
 * attaches. onAttack records, on the server, whether each swing was near full charge. onIncoming
 * scales damage before it lands: the wielder's guard, and the attacker's current, mountain or
 * furnace. onDamaged acts after the blow lands, with the thunder strike, fire or lifesteal. The
 * listeners share in-memory maps keyed by player UUID and a thread-local flag, and each of them
 * decides through wielded whether any property applies.
 */
package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.forge.Binding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.jspecify.annotations.Nullable;

/**
 * The combat effects of a named divine's property, applied while its bound wielder holds it in
 * the main hand. The numbers come from the property's data, with the fallbacks given here.
 */
public final class DivineProperties {
    private DivineProperties() {}

    /**
     * These are the property ids used as keys in the forging data and stored in
     * CustomDivine.property(); the switches below match on them.
     */
    public static final String KINDRED = "kindred_spirit";
    public static final String CURRENT = "endless_current";
    public static final String THUNDER = "thunder_rider";
    public static final String FURNACE = "furnace_heart";
    public static final String STARS = "star_reader";
    public static final String MOUNTAIN = "mountain_edge";
    public static final String GUARD = "array_guard";
    public static final String ONE_HAND = "one_hand";
    public static final String BLOOD = "drinking_edge";

    public static final float SHADOW_DAMAGE = 7F;

    /** The chain's memory per wielder: last hit time and link count. Transient. */
    private static final Map<UUID, long[]> CHAIN = new HashMap<>();
    /** Thunder rider: full-charge hits landed, per wielder (transient). */
    private static final Map<UUID, Integer> SWINGS = new HashMap<>();
    /** Whether the wielder's attack was charged when they swung, captured on AttackEntityEvent
     *  before damage resolves; the thunder only answers full blows. */
    private static final Map<UUID, Boolean> CHARGED = new HashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(DivineProperties::onIncoming);
        NeoForge.EVENT_BUS.addListener(DivineProperties::onDamaged);
        NeoForge.EVENT_BUS.addListener(DivineProperties::onAttack);
    }

    /** The property of the divine in hand and its numbers. */
    record Wield(String id, DivineForging.Property spec) {
        float get(String key, float fallback) {
            return spec.get(key, fallback);
        }
    }

    /**
     * A property is returned only for a named divine in the main hand that Binding.answers for
     * this entity, and only while the forging data still defines that property. Every listener
     * goes through here, so an unbound or unnamed divine has no combat effect.
     */
    static @Nullable Wield wielded(LivingEntity e) {
        ItemStack stack = e.getMainHandItem();
        var c = Divines.of(stack);
        if (c == null || !c.named() || !Binding.answers(e, stack)) {
            return null;
        }
        var spec = DivineForging.get(e.level().registryAccess()).properties().get(c.property());
        return spec == null ? null : new Wield(c.property(), spec);
    }

    /** The star reader's path multiplier, or 1 when not wielding it. */
    public static float pathFactor(LivingEntity who) {
        Wield w = wielded(who);
        return w != null && w.id().equals(STARS) ? w.get("factor", 1.5F) : 1F;
    }

    /** The current's promise as arithmetic. */
    public static float current(int links, float step, int max) {
        // The link count is clamped to 0..max before it is multiplied. With step 0.05 and max 5, 3
        // links give 0.15 and 7 links give 0.25.
        return Math.min(Math.max(0, links), max) * step;
    }

    /**
     * Only direct blows count: the causing entity must be living and must also be the direct
     * entity, so arrows and other projectiles trigger no property.
     */
    private static @Nullable LivingEntity melee(DamageSource source) {
        return source.getEntity() instanceof LivingEntity living
                && source.getDirectEntity() == living ? living : null;
    }

    private static void onAttack(AttackEntityEvent e) {
        if (!e.getEntity().level().isClientSide()) {
            // The strength scale is sampled with partial tick 0.5, and 0.9 or more counts as
            // charged. The flag is read, and removed, only by the thunder case in onDamaged.
            CHARGED.put(e.getEntity().getUUID(), e.getEntity().getAttackStrengthScale(0.5F) >= 0.9F);
        }
    }

    /** Before the damage is applied: the array guard's reduction for the wielder, and the
     *  attacker's endless current, furnace heart and mountain edge. */
    private static void onIncoming(LivingIncomingDamageEvent e) {
        LivingEntity target = e.getEntity();
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }
        // The guard works on the target's own divine, for any incoming damage and not only melee.
        // It is applied before the RIDING check, so it also cuts the thunder's strike; the
        // fallback 0.1 turns 10 damage into 9.
        Wield guard = wielded(target);
        if (guard != null && guard.id().equals(GUARD)) {
            e.setAmount(e.getAmount() * (1F - guard.get("guard", 0.1F)));
        }
        LivingEntity attacker = melee(e.getSource());
        // While RIDING is set, the thunder is dealing its own strike, so that strike gets no
        // current, mountain or furnace bonus.
        if (attacker == null || RIDING.get()) {
            return;
        }
        Wield w = wielded(attacker);
        if (w == null) {
            return;
        }
        switch (w.id()) {
            case CURRENT -> {
                long now = level.getGameTime();
                long[] chain = CHAIN.computeIfAbsent(attacker.getUUID(), k -> new long[]{-1000, 0});
                // The start time of -1000 puts a first hit outside the window. With a window of
                // 40, hits at ticks 100, 130 and 160 give links 0, 1 and 2, so bonuses of 0, 0.05
                // and 0.10; a gap longer than 40 ticks resets to 0 links and no bonus.
                int links = now - chain[0] <= w.get("window", 40F) ? (int) chain[1] + 1 : 0;
                chain[0] = now;
                chain[1] = links;
                float bonus = current(links, w.get("step", 0.05F), (int) w.get("links", 5F));
                if (bonus > 0F) {
                    e.setAmount(e.getAmount() * (1F + bonus));
                    // The number of splash particles grows with the chain: 4 plus 3 per link.
                    level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 4 + 3 * links, 0.3, 0.2, 0.3, 0.1);
                }
            }
            case MOUNTAIN -> {
                float through = w.get("armour", 0.25F);
                // This scales armour's reduction rather than the damage itself. With 0.25, armour
                // blocks three quarters of what it otherwise would.
                e.addReductionModifier(DamageContainer.Reduction.ARMOR,
                        (container, mod) -> mod * (1F - through));
            }
            case FURNACE -> {
                // The bonus needs a target that is already burning. The furnace case in onDamaged
                // is what sets it alight, so the first hit on a target that is not on fire gets no
                // bonus.
                if (target.isOnFire()) {
                    e.setAmount(e.getAmount() * (1F + w.get("burning", 0.12F)));
                }
            }
            default -> {}
        }
    }

    /** Set while the thunder's own strike is dealt, so it does not trigger the properties again. */
    private static final java.lang.ThreadLocal<Boolean> RIDING = ThreadLocal.withInitial(() -> false);

    /** After the blow lands: the thunder's strike, the furnace's fire, and the blood's healing. */
    private static void onDamaged(LivingDamageEvent.Post e) {
        LivingEntity attacker = melee(e.getSource());
        if (attacker == null || RIDING.get() || !(attacker.level() instanceof ServerLevel level)
                || e.getInflictedDamage() <= 0F) {
            return;
        }
        Wield w = wielded(attacker);
        if (w == null) {
            return;
        }
        LivingEntity target = e.getEntity();
        switch (w.id()) {
            case THUNDER -> {
                // The charge flag is removed as it is read, so one charged swing counts once.
                // Swings that are not near full charge neither count towards the tally nor reset
                // it.
                boolean full = Boolean.TRUE.equals(CHARGED.remove(attacker.getUUID()));
                if (!full) {
                    return;
                }
                int n = SWINGS.merge(attacker.getUUID(), 1, Integer::sum);
                // With every = 4, the fourth counted swing resets the tally to 0 and calls the
                // strike.
                if (n < (int) w.get("every", 4F)) {
                    return;
                }
                SWINGS.put(attacker.getUUID(), 0);
                var bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
                if (bolt != null) {
                    // The bolt is only for show; the damage is dealt separately below.
                    bolt.setVisualOnly(true);
                    bolt.snapTo(target.getX(), target.getY(), target.getZ());
                    level.addFreshEntity(bolt);
                }
                if (target.isAlive()) {
                    RIDING.set(true);
                    try {
                        // invulnerableTime is zeroed so that the hurt cooldown from the blow that
                        // just landed does not swallow the second hit. The strike deals "share" of
                        // the damage just inflicted, for example 20 × 0.35 = 7.
                        target.invulnerableTime = 0;
                        target.hurtServer(level, level.damageSources().lightningBolt(), e.getInflictedDamage() * w.get("share", 0.35F));
                    } finally {
                        RIDING.set(false);
                    }
                }
            }
            case FURNACE -> {
                // The fire lasts "seconds" (fallback 4), which sets up the furnace's bonus in
                // onIncoming on later hits.
                target.igniteForSeconds(w.get("seconds", 4F));
                level.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 8, 0.25, 0.3, 0.25, 0.02);
            }
            case BLOOD -> {
                float heal = e.getInflictedDamage() * w.get("lifesteal", 0.08F);
                // The heal is a share of the inflicted damage, for example 10 × 0.08 = 0.8. It
                // happens only when the wielder is below full health, and the particles and sound
                // play only then.
                if (heal > 0F && attacker.getHealth() < attacker.getMaxHealth()) {
                    attacker.heal(heal);
                    level.sendParticles(new DustParticleOptions(0x8E0B12, 1F),
                            target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 6, 0.2, 0.2, 0.2, 0F);
                    if (attacker instanceof Player p) {
                        level.playSound(null, p.blockPosition(), SoundEvents.HONEY_DRINK.value(), SoundSource.PLAYERS, 0.3F, 0.6F);
                    }
                }
            }
            default -> {}
        }
    }
}
