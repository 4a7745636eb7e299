package com.syrobex.murimcraft.combat.guard;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.combat.motion.MotionRunner;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.compat.combat.CombatModCompat;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.fx.MurimFeel;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * Guard — the parry/break decider.
 *
 * Tracks when a guard was raised and decides, for each blocked hit, in a fixed order:
 * pass-through checks → parry window → guard break → held reduction.
 */
public final class Guard {

    /** Feel id for a perfect parry. */
    public static final Identifier PARRY = Identifier.fromNamespaceAndPath("murimcraft", "parry");
    /** Feel id for a guard break. */
    public static final Identifier BREAK = Identifier.fromNamespaceAndPath("murimcraft", "guard_break");
    /** The parry clang sound, looked up in the sound registry. */
    private static final Identifier CLANG = Identifier.fromNamespaceAndPath("murimcraft", "feel.parry_perfect");
    /** The hitstop, ms, used for parries and breaks. */
    public static final int HITSTOP_MS = 60;

    /** What the guard did with one hit. */
    public enum Outcome {
        /** Not a guard hit. */
        NONE,
        /** The hit was held, reduced by the guard. */
        HELD,
        /** A perfect parry — zero damage. */
        PARRY,
        /** The guard shattered. */
        BREAK,
        /** The hit went through the guard unblocked. */
        PASSED
    }

    private Guard() {}

    public static void register() {
        // HIGH priority so the parry/break decision runs before normal-priority listeners of the
        // same block event see it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Guard::onBlock);
        NeoForge.EVENT_BUS.addListener(Guard::onStart);
        NeoForge.EVENT_BUS.addListener(Guard::onUseTick);
        CombatModCompat.logOnce();
    }

    /** Arm a break with the given power — {@link #breaks} uses it for a hit in the same or the next tick. */
    public static void armBreak(LivingEntity attacker, float power) {
        GuardState s = GuardState.of(attacker);
        s.armedPower = power;
        // Stamped with game time so breaks() only honours it this tick or the next; a later hit
        // falls back to the rules' melee power.
        s.armedAt = attacker.level().getGameTime();
    }

    /** Clear any armed break so it cannot be spent on a later hit. */
    public static void disarm(LivingEntity attacker) {
        if (attacker.hasData(GuardState.TYPE)) {
            // Halved so that now minus armedAt cannot overflow in breaks(); the difference stays
            // huge and positive, so the armed check fails.
            GuardState.of(attacker).armedAt = Long.MIN_VALUE / 2;
        }
    }

    /** True while the entity's guard cannot rise — the mob disable after a break. */
    public static boolean disabled(LivingEntity e) {
        return e.hasData(GuardState.TYPE) && e.level().getGameTime() < GuardState.of(e).disabledUntil;
    }

    /** Game time of the entity's last parry/break. */
    public static long lastParry(LivingEntity e) {
        // Quartered sentinel keeps now minus this value from overflowing, so "time since last
        // parry" stays a large positive number for entities without state.
        return e.hasData(GuardState.TYPE) ? GuardState.of(e).lastParry : Long.MIN_VALUE / 4;
    }

    public static long lastBreak(LivingEntity e) {
        return e.hasData(GuardState.TYPE) ? GuardState.of(e).lastBreak : Long.MIN_VALUE / 4;
    }

    /**
     * True only during the parry window of the entity's live guard, using the combined (class + sect)
     * window; false when not guarding or without {@link GuardState} data.
     */
    public static boolean inParryWindow(LivingEntity e) {
        // Without GuardState data there is no start time, so no window can be judged.
        if (!GuardItems.guarding(e) || !e.hasData(GuardState.TYPE)) return false;
        GuardRules rules = GuardRules.of(e.level().registryAccess());
        GuardState s = GuardState.of(e);
        int classTicks = rules.path(WeaponPaths.pathOf(e.level().registryAccess(), e.getUseItem())).parryTicks();
        int window = GuardMath.parryWindow(classTicks, Styles.sectGuard(e, rules).parryTicks());
        // Zero allowance here: this query ignores latency, unlike the block decision, so it can be
        // slightly stricter than decide().
        return GuardMath.parry(e.level().getGameTime() - s.start, window, s.fresh, 0);
    }

