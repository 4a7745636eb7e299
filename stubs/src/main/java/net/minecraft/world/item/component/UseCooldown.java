// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

public record UseCooldown(float seconds) {
    public int ticks() {
        return (int) (seconds * 20.0F);
    }
}
