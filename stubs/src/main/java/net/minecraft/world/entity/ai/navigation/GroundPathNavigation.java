// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean can) {
        this.canOpenDoors = can;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }
}
