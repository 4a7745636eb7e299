/*
 * Transient per-entity combat timing, stored as a NeoForge data attachment with no serializer
 * configured. register must run on the mod bus before of() is used. It tracks the end of the evade
 * window and the throttle time for slot casts in CombatInputs.
 */
package com.syrobex.murimcraft.combat;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** 戰鬥中之暫態（不存檔）。 */
public final class CombatState {

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    static final DeferredHolder<AttachmentType<?>, AttachmentType<CombatState>> TYPE =
            TYPES.register("combat_state", () -> AttachmentType.builder(CombatState::new).build());

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    /** 閃避持續至此 tick 為止。初值取 Long.MIN_VALUE / 2，以免與當下 tick 相加減時溢位。 */
    private long evadeUntil = Long.MIN_VALUE / 2;

    /** 上次發槽之 tick。 */
    long lastSlot = Long.MIN_VALUE / 2;

    public void evade(long now, int ticks) {
        // Math.max keeps the later end, so a shorter evade never cuts an existing one short; with
        // evadeUntil 120, evade(100, 10) leaves 120.
        evadeUntil = Math.max(evadeUntil, now + ticks);
    }

    public boolean evading(long now) {
        // The comparison is strict, so at now equal to evadeUntil the entity is no longer evading.
        return now < evadeUntil;
    }

    public static CombatState of(LivingEntity entity) {
        // getData creates the attachment with a fresh CombatState on first access.
        return entity.getData(TYPE);
    }
}
