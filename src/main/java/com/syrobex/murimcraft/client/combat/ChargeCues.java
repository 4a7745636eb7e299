package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.net.ChargeCue;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Tracks which entities are charging a heavy attack, from server cues, so their arm can be
 * posed accordingly.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ChargeCues {
    /** A heavy charge older than this, in ticks, is treated as stale. */
    static final int EXPIRE_TICKS = 300;

    /**
     * Entity id mapped to the game tick at which its heavy charge began.
     */
    private static final Int2LongOpenHashMap HEAVY = new Int2LongOpenHashMap();
    private static @Nullable ClientLevel level;

    private ChargeCues() {}

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(ChargeCue.TYPE, (cue, ctx) -> Minecraft.getInstance()
                .execute(() -> accept(cue)));
    }

    /** Records the start or end of an entity's heavy charge. */
    static void accept(ChargeCue cue) {
        var mc = Minecraft.getInstance();
        // Only heavy charges are tracked; cues of any other kind are ignored.
        if (mc.level == null || cue.kind() != ChargeModel.Kind.HEAVY.ordinal()) return;
        // Syncing before writing keeps entries from an earlier level out of the map.
        sync(mc.level);
        if (cue.charging()) HEAVY.put(cue.entity(), mc.level.getGameTime());
        else HEAVY.remove(cue.entity());
    }

    /** A fresh level means every id and timestamp in the map refers to a different world. */
    private static void sync(ClientLevel now) {
        if (level != now) {
            HEAVY.clear();
            level = now;
        }
    }

    /**
     * Ticks an entity has been charging a heavy attack, or {@code -1}. The local player's
     * value comes from the charge bar instead of the cue map.
     */
    public static long charging(LivingEntity e) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return -1;
        // The local player is read from the charge bar, so its own cues never affect this value.
        if (e == mc.player) return ChargeBar.owner() == ChargeModel.Kind.HEAVY
                ? ChargeBar.ticks() : -1;
        sync(mc.level);
        if (!HEAVY.containsKey(e.getId())) return -1;
        long elapsed = mc.level.getGameTime() - HEAVY.get(e.getId());
        // Stale entries are removed only when read: past EXPIRE_TICKS, or when game time has moved
        // back past the start.
        if (elapsed > EXPIRE_TICKS || elapsed < 0) {
            HEAVY.remove(e.getId());
            return -1;
        }
        return elapsed;
    }

    /** Whether the weapon thrusts: piercing weapons and tridents. */
    public static boolean thrust(ItemStack weapon) {
        return weapon.has(DataComponents.PIERCING_WEAPON)
                || weapon.getItem() instanceof TridentItem;
    }

    /**
     * The arm pose while charging: crossbow charge for thrusting weapons, trident throw
     * otherwise; null when not charging.
     */
    public static HumanoidModel.@Nullable ArmPose windup(LivingEntity e) {
        // charging returns -1 when no charge is recorded.
        if (charging(e) < 0) return null;
        return thrust(e.getMainHandItem())
                ? HumanoidModel.ArmPose.CROSSBOW_CHARGE
                : HumanoidModel.ArmPose.THROW_TRIDENT;
    }
}
