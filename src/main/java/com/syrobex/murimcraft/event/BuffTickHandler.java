/*
 * Server-side hooks that advance the per-player timers kept in the QI_DATA attachment and react to
 * logout, damage and falls. Each player tick runs in a fixed order: skill buff expiry with
 * modifier removal, the invisibility flag, periodic healing, the casting countdown that ends in
 * TechniqueExecutor.completeCast, and cloud-walk fall prevention. A cast can also end early
 * through onDamage. onFall backs up the per-tick fall distance reset. The level hook hands each
 * server level to TranscendentExecutor for domain destruction processing.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.technique.SkillBuff;
import com.syrobex.murimcraft.technique.TechniqueExecutor;
import com.syrobex.murimcraft.technique.TranscendentExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 每 tick 递减 Buff 计时器，处理隐身恢复、回复，并管理断开连接时的清理。
 */
@EventBusSubscriber(modid = "murimcraft")
public final class BuffTickHandler {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        QiData data = player.getData(HPAttachments.QI_DATA.get());

        // Tick skill buff durations, remove expired AttributeModifiers
        Map<Identifier, Integer> activeBuffs = data.getActiveSkillBuffTicks();
        // The snapshot is taken before data.tickSkillBuffs() runs, so the keys of buffs at 1 or
        // below are captured while still in the map. Their attribute modifiers are then removed as
        // ending on this tick.
        List<Identifier> expiredBuffs = new ArrayList<>();
        for (var entry : activeBuffs.entrySet()) {
            if (entry.getValue() <= 1) {
                expiredBuffs.add(entry.getKey());
            }
        }
        data.tickSkillBuffs();
        if (!expiredBuffs.isEmpty()) {
            SkillBuff.removeExpiredModifiers(player, new HashSet<>(expiredBuffs));
        }

        // Tick invisibility
        if (data.getInvisTicks() > 0) {
            // While invisibility ticks remain, the flag is forced on. Once they reach zero it is
            // cleared only for non-spectators without an invisibility effect, so invisibility from
            // those sources is not stripped.
            if (!player.isInvisible()) {
                player.setInvisible(true);
            }
        } else if (player.isInvisible() && !player.isSpectator()
                && !player.hasEffect(MobEffects.INVISIBILITY)) {
            player.setInvisible(false);
        }

        // Tick regeneration heal
        if (data.getRegenTicks() > 0 && player.tickCount % 10 == 0) {
            // The amount is applied once every 10 ticks, not every tick. At 20 ticks per second, a
            // value of 1.0 restores 2 health per second.
            float heal = data.getRegenAmountPerTick();
            if (heal > 0) {
                player.heal(heal);
            }
        }

        // Tick casting timer
        if (data.isCasting()) {
            data.tickCasting();
            // The countdown is decremented first and then checked, so a cast with 1 tick left
            // completes on this same tick.
            if (data.getCastingTicksRemaining() <= 0) {
                TechniqueExecutor.completeCast(player);
            }
        }

        // Tick cloud-walk
        if (data.getCloudWalkTicks() > 0) {
            double velY = player.getDeltaMovement().y;
            if (velY < 0) {
                // Only downward vertical speed is zeroed and horizontal motion is kept, so the
                // player can still move sideways or rise while cloud-walking.
                player.setDeltaMovement(player.getDeltaMovement().x, 0, player.getDeltaMovement().z);
            }
            // Resetting the fall distance every tick means no distance builds up while the timer
            // runs.
            player.fallDistance = 0;
        }
    }

    /**
     * Tick domain destructions per level (server-side).
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // Runs once per server level per tick. Client levels are skipped by the type check.
        TranscendentExecutor.tickDomainDestructions(serverLevel);
    }

    /**
     * On player logout, remove all skill buff AttributeModifiers and cancel the player's domain.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Buff modifiers are removed and the domain is cancelled here because the per-tick expiry
        // path no longer runs once the player is gone.
        SkillBuff.removeAllSkillBuffs(player, data);
        TranscendentExecutor.cancelDomain(player.getUUID());
    }

    /**
     * 若玩家在咏唱中受到伤害则打断吟唱。
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        if (data.isCasting()) {
            // Any incoming damage to a casting player interrupts the cast. The damage event itself
            // is not cancelled, so the hit still lands.
            TechniqueExecutor.interruptCast(player);
        }
    }

    /**
     * Cloud-walk fall damage cancellation.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        if (data.getCloudWalkTicks() > 0) {
            // Cancelling the fall event suppresses fall damage for the whole cloud-walk window.
            event.setCanceled(true);
        } else if (data.getFireImmuneTicks() > 0) {
        }
    }
}
