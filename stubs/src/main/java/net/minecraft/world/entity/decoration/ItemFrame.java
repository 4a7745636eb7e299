// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        this(net.minecraft.world.entity.EntityTypes.ITEM_FRAME, level);
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        this.direction = direction;
    }

    private net.minecraft.core.Direction direction = net.minecraft.core.Direction.SOUTH;

    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    /**
     * The updateNeighbours flag is ignored in this stub, whereas Minecraft uses it to update
     * neighbouring blocks, such as comparator output, when the item changes.
     */
    public void setItem(ItemStack stack, boolean updateNeighbours) {
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copyWithCount(1);
    }
}
