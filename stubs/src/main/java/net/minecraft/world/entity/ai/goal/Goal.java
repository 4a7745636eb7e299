// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A mob goal; the stand-in keeps goals but runs no AI. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    protected int adjustedTickDelay(int ticks) {
        // Halves rounding down (3 gives 1); the game rounds up (3 gives 2).
        return requiresUpdateEveryTick() ? ticks : ticks / 2;
    }

    public static enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}
