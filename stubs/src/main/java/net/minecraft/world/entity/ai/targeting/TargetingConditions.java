// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private double range = -1.0;
    private Selector selector;
    private final boolean combat;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Selector selector) {
        this.selector = selector;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        return this;
    }

    public boolean test(ServerLevel level, LivingEntity source, LivingEntity target) {
        if (source == target || !target.isAlive()) {
            return false;
        }
        if (selector != null && !selector.test(target, level)) {
            return false;
        }
        // Checks only liveness, the selector and range, whereas the game also weighs line of
        // sight, invisibility and, for combat, whether the target can be attacked.
        return range < 0 || source == null || source.distanceToSqr(target) <= range * range;
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
