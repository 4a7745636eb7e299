// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class SimpleMenuProvider implements MenuProvider {
    private final Component title;
    private final Constructor menuConstructor;

    /**
     * Takes a nested Constructor interface, where Minecraft's class takes
     * net.minecraft.world.inventory.MenuConstructor.
     */
    public SimpleMenuProvider(Constructor menuConstructor, Component title) {
        this.menuConstructor = menuConstructor;
        this.title = title;
    }

    @Override
    public Component getDisplayName() {
        return title;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return menuConstructor.createMenu(containerId, inventory, player);
    }

    @FunctionalInterface
    public interface Constructor {
        AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
    }
}