    private static void onStart(LivingEntityUseItemEvent.Start e) {
        LivingEntity user = e.getEntity();
        if (user.level().isClientSide() || !GuardItems.guards(e.getItem())) return;
        long now = user.level().getGameTime();
        GuardState s = GuardState.of(user);
        // Freshness is computed from the previous hold's last tick before lastHeld is overwritten;
        // reordering these lines would make every guard stale.
        s.fresh = GuardMath.fresh(now, s.lastHeld, GuardRules.of(user.level().registryAccess()).freshGuardTicks());
        s.start = now;
        s.lastHeld = now;
        MotionRunner.guardStarted(user);
    }

    private static void onUseTick(LivingEntityUseItemEvent.Tick e) {
        if (e.getEntity().level().isClientSide() || !GuardItems.guards(e.getItem())) return;
        // Refreshed every use tick so the next onStart measures the gap from when this guard was
        // actually released.
        GuardState.of(e.getEntity()).lastHeld = e.getEntity().level().getGameTime();
    }

    private static void onBlock(LivingShieldBlockEvent e) {
        LivingEntity defender = e.getEntity();
        // Server only; the pattern match also supplies the ServerLevel needed for particles and
        // sounds.
        if (!(defender.level() instanceof ServerLevel level) || !defender.isUsingItem()) return;
        ItemStack with = defender.getUseItem();
        // Only our own guards, and only hits that were actually blocked with some damage.
        if (!GuardItems.guards(with) || !e.getBlocked() || e.getOriginalBlockedDamage() <= 0) return;
        if (MotionRunner.committed(defender)) {
            e.setBlocked(false); // a committed motion cannot block
            return;
        }
        decide(e, level, defender, with);
    }

    /** The decision — returns its outcome. */
    private static Outcome decide(LivingShieldBlockEvent e, ServerLevel level, LivingEntity defender, ItemStack with) {
        DamageSource source = e.getDamageSource();
        Entity cause = source.getEntity();
        LivingEntity attacker = cause instanceof LivingEntity l ? l : null;

        // Domain damage and unblockable mobs pass through the guard.
        if (DomainManager.hurting() || (cause != null && cause.getType().builtInRegistryHolder().is(GuardItems.UNBLOCKABLE_MOBS))) {
            e.setBlocked(false);
            return Outcome.PASSED;
        }

        GuardRules rules = GuardRules.of(level.registryAccess());
        int realm = Cultivators.realm(defender);

        // (1) Share of the hit the guard may take — technique damage by realm, explosions by rule.
        float share = source.is(GuardItems.TECHNIQUE)
                ? GuardMath.techniqueShare(realm, rules.technique().infused(), rules.technique().gang())
                : source.is(DamageTypeTags.IS_EXPLOSION) ? rules.explosionShare() : 1.0F;
        // A technique hit below the infused realm gets share 0 here and lands in full.
        if (share <= 0) {
            e.setBlocked(false); // nothing of this hit can be guarded
            return Outcome.PASSED;
        }

        float damage = e.getDamageContainer().getNewDamage();
        GuardRules.PathGuard path = rules.path(WeaponPaths.pathOf(level.registryAccess(), with));
        GuardRules.SectGuard sect = Styles.sectGuard(defender, rules);
        GuardState s = GuardState.of(defender);
        long now = level.getGameTime();
        // Anything whose direct entity differs from its cause counts as a projectile, so it may be
        // parried but never breaks the guard.
        boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE)
                || source.getDirectEntity() != null && source.getDirectEntity() != cause;

        // (2) Latency allowance — players get a few extra window ticks, capped by the rules.
        int allowance = defender instanceof ServerPlayer sp
                ? GuardMath.allowance(sp.connection.latency(), rules.latencyTicksMax()) : 0;

