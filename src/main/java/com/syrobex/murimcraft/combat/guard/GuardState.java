package com.syrobex.murimcraft.combat.guard;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-entity guard state, stored as an attachment. Every timestamp on it is
 * in game-time ticks.
 */
public final class GuardState {

    /**
     * The attachment types only become live once this register is attached to the mod bus through
     * register(IEventBus).
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Built with no serializer, so guard state is not written to disk and every entity starts
     * fresh with the NEVER defaults.
     */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<GuardState>> TYPE = TYPES.register(
            "guard_state",
            () -> AttachmentType.builder(GuardState::new).build());

    /** "Never" sentinel, far enough in the past to read as always past. */
    static final long NEVER = Long.MIN_VALUE / 4;

    /** Game time the guard was raised. */
    long start = NEVER;
    /** Game time the guard was last held. */
    long lastHeld = NEVER;
    /** Whether the current guard is fresh. */
    boolean fresh;
    /** Game time until which guarding is disabled. */
    long disabledUntil = NEVER;

    // The armed power and when it was armed.
    float armedPower;
    /**
     * Uses NEVER, as the other timestamps do, so that "now minus armedAt" stays positive and
     * cannot overflow.
     */
    long armedAt = NEVER;

    // Last parry and break, in game time.
    long lastParry = NEVER;
    /**
     * Quartering MIN_VALUE leaves headroom, so subtracting or adding game times to NEVER cannot
     * wrap around.
     */
    long lastBreak = NEVER;

    /** Registers the guard-state attachment type on the mod bus. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    static GuardState of(LivingEntity e) {
        return e.getData(TYPE);
    }
}
