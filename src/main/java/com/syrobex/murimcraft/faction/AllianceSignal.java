package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.village.SectVillager;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.phys.AABB;

/**
 * Allies do not hunt alone.
 * <p>
 * An alliance warrior that has a target and no ally within {@link #ALONE_RADIUS} fires a flare
 * rocket. Alliance warriors within {@link #ANSWER_RADIUS} may claim the flare, walk to it, and take
 * up its enemy once it is near and in sight.
 * <p>
 * Cohesion is the other half: attack damage and armour are modified by how many allies stand within
 * {@link #COHESION_RADIUS} - a penalty for a warrior with none, a bonus per ally up to
 * {@link #MAX_BONUS}.
 */
public final class AllianceSignal {
    /** A fighter with no ally inside this radius fires a flare. */
    public static final double ALONE_RADIUS = 16;
    /** How far away a flare can be answered from. */
    public static final double ANSWER_RADIUS = 128;
    /** How close a fellow counts for cohesion. */
    public static final double COHESION_RADIUS = 12;
    /** One flare per fighter per this many ticks. */
    public static final long FIRE_COOLDOWN = 1200;
    /** Cohesion of a warrior with no ally near. */
    public static final double ALONE = -0.15;
    /** The bonus per fellow, capped at {@link #MAX_BONUS}. */
    public static final double PER_ALLY = 0.06;
    /**
     * Reached at five allies, since 5 × 0.06 = 0.3; any further allies add nothing.
     */
    public static final double MAX_BONUS = 0.3;
    /** The shared cohesion modifier: {@code murimcraft:alliance_cohesion}. ONE id, so re-applying
     * replaces the modifier instead of stacking on top of it. */
    static final Identifier COHESION = Identifier.fromNamespaceAndPath("murimcraft", "alliance_cohesion");

    /** Flare queue per level, weak-keyed. */
    private static final Map<ServerLevel, FlareQueue> QUEUES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Game time of each fighter's last flare. */
    private static final Map<UUID, Long> FIRED = new ConcurrentHashMap<>();
    /** Ticks an answerer may go without closing in on a flare before it refuses it. */
    public static final long GIVE_UP = 100;

    /**
     * computeIfAbsent on a synchronized map is not atomic, so the lock makes sure only one queue
     * is ever created per level.
     */
    public static FlareQueue queue(ServerLevel level) {
        synchronized (QUEUES) {
            return QUEUES.computeIfAbsent(level, l -> new FlareQueue());
        }
    }

    // ---- alliance: same party, same kit --------------------------------------------------

    /** A warrior of an alliance party. */
    public static boolean alliance(SectVillager v) {
        return v.isWarrior() && MurimAlliance.party(v.sect());
    }

    /** A living, non-spectator player whose sect is an alliance party. */
    public static boolean alliance(Player p) {
        return p.isAlive() && !p.isSpectator()
                && MurimAttachments.get(p).sect().filter(MurimAlliance::party).isPresent();
    }

    // ---- cohesion: what fighting together is worth ---------------------------------------

    /** Allied fighters near {@code self} - fellow sect villagers AND players of the parties. */
    public static int allies(LivingEntity self, double radius) {
        var box = self.getBoundingBox().inflate(radius);
        double r2 = radius * radius;
        int n = self.level().getEntitiesOfClass(SectVillager.class, box,
                o -> o != self && o.isAlive() && o.distanceToSqr(self) <= r2 && alliance(o)).size();
        // Players are counted one by one over the whole level, and only those within the squared
        // radius are added.
        for (Player p : self.level().players()) {
            if (p != self && p.distanceToSqr(self) <= r2 && alliance(p)) {
                n++;
            }
        }
        return n;
    }

    /** Cohesion of a player: like {@link #cohesion}, but no penalty with no ally near. */
    public static double playerCohesion(int allies) {
        // A player with no allies near gets 0, which removes the modifier instead of applying the
        // -0.15 villager penalty.
        return allies == 0 ? 0 : cohesion(allies);
    }

