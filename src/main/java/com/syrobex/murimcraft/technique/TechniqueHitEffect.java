/*
 * Holds the outcomes of one technique hit; they are assembled with Builder and carried out by
 * apply on the server. apply works through nine steps in a fixed order: target effects, bonus
 * magic damage, self-damage, self-heal, Qi changes on QiData, freezing, horizontal knockback,
 * absorption through SkillBuff, and particles at the victim's mid-height. Most steps are skipped
 * when their field is zero, so an unconfigured builder produces an effect that does nothing. build
 * copies both lists, so later builder calls do not change an instance already built.
 */
package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.QiData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rich hit-effect contract for technique-based combat effects.
 * When a technique strikes a target, applying this effect produces the technique's
 * signature effects (damage, debuffs, self-harm, particles, etc.).
 *
 * Built via {@link #builder()}.
 */
public record TechniqueHitEffect(
        List<TechniqueHitEffect.EffectEntry> targetEffects,
        float bonusMagicFlat,
        float bonusMagicPercent,
        float selfDamagePercent,
        float selfDamageMax,
        float healPercent,
        float healMax,
        int qiReturnFlat,
        float purityDelta,
        int freezeTicks,
        float knockbackForce,
        float absorptionAmount,
        List<TechniqueHitEffect.ParticleEntry> particles
) {

    /** Effect with resolved duration — if negative it's a fixed tick count, else a scale of base duration. */
    public record EffectEntry(
            Holder<MobEffect> effect, float durationScale, int amplifier
    ) {}

    /**
     * The fields are handed unchanged to ServerLevel.sendParticles as the count, per-axis spread
     * and speed.
     */
    public record ParticleEntry(
            ParticleOptions particle, int count,
            double spreadX, double spreadY, double spreadZ,
            double speed
    ) {}

    /**
     * Applies this technique hit effect on the server side.
     *
     * @param level        server level
     * @param player       the attacking player
     * @param victim       the target entity
     * @param data         the player's QiData (for Qi mechanics)
     * @param damage       the damage dealt by the technique
     * @param baseDuration the technique's base duration in ticks
     */
    public void apply(ServerLevel level, ServerPlayer player, LivingEntity victim,
                      QiData data, float damage, int baseDuration) {

        // 1) Apply target mob effects
        for (EffectEntry e : targetEffects) {
            // A negative scale is a fixed count, so -40 gives 40 ticks; otherwise the base is
            // scaled, so base 100 with scale 0.5 gives 50, and scale 0 still gives at least 1
            // tick.
            int dur = e.durationScale() < 0
                    ? Math.round(-e.durationScale())
                    : Math.max(1, Math.round(baseDuration * e.durationScale()));
            victim.addEffect(new MobEffectInstance(e.effect(), dur, e.amplifier()));
        }

        // 2) Bonus magic damage
        if (bonusMagicFlat > 0 || bonusMagicPercent > 0) {
            // Flat part plus a share of the technique damage, e.g. flat 2 and percent 0.25 on
            // damage 8 gives 4.
            float extra = bonusMagicFlat + (damage * bonusMagicPercent);
            // Checked again because a negative flat part can cancel the percentage, e.g. flat -3
            // with 0.25 of 8 gives -1 and no hurt.
            if (extra > 0) victim.hurt(player.damageSources().magic(), extra);
        }

        // 3) Self-damage
        if (selfDamagePercent > 0 && damage > 0) {
            // Capped at selfDamageMax, e.g. damage 20 at 0.5 with max 5 hurts the player for 5.
            player.hurt(player.damageSources().magic(),
                    Math.min(selfDamageMax, damage * selfDamagePercent));
        }

        // 4) Self-heal
        if (healPercent > 0 && damage > 0) {
            // Capped the same way by healMax.
            player.heal(Math.min(healMax, damage * healPercent));
        }

        // 5) Qi interactions
        if (qiReturnFlat > 0) data.addInnerQi(qiReturnFlat);
        // Tested with != 0 because purity may be raised or lowered.
        if (purityDelta != 0) data.addQiPurity(purityDelta);

        // 6) Freeze
        if (freezeTicks > 0) {
            // Adds to the victim's current frozen ticks, so repeated hits stack.
            victim.setTicksFrozen(victim.getTicksFrozen() + freezeTicks);
        }

        // 7) Knockback
        if (knockbackForce > 0) {
            double dx = victim.getX() - player.getX();
            double dz = victim.getZ() - player.getZ();
            // Horizontal distance only; e.g. dx 3 and dz 4 give 5, and force 1 pushes by (0.6,
            // 0.15, 0.8).
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Skips entities standing almost on the attacker, where dividing by dist would blow up
            // the direction.
            if (dist > 0.01) {
                victim.push((dx / dist) * knockbackForce, 0.15D, (dz / dist) * knockbackForce);
            }
        }

        // 8) Absorption on player
        if (absorptionAmount > 0) {
            // Adds on top of any absorption the player already has.
            SkillBuff.absorption(player, absorptionAmount);
        }

        // 9) Particles at victim's center
        double vx = victim.getX();
        // Half the bounding-box height puts particles at the victim's middle rather than its feet.
        double vy = victim.getY() + victim.getBbHeight() * 0.5;
        double vz = victim.getZ();
        for (ParticleEntry p : particles) {
            level.sendParticles(p.particle(), vx, vy, vz, p.count(),
                    p.spreadX(), p.spreadY(), p.spreadZ(), p.speed());
        }
    }

    // ── Builder ─────────────────────────────────────────────────────

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<EffectEntry> targetEffects = new ArrayList<>();
        private float bonusMagicFlat;
        private float bonusMagicPercent;
        private float selfDamagePercent;
        /**
         * The 999 default leaves the percentage effectively uncapped unless selfDamage sets a real
         * maximum.
         */
        private float selfDamageMax = 999;
        private float healPercent;
        /**
         * Same default cap for healing, replaced whenever heal is called.
         */
        private float healMax = 999;
        private int qiReturnFlat;
        private float purityDelta;
        private int freezeTicks;
        private float knockbackForce;
        private float absorptionAmount;
        private final List<ParticleEntry> particles = new ArrayList<>();

        /**
         * Each call appends, so the same effect can be listed twice and both are applied in order.
         */
        public Builder effect(Holder<MobEffect> effect, float durationScale, int amplifier) {
            targetEffects.add(new EffectEntry(effect, durationScale, amplifier));
            return this;
        }

        /**
         * The setters overwrite rather than add, so the last call wins.
         */
        public Builder magicDamage(float flat, float percent) {
            this.bonusMagicFlat = flat;
            this.bonusMagicPercent = percent;
            return this;
        }

        public Builder selfDamage(float percent, float max) {
            this.selfDamagePercent = percent;
            this.selfDamageMax = max;
            return this;
        }

        public Builder heal(float percent, float max) {
            this.healPercent = percent;
            this.healMax = max;
            return this;
        }

        public Builder qiReturn(int flat) {
            this.qiReturnFlat = flat;
            return this;
        }

        public Builder purity(float delta) {
            this.purityDelta = delta;
            return this;
        }

        public Builder freeze(int ticks) {
            this.freezeTicks = ticks;
            return this;
        }

        public Builder knockback(float force) {
            this.knockbackForce = force;
            return this;
        }

        public Builder absorption(float amount) {
            this.absorptionAmount = amount;
            return this;
        }

        public Builder particle(ParticleOptions particle, int count,
                                double spreadX, double spreadY, double spreadZ, double speed) {
            // Particles are appended and later sent in the order they were added.
            particles.add(new ParticleEntry(particle, count, spreadX, spreadY, spreadZ, speed));
            return this;
        }

        public TechniqueHitEffect build() {
            // The lists are copied into unmodifiable ones, so the builder can keep adding for a
            // later build without touching this instance.
            return new TechniqueHitEffect(
                    List.copyOf(targetEffects),
                    bonusMagicFlat, bonusMagicPercent,
                    selfDamagePercent, selfDamageMax,
                    healPercent, healMax,
                    qiReturnFlat, purityDelta,
                    freezeTicks, knockbackForce, absorptionAmount,
                    List.copyOf(particles)
            );
        }
    }
}
