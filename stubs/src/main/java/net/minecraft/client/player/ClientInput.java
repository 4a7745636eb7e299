// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The movement input of the local player. */
public class ClientInput {
    public Input keyPresses;
    protected Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() {
        return this.moveVector;
    }

    public void tick() {
    }
}
