package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.HitShape;

import java.util.EnumSet;
import java.util.HashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * A hero mob in a mass battle: while it has no live target of its own, it
 * walks to the nearest enemy figure of its war and swings an arc through
 * {@link MassHits}, the way a player would.
 */
final class HeroSweepGoal extends Goal {

    /** Range in which enemy figures are looked for. */
    static final double SEE = 16.0;
    /** Within this distance the hero stops walking. */
    static final double REACH = 2.6;
    /** Radius of the swing arc; the hero swings only within it. */
    static final double SWEEP = 3.0;
    /** Angle of the swing arc, in degrees. */
    static final double ARC = 120.0;
    /** Figures without a mass foe are only taken within this distance. */
    static final double SELF = 4.0;
    /**
     * Ticks between swings; cooldown counts down once per tick.
     */
    static final int SWING_TICKS = 20;

    private final Mob mob;
    private final String war;
    private final String sect;
    private Vec3 aim;
    private int cooldown;
    /**
     * Starts at -100 so the first canUse is not held back by the 10-tick gate.
     */
    private int lastLook = -100;

    HeroSweepGoal(Mob mob, String war, String sect) {
        this.mob = mob;
        this.war = war;
        this.sect = sect;
        // MOVE and LOOK keep other goals needing those controls from running at the same time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level) || mob.tickCount - lastLook < 10) {
            return false;
        }
        lastLook = mob.tickCount; // Look for figures every 10 ticks at most.
        if (mob.getTarget() != null && mob.getTarget().isAlive()) {
            return false; // A live target of its own takes precedence.
        }
        aim = nearest(level);
        return aim != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (aim == null || (mob.getTarget() != null && mob.getTarget().isAlive())) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        // The aim is refreshed every 10 ticks; a null result ends the goal.
        if (mob.tickCount % 10 == 0) {
            aim = nearest(level);
        }
        return aim != null;
    }

    @Override
    public void stop() {
        aim = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (aim == null || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        double dx = aim.x - mob.getX();
        double dz = aim.z - mob.getZ();
        double d = Math.hypot(dx, dz);
        mob.getLookControl().setLookAt(aim.x, aim.y + 1.2, aim.z);
        if (cooldown > 0) {
            cooldown--;
        }
        // Within REACH the hero stands; between REACH and SWEEP it walks and swings; beyond SWEEP
        // it only walks.
        if (d > REACH) {
            // Walks closer; between REACH and SWEEP it still swings.
            if (mob.tickCount % 10 == 0) {
                mob.getNavigation().moveTo(aim.x, aim.y, aim.z, 1.0);
            }
            if (d > SWEEP) {
                return;
            }
        } else {
            mob.getNavigation().stop();
        }
        // A zero distance would make the direction below divide by zero.
        if (cooldown > 0 || d < 1.0E-6) {
            return;
        }
        cooldown = SWING_TICKS;
        mob.swingForAttack(InteractionHand.MAIN_HAND);
        // The swing direction is flat, on the x-z plane only.
        Vec3 dir = new Vec3(dx / d, 0, dz / d);
        sweep(level, mob, dir);
    }

    /**
     * One swing of the hero: an arc in {@code dir} that hits the figures in
     * it with an armored blow.
     */
    static MassHits.Result sweep(ServerLevel level, Mob hero, Vec3 dir) {
        var shape = new HitShape.Arc(
                hero.position(), hero.getEyeHeight(), dir, SWEEP, ARC);
        var blow = MassHits.Blow.armored(hero, hero.position(),
                CombatDamage.blow(level, hero), 0.4F);
        // A fresh map per swing, so hit bookkeeping never carries over from one swing to the next.
        return MassHits.apply(level, shape, blow, new HashMap<>(),
                1, 0, box -> 1.0);
    }

    /** The feet of the nearest enemy figure of this war, or {@code null}. */
    private Vec3 nearest(ServerLevel level) {
        if (!MassHits.active(level)) {
            return null;
        }
        // Starting at SEE squared drops figures in the box corners that lie beyond SEE.
        double bestD = SEE * SEE;
        Vec3 best = null;
        for (var f : MassHits.figures(level,
                mob.getBoundingBox().inflate(SEE, SEE * 0.25, SEE))) {
            // Only figures of this war and of another sect are enemies.
            if (!war.equals(f.unit().warId) || sect.equals(f.sect())) {
                continue;
            }
            double d2 = mob.distanceToSqr(f.x, f.y, f.z);
            // Units without a mass foe are only taken close by.
            if (f.unit().massFoe == null && d2 > SELF * SELF) {
                continue;
            }
            if (d2 < bestD) {
                bestD = d2;
                best = f.feet();
            }
        }
        return best;
    }
}
