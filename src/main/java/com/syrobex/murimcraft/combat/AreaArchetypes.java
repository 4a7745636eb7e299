package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.SoundSet;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.fx.MurimFeel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The area archetypes. BURST centers on the caster: optional pull and
 * repeated hits. COUNTER raises a wall in front of the caster that catches
 * hostile projectiles (slowing them, reflecting them within the perfect
 * window, or destroying them after a while) and can damage anything inside it.
 */
final class AreaArchetypes {

    private AreaArchetypes() {
    }

    /**
     * BURST. {@code pull} draws targets toward the center each tick; damage
     * lands every {@code interval} ticks, scaled toward {@code center_mult}
     * near the center.
     */
    static void burst(ActiveCast c) {
        int k = c.activeTick();
        if (k < 0) return;
        c.aim();
        // duration is clamped to 1..active ticks; later active ticks do nothing.
        int duration = Math.max(1, Math.min(Math.round(c.param("duration", 1f)), c.timeline.active()));
        if (k >= duration) return;
        double r = c.param("radius", 4f) + c.reachBonus;
        double pull = c.param("pull", 0f);
        // interval defaults to duration, so by default damage lands only on tick 0.
        int interval = Math.max(1, Math.round(c.param("interval", duration)));
        float centerMult = c.param("center_mult", 1f);
        Vec3 center = c.origin.add(0, 1, 0);
        HitShape halo = new HitShape.Sphere(center, r);
        for (LivingEntity t : Archetypes.targets(c, r)) {
            if (!halo.hits(t.getBoundingBox())) continue;
            Vec3 cen = t.getBoundingBox().getCenter();
            double dist = cen.distanceTo(center);
            if (pull > 0 && dist > 1.0) {
                Vec3 into = center.subtract(cen).normalize().scale(pull);
                // Vertical pull is damped to 30%. Entities within one block of the center are not
                // pulled, which keeps the normalized vector from jittering at the center.
                t.setDeltaMovement(t.getDeltaMovement().add(into.x, into.y * 0.3, into.z));
                t.syncVelocity = true;
            }
            if (k % interval == 0)
                c.hit(t, (float) (1.0 + (centerMult - 1f) * (1.0 - dist / r)));
        }
        if (k % interval == 0) {
            // Integer.MAX_VALUE per figure lets each interval hit the same figure again.
            CastMass.hit(c, halo, Integer.MAX_VALUE, 0,
                    box -> (float) (1.0 + (centerMult - 1f)
                            * (1.0 - box.getCenter().distanceTo(center) / r)));
        }
    }

