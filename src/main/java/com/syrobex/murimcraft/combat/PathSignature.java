package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.mixin.ArrowDamageAccessor;
import com.syrobex.murimcraft.mixin.TridentLoyaltyAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Per-path combat signatures: each handler reads one named signature value from
 * the path of the player's weapon, at the player's stage, scaled by their share,
 * and applies it to melee blows, projectiles or item use.
 *
 * <p>Delayed technique damage uses {@link CombatDamage#TECHNIQUE}, which is not
 * melee, so {@link #landed} does not answer the damage it schedules itself.
 */
public final class PathSignature {
    /** The armor value that counts as "armored": full diamond is 20, full chain is 12. */
    static final int ARMORED = 10;

    /** The delayed thread lands this many ticks after the blow it echoes. */
    static final int THREAD_DELAY = 12;

    /** Cosine of the half-angle of the forward cone a second target must be in. */
    static final double ARC_COS = Math.cos(Math.toRadians(45));

    /** Custom-data key marking a qi-arrow. */
    public static final String QI_ARROW = "murimcraft_qi_arrow";

    /** The thread's particle colour. */
    private static final int THREAD_COLOR = 0xDCEBFF;

    private record Later(int due, Runnable task) {}

    private static final List<Later> LATER = new ArrayList<>();

    /** Set while the second blow lands, so its damage is not read as a swing. */
    private static boolean secondBlow;

    private PathSignature() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PathSignature::incoming);
        NeoForge.EVENT_BUS.addListener(PathSignature::landed);
        NeoForge.EVENT_BUS.addListener(PathSignature::crit);
        NeoForge.EVENT_BUS.addListener(PathSignature::shield);
        NeoForge.EVENT_BUS.addListener(PathSignature::join);
        NeoForge.EVENT_BUS.addListener(PathSignature::draw);
        NeoForge.EVENT_BUS.addListener(PathSignature::ammo);
        NeoForge.EVENT_BUS.addListener(PathSignature::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LATER.clear());
    }

    /**
     * One wielder's read: the named stage signatures of one path, or nothing.
     */
    record Sig(@Nullable WeaponPath path, int stage, float share) {
        static final Sig NONE = new Sig(null, 0, 0f);

        float get(String key) {
            return path == null || stage <= 0 ? 0f : path.signature(key, stage) * share;
        }
    }

    /**
     * The read of the {@code via} path for a player. Non-players, ids that are
     * not a path and unreached stages read nothing.
     */
    static Sig of(LivingEntity e, @Nullable Identifier via) {
        if (via != null && e instanceof Player) {
            var path = WeaponPaths.path(e.level().registryAccess(), via);
            if (path == null) {
                return Sig.NONE;
            }
            int stage = WeaponPaths.stage(e, via);
            return stage <= 0 ? Sig.NONE : new Sig(path, stage, WeaponPaths.share(e, via));
        }
        return Sig.NONE;
    }

    /** The read a wielder earns from the path of a stack. */
    static Sig ofStack(LivingEntity e, @Nullable ItemStack stack) {
        return stack == null ? Sig.NONE : of(e, WeaponPaths.pathOf(e.level().registryAccess(), stack));
    }

    /**
     * The attacker, when the strike is a direct melee blow by a player
     * (player attack, mace smash or spear); otherwise null.
     */
    static @Nullable ServerPlayer melee(DamageSource s) {
        if (s.getEntity() instanceof ServerPlayer p && s.getDirectEntity() == p) {
            return s.is(DamageTypes.PLAYER_ATTACK) || s.is(DamageTypes.MACE_SMASH)
                    || s.is(DamageTypes.SPEAR) ? p : null;
        }
        return null;
    }

    // pre-resolution rows — applied before the target's reductions are spent

    private static void incoming(LivingIncomingDamageEvent e) {
        var s = e.getSource();
        var target = e.getEntity();
        var p = melee(s);
        if (p != null) {
            var sig = of(p, WeaponPaths.heldPath(p));
            if (sig == Sig.NONE) {
                return;
            }
            // Pierce is capped at 1, so the armor reduction is scaled down to zero at most and
            // never turns negative.
            float pierce = Math.min(1f, sig.get("armor_pierce"));
            if (pierce > 0) {
                // scales the armor reduction itself, not the damage
                e.getContainer().addModifier(DamageContainer.Reduction.ARMOR, (c, r) -> r * (1f - pierce));
            }
            // the bonuses that apply add up into one multiplier
            float factor = 1f;
            // The bonuses add rather than multiply: armored 0.2 plus smash 0.3 gives a factor of
            // 1.5, not 1.56.
            if (target.getArmorValue() >= ARMORED) {
                factor += sig.get("armored_damage");
            }
            if (s.is(DamageTypes.MACE_SMASH)) {
                factor += sig.get("smash_damage");
            }
            if (HeavyAttack.striking(p) >= 0.5f) {
                factor += sig.get("lunge_damage");
            }
            if (factor != 1f) {
                e.setAmount(e.getAmount() * factor);
            }
            return;
        }
        // Only reached when the blow was not a direct melee hit by a player.
        if (s.getDirectEntity() instanceof ThrownTrident t && s.getEntity() instanceof ServerPlayer owner) {
            // the throw damages on impact, and impact is here
            float thrown = ofStack(owner, t.getPickupItemStackOrigin()).get("thrown_damage");
            if (thrown > 0) {
                e.setAmount(e.getAmount() * (1f + thrown));
            }
        }
    }

    // post rows — echoes of a blow already weighed

    private static void landed(LivingDamageEvent.Post e) {
        var p = melee(e.getSource());
        // Blocked or fully absorbed hits deal no health damage and trigger no echoes.
        if (p == null || secondBlow || e.getHealthDamage() <= 0) {
            return;
        }
        var target = e.getEntity();
        if (target == p || !(p.level() instanceof ServerLevel level)) {
            return;
        }
        var sig = of(p, WeaponPaths.heldPath(p));
        if (sig == Sig.NONE) {
            return;
        }
        // Echoes scale from health damage actually dealt, after armor and other reductions, not
        // from the raw amount.
        float dealt = e.getHealthDamage();
        float thread = sig.get("thread_tick");
        if (thread > 0) {
            thread(level, p, target, dealt * thread);
        }
        float stagger = sig.get("stagger");
        if (stagger > 0 && e.getSource().is(DamageTypes.MACE_SMASH) && target.isAlive()) {
            // Stagger is given in seconds; at 20 ticks a second, 0.5 becomes 10 ticks, never under
            // 1.
            target.addEffect(new MobEffectInstance(MurimEffects.STAGGERED,
                    Math.max(1, Math.round(stagger * 20)), 0, false, false, false), p);
            target.setSprinting(false);
        }
        float second = sig.get("second_target");
        if (second > 0) {
            secondTarget(level, p, target, dealt * second);
        }
    }

    /**
     * The thread: a beat after the blow the strike lands again as technique
     * damage, if the target is still alive in the same level.
     */
    static void thread(ServerLevel level, ServerPlayer p, LivingEntity target, float amount) {
        threadLine(level, p, target, 9);
        later(level.getServer(), THREAD_DELAY, () -> {
            // The target may have died, changed level or been removed during the delay.
            if (!target.isAlive() || target.level() != level || target.isRemoved()) {
                return;
            }
            var source = new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(CombatDamage.TECHNIQUE), p);
            target.hurtServer(level, source, amount);
            // Drawing the line at the blow and again at impact shows the delay between them.
            threadLine(level, p, target, 5); // drawn twice, and the second stroke is where it bit
            level.sendParticles(ParticleTypes.ENCHANTED_HIT,
                    target.getX(), target.getY(0.55), target.getZ(), 6, 0.2, 0.25, 0.2, 0.05);
        });
    }

    /**
     * The thread hangs across the body — a line of points along the look's
     * sideways axis, slanting down, at about the middle of the target's height.
     */
    private static void threadLine(ServerLevel level, ServerPlayer p, LivingEntity target, int points) {
        var look = p.getLookAngle();
        var side = new Vec3(-look.z, 0, look.x);
        // When the player looks straight up or down the sideways axis collapses to zero, so a
        // fixed axis is used instead of normalizing a zero vector.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        var mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        double half = Math.max(0.4, target.getBbWidth() * 0.7);
        var dust = new DustParticleOptions(THREAD_COLOR, 0.45f);
        for (int i = 0; i < points; i++) {
            // t runs from -1 to 1 across the points, so the line is centred on the target.
            double t = points == 1 ? 0 : (i / (double) (points - 1)) * 2 - 1;
            var at = mid.add(side.scale(t * half)).add(0, -t * 0.25, 0);
            level.sendParticles(dust, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * The cleaving blow: damage the nearest hostile mob or player within reach
     * in the forward cone, other than the one struck.
     */
    static void secondTarget(ServerLevel level, ServerPlayer p, LivingEntity first, float amount) {
        double reach = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        var eye = p.getEyePosition();
        // Only the horizontal look is used; looking straight up or down gives no cone and no
        // second blow.
        var look = p.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0e-6) {
            return;
        }
        look = look.normalize();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (var cand : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(reach), c -> c != p && c != first && c.isAlive()
                        && (c instanceof Mob || c instanceof Player)
                        && !c.isAlliedTo(p) && !c.isPassengerOfSameVehicle(p)
                        && (!(c instanceof Player q) || (!q.isSpectator() && !q.isCreative()))
                        && (!(c instanceof OwnableEntity o) || o.getOwner() != p))) {
            var to = cand.position().add(0, cand.getBbHeight() * 0.5, 0).subtract(eye);
            double d = to.length();
            // Reach is measured to the candidate's centre, so half its width is allowed; a
            // candidate at the eye itself is skipped.
            if (d > reach + cand.getBbWidth() * 0.5 || d < 1.0e-3) {
                continue;
            }
            var flat = to.multiply(1, 0, 1);
            // A candidate directly above or below has no horizontal direction and passes the cone
            // check.
            if (flat.lengthSqr() > 1.0e-6 && flat.normalize().dot(look) < ARC_COS) {
                continue;
            }
            if (d < bestD) {
                bestD = d;
                best = cand;
            }
        }
        if (best == null) {
            return;
        }
        // The flag must be set before the hurt and cleared in finally; without it this
        // player-attack damage would reach landed as a fresh swing and could cleave, thread or
        // stagger again without end.
        secondBlow = true;
        try {
            best.hurtServer(level, p.damageSources().playerAttack(p), amount);
        } finally {
            secondBlow = false;
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                best.getX(), best.getY(0.5), best.getZ(), 1, 0, 0, 0, 0);
    }

    // small melee rows

    private static void crit(CriticalHitEvent e) {
        if (e.isCriticalHit() && e.getEntity() instanceof ServerPlayer p) {
            float bonus = WeaponPaths.heldSignature(p, "jump_crit_damage");
            if (bonus > 0) {
                e.setDamageMultiplier(e.getDamageMultiplier() * (1f + bonus));
            }
        }
    }

    private static void shield(LivingShieldBlockEvent e) {
        if (!e.getBlocked()) {
            return;
        }
        var p = melee(e.getDamageSource());
        if (p == null || !(p.level() instanceof ServerLevel level)) {
            return;
        }
        float seconds = WeaponPaths.heldSignature(p, "shield_break");
        var blocker = e.getEntity();
        var with = blocker.getItemBlockingWith();
        var blocks = with == null ? null : GuardItems.blocksAttacks(with, blocker);
        // Needs both a positive break time and an item that blocks attacks; otherwise the blocker
        // is left as it is.
        if (seconds > 0 && blocks != null) {
            blocks.disable(level, blocker, seconds, with);
        }
    }

    // the projectile machinery — bow, trident, crossbow are one dispatch

    private static void join(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }
        if (arrow instanceof ThrownTrident t) {
            if (t.getOwner() instanceof ServerPlayer p) {
                // The signature is rounded to a whole loyalty level and cast to a byte; it is
                // written only when it exceeds the current value.
                int loyalty = Math.round(ofStack(p, t.getPickupItemStackOrigin()).get("loyalty"));
                // only ever raises the trident's loyalty
                if (loyalty > t.getEntityData().get(TridentLoyaltyAccessor.murimcraft$loyalty())) {
                    t.getEntityData().set(TridentLoyaltyAccessor.murimcraft$loyalty(), (byte) loyalty);
                }
            }
            return;
        }
        // qi-arrows cannot be picked up
        boolean qi = isQiArrow(arrow.getPickupItemStackOrigin());
        if (qi) {
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        // fresh projectiles only: a reloaded shaft kept its damage in its tag
        if (e.loadedFromDisk() || !(arrow.getOwner() instanceof ServerPlayer p)) {
            return;
        }
        float bonus = ofStack(p, arrow.getWeaponItem()).get("arrow_damage");
        if (bonus > 0) {
            arrow.setBaseDamage(baseDamage(arrow) * (1f + bonus));
        }
        if (qi) {
            level.sendParticles(ParticleTypes.END_ROD,
                    arrow.getX(), arrow.getY(), arrow.getZ(), 5, 0.08, 0.08, 0.08, 0.02);
        }
    }

    public static double baseDamage(AbstractArrow arrow) {
        return ((ArrowDamageAccessor) arrow).murimcraft$baseDamage();
    }

    private static void draw(LivingEntityUseItemEvent.Tick e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        if (!(e.getItem().getItem() instanceof BowItem) && !(e.getItem().getItem() instanceof CrossbowItem)) {
            return;
        }
        // The cut is capped at 0.9, so k never exceeds 9 and the denominator 1 - cut never reaches
        // zero.
        float cut = Math.min(0.9f, ofStack(p, e.getItem()).get("draw_time"));
        if (cut <= 0) {
            return;
        }
        // an accumulating fractional shave: each tick removes about k extra
        // ticks from the remaining duration, with the fractions carried over
        double k = 1 / (1 - cut) - 1;
        int t = p.tickCount;
        // Worked example: cut 0.5 gives k = 1, so every tick shaves one extra tick and a 20-tick
        // draw ends in about 10. Cut 0.25 gives k = 1/3, so one tick in three shaves one. The
        // floor difference keeps the fractions from being lost between ticks.
        int extra = (int) (Math.floor((t + 1) * k) - Math.floor(t * k));
        if (extra > 0) {
            // The duration never drops below 1, so the shave cannot finish or overshoot the use on
            // its own.
            e.setDuration(Math.max(1, e.getDuration() - extra));
        }
    }

    private static void ammo(LivingGetProjectileEvent e) {
        if (!e.getProjectileItemStack().isEmpty() || !(e.getEntity() instanceof Player p)) {
            return;
        }
        var weapon = e.getProjectileWeaponItemStack();
        if (!(weapon.getItem() instanceof BowItem) && !(weapon.getItem() instanceof CrossbowItem)) {
            return;
        }
        // Qi-arrows are supplied only when no real ammo was found, and the signature counts as
        // enabled from 0.5.
        if (ofStack(p, weapon).get("qi_arrows") >= 0.5f) {
            e.setProjectileItemStack(qiArrow());
        }
    }

    /** The qi-arrow: a plain arrow tagged with {@link #QI_ARROW}. */
    public static ItemStack qiArrow() {
        var arrow = new ItemStack(Items.ARROW);
        var tag = new CompoundTag();
        tag.putBoolean(QI_ARROW, true);
        arrow.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return arrow;
    }

    public static boolean isQiArrow(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(QI_ARROW, false);
    }

    /**
     * The number of extra projectiles per shot: the whole part of the
     * {@code extra_projectiles} signature.
     */
    public static int extraProjectiles(Player p, ItemStack stack) {
        // The small epsilon lets a float read just under a whole number, such as 1.9999, still
        // count as 2.
        return (int) Math.floor(ofStack(p, stack).get("extra_projectiles") + 1.0e-4f);
    }

    // throw cooldown

    public static void throwCooldown(Player p, ItemStack used) {
        var cooldown = used.get(DataComponents.USE_COOLDOWN);
        var server = p.level().getServer();
        if (cooldown == null || server == null) {
            return;
        }
        float cut = Math.min(0.9f, ofStack(p, used).get("throw_cooldown"));
        if (cut <= 0) {
            return;
        }
        // Example: a 1-second cooldown with cut 0.25 becomes round(20 * 0.75) = 15 ticks, never
        // fewer than 1.
        int ticks = Math.max(1, Math.round(cooldown.seconds() * 20 * (1 - cut)));
        // The cooldown is keyed by a one-count copy taken now, so later changes to the used stack
        // do not affect which item is put on cooldown.
        var stack = used.copyWithCount(1);
        // deferred to the scheduler rather than set right away
        later(server, 0, () -> p.getCooldowns().addCooldown(stack, ticks));
    }

    // coating duration

    public static float coatingFactor(@Nullable Entity owner, ItemStack stack) {
        return owner instanceof LivingEntity living
                ? 1f + ofStack(living, stack).get("coating_duration") : 1f;
    }

    // a small scheduler for rows that must happen a few ticks later (the
    // throw cooldown, the delayed thread); cleared when the server stops

    static void later(MinecraftServer server, int delay, Runnable task) {
        LATER.add(new Later(server.getTickCount() + delay, task));
    }

    private static void tick(ServerTickEvent.Post e) {
        // The list is static and shared; stopping the server clears it, so stale tasks do not run
        // in a later session.
        if (LATER.isEmpty()) {
            return;
        }
        int now = e.getServer().getTickCount();
        List<Later> due = new ArrayList<>();
        // Due tasks are collected first and run only after removal, so a task that calls later
        // (adding to LATER) does not modify the list while it is being iterated.
        LATER.removeIf(l -> {
            if (l.due > now) {
                return false;
            }
            due.add(l);
            return true;
        });
        for (var l : due) {
            l.task.run();
        }
    }

}
