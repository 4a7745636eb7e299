package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.entity.QiProjectile;
import com.syrobex.murimcraft.fx.FeelHit;
import com.syrobex.murimcraft.fx.MurimFeel;
import com.syrobex.murimcraft.fx.MurimFx;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves two opposed qi bolts meeting in the air: the stronger survives weakened, equal bolts
 * both burst, and a realm match can injure both owners.
 *
 * <p>Pure logic in {@link #decide} / {@link #meets} / {@link #side}; the world in {@link #resolve}.
 */
public final class MidAirClash {
    private MidAirClash() {}

    public enum Outcome { NONE, BOTH_BURST, BOTH_BURST_INJURED, FIRST_WINS, SECOND_WINS }

    public record Verdict(Outcome outcome, float survivor) {}

    /** Looks for an opposed bolt this one passes within reach of this tick and resolves the first found. */
    public static boolean check(ServerLevel level, QiProjectile self) {
        if (self.isRemoved()) return false;
        if (!(self.getOwner() instanceof LivingEntity owner)) return false;
        Vec3 step = self.getDeltaMovement();
        // A box 7 blocks around this tick's full path gathers candidates; the exact meeting test
        // below then filters them.
        AABB area = self.getBoundingBox().expandTowards(step).inflate(7D);
        for (QiProjectile other : level.getEntitiesOfClass(QiProjectile.class, area, o -> o != self && !o.isRemoved())) {
            if (!(other.getOwner() instanceof LivingEntity rival) || !opposed(owner, rival)) continue;
            if (!meetsThisTick(self.position(), step, other.position(), other.getDeltaMovement(), REACH)) continue;
            resolve(level, self, owner, other, rival, System.currentTimeMillis());
            // Resolves only the first matching bolt; the result tells the caller whether this bolt
            // itself was destroyed.
            return self.isRemoved();
        }
        return false;
    }

    /** Two different living entities, neither allied to the other, and able to harm each other. */
    public static boolean opposed(LivingEntity a, LivingEntity b) {
        if (a == b || !a.isAlive() || !b.isAlive()) return false;
        if (a.isAlliedTo(b) || b.isAlliedTo(a)) return false;
        // Two players clash only if one can harm the other; every other opposed pair can always
        // clash.
        return !(a instanceof Player pa) || !(b instanceof Player pb) || pa.canHarmPlayer(pb);
    }

    /** Whether the two points pass within {@code reach} of each other along this tick's straight steps. */
    public static boolean meetsThisTick(Vec3 a, Vec3 stepA, Vec3 b, Vec3 stepB, double reach) {
        Vec3 dp = a.subtract(b);
        Vec3 dv = stepA.subtract(stepB);
        double vv = dv.lengthSqr();
        // t is the fraction of the tick at which the two are closest, held to [0, 1]; with no
        // relative motion, the start positions are used.
        double t = vv < 1.0E-9 ? 0.0 : Math.clamp(-dp.dot(dv) / vv, 0.0, 1.0);
        // Compares squared lengths, so no square root is needed.
        return dp.add(dv.scale(t)).lengthSqr() <= reach * reach;
    }

    /**
     * Closest horizontal approach of two fronts over this tick, within their combined half-widths,
     * plus a height gate. Fronts that are moving apart or in the same direction never meet.
     */
    public static boolean meets(Front a, Front b) {
        Vec3 dp = a.at.subtract(b.at);
        Vec3 dv = a.step.subtract(b.step);
        double vv = dv.x * dv.x + dv.z * dv.z;
        if (vv < 1.0E-9) return false; // no relative horizontal motion
        if (dp.x * dv.x + dp.z * dv.z >= 0) return false; // not closing in
        // A positive dot product of the horizontal steps means the same general heading, so a bolt
        // overtaking another never clashes.
        if (a.step.x * b.step.x + a.step.z * b.step.z > 0) return false; // moving the same way
        double t = Math.clamp(-(dp.x * dv.x + dp.z * dv.z) / vv, 0.0, 1.0);
        double dx = dp.x + dv.x * t, dz = dp.z + dv.z * t, dy = dp.y + dv.y * t;
        double reach = a.half + b.half;
        // The horizontal reach is the sum of the half-widths; height is checked on its own against
        // the summed half-heights.
        return dx * dx + dz * dz <= reach * reach && Math.abs(dy) <= a.halfUp + b.halfUp;
    }

    /** A moving body: position, this tick's step, horizontal and vertical half-sizes. */
    public record Front(Vec3 at, Vec3 step, double half, double halfUp) {
        public static Front shot(Vec3 at, Vec3 step) { return new Front(at, step, 0.5, 0.5); }
    }

    /** Midpoint of the two fronts at their closest horizontal approach this tick. */
    public static Vec3 meetingPoint(Front a, Front b) {
        Vec3 dp = a.at.subtract(b.at);
        Vec3 dv = a.step.subtract(b.step);
        double vv = dv.x * dv.x + dv.z * dv.z;
        double t = vv < 1.0E-9 ? 0.0 : Math.clamp(-(dp.x * dv.x + dp.z * dv.z) / vv, 0.0, 1.0);
        // Both fronts are advanced to the same t before averaging, so the point lies between where
        // each one actually is.
        return a.at.add(a.step.scale(t)).add(b.at.add(b.step.scale(t))).scale(0.5);
    }

    /** Who bursts, and how much power the winner keeps. */
    public static Verdict decide(int realmA, float baseA, int realmB, float baseB, InjuryRules rules) {
        // A realm match takes priority over raw power, so even unequal bolts can both burst with
        // injury.
        if (ClashMath.meets(realmA, baseA, realmB, baseB, rules))
            return new Verdict(Outcome.BOTH_BURST_INJURED, 0f);
        if (baseA > baseB) return new Verdict(Outcome.FIRST_WINS, weakened(baseA, baseB));
        if (baseB > baseA) return new Verdict(Outcome.SECOND_WINS, weakened(baseB, baseA));
        return new Verdict(Outcome.BOTH_BURST, 0f);
    }

    /** Remaining power is the difference. */
    public static float weakened(float winner, float loser) {
        // A negative loser counts as 0; for example, 10 against 4 leaves 6.
        return Math.max(0f, winner - Math.max(0f, loser));
    }

    /** Burst size: √(power/reference), clamped to [0.5, 2.0]; 0.5 when either input is not positive. */
    public static float feelScale(float power, float reference) {
        if (!(power > 0f && reference > 0f)) return 0.5f;
        // For example, a power of 4 against a reference of 1 gives √4 = 2, the upper bound.
        return Math.clamp((float) Math.sqrt(power / reference), 0.5f, 2.0f);
    }

    /** One participant in a clash: its owner, its power, and how to spend or weaken it. */
    public interface Side {
        LivingEntity owner();
        float power();
        void shatter();
        void weaken(float newPower);
    }

    public static Side side(QiProjectile shot, LivingEntity owner) {
        return new Side() {
            public LivingEntity owner() { return owner; }
            public float power() { return shot.base(); }
            public void shatter() { shot.discard(); }
            public void weaken(float p) { shot.weaken(p); }
        };
    }

    public static Outcome resolve(ServerLevel level, QiProjectile shotA, LivingEntity ownerA,
                                  QiProjectile shotB, LivingEntity ownerB, long nowMillis) {
        Vec3 at = shotA.position().add(shotB.position()).scale(0.5);
        return clash(level, side(shotA, ownerA), side(shotB, ownerB), at, nowMillis);
    }

    /** Decides the clash at {@code at}, applies it to both sides and plays the burst. */
    public static Outcome clash(ServerLevel level, Side sideA, Side sideB, Vec3 at, long nowMillis) {
        float baseA = sideA.power(), baseB = sideB.power();
        LivingEntity ownerA = sideA.owner(), ownerB = sideB.owner();
        InjuryRules rules = InjuryRules.get(level.registryAccess());

        Verdict verdict = decide(CombatDamage.realm(ownerA), baseA, CombatDamage.realm(ownerB), baseB, rules);
        if (verdict.outcome() == Outcome.BOTH_BURST_INJURED) {
            // Injury is exchanged before the shots are discarded.
            TechniqueClash.exchange(ownerA, ownerB, CombatDamage.realm(ownerA), baseA,
                    CombatDamage.realm(ownerB), baseB, rules, nowMillis);
        }
        switch (verdict.outcome()) {
            case FIRST_WINS -> { sideB.shatter(); sideA.weaken(verdict.survivor()); }
            case SECOND_WINS -> { sideA.shatter(); sideB.weaken(verdict.survivor()); }
            // Covers both kinds of burst; NONE never comes out of decide.
            default -> { sideA.shatter(); sideB.shatter(); } // both burst
        }
        boolean clean = verdict.outcome() == Outcome.BOTH_BURST_INJURED || verdict.outcome() == Outcome.BOTH_BURST;
        // The burst is scaled by the stronger bolt against the rules' severity reference.
        burst(level, at, ownerA, ownerB, Math.max(baseA, baseB), rules.severityReference(), clean, verdict.outcome() == Outcome.BOTH_BURST_INJURED);
        return verdict.outcome();
    }

    /** Plays the clash effects, sounds and hit feel, scaled by the stronger bolt. */
    public static void burst(ServerLevel level, Vec3 at, LivingEntity a, LivingEntity b,
                              float strongerBase, float referenceBase, boolean clean, boolean injured) {
        float s = feelScale(strongerBase, referenceBase);
        Vec3 axis = b.position().subtract(a.position());
        // The seed depends on the tick and both entity ids, so each clash renders alike for every
        // viewer.
        long seed = level.getGameTime() ^ ((long) a.getId() << 20) ^ b.getId();
        // Both renders share one seed.
        MurimFx.play(level, clean ? FX_EVEN : FX, seed, at, axis.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : axis, null, null);
        MurimFx.play(level, clean ? FLARE_EVEN : FLARE, seed, at, new Vec3(1, 0, 0), null, null);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, clean ? 40 : 24, 0.15, 0.15, 0.15, 0.30 * s);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, clean ? 30 : 16, 0.30, 0.30, 0.30, 0.70 * s);
        // A stronger clash rings at a lower pitch.
        sound(level, at, RING, 1.4f, Math.clamp(1.25f - 0.20f * s, 0.8f, 1.2f));
        if (clean) {
            sound(level, at, BOOM, 1.6f, 0.8f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f * s, 1.4f);
        }
        if (injured) level.sendParticles(new DustParticleOptions(InternalInjury.BLOOD, 1.6f), at.x, at.y, at.z, 20, 0.4, 0.4, 0.4, 0.02);
        // Flag 8 is always set; flag 4 is added only for an even burst.
        int flags = FeelHit.scaled(8 | (clean ? 4 : 0), s);
        int rawHitstop = level.registryAccess().lookupOrThrow(MurimRegistries.FEEL)
                .getOptional(FEEL).flatMap(f -> clean ? f.base().onPerfect() : f.base().onHit())
                .map(Feel.Reaction::hitstopMs).orElse(0);
        int hitstop = Math.round(rawHitstop * s);
        MurimFeel.hit(level, FEEL, null, a, b, at, flags, hitstop);
    }

    private static void sound(ServerLevel level, Vec3 at, Identifier id, float volume, float pitch) {
        // An unregistered sound id is skipped silently.
        BuiltInRegistries.SOUND_EVENT.get(id).ifPresent(event ->
                level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch));
    }

    public static final double REACH = 1.0;
    private static final double MAX_OTHER_STEP = 6.0;
    public static final Identifier FEEL = Identifier.fromNamespaceAndPath("murimcraft", "clash");
    public static final ResourceKey<Tiered<FxStyle>>
            FX = ResourceKey.create(MurimRegistries.FX_STYLE, FEEL);
    public static final ResourceKey<Tiered<FxStyle>>
            FX_EVEN = ResourceKey.create(MurimRegistries.FX_STYLE,
                    Identifier.fromNamespaceAndPath("murimcraft", "clash_even"));
    private static final ResourceKey<Tiered<FxStyle>>
            FLARE = ResourceKey.create(MurimRegistries.FX_STYLE,
                    Identifier.fromNamespaceAndPath("murimcraft", "clash_flare")),
            FLARE_EVEN = ResourceKey.create(MurimRegistries.FX_STYLE,
                    Identifier.fromNamespaceAndPath("murimcraft", "clash_even_flare"));
    private static final Identifier RING = Identifier.fromNamespaceAndPath("murimcraft", "feel.parry_perfect");
    private static final Identifier BOOM = Identifier.fromNamespaceAndPath("murimcraft", "demonic.impact");
}