    /** Keep a player's cohesion modifier current; it is removed while the player is not of the alliance. */
    public static void tickPlayer(ServerPlayer p) {
        // Player cohesion multiplies the total, while villager cohesion multiplies the base value.
        apply(p, alliance(p) ? playerCohesion(allies(p, COHESION_RADIUS)) : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** {@link #ALONE} with no allies, otherwise {@link #PER_ALLY} per ally up to {@link #MAX_BONUS}. */
    public static double cohesion(int allies) {
        // Example: 0 allies gives -0.15, 2 gives 0.12, and 7 is capped at 0.3.
        return allies == 0 ? ALONE : Math.min(MAX_BONUS, PER_ALLY * allies);
    }

    /** Keep the cohesion modifier current, and fire a flare when fighting with no ally near. */
    public static void tick(ServerLevel level, SectVillager v) {
        if (!alliance(v)) {
            return;
        }
        // Cohesion is refreshed every tick for alliance warriors, whether or not they have a
        // target.
        apply(v, cohesion(allies(v, COHESION_RADIUS)), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        LivingEntity enemy = v.getTarget();
        // A warrior fires only when fighting a live target, not paralysed, and with no ally within
        // 16 blocks.
        if (enemy == null || !enemy.isAlive() || Pressure.paralysed(v) || allies(v, ALONE_RADIUS) > 0) {
            return;
        }
        long now = level.getGameTime();
        Long last = FIRED.get(v.getUUID());
        // The cooldown is kept per fighter; 1200 ticks is one minute of game time.
        if (last != null && now - last < FIRE_COOLDOWN) {
            return;
        }
        // Only stamps older than the cooldown are dropped, so no fighter still cooling down loses
        // its stamp.
        if (FIRED.size() > 512) { // drop expired stamps so the map stays small
            FIRED.values().removeIf(t -> now - t >= FIRE_COOLDOWN);
        }
        // The stamp is set before firing, so a failure inside fire still counts against the
        // cooldown.
        FIRED.put(v.getUUID(), now);
        fire(level, v, enemy);
    }

    /** Launches a flare rocket over the firing warrior and queues the flare for answerers. */
    public static FlareQueue.Flare fire(ServerLevel level, SectVillager v, LivingEntity enemy) {
        ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
        rocket.set(DataComponents.FIREWORKS, new Fireworks(2, List.of(new FireworkExplosion(
                FireworkExplosion.Shape.LARGE_BALL,
                IntList.of(0x2E6FD8, 0xF4F4F4), IntList.of(0x9AD8FF), true, true))));
        // Spawned without an owner.
        level.addFreshEntity(new FireworkRocketEntity(level, v.getX(), v.getEyeY(), v.getZ(), rocket));
        level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.NEUTRAL, 6.0F, 0.8F);
        return queue(level).fire(v.getX(), v.getY(), v.getZ(), level.getGameTime(), v.getUUID(), enemy.getUUID());
    }

    private static void apply(LivingEntity v, double amount,
                              AttributeModifier.Operation op) {
        for (Holder<Attribute> attr : List.of(Attributes.ATTACK_DAMAGE, Attributes.ARMOR)) {
            AttributeInstance inst = v.getAttribute(attr);
            if (inst == null) {
                continue;
            }
            AttributeModifier existing = inst.getModifier(COHESION);
            // Leaves the attribute alone when nothing changed, so the modifier is not dropped and
            // re-added every tick.
            if (existing != null && existing.amount() == amount && existing.operation() == op
                    || existing == null && amount == 0) {
                continue;
            }
            inst.removeModifier(COHESION);
            // A zero amount removes the modifier and adds nothing back in its place.
            if (amount != 0) {
                inst.addTransientModifier(new AttributeModifier(COHESION, amount, op));
            }
        }
    }

    private AllianceSignal() {
    }

    /** Walks a free alliance warrior to a claimed flare, and takes up the flare's enemy once it is
     * near and in sight. */
    public static final class AnswerGoal extends Goal {
        private final SectVillager mob;
        private FlareQueue.Flare flare;
        private long nextLook;
        /**
         * Ids of flares this warrior has given up on, kept to the last eight and passed to claim
         * so they are not picked again.
         */
        private final ArrayDeque<Long> refused = new ArrayDeque<>();
        private double closest;
        private long gained;

        public AnswerGoal(SectVillager mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Having a target already, or asking again before nextLook, ends the check before any
            // queue work is done.
            if (!(mob.level() instanceof ServerLevel level) || mob.getTarget() != null
                    || level.getGameTime() < nextLook) {
                return false;
            }
            // Later checks in this goal run at most once every 20 ticks, even when they fail.
            nextLook = level.getGameTime() + 20;
            if (Pressure.paralysed(mob) || !alliance(mob)) {
                return false;
            }
            flare = queue(level).claim(mob.getUUID(), mob.getX(), mob.getY(), mob.getZ(),
                    ANSWER_RADIUS, level.getGameTime(), refused::contains).orElse(null);
            return flare != null;
        }

        @Override
        public void start() {
            // Starts the progress tracking: closest distance so far and the game time it was last
            // improved.
            closest = Math.sqrt(mob.distanceToSqr(flare.x(), flare.y(), flare.z()));
            gained = mob.level().getGameTime();
        }

        @Override
        public boolean canContinueToUse() {
            // Ends the goal once a target is set, since tick hands the enemy over through
            // setTarget.
            return flare != null && mob.level() instanceof ServerLevel level && mob.getTarget() == null
                    && !Pressure.paralysed(mob) && queue(level).live(flare.id(), level.getGameTime());
        }

        @Override
        public void tick() {
            if (!(mob.level() instanceof ServerLevel level)) {
                return;
            }
            double d = Math.sqrt(mob.distanceToSqr(flare.x(), flare.y(), flare.z()));
            // Take up the flare's enemy once it is near and in sight.
            if (flare.enemy() != null && level.getEntity(flare.enemy()) instanceof LivingEntity waiting
                    && waiting.isAlive()
                    && (d < 10 || mob.distanceToSqr(waiting) < 16 * 16) && mob.hasLineOfSight(waiting)) {
                mob.setTarget(waiting);
                return;
            }
            if (d < 3) { // arrived under the flare
                // The claim is released on arrival, so other warriors can claim the flare.
                queue(level).release(mob.getUUID());
                flare = null;
                return;
            }
            // Refuse a flare that no longer brings us closer.
            if (d < closest - 1) { // a block of progress at least
                closest = d;
                gained = level.getGameTime();
            } else if (level.getGameTime() - gained >= GIVE_UP) {
                if (refused.size() >= 8) {
                    refused.removeFirst();
                }
                refused.addLast(flare.id());
                queue(level).release(mob.getUUID());
                flare = null;
                return;
            }
            if (mob.tickCount % 10 == 0) { // re-path every ten ticks
                mob.getNavigation().moveTo(flare.x(), flare.y(), flare.z(), 0.9);
            }
        }

        @Override
        public void stop() {
            if (mob.level() instanceof ServerLevel level) {
                queue(level).release(mob.getUUID());
            }
            flare = null;
            // Stopping the navigation here would cancel the path to a target that was just taken
            // up.
            if (mob.getTarget() == null) { // leave the path alone when a target took over
                mob.getNavigation().stop();
            }
        }
    }

}