        // (3) Parry window — perfect block, zero damage.
        int window = GuardMath.parryWindow(path.parryTicks(), sect.parryTicks());
        // Parry wins over break: a hit inside the window is never tested for a break.
        if (GuardMath.parry(now - s.start, window, s.fresh, allowance)) {
            // Blocking all of the damage, plus zero shield damage, makes the parry cost nothing.
            e.setBlockedDamage(damage);
            e.setShieldDamage(0);
            parried(level, defender, attacker, projectile, rules, s, now);
            QiParry.parried(level, defender, attacker, source, damage, realm, false);
            return Outcome.PARRY;
        }

        // (4) Guard break — melee only.
        if (!projectile && attacker != null && breaks(level, attacker, defender, damage, realm, path, sect, rules, now)) {
            e.setBlocked(false);
            broken(level, defender, with, attacker, rules, s, now);
            return Outcome.BREAK;
        }

        // (5) Held — the guard takes its reduced share; the rest lands through.
        int rungs = BodyRungsHook.external(defender);
        float reduction = GuardMath.reduction(path.reduction(), sect.reduction(), rungs, rules.body().reductionPerRung(), rules.maxReduction());
        // Example: damage 10, reduction 0.6, explosion share 0.5 gives 3 blocked and 7 through.
        e.setBlockedDamage(damage * reduction * share);
        return Outcome.HELD;
    }

    /** The break predicate — breaker mobs, realm gap, overwhelming damage, or power against stability. */
    public static boolean breaks(ServerLevel level, LivingEntity attacker, LivingEntity defender, float damage,
                                 int defenderRealm, GuardRules.PathGuard path, GuardRules.SectGuard sect,
                                 GuardRules rules, long now) {
        if (attacker.getType().builtInRegistryHolder().is(GuardItems.BREAKERS)) return true;
        if (GuardMath.outclassed(Cultivators.realm(attacker), defenderRealm, rules.breaks().realmGap())) return true;
        if (GuardMath.overwhelming(damage, defender.getMaxHealth(), rules.breaks().hpShare())) return true;

        float power = rules.breaks().meleePower();
        if (attacker.hasData(GuardState.TYPE)) {
            GuardState a = GuardState.of(attacker);
            // The second test rejects an armedAt in the future; with now 100 and armedAt 99 or 100
            // the break is armed.
            boolean armed = now - a.armedAt <= 1 && now >= a.armedAt; // armed this tick or the one before
            if (armed) {
                power = a.armedPower;
                // An armed axe style breaks outright, skipping the stability comparison.
                if (Styles.axeBreaks(attacker)) return true;
            }
        }
        float stability = GuardMath.stability(path.stability(), sect.stability(),
                BodyRungsHook.external(defender), rules.body().stabilityPerRung());
        // Example: power 4 at closing speed 5 gives 4 × 1.5 = 6, which breaks any stability up to
        // 6.
        return GuardMath.breaks(GuardMath.breakPower(power, closingSpeed(attacker, defender), 1.0F), stability);
    }

    /** Horizontal closing speed of attacker toward defender, in blocks per second (never negative). */
    public static float closingSpeed(LivingEntity attacker, LivingEntity defender) {
        Vec3 dir = defender.position().subtract(attacker.position());
        dir = new Vec3(dir.x, 0, dir.z);
        // Entities almost on top of each other have no defined direction, so the closing speed is
        // zero.
        if (dir.lengthSqr() < 1.0E-6) return 0;
        dir = dir.normalize();
        Vec3 rel = attacker.getKnownMovement().subtract(defender.getKnownMovement());
        // Known movement is per tick; times 20 gives blocks per second. Moving apart clamps to 0.
        return (float) Math.max(0, rel.dot(dir) * 20);
    }

    private static void parried(ServerLevel level, LivingEntity defender, @Nullable LivingEntity attacker,
                                boolean projectile, GuardRules rules, GuardState s, long now) {
        s.lastParry = now;
        Vec3 point = contact(defender, attacker);
        float closing = attacker != null && !projectile ? closingSpeed(attacker, defender) : 0;
        if (attacker != null && !projectile) {
            // Stop the attacker's motion on the server and sync it out.
            attacker.setDeltaMovement(Vec3.ZERO);
            // Without this flag the client keeps predicting the old motion and the stop is not
            // seen.
            attacker.syncVelocity = true;
            if (rules.parryStagger() > 0) {
                attacker.addEffect(new MobEffectInstance(MurimEffects.STAGGERED, rules.parryStagger(),
                        0, false, false, false), defender);
            }
        }
        if (attacker != null && !projectile) Styles.parried(defender, attacker, closing);
        // Sparks and the clang at the contact point.
        level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 10, 0.08, 0.08, 0.08, 0.35);
        sound(level, point, CLANG, 1.0F, 1.1F + level.getRandom().nextFloat() * 0.15F);
        if (attacker != null) MurimFeel.hit(level, PARRY, null, attacker, defender, point, 4, HITSTOP_MS);
        if (defender instanceof ServerPlayer p) p.sendOverlayMessage(Component.translatable("murimcraft.guard.parried"));
    }

    /** Public hook to run the parry effects and bookkeeping outside a shield block. */
    public static void parryBy(ServerLevel level, LivingEntity defender, LivingEntity attacker, boolean projectile) {
        parried(level, defender, attacker, projectile, GuardRules.of(level.registryAccess()), GuardState.of(defender), level.getGameTime());
    }

    private static void broken(ServerLevel level, LivingEntity defender, ItemStack with, LivingEntity attacker,
                               GuardRules rules, GuardState s, long now) {
        s.lastBreak = now;
        BlocksAttacks blocks = GuardItems.blocksAttacks(with, defender);
        // The disable duration is in ticks while the component takes seconds, hence the division
        // by 20.
        if (blocks != null && rules.breakDisable() > 0) blocks.disable(level, defender, rules.breakDisable() / 20.0F, with);
        defender.stopUsingItem();
        // Only mobs get disabledUntil; players are held back by the component's own disable.
        if (defender instanceof Mob) s.disabledUntil = now + rules.breakDisable();
        if (rules.breakStagger() > 0) {
            defender.addEffect(new MobEffectInstance(MurimEffects.STAGGERED, rules.breakStagger(),
                    0, false, false, false), attacker);
        }
        // The shatter burst: a ring of cloud particles at chest height.
        Vec3 c = defender.position().add(0, defender.getBbHeight() * 0.6, 0);
        for (int i = 0; i < 12; i++) {
            // Twelve steps of π/6 make one full circle with radius 0.7.
            double a = i * Math.PI / 6;
            level.sendParticles(ParticleTypes.CLOUD, c.x + Math.cos(a) * 0.7, c.y, c.z + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
        }
        MurimFeel.hit(level, BREAK, null, attacker, defender, contact(defender, attacker), 0, HITSTOP_MS);
        if (defender instanceof ServerPlayer p) p.sendOverlayMessage(Component.translatable("murimcraft.guard.broken"));
    }

    /** The contact point in front of the defender, toward the attacker (or along the look direction). */
    private static Vec3 contact(LivingEntity defender, @Nullable LivingEntity attacker) {
        Vec3 eye = defender.getEyePosition().subtract(0, 0.3, 0);
        if (attacker == null) return eye.add(defender.getLookAngle().scale(0.6));
        Vec3 to = attacker.getEyePosition().subtract(eye);
        // Guards against normalising a zero vector when the eyes coincide.
        return eye.add(to.lengthSqr() < 1.0E-6 ? Vec3.ZERO : to.normalize().scale(0.6));
    }

    private static void sound(ServerLevel level, Vec3 at, Identifier id, float volume, float pitch) {
        // If the sound id is not registered, the parry plays silently.
        BuiltInRegistries.SOUND_EVENT.get(id).ifPresent(ev -> level.playSound(null, at.x, at.y, at.z, ev, SoundSource.PLAYERS, volume, pitch));
    }
}
