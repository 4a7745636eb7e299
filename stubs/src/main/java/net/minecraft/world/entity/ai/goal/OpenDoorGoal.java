// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    private final boolean closeDoor;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        // Never starts, unlike the game's.
        return false;
    }
}
