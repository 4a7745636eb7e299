// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SweepAttackEvent extends PlayerEvent {
    private final Entity target;
    private final boolean isVanillaSweep;
    private boolean isSweeping;

    public SweepAttackEvent(Player player, Entity target, boolean isVanillaSweep) {
        super(player);
        this.target = target;
        this.isVanillaSweep = isVanillaSweep;
        this.isSweeping = isVanillaSweep;
    }

    public Entity getTarget() {
        return target;
    }

    public boolean isVanillaSweep() {
        return isVanillaSweep;
    }

    public boolean isSweeping() {
        return isSweeping;
    }

    public void setSweeping(boolean sweep) {
        this.isSweeping = sweep;
    }
}
