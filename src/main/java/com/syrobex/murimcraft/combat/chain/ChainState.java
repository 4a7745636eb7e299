package com.syrobex.murimcraft.combat.chain;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/** A body's chain bookkeeping, server-side only and never saved. */
public final class ChainState {

    /**
     * Attachment types are registered under the murimcraft namespace; register must run on the mod
     * bus before TYPE is used.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ChainState>> TYPE =
            TYPES.register("attack_chain", () -> AttachmentType.builder(ChainState::new).build());

    /** Tick stamp meaning "never happened". */
    static final long NEVER = Long.MIN_VALUE / 4;

    /** The chain step. */
    public final ChainIndex index = new ChainIndex();
    /** The game time of the last block click. */
    public long blockClickAt = NEVER;
    /** The game time of the last chain swing, and the animation it showed. */
    public long swungAt = NEVER;
    public @Nullable SwingAnimation swungAs;
    /** When the swing's recovery slow lifts. */
    public long moveUntil = NEVER;

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static ChainState of(LivingEntity e) {
        // getData creates the attachment with its defaults on first access.
        return e.getData(TYPE);
    }
}
