// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;

/** The creative inventory; the tab shown is the static selectedTab. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private static CreativeModeTab selectedTab;

    /**
     * The menu is null here. In Minecraft it is an item picker menu.
     */
    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        super(null, null, Component.translatable("itemGroup.search"), 195, 136);
    }
}
