// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.npc.villager.AbstractVillager;

public class LookAtTradingPlayerGoal extends LookAtPlayerGoal {
    protected final AbstractVillager mob;

    public LookAtTradingPlayerGoal(AbstractVillager mob) {
        super(mob, net.minecraft.world.entity.player.Player.class, 8.0F);
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        // Never starts, unlike the game's.
        return false;
    }
}
