// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** How an item blocks attacks: delay, cooldown on disable, reductions, wear and sounds. */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, List<DamageReduction> damageReductions,
                            ItemDamageFunction itemDamage, Optional<HolderSet<DamageType>> bypassedBy,
                            Optional<Holder<SoundEvent>> blockSound, Optional<Holder<SoundEvent>> disableSound) {
    /** Puts the blocking item on cooldown for the given seconds (scaled). */
    public void disable(ServerLevel level, LivingEntity entity, float seconds, ItemStack stack) {
        int ticks = Math.round(seconds * 20.0F * disableCooldownScale);
        if (ticks > 0) {
            if (entity instanceof Player p) {
                p.getCooldowns().addCooldown(stack, ticks);
            }
            // No disable sound plays here, while Minecraft plays one when the item is disabled.
            entity.stopUsingItem();
        }
    }

    public record DamageReduction(float horizontalBlockingAngle, Optional<HolderSet<DamageType>> type,
                                  float base, float factor) {
    }

    public record ItemDamageFunction(float threshold, float base, float factor) {
        public int apply(float damage) {
            return damage < threshold ? 0 : (int) Math.floor(base + factor * damage);
        }
    }
}
