package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.tang.TangArts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side poison handling: buildup into the poison gauge, applying hosted poison effects,
 * purging and drawing them back out, and the effects of the special poisons.
 */
public final class PoisonKit {

    /** True while {@link #apply} adds an effect formlessly; read through {@link #formlessNow}. */
    private static final ThreadLocal<Boolean> FORMLESS = ThreadLocal.withInitial(() -> false);
    /** True while {@link #purge} removes effects, letting them past the no-antidote veto. */
    private static final ThreadLocal<Boolean> PURGING = ThreadLocal.withInitial(() -> false);
    /** Server-only: per player, the sit start at which a purge was last attempted. */
    private static final Map<UUID, Long> PURGED = new HashMap<>();
    /** Server-only: the last block position of each seven-step victim. */
    private static final Map<UUID, BlockPos> STEP_AT = new HashMap<>();

    private PoisonKit() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(PoisonKit::onRemove);
        // The two thousand-day poisons combine where they meet.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            if (e.getEntity() instanceof LivingEntity le && !le.level().isClientSide()) combine(le);
        });
        // The yama's stain, left where a marked body dies.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> stain(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            PURGED.clear();
            STEP_AT.clear();
        });
    }

    public static PoisonMark mark(LivingEntity entity) {
        return entity.getData(ElixirEffects.POISON_MARK);
    }

    /** Arm the qi-less veil on an attacker: its next buildup is dealt formlessly. */
    public static void armFormless(LivingEntity attacker) {
        attacker.setData(ElixirEffects.POISON_MARK, mark(attacker).armFormless());
    }

    // ---------------------------------------------------------------------------------------
    // Hosting: buildup into the gauge
    // ---------------------------------------------------------------------------------------

    /**
     * Load {@code raw} buildup of {@code effect} on {@code target}, scaled by the attacker's potency
     * and the realm falloff. When the gauge reaches 100 the effect is applied and 100 points are
     * spent. Returns the points actually stored.
     */
    public static int buildup(LivingEntity target, Holder<MobEffect> effect, int raw,
            @Nullable LivingEntity attacker) {
        boolean formless = attacker != null && mark(attacker).formlessArmed();
        // The veil is single-use: it is disarmed on the attacker before anything else, even if the
        // hit then stores nothing.
        if (formless) attacker.setData(ElixirEffects.POISON_MARK, mark(attacker).disarmFormless());
        int body = Poisons.bodyPoints(target);
        // The attacker's own body and poison surge scale the dose.
        if (attacker != null) raw = Math.round(raw * attackerPotency(attacker));
        // With no attacker the attacker's poison realm is taken as 0.
        float pen = PoisonRungs.falloff(
                attacker == null ? 0 : PoisonRungs.poisonRealm(Cultivators.realm(attacker)),
                Cultivators.realm(target));
        // Inside the attacker's poison valley the realm falloff is overridden to 1.0.
        if (attacker != null && DomainManager.poisonValley(attacker, target.position())) pen = 1.0F;
        // Formless hits and qi scattering are stored with the bypass.
        boolean bypass = formless || effect.is(MurimEffects.QI_SCATTERING);
        int stored = PoisonRungs.stored(raw, body, pen, bypass);
        // Nothing stored means the gauge is left untouched, including the target's own armed veil.
        if (stored <= 0) return 0;

        // An unregistered effect gets the key "", which never matches a stored effect, so its
        // buildup replaces rather than tops up.
        String id = effect.unwrapKey().map(k -> k.identifier().toString()).orElse("");
        String who = attacker == null ? "" : attacker.getUUID().toString();
        PoisonMark next = mark(target).add(id, stored, who);
        // Only one application per call: a gauge pushed to 250 applies once and carries 150
        // forward to the next buildup.
        if (next.points() >= 100) {
            // The triggered effect always lasts 80 ticks at amplifier 0, whatever the dose size.
            apply(target, effect, 80, 0, attacker, formless);
            next = next.spent();
        }
        // Collapse to the shared EMPTY mark when nothing remains to carry, so an empty gauge is
        // stored as one canonical value.
        target.setData(ElixirEffects.POISON_MARK, next.empty() && !next.formlessArmed()
                ? PoisonMark.EMPTY : next);
        return stored;
    }

    /** The dose multiplier for an attacker's own body: its body potency and its poison surge. */
    public static float attackerPotency(LivingEntity attacker) {
        MobEffectInstance surge = attacker.getEffect(MurimEffects.POISON_SURGE);
        // Body potency and brew potency multiply; an absent surge is passed as amplifier -1.
        return PoisonRungs.bodyPotency(Poisons.bodyPoints(attacker))
                * PoisonRungs.brewPotency(surge == null ? -1 : surge.getAmplifier());
    }

    /**
     * Apply a hosted poison effect. A formless application is added without particles and with
     * {@link #FORMLESS} set for the duration of the call.
     */
    public static void apply(LivingEntity target, Holder<MobEffect> effect, int duration, int amplifier,
            @Nullable LivingEntity attacker, boolean formless) {
        // A plain application goes through the normal addEffect path with default particles and no
        // flag set.
        if (!formless) {
            target.addEffect(new MobEffectInstance(effect, duration, amplifier), attacker);
            return;
        }
        // Listeners of the effect-added event can read formlessNow() only during this addEffect
        // call; the finally resets it even if the add throws.
        FORMLESS.set(true);
        try {
            // Ambient false, visible false, icon shown: the effect carries no particles.
            target.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false, true), attacker);
        } finally {
            FORMLESS.set(false);
        }
    }

    /** Whether the effect currently being added is a formless one. */
    public static boolean formlessNow() {
        return FORMLESS.get();
    }

    // ---------------------------------------------------------------------------------------
    // Purging (the way out)
    // ---------------------------------------------------------------------------------------

    /**
     * At most one purge attempt per sit: after 40 held ticks, a poisoned player who can pay the qi
     * is purged. Returns true when this call purged.
     */
    public static boolean considerPurge(ServerPlayer player, long age, long session) {
        // Needs 40 ticks of sitting before any attempt.
        if (age < 40L) return false;
        if (PoisonRites.active(player)) return false;     // no purging during a poison rite
        Long done = PURGED.get(player.getUUID());
        // One attempt per sit session, successful or not: a failed payment also records the
        // session so it does not retry or repeat the message.
        if (done != null && done == session) return false;
        // A clean player is not recorded, so a later poisoning in the same sit can still be
        // purged.
        if (!poisoned(player)) return false;
        if (!pay(player)) {
            PURGED.put(player.getUUID(), session);
            player.sendSystemMessage(Component.translatable("murimcraft.poison.purge_short"));
            return false;
        }
        purge(player);
        PURGED.put(player.getUUID(), session);
        player.sendSystemMessage(Component.translatable("murimcraft.poison.purged"));
        return true;
    }

    /** Forget the player's purge marker when the sit ends. */
    public static void released(ServerPlayer player) {
        PURGED.remove(player.getUUID());
    }

    /** Strip every hosted poison and zero the gauge, keeping an armed veil. */
    public static void purge(LivingEntity entity) {
        // Raising the flag lets onRemove allow removal of effects tagged no-antidote; the finally
        // drops it even if a removal throws.
        PURGING.set(true);
        try {
            entity.removeEffect(MurimEffects.VENOM);
            entity.removeEffect(MurimEffects.NUMBNESS);
            entity.removeEffect(MurimEffects.QI_SCATTERING);
            entity.removeEffect(MurimEffects.SEVEN_STEP);
            entity.removeEffect(MurimEffects.RED_DUST);
            entity.removeEffect(MurimEffects.BLUE_SMOKE);
            entity.removeEffect(MurimEffects.THOUSAND_YANG);
            entity.removeEffect(MurimEffects.THOUSAND_YIN);
            entity.removeEffect(MurimEffects.GLEEFUL);
            entity.removeEffect(MurimEffects.BROKEN_SOUL);
            entity.removeEffect(MurimEffects.YAMA);
            entity.removeEffect(MurimEffects.GHOST_KING);
            entity.removeEffect(MobEffects.POISON);
        } finally {
            PURGING.set(false);
        }
        // The gauge is reset after the effects, keeping only the armed veil.
        PoisonMark mark = mark(entity);
        entity.setData(ElixirEffects.POISON_MARK, mark.formlessArmed()
                ? PoisonMark.EMPTY.armFormless() : PoisonMark.EMPTY);
        // Clearing the last step position means the next seven-step tick starts as "not moved".
        STEP_AT.remove(entity.getUUID());
    }

    /**
     * Draw out every poison-tagged effect and zero the gauge, keeping an armed veil. Effects guarded
     * by the no-antidote veto stay.
     */
    public static void draw(LivingEntity entity) {
        // Copy first, since removeEffect changes the active-effect collection being walked.
        for (MobEffectInstance inst : List.copyOf(entity.getActiveEffects())) {
            if (!inst.getEffect().is(Poisons.POISONS)) continue;
            // PURGING is not raised here, so onRemove still cancels removal of no-antidote
            // effects.
            entity.removeEffect(inst.getEffect());
        }
        PoisonMark mark = mark(entity);
        entity.setData(ElixirEffects.POISON_MARK, mark.formlessArmed()
                ? PoisonMark.EMPTY.armFormless() : PoisonMark.EMPTY);
        STEP_AT.remove(entity.getUUID());
    }

    public static void panacea(ServerLevel level, LivingEntity entity) {
        PoisonBody body = Poisons.body(entity);
        // Body points rise by 50 but are capped at 300; trained state and antidote time are kept.
        entity.setData(ElixirEffects.POISON_BODY, new PoisonBody(
                Math.min(300, body.points() + 50),
                body.trained(), body.antidoteUntil()));
        level.sendParticles(ParticleTypes.SQUID_INK, entity.getX(), entity.getY() + 1.0,
                entity.getZ(), 16, 0.35, 0.5, 0.35, 0.02);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY() + 1.0,
                entity.getZ(), 8, 0.3, 0.4, 0.3, 0.01);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.translatable("murimcraft.poison.panacea"));
        }
    }

    // ---------------------------------------------------------------------------------------
    // The long poisons' ticks
    // ---------------------------------------------------------------------------------------

    /** Seven-step poison: may hurt the mob depending on whether it moved to a new block. */
    public static void sevenStep(ServerLevel level, LivingEntity mob, int amplifier) {
        BlockPos at = mob.blockPosition();
        // put returns the previous position; a first tick has none and counts as not moved.
        BlockPos last = STEP_AT.put(mob.getUUID(), at);
        // PoisonRungs decides whether moving or staying bites; this only reports whether the block
        // changed.
        if (!PoisonRungs.sevenStepBites(last != null && !last.equals(at))) return;
        // Damage grows by 1 per amplifier level: amplifier 2 deals 3.
        mob.hurtServer(level, level.damageSources().magic(), 1.0F + amplifier);
    }

    /** Thousand-day poisons: when the pair combines, both give way to a strong qi scattering. */
    public static void combine(LivingEntity entity) {
        boolean yang = entity.hasEffect(MurimEffects.THOUSAND_YANG);
        boolean yin = entity.hasEffect(MurimEffects.THOUSAND_YIN);
        // Both effects are removed only when PoisonRungs accepts the pair; the result is 200 ticks
        // of qi scattering at amplifier 2.
        if (!PoisonRungs.thousandDays(yang, yin)) return;
        entity.removeEffect(MurimEffects.THOUSAND_YANG);
        entity.removeEffect(MurimEffects.THOUSAND_YIN);
        entity.addEffect(new MobEffectInstance(MurimEffects.QI_SCATTERING, 200, 2));
    }

    /** Gleeful poison burst: light damage to everything around, never killing a player. */
    public static void gleeful(ServerLevel level, Vec3 at, double radius) {
        AABB box = new AABB(at, at).inflate(radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            // A player always keeps at least 1 health: at 1.5 health the hit is 0.5, at 1 health
            // it is skipped.
            float room = e instanceof Player ? Math.max(0.0F, e.getHealth() - 1.0F) : e.getHealth();
            if (room <= 0.0F) continue;
            // Damage is at most 2 and never more than the room left.
            e.hurtServer(level, level.damageSources().magic(), Math.min(2.0F, room));
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(MurimEffects.GLEEFUL, 60));
        }
    }

    /** Broken-soul burst: blinds and darkens everything around for a few seconds. */
    public static void brokenSoul(ServerLevel level, Vec3 at, double radius) {
        AABB box = new AABB(at, at).inflate(radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60));
            e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40));
            e.addEffect(new MobEffectInstance(MurimEffects.BROKEN_SOUL, 60));
        }
    }

    /** The yama mark, laid only on bosses. Returns whether it was applied. */
    public static boolean yama(LivingEntity target, boolean boss) {
        if (!boss) return false;
        target.addEffect(new MobEffectInstance(MurimEffects.YAMA, 200));
        return true;
    }

    /** The ghost king poison, laid only on bosses. Returns whether it was applied. */
    public static boolean ghostKing(LivingEntity target, boolean boss) {
        if (!boss) return false;
        target.addEffect(new MobEffectInstance(MurimEffects.GHOST_KING, 200, 0));
        return true;
    }

    /** The dissolve: heals 2 and grants a poison surge. */
    public static void dissolve(LivingEntity entity) {
        entity.heal(2.0F);
        entity.addEffect(new MobEffectInstance(MurimEffects.POISON_SURGE, 200));
    }

    /** The yama's stain: a dark splash of ink at the body's feet. */
    private static void stain(LivingEntity entity) { if (!entity.hasEffect(MurimEffects.YAMA)) return;
            if (entity.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.SQUID_INK, entity.getX(), entity.getY() + 0.1,
                entity.getZ(), 24, 0.4, 0.05, 0.4, 0.02); } }

    /** While not purging, no-antidote effects cannot be removed. */
    private static void onRemove(MobEffectEvent.Remove event) {
        // Only effects tagged no-antidote are guarded, and only outside purge.
        if (PURGING.get() || !event.getEffect().is(MurimEffects.NO_ANTIDOTE)) return;
        event.setCanceled(true);
    }

    // ---------------------------------------------------------------------------------------

    /** True if the gauge holds points or any hosted poison effect is active. */
    public static boolean poisoned(LivingEntity entity) {
        // A mark counts only with points; an armed veil alone does not make an entity poisoned.
        if (!mark(entity).empty() && mark(entity).points() > 0) return true;
        return entity.hasEffect(MurimEffects.VENOM)
                || entity.hasEffect(MurimEffects.NUMBNESS)
                || entity.hasEffect(MurimEffects.QI_SCATTERING)
                || entity.hasEffect(MurimEffects.SEVEN_STEP)
                || entity.hasEffect(MurimEffects.RED_DUST)
                || entity.hasEffect(MurimEffects.BLUE_SMOKE)
                || entity.hasEffect(MurimEffects.THOUSAND_YANG)
                || entity.hasEffect(MurimEffects.THOUSAND_YIN)
                || entity.hasEffect(MurimEffects.GLEEFUL)
                || entity.hasEffect(MurimEffects.BROKEN_SOUL)
                || entity.hasEffect(MurimEffects.YAMA)
                || entity.hasEffect(MurimEffects.GHOST_KING)
                || entity.hasEffect(MobEffects.POISON);
    }

    /** The purge's price in qi, from the strongest amplifier among the costly poisons. */
    private static boolean pay(ServerPlayer player) {
        // Without a cultivation attachment no qi can be paid, so the purge fails.
        if (!player.hasData(MurimAttachments.CULTIVATION)) return false;
        // Amplifiers start at 0, so a player with none of these five effects pays the base cost.
        int amp = 0;
        for (Holder<MobEffect> effect : List.of(MurimEffects.VENOM, MurimEffects.QI_SCATTERING,
                MurimEffects.SEVEN_STEP, MurimEffects.GHOST_KING, MurimEffects.RED_DUST)) {
            MobEffectInstance i = player.getEffect(effect);
            if (i != null) amp = Math.max(amp, i.getAmplifier());
        }
        // The price is worked out before the circulation check, but qi is only taken once every
        // check passes.
        float cost = TangArts.purgePrice(player, PoisonRungs.purgeCost(amp));
        if (!Circulation.require(player, Circulation.Use.PURGE)) return false;
        Cultivation c = MurimAttachments.get(player);
        // Not enough qi leaves qi unchanged.
        if (c.qi() < cost) return false;
        MurimAttachments.update(player, x -> x.withQi(x.qi() - cost));
        return true;
    }

    /** The effect id held in the mark, or null if none. */
    public static @Nullable Identifier effectId(PoisonMark mark) {
        // Returns null for a mark without an effect or an id that does not parse.
        return mark.effect().isEmpty() ? null : Identifier.tryParse(mark.effect());
    }
}
