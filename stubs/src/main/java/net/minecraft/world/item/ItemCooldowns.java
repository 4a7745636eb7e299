// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns of a player, counted in ticks. */
public class ItemCooldowns {
    /**
     * Keyed by item; Minecraft keys by cooldown group, settable per stack.
     */
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] cd = cooldowns.get(stack.getItem());
        if (cd == null) {
            return 0.0F;
        }
        float total = cd[1] - cd[0];
        float left = cd[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(ItemStack stack, int ticks) {
        cooldowns.put(stack.getItem(), new int[] {tickCount, tickCount + ticks});
    }

    public void removeCooldown(ItemStack stack) {
        cooldowns.remove(stack.getItem());
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cd -> cd[1] <= tickCount);
    }
}
