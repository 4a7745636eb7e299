package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.function.UnaryOperator;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The alchemist mastery attachment: on living entities, synced to its owner only and copied on
 * death.
 */
public final class AlchemistAttachments {

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * The default is EMPTY. The network codec reuses the save codec, so the same ranges are
     * checked on sync.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<AlchemistMastery>> MASTERY =
            TYPES.register("alchemist", () -> OwnerOnlySync.owned(
                    AttachmentType.<AlchemistMastery>builder(() -> AlchemistMastery.EMPTY)
                            .serialize(AlchemistMastery.MAP_CODEC).copyOnDeath(),
                    ByteBufCodecs.fromCodec(AlchemistMastery.CODEC)));

    private AlchemistAttachments() {}

    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    /** The entity's mastery; change it through {@link #update}. */
    public static AlchemistMastery mastery(LivingEntity entity) {
        return entity.getData(MASTERY);
    }

    /** Applies {@code change} and writes the result only when it differs from the current value.
     *  Returns the resulting mastery. */
    public static AlchemistMastery update(LivingEntity entity,
                                          java.util.function.UnaryOperator<AlchemistMastery> change) {
        AlchemistMastery old = mastery(entity);
        // The change must return a value and is applied to the current mastery, which never holds
        // null because the attachment defaults to EMPTY.
        AlchemistMastery next = change.apply(old);
        // The write happens only on a real change. Unchanged values avoid a setData call and its
        // owner sync.
        if (!next.equals(old)) entity.setData(MASTERY, next);
        return next;
    }
}
