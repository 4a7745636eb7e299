// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    /**
     * This stub shoots nothing, unlike Minecraft's bow.
     */
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
