// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.npc.villager.AbstractVillager;

public class TradeWithPlayerGoal extends Goal {
    protected final AbstractVillager mob;

    public TradeWithPlayerGoal(AbstractVillager mob) {

        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        // Never starts, unlike the game's.
        return false;
    }
}
