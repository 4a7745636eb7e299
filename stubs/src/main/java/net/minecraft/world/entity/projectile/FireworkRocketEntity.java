// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Never flies or explodes, unlike Minecraft.
 */
public class FireworkRocketEntity extends Projectile {
    private ItemStack stack = ItemStack.EMPTY;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(net.minecraft.world.entity.EntityTypes.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        this.stack = stack.copy();
    }
}
