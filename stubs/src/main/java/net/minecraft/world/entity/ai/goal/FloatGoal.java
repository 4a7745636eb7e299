// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob mob;

    public FloatGoal(Mob mob) {

        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        // Never runs, unlike the game's.
        return false;
    }
}
