// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

/**
 * Equality is by identity here; the game compares the wrapped goals.
 */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() {
        return goal;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean canUse() {
        return goal.canUse();
    }

    @Override
    public void start() {
        running = true;
        goal.start();
    }

    @Override
    public void stop() {
        running = false;
        goal.stop();
    }
}
