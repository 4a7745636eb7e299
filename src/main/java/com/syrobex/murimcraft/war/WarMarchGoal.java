package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.ColumnLayout;
import com.syrobex.murimcraft.war.route.Detachment;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A sect warrior under a war order: it walks to its slot in its army's column while on the
 * road, else to the order's goal, and stands when holding. Orders are stamped every second
 * by the campaign; one that is not renewed lapses and the villager goes back to its life.
 */
public class WarMarchGoal extends Goal {

    /** Ticks an order stays in force without being renewed. */
    static final int ORDER_TTL = 60;
    /** A holding body within this many blocks of its goal stands. */
    static final int HOLD_SLACK = 6;
    /** Search range for targets while marching the road: only what blocks the way. */
    static final double ROAD_RANGE = 8.0;
    /** Search range for targets while attacking. */
    static final double ATTACK_RANGE = 24.0;

    private final SectVillager mob;
    private BlockPos goal;
    private double speed = 1.0;
    private boolean hold;
    private boolean attack;
    private ArmyRoute route;
    private Detachment column;
    private int index;
    private int orderedAt = Integer.MIN_VALUE;

    public WarMarchGoal(SectVillager mob) {
        this.mob = mob;
        // Only movement is claimed, so goals that look or fight can run beside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** A new or renewed order from the campaign. */
    public void order(BlockPos goal, double speed, boolean hold, boolean attack, ArmyRoute route,
                      Detachment column, int index) {
        this.goal = goal;
        this.speed = speed;
        this.hold = hold;
        this.attack = attack;
        this.route = route;
        this.column = column;
        this.index = index;
        this.orderedAt = mob.tickCount;
    }

    /** Whether a war order is in force. */
    public boolean active() {
        // Orders are timed in the body's own ticks; 60 ticks is three seconds at the usual 20 a
        // second. Before the first order the goal is null, which keeps this false.
        return goal != null && mob.tickCount - orderedAt <= ORDER_TTL;
    }

    /** Whether the body marches in a column on its road. */
    boolean onRoad() {
        // An attack order takes the body out of its column even while it still holds a route.
        return active() && column != null && route != null && !attack;
    }

    /**
     * The target search range of a war body: narrow while it marches in column, so it keeps
     * the road, wide while it attacks; {@code base} otherwise.
     */
    public static double targetRange(Mob mob, double base) {
        if (mob instanceof SectVillager sv && sv.marchGoal() != null && sv.marchGoal().active()) {
            WarMarchGoal g = sv.marchGoal();
            if (g.onRoad()) return Math.min(base, ROAD_RANGE);
            if (g.attack) return Math.max(base, ATTACK_RANGE);
        }
        return base;
    }

    @Override
    public boolean canUse() {
        // A live target hands the body to its fighting goals. The order resumes once the target is
        // gone or dead.
        return active() && (mob.getTarget() == null || !mob.getTarget().isAlive());
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (onRoad()) {
            long now = mob.level().getGameTime();
            // Reported every tick with the world's game time, so the column knows where each index
            // stands.
            column.report(index, mob.getX(), mob.getZ(), now);
            ColumnLayout.Slot slot = column.slot(index);
            // A body keeps to its slot; re-pathing every few ticks is enough.
            if (mob.tickCount % 5 == 0 || mob.getNavigation().isDone()) {
                // The slot gives only x and z, so the body's own height is passed.
                mob.getNavigation().moveTo(slot.x(), mob.getY(), slot.z(), speed);
            }
            return;
        }
        // Manhattan distance: a goal 3 across and 3 along is still within the slack of 6.
        if (hold && mob.blockPosition().distManhattan(goal) <= HOLD_SLACK) {
            mob.getNavigation().stop();
            return;
        }
        if (mob.tickCount % 10 == 0 || mob.getNavigation().isDone()) {
            // Half a block is added on x and z to aim at the centre of the goal block.
            mob.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, speed);
        }
    }
}
