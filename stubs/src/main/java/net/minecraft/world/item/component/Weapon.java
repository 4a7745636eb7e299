// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
    public Weapon(int itemDamagePerAttack) {
        this(itemDamagePerAttack, 0.0F);
    }
}
