/*
 * Stores an internal injury on the entity through HealerAttachments as a severity from 0 to 1 and
 * an expiry in wall-clock milliseconds, and while it is active it scales the Qi ceiling,
 * regeneration and meditation through InjuryRules. inflict merges a new hit into any live injury,
 * lowers current Qi under the reduced cap and opens the internal_injury sickness so healer
 * treatment can start. tick repeats the Qi clamp and the sickness opening for players and clears
 * the injury once its time runs out. Rules come from the server registry on a ServerLevel and from
 * InjuryRules.DEFAULT elsewhere.
 */
package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearStat;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * An internal injury lowers the Qi ceiling and slows regeneration and meditation until
 * treatment or time clears it.
 */
public record InternalInjury(float severity, long untilMillis) {
    /**
     * Zero severity makes active() false for any time; clear stores this as the empty value.
     */
    public static final InternalInjury NONE = new InternalInjury(0F, 0L);
    /** Sickness entry used to open treatment for the injury. */
    public static final Identifier ILLNESS = Identifier.fromNamespaceAndPath("murimcraft", "internal_injury");
    /**
     * Packed RGB colour for the blood dust particles, package-visible so clash effects reuse it.
     */
    static final int BLOOD = 0x8E1A28;

    /**
     * Both fields are optional and decode to 0, giving an inactive injury; a severity outside 0 to
     * 1 fails decoding.
     */
    public static final MapCodec<InternalInjury> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0F, 1F).optionalFieldOf("severity", 0F).forGetter(InternalInjury::severity),
            Codec.LONG.optionalFieldOf("until_millis", 0L).forGetter(InternalInjury::untilMillis))
            .apply(i, InternalInjury::new));
    public static final Codec<InternalInjury> CODEC = MAP_CODEC.codec();

    /**
     * The expiry must be strictly after now, so at untilMillis == now the injury already counts as
     * inactive.
     */
    public boolean active(long now) { return severity > 0F && untilMillis > now; }

    public static InternalInjury of(LivingEntity entity) { return HealerAttachments.injury(entity); }
    public static boolean active(LivingEntity entity, long now) { return of(entity).active(now); }

    public static void inflict(LivingEntity entity, float incomingSeverity, long now, InjuryRules rules) {
        if (incomingSeverity <= 0F || entity == null) return;
        // Gear resistance scales the hit down proportionally, e.g. resist 0.25 turns 0.8 into 0.6;
        // resist of 1 or more gives zero or less, which the next check drops.
        incomingSeverity *= 1F - Gear.stat(entity, GearStat.INJURY_RESIST);
        if (incomingSeverity <= 0F) return;
        InternalInjury old = of(entity);
        boolean active = old.active(now);
        // A live injury keeps the larger severity rather than summing, and its expiry never moves
        // earlier: old 0.5 with new 0.3 stays 0.5, until = max(old expiry, now + duration(0.5)).
        float next = active ? Math.max(old.severity(), incomingSeverity) : incomingSeverity;
        long until = now + rules.duration(next);
        if (active) {
            until = Math.max(old.untilMillis(), until);
        }
        // Stored severity is clamped to the codec range, while the Qi clamp below uses the
        // unclamped value.
        HealerAttachments.setInjury(entity, new InternalInjury(Math.clamp(next, 0F, 1F), until));
        clampQi(entity, rules, next);
        if (entity.level() instanceof ServerLevel level) openTreatment(level, entity);
    }

    public static boolean clear(LivingEntity entity) {
        // Reports any positive severity, even an expired one, so callers can tell something was
        // removed.
        boolean had = of(entity).severity() > 0F;
        if (had) HealerAttachments.setInjury(entity, NONE);
        Sickness sick = HealerAttachments.sickness(entity);
        // Only the internal_injury sickness is removed; any other illness stays.
        if (ILLNESS.toString().equals(sick.illness())) HealerAttachments.setSickness(entity, Sickness.NONE);
        return had;
    }

    /** Expires the injury, keeps treatment open and clamps Qi to the injured ceiling. */
    public static void tick(ServerPlayer player, long now) {
        InternalInjury injury = of(player);
        if (injury.severity() <= 0F) return;
        // Once expired the injury is cleared and the message is sent once, since the next tick
        // returns early on zero severity.
        if (!injury.active(now)) {
            clear(player);
            player.sendSystemMessage(Component.translatable("murimcraft.injury.cured.time"));
            return;
        }
        // Re-opens treatment every tick in case the sickness was cleared while the injury remains.
        if (player.level() instanceof ServerLevel level) openTreatment(level, player);
        // Regeneration runs on 20 of every 40 ticks; the identity check skips rewriting the
        // attachment when nothing changed.
        if (player.tickCount % 40 < 20) {
            Sickness sick = HealerAttachments.sickness(player);
            Sickness regenerated = TreatmentMath.regenerate(sick);
            if (regenerated != sick) HealerAttachments.setSickness(player, regenerated);
        }
        clampQi(player, InjuryRules.get(player.level().registryAccess()), injury.severity());
    }

    /** Applies the active cap to an externally supplied Qi ceiling. */
    public static float ceiling(LivingEntity entity, float baseCeiling) {
        // Zero or negative ceilings pass through unchanged.
        if (baseCeiling <= 0F) return baseCeiling;
        long now = System.currentTimeMillis();
        InternalInjury injury = of(entity);
        if (!injury.active(now)) return baseCeiling;
        if (entity.level() instanceof ServerLevel level) {
            // Example: base 100 with a capFactor of 0.6 returns 60.
            return baseCeiling * InjuryRules.get(level.registryAccess()).capFactor(injury.severity());
        }
        return baseCeiling * InjuryRules.DEFAULT.capFactor(injury.severity());
    }

    /**
     * Both factors are 1 when no injury is active.
     */
    public static float regenFactor(LivingEntity entity) { return factor(entity, true); }
    public static float meditationFactor(LivingEntity entity) { return factor(entity, false); }

    /** A heavy cast while injured may cough blood; the cough never lethally drains health. */
    public static void onHeavyCast(ServerLevel level, LivingEntity caster, float qiSpentPercent) {
        InternalInjury injury = of(caster);
        if (!injury.active(System.currentTimeMillis())) return;
        InjuryRules rules = InjuryRules.get(level.registryAccess());
        if (qiSpentPercent < rules.heavyQiPercent()) return;
        // The cough chance grows with severity: coughChance 0.5 at severity 0.4 coughs only when
        // the roll is at most 0.2.
        if (level.getRandom().nextFloat() > rules.coughChance() * injury.severity()) return;
        cough(level, caster, rules.coughDamage());
    }

    public static void cough(ServerLevel level, LivingEntity caster, float damage) {
        float hp = caster.getHealth();
        // Health never drops below 1: at hp 3 a damage of 5 takes 2; at hp 1 or less nothing is
        // taken, but the particles and message still play.
        float taken = Math.min(Math.max(0F, damage), Math.max(0F, hp - 1F));
        if (taken > 0F) caster.setHealth(hp - taken);
        level.sendParticles(ParticleTypes.SNEEZE, caster.getX(), caster.getEyeY() - 0.1, caster.getZ(), 2, 0.12, 0.04, 0.12, 0.01);
        level.sendParticles(new DustParticleOptions(BLOOD, 1.2F), caster.getX(), caster.getEyeY() - 0.05, caster.getZ(), 4, 0.15, 0.1, 0.15, 0.01);
        if (caster instanceof ServerPlayer player) player.sendSystemMessage(Component.translatable("murimcraft.injury.cough"));
    }

    /** Clears an active injury when an acupoint is treated. */
    public static boolean onAcupoint(LivingEntity entity, String pointId) {
        // A missing or blank point or a null entity changes nothing and returns false.
        if (pointId == null || pointId.isBlank() || entity == null) return false;
        // An expired injury is not cured here and returns false.
        boolean had = active(entity, System.currentTimeMillis());
        if (had) {
            clear(entity);
            if (entity instanceof ServerPlayer player) player.sendSystemMessage(Component.translatable("murimcraft.injury.cured.acupoint"));
        }
        return had;
    }

    /** Inflicts a heavy injury; for the treatment id it also sets up and runs a self-diagnosis. */
    public static void capture(ServerPlayer player, String id) {
        if (!(player.level() instanceof ServerLevel level)) return;
        InjuryRules rules = InjuryRules.get(level.registryAccess());
        // Severity 0.85 is applied before gear resistance.
        inflict(player, 0.85F, System.currentTimeMillis(), rules);
        if (!id.equals("ui_injury_treat")) return;
        // For the treatment id, inner Qi is raised to at least 40, Qi lowered to at most 16 and
        // mastery raised to at least 1 before diagnosis.
        MurimAttachments.update(player, c -> c.withInnerQi(Math.max(40.0F, c.innerQi()))
                .withQi(Math.min(c.qi(), 16.0F)));
        HealerAttachments.updateMastery(player, m -> m.withMastery(Math.max(1, m.mastery())));
        // If diagnosis cannot open, the injury and Qi changes stay and only a warning is logged.
        if (!HealerSessions.openDiagnosis(player, player, false)) {
            Murimcraft.LOGGER.warn("Internal injury capture had no illness entry for {}", id);
            return;
        }
        HealerSessions.treat(player);
        HealerSessions.play(player, List.of("murimcraft:acupuncture"));
    }

    private static float factor(LivingEntity entity, boolean regen) {
        InternalInjury injury = of(entity);
        if (!injury.active(System.currentTimeMillis())) return 1F;
        InjuryRules rules = entity.level() instanceof ServerLevel level
                ? InjuryRules.get(level.registryAccess()) : InjuryRules.DEFAULT;
        return regen ? rules.regenFactor(injury.severity()) : rules.meditationFactor(injury.severity());
    }

    private static void clampQi(LivingEntity entity, InjuryRules rules, float severity) {
        // Entities without cultivation data have no Qi to clamp.
        if (!entity.hasData(MurimAttachments.CULTIVATION)) return;
        // Example: inner Qi 100 with capFactor 0.5 lowers Qi 80 to 50; Qi already at or below the
        // cap is untouched.
        float cap = MurimAttachments.get(entity).innerQi() * rules.capFactor(severity);
        if (MurimAttachments.get(entity).qi() > cap) MurimAttachments.update(entity, c -> c.withQi(Math.min(c.qi(), cap)));
    }

    private static void openTreatment(ServerLevel level, LivingEntity entity) {
        Sickness sickness = HealerAttachments.sickness(entity);
        // Any existing illness blocks opening the injury sickness.
        if (sickness.sick()) return; // keep the current illness
        // Players always qualify; other entities only when they are eligible patients.
        if (entity instanceof ServerPlayer || Patients.eligible(entity)) IllnessPulse.infect(level, entity, ILLNESS);
    }
}
