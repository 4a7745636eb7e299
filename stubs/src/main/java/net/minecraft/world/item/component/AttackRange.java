// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** How far a weapon reaches. */
public record AttackRange(float minReach, float maxReach, float minCreativeReach, float maxCreativeReach, float hitboxMargin,
                          float mobFactor) {
    public static final AttackRange DEFAULT = new AttackRange(0.0F, 3.0F, 0.0F, 5.0F, 0.3F, 1.0F);

    public float effectiveMinRange(LivingEntity entity) {
        return entity instanceof Player p && p.isCreative() ? minCreativeReach : entity instanceof Player ? minReach : minReach * mobFactor;
    }

    public float effectiveMaxRange(LivingEntity entity) {
        return entity instanceof Player p && p.isCreative() ? maxCreativeReach : entity instanceof Player ? maxReach : maxReach * mobFactor;
    }
}
