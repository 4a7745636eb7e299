package com.syrobex.murimcraft.combat.heavy;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-entity attachment holding when the entity's heavy-strike recovery ends.
 */
public final class HeavyState {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    static final DeferredHolder<AttachmentType<?>, AttachmentType<HeavyState>> TYPE =
            TYPES.register("heavy_state", () -> AttachmentType.builder(HeavyState::new).build());

    /** Game-time tick before which another heavy strike cannot be charged. */
    long recoverUntil = Long.MIN_VALUE / 4;

    /**
     * Must be called with the mod event bus before TYPE is read.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
