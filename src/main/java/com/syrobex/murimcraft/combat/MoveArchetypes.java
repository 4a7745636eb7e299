package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.motion.Impulses;
import com.syrobex.murimcraft.combat.motion.WeaponSweep;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.entity.QiProjectile;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.tang.Mancheonhwau;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shape archetypes for moves: projectile volleys and dashes. Tunable values
 * are read from the cast's params through {@link ActiveCast}.
 */
final class MoveArchetypes {
    static final double RAIN_HEIGHT = 12.0;
    static final double SHOT_SPREAD_DEG = 6.0;
    static final double MAX_DASH_STEP = 1.5;
    static final double AIR_DASH_RISE = 0.25;

    private MoveArchetypes() {
    }

    /**
     * Levels an airborne dash direction: keeps the horizontal heading and
     * fixes the rise at {@link #AIR_DASH_RISE}, keeping unit length.
     */
    static Vec3 airAim(Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Horizontal length that keeps the result unit length: sqrt(1 - 0.25²) ≈ 0.968.
        double flatLen = Math.sqrt(1.0 - AIR_DASH_RISE * AIR_DASH_RISE);
        // A purely vertical aim has no heading to keep, so the dash rises straight up at the fixed
        // rise instead of normalizing a zero vector.
        if (flat.lengthSqr() < 1.0E-8) {
            return new Vec3(0, AIR_DASH_RISE, 0);
        }
        return flat.normalize().scale(flatLen).add(0, AIR_DASH_RISE, 0);
    }

    // ---- projectile -------------------------------------------------------

    /**
     * One volley over the active arc: {@code count} darts released across
     * {@code duration} ticks, either fanned out in a cone from the caster or
     * aimed at random points in a ground circle of {@code radius} (falling
     * from above when the move is airborne). {@code last_mult} scales the
     * final dart's damage; {@code arrive_together} times the cone darts to
     * land at the same moment.
     */
    static void projectile(ActiveCast s) {
        if (Mancheonhwau.owns(s)) {
            Mancheonhwau.tick(s);
            return;
        }
        int t = s.activeTick();
        if (t < 0) {
            return;
        }
        int count = Math.max(1, Math.round(s.param("count", 1)));
        int duration = Math.max(1, Math.min(Math.round(s.param("duration", 1)),
                s.timeline.active()));
        double range = s.reach > 0 ? s.reach : s.param("range", 16) + s.reachBonus;
        double aoe = s.param("radius", 0);
        // Speed is given in blocks per second and converted to blocks per tick at 20 ticks per
        // second.
        double speed = s.param("speed", 40) / 20.0;
        int hang = Math.round(s.param("hang_ticks", 0));
        float curve = s.param("curve", 0);
        int ret = Math.round(s.param("return", 0));
        int chain = Math.round(s.param("chain", 0));
        int pin = Math.round(s.param("pin_ticks", 0));
        boolean together = s.param("arrive_together", 0) > 0;
        float finalGain = s.param("last_mult", 1);
        Vec3 eye = s.caster.getEyePosition();
        Vec3 look = s.caster.getLookAngle();
        // Airborne moves rain their darts down from above the target circle.
        boolean arc = s.motion != null && s.motion.kind().airborne();
        // Circle-aimed darts launch from the weapon hand.
        Vec3 hand = WeaponSweep.pivot(eye, s.caster.getYHeadRot(),
                s.caster.getMainArm() == HumanoidArm.LEFT);
        // The first active tick fixes the volley's origin and direction; later ticks reuse them.
        if (t == 0) {
            if (aoe > 0) { // circle centre: where the look ray hits a block, or at full range
                Vec3 at = eye.add(look.scale(range));
                HitResult block = s.level.clip(new ClipContext(eye, at,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, s.caster));
                s.origin = block.getLocation();
                s.direction = HitShapes.flat(look);
            } else {
                s.origin = eye;
                s.direction = look;
            }
        }
        if (t >= duration) {
            return;
        }
        // Darts are spread evenly over the duration by integer division, so every index from 0 to
        // count-1 fires exactly once; e.g. count 5 over 2 ticks fires indices 0-1 on tick 0 and
        // 2-4 on tick 1.
        int from = count * t / duration;
        int to = count * (t + 1) / duration;
        ResourceKey<Tiered<FxStyle>> fxId = Moves.fxKey(s.id, s.technique).orElse(null);
        for (int i = from; i < to; i++) {
            // Seeding per dart index makes each dart's random target repeatable for the same cast
            // seed, whichever tick releases it.
            RandomSource rng = RandomSource.create(s.seed + i * 0x9E3779B97F4A7C15L);
            Vec3 origin;
            Vec3 vel;
            int lifetime;
            if (aoe > 0) {
                double ang = rng.nextDouble() * (float) (Math.PI * 2);
                // Taking the square root spreads points evenly over the circle's area instead of
                // bunching them at the centre.
                double dist = aoe * Math.sqrt(rng.nextDouble());
                Vec3 target = s.origin.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
                if (arc) {
                    origin = target.add(0, RAIN_HEIGHT, 0);
                    vel = new Vec3(0, -speed, 0);
                    lifetime = (int) Math.ceil((RAIN_HEIGHT + 4) / speed);
                } else {
                    Vec3 up = target.subtract(hand);
                    origin = hand.add(up.normalize().scale(0.6));
                    vel = up.normalize().scale(speed);
                    lifetime = (int) Math.min(600, Math.ceil((up.length() + 2) / Math.max(0.05, speed)));
                }
            } else {
                // Darts fan symmetrically about the aim; e.g. count 3 gives -6, 0 and +6 degrees.
                double spread = count == 1 ? 0 : ((double) i - (count - 1) / 2.0) * SHOT_SPREAD_DEG;
                Vec3 aim = s.direction.yRot((float) Math.toRadians(spread));
                origin = s.origin.add(aim.scale(0.6));
                // The caster's inherited motion is added to the launch velocity.
                vel = aim.scale(speed).add(s.inherit);
                // The speed floor of 0.05 keeps the division finite, and lifetime is capped at 600
                // ticks.
                lifetime = (int) Math.min(600, Math.ceil(range / Math.max(0.05, vel.length())));
                if (together) {
                    // Slow each dart so it covers the full range by the tick the
                    // last dart of the volley would land.
                    int land = duration - 1 + Math.max(1, (int) Math.ceil(range / Math.max(0.05, speed)));
                    int remain = Math.max(1, land - t);
                    vel = aim.scale(range / remain);
                    lifetime = Math.min(600, remain + 2);
                }
            }
            // Darts whose spawn point is in a chunk that is not ticking are skipped.
            if (!s.level.isPositionEntityTicking(BlockPos.containing(origin))) continue;
            float amount = i == count - 1 && finalGain != 1 ? s.base * finalGain : s.base;
            QiProjectile dart = QiProjectile.of(s.level, s.caster, s.id, s.tier,
                            amount,
                            s.element, origin, vel, lifetime)
                    .styled(hang, curve, ret, chain, pin).physical(s.physical);
            s.level.addFreshEntity(dart);
            // Effects play only when the style key is present in the registry.
            if (fxId != null && s.level.registryAccess().lookupOrThrow(MurimRegistries.FX_STYLE).containsKey(fxId)) {
                MurimFx.play(s.level, fxId, s.seed + i, origin, vel, dart, s.tier);
            }
        }
    }

