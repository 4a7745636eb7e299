// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A player's ender chest: 27 slots. */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
