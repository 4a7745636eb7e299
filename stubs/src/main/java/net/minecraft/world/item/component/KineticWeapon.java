// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

/** A weapon whose hit depends on how fast it moves (a charged spear). */
public record KineticWeapon(int delayTicks, float damageMultiplier) {
}