    // ---- dash -------------------------------------------------------------

    /**
     * Straight dash along the aim locked at release. A pending footwork
     * release scales the distance and may replace the direction; an airborne
     * dash aimed too steeply upward is levelled ({@link #airAim}). Techniques
     * with {@code damage_scale} hit everything the body sweeps through.
     */
    static void dash(ActiveCast s) {
        int t = s.activeTick();
        if (t < 0) {
            return;
        }
        LivingEntity caster = s.caster;
        if (t == 0) {
            s.aim();
            // Footwork is consumed once, at the dash's first tick.
            FootworkSlot.Release arm = FootworkSlot.take(caster);
            if (arm != null) {
                s.distanceFactor = arm.factor();
                if (arm.direction().lengthSqr() > 1.0E-8) {
                    s.direction = arm.direction();
                }
            }
            // Only an airborne dash steeper than the fixed rise is levelled.
            if (!FlightServer.grounded(caster) && s.direction.y > AIR_DASH_RISE) {
                s.direction = airAim(s.direction);
            }
            int iframes = Math.round(s.param("iframes", 0));
            if (iframes > 0 && Physiques.dashIframes(caster)) {
                CombatState.of(caster).evade(s.level.getGameTime(), iframes);
            }
        }
        double distance = (s.param("distance", 4) + s.reachBonus) * s.distanceFactor;
        // Each tick's step is capped at MAX_DASH_STEP blocks; e.g. speed 40 gives 2.0, which is
        // clipped to 1.5.
        double speed = Math.min(MAX_DASH_STEP, s.param("speed", 20) / 20.0);
        if (s.progress >= distance || caster.isPassenger() || caster.isFallFlying()) {
            return;
        }
        // The last step is shortened so progress lands exactly on the distance.
        double step = Math.min(speed, distance - s.progress);
        Vec3 delta = s.direction.scale(step);
        // Clearing fall distance keeps a downward dash from dealing fall damage.
        caster.fallDistance = 0;
        if (caster instanceof ServerPlayer) {
            // Players get the step as velocity; the final step brakes.
            final Vec3 pushed = s.progress + step >= distance ? delta.scale(0.3) : delta;
            caster.setDeltaMovement(
                    pushed.x,
                    caster.onGround() && pushed.y < 0 ? caster.getDeltaMovement().y : pushed.y,
                    pushed.z);
            Impulses.sent(caster);
            s.progress += step;
        } else {
            Vec3 before = caster.position();
            caster.move(MoverType.SELF, caster.onGround() && delta.y < 0 ? new Vec3(delta.x, 0, delta.z) : delta);
            double moved = caster.position().subtract(before).length();
            // A wall or a badly stalled step ends the dash.
            s.progress = !caster.horizontalCollision && !(moved < step * 0.5) ? s.progress + moved : distance;
        }
        if (s.technique.params().containsKey("damage_scale")) {
            HitShape sweep = new HitShape.Box(caster.getBoundingBox().inflate(0.75));
            for (LivingEntity victim : Archetypes.targets(s, distance + 2)) {
                // Each victim is struck at most once per cast by the sweep.
                if (s.hitsOn(victim) == 0 && sweep.hits(victim.getBoundingBox())) {
                    s.hit(victim, 1.0F);
                }
            }
            CastMass.hit(s, sweep, 1, 0, x -> 1.0);
        }
    }
}
