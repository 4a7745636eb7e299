package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.village.SectVillager;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jspecify.annotations.Nullable;

/**
 * What a settlement's own people do while an event runs: its warriors take on the event's foes,
 * everyone else goes indoors; and how many defenders it holds.
 */
public final class DefenseOrders {

    private DefenseOrders() {
    }

    /** A settlement's defender: one of its warriors. */
    public static boolean isDefender(Mob mob) {
        // Only warriors defend; every other villager is sent to shelter by rally.
        return mob instanceof SectVillager v && v.isWarrior();
    }

    /** The settlement's villagers around the site, living ones only. */
    private static List<SectVillager> residents(ServerLevel level, EventState state) {
        // Inflated by 8 so those standing just outside the site still count.
        return level.getEntitiesOfClass(SectVillager.class, state.site.area().inflate(8), SectVillager::isAlive);
    }

    /** Living defenders at the site now. */
    public static int livingDefenders(ServerLevel level, EventState state) {
        int n = 0;
        // Counts warriors within the site area grown by 8 blocks, as residents gathers them.
        for (SectVillager v : residents(level, state)) if (isDefender(v)) n++;
        return n;
    }

    /**
     * The defenders an event starts against: those standing at the site, or the garrison's
     * recorded strength when none stand there (the site is not embodied).
     */
    public static int starting(ServerLevel level, EventState state) {
        int living = livingDefenders(level, state);
        // Zero living warriors reads as not embodied, so the garrison's recorded strength is
        // returned in place of 0.
        return living > 0 ? living : Garrisons.strength(level, state.site);
    }

    /** While the event is embodied, its defender count is the living one. */
    public static void writeBack(ServerLevel level, EventState state) {
        // A background event keeps whatever count its own tick set.
        if (state.physical) state.defenders = livingDefenders(level, state);
    }

    /**
     * Sounds the alarm: each defender without a living foe to fight takes the nearest of the
     * event's foes, and each other villager is sent indoors.
     */
    public static void rally(ServerLevel level, EventState state) {
        String tag = HordeOrders.eventTag(state.id);
        // Unlike EventActors.present, the FOE tag is not required: any non-defender carrying the
        // event's tag within the approach counts.
        List<Mob> foes = level.getEntitiesOfClass(Mob.class, state.site.approach(),
                m -> m.isAlive() && m.entityTags().contains(tag) && !isDefender(m));
        for (SectVillager v : residents(level, state)) {
            if (isDefender(v)) {
                // With no foes, defenders keep whatever target they already have.
                if (foes.isEmpty()) continue;
                var target = v.getTarget();
                // A defender already on a live foe of this event keeps it, so repeated rallies do
                // not make defenders swap targets.
                if (target != null && target.isAlive() && foes.contains(target)) continue;
                Mob nearest = null;
                double best = Double.MAX_VALUE;
                for (Mob foe : foes) {
                    double d = v.distanceToSqr(foe);
                    if (d < best) {
                        best = d;
                        nearest = foe;
                    }
                }
                // Nearest by squared distance; on a tie the first foe in the list wins.
                v.setTarget(nearest);
            } else if (!sheltering(v)) {
                // At most one live ShelterGoal per villager, since sheltering reports one already
                // present.
                v.goalSelector.addGoal(1, new ShelterGoal(v, state));
            }
        }
    }

    private static boolean sheltering(Mob mob) {
        // Goals tied to events that have ended are dropped first, so they neither pile up nor
        // block a goal for a new event.
        mob.goalSelector.removeAllGoals(g -> g instanceof ShelterGoal s && !s.state.running());
        for (var wrapped : mob.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof ShelterGoal) return true;
        }
        return false;
    }

    /** Sends a civilian under the nearest roof while its settlement's event runs. */
    public static final class ShelterGoal extends Goal {
        private final Mob mob;
        private final EventState state;
        private @Nullable BlockPos roof;

        public ShelterGoal(Mob mob, EventState state) {
            this.mob = mob;
            this.state = state;
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Only a mob standing under open sky looks for cover; one already under a roof stays
            // put.
            if (!state.running() || !mob.level().canSeeSky(mob.blockPosition())) return false;
            roof = findRoof();
            return roof != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends when the event ends or the path is done, whether the mob arrived or the path
            // gave out.
            return state.running() && roof != null && !mob.getNavigation().isDone();
        }

        @Override
        public void start() {
            // Aims at the block centre at 1.2 times normal speed.
            if (roof != null) mob.getNavigation().moveTo(roof.getX() + 0.5, roof.getY(), roof.getZ() + 0.5, 1.2);
        }

        @Override
        public void stop() {
            // Cleared so the next canUse searches afresh from wherever the mob then stands.
            roof = null;
        }

        /** The nearest open spot with a roof over it within 12 blocks, or null. */
        private @Nullable BlockPos findRoof() {
            BlockPos at = mob.blockPosition();
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            // Steps of 2 across the ground: 13 by 13 columns at 5 heights, 845 spots, with odd
            // offsets never tried.
            for (int dx = -12; dx <= 12; dx += 2) {
                for (int dz = -12; dz <= 12; dz += 2) {
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos p = at.offset(dx, dy, dz);
                        // A spot needs two air blocks for the body and no view of the sky from its
                        // foot.
                        if (!mob.level().getBlockState(p).isAir() || !mob.level().getBlockState(p.above()).isAir()
                                || mob.level().canSeeSky(p)) continue;
                        double d = at.distSqr(p);
                        if (d < bestD) {
                            bestD = d;
                            best = p;
                        }
                    }
                }
            }
            return best;
        }
    }
}