    /**
     * COUNTER. While the wall stands, hostile projectiles crossing it are
     * caught: within {@code perfect_window} they are reflected, afterwards
     * slowed and counted, and discarded once held for
     * {@code projectile_kill_tick} ticks. Living targets inside the wall
     * take {@code contact_damage_scale} every {@code contact_interval} ticks.
     */
    static void counter(ActiveCast c) {
        int k = c.activeTick();
        if (k < 0) return;
        if (k == 0) {
            c.aim();
            c.sound(SoundSet.Layer.LOOP, c.caster.position());
        }
        if (!walled(c)) return; // lingering, but the wall has fallen
        AABB box = wall(c);
        /* held: 0 = not yet caught, positive = ticks held, negative = reflected. */
        for (Projectile p : c.level.getEntitiesOfClass(
                Projectile.class, box.inflate(4),
                Entity::isAlive)) {
            int age = c.held.getOrDefault(p.getUUID(), 0);
            if (age < 0) continue; // reflected — leave it alone
            if (age == 0) {
                // Only not-yet-caught projectiles are tested for a crossing; once caught, they
                // keep counting without being retested against the wall.
                Vec3 crossing = crossing(c, p, ProjectileFlight.back(c.level, p));
                // A reflected catch returns false here, so it is skipped and not counted as held.
                if (crossing == null || !hostile(c, p) || !caught(c, p, crossing))
                    continue;
            }
            // The age starts at 1 on the catch tick and grows by one per tick while the projectile
            // stays near the wall.
            c.held.put(p.getUUID(), ++age);
            int kt = kill(c);
            // A kill tick of 0 or less never discards.
            if (kt > 0 && age >= kt) {
                p.discard();
                c.sound(SoundSet.Layer.BLOCK, p.position());
            }
        }
        int interval = Math.max(1, Math.round(c.param("contact_interval", 5f)));
        float contact = c.param("contact_damage_scale", 0f);
        if (contact <= 0f || k % interval != 0) return;
        for (LivingEntity t : c.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != c.caster && e.isAlive() && !e.isSpectator() && !c.caster.isAlliedTo(e)
                        && inWall(c, e)))
            c.hit(t, contact);
        // Contact on mass figures uses the slab shape, while entities are first filtered by the
        // axis-aligned box and then by the slab.
        CastMass.hit(c, wallShape(c), Integer.MAX_VALUE, 0, box2 -> contact);
    }

    /** The wall's depth along the caster's facing. */
    static final double WALL_DEPTH = 1.2;

    /**
     * The wall's world-axis-aligned bounds: {@code width} wide,
     * {@value #WALL_DEPTH} deep, {@code height} tall, {@code offset} blocks
     * in front of the caster.
     */
    static AABB wall(ActiveCast c) {
        Vec3 fwd = HitShapes.flat(c.direction);
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        double half = c.param("width", 5f) / 2f;
        double height = c.param("height", 3f);
        Vec3 ahead = c.origin.add(fwd.scale(c.param("offset", 2f)));
        // The corners are reordered with min/max because a rotated facing can put either corner
        // lower on each axis.
        Vec3 a = ahead.add(right.scale(half)).add(fwd.scale(WALL_DEPTH / 2));
        Vec3 b = ahead.subtract(right.scale(half)).subtract(fwd.scale(WALL_DEPTH / 2));
        return new AABB(Math.min(a.x, b.x), ahead.y, Math.min(a.z, b.z),
                Math.max(a.x, b.x), ahead.y + height, Math.max(a.z, b.z));
    }

    /** Whether the entity's box touches the wall slab. */
    static boolean inWall(ActiveCast c, Entity e) {
        return wallShape(c).hits(e.getBoundingBox());
    }

    /** The wall as a slab shape oriented along the caster's facing. */
    static HitShape wallShape(ActiveCast c) {
        double offset = c.param("offset", 2f);
        return new HitShape.Slab(c.origin, 0, HitShapes.flat(c.direction),
                offset - WALL_DEPTH / 2, offset + WALL_DEPTH / 2,
                c.param("width", 5f) / 2f, c.param("height", 3f));
    }

    /** The wall stands for {@code duration} active ticks, bounded by the timeline. */
    static boolean walled(ActiveCast c) {
        int k = c.activeTick();
        return k >= 0 && k < Math.max(1, Math.min(Math.round(
                c.param("duration", 20f)), c.timeline.active()));
    }

    /** Ticks a caught projectile is held before it is destroyed; 0 disables. */
    static int kill(ActiveCast c) {
        return Math.round(c.param("projectile_kill_tick", 0f));
    }

    /**
     * Lets a standing COUNTER wall claim a hostile projectile that crosses
     * it. Returns true when the crossing was handled here (caught or
     * reflected).
     */
    static boolean intercept(ActiveCast c, Projectile p) {
        if (c.technique.archetype() != Technique.Archetype.COUNTER || !walled(c)
                || c.held.containsKey(p.getUUID()) || !hostile(c, p)) return false;
        Vec3 crossing = crossing(c, p, ProjectileFlight.back(c.level, p));
        if (crossing == null) return false;
        if (caught(c, p, crossing)) c.held.put(p.getUUID(), 1);
        // Returns true even when reflected, since the reflection itself handled the crossing.
        return true;
    }

    /**
     * Moves the projectile to the crossing point. Within the perfect window
     * it is reflected and false is returned; otherwise it is slowed by
     * {@code projectile_slow} and true is returned.
     */
    private static boolean caught(ActiveCast c, Projectile p,
                                  Vec3 crossing) {
        p.setPos(crossing);
        // The perfect window counts active ticks from 0; a window of 0 never reflects.
        if (c.activeTick() < Math.round(c.param("perfect_window", 0f))) {
            reflect(c, p);
            return false;
        }
        float slow = c.param("projectile_slow", 0f);
        p.setDeltaMovement(p.getDeltaMovement().scale(
                1f - Math.clamp(slow, 0f, 1f)));
        p.syncVelocity = true;
        return true;
    }

    /**
     * Samples the projectile's path from {@code back} to its current
     * position and returns the first position where it lies inside the wall
     * slab, or null if it never does.
     */
    static @Nullable Vec3 crossing(ActiveCast c,
            Projectile p, Vec3 back) {
        // Samples about every 0.4 blocks of the rewind, at most 16 steps; a zero-length rewind
        // tests only the current position.
        int steps = Math.min(16, (int) Math.ceil(back.length() / 0.4));
        double offset = c.param("offset", 2f);
        Vec3 fwd = HitShapes.flat(c.direction);
        for (int i = 0; i <= steps; i++) {
            Vec3 shift = back.scale(steps == 0 ? 0 : (double) i / steps);
            if (HitShapes.inSlab(c.origin, fwd,
                    p.getBoundingBox().move(shift), offset - WALL_DEPTH / 2,
                    offset + WALL_DEPTH / 2, c.param("width", 5f) / 2f,
                    c.param("height", 3f)))
                return p.position().add(shift);
        }
        return null;
    }

    private static boolean hostile(ActiveCast c,
            Projectile p) {
        Entity owner = p.getOwner();
        // Ownerless projectiles count as hostile; the caster's own projectiles never do.
        return owner != c.caster && (owner == null || !c.caster.isAlliedTo(owner));
    }

    /**
     * Reflects the projectile off the wall plane, hands its ownership to the
     * caster and marks it so it is not caught again.
     */
    private static void reflect(ActiveCast c,
            Projectile p) {
        /* Resolve the shooter before ownership changes. */
        LivingEntity shooter = p.getOwner() instanceof LivingEntity l ? l : null;
        /* Mirror only a velocity component heading back into the wall's facing. */
        Vec3 motion = p.getDeltaMovement();
        Vec3 wallNormal = HitShapes.flat(c.direction);
        double away = motion.dot(wallNormal);
        // Only motion against the facing is mirrored, so a projectile already moving away is not
        // turned back.
        p.setDeltaMovement(away < 0.0 ? motion.subtract(wallNormal.scale(2.0 * away))
                : motion);
        p.setOwner(c.caster);
        p.syncVelocity = true;
        c.held.put(p.getUUID(), -1); // never catch it again
        c.sound(SoundSet.Layer.PERFECT, p.position());
        /* Perfect-block feedback toward the original shooter. */
        if (shooter != null) {
            int ms = c.technique.feel().value()
                    .at(c.tier).onPerfect().map(Feel.Reaction::hitstopMs)
                    .orElse(0);
            MurimFeel.hit(c.level, c.id, c.tier, c.caster, shooter,
                    p.position(), 4, ms);
        }
    }
}
