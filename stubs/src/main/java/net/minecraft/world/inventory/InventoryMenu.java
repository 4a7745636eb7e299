// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory menu: the 36 main slots and the armour and offhand slots. */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        // As its screen draws them: the main slots in three rows, the hotbar below, the armour (head on top) at the
        // left and the offhand beside the player's figure.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            int x = i < Inventory.INVENTORY_SIZE ? 8 + i % 9 * 18 : i == Inventory.SLOT_OFFHAND ? 77 : 8;
            int y = i < 9 ? 142 : i < Inventory.INVENTORY_SIZE ? 84 + (i / 9 - 1) * 18 : i == Inventory.SLOT_OFFHAND ? 62 : 8 + (39 - i) * 18;
            addSlot(new Slot(inventory, i, x, y));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
