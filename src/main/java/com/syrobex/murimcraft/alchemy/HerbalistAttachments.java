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
 * The herbalist mastery attachment: on living entities, synced to its owner only and copied on
 * death.
 */
public final class HerbalistAttachments {

    /**
     * Attachment types live under the mod's own namespace.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * Entities without data read as EMPTY; the mastery is saved with MAP_CODEC, kept through
     * death, and sent over the network with CODEC.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<HerbalistMastery>> MASTERY =
            TYPES.register("herbalist", () -> OwnerOnlySync.owned(
                    AttachmentType.<HerbalistMastery>builder(() -> HerbalistMastery.EMPTY)
                            .serialize(HerbalistMastery.MAP_CODEC).copyOnDeath(),
                    ByteBufCodecs.fromCodec(HerbalistMastery.CODEC)));

    private HerbalistAttachments() {}

    static void register(IEventBus modBus) {
        // Must be called on the mod bus during setup, or MASTERY never resolves.
        TYPES.register(modBus);
    }

    /** The entity's mastery; change it through {@link #update}. */
    public static HerbalistMastery mastery(LivingEntity entity) {
        return entity.getData(MASTERY);
    }

    /** Applies {@code change}, writes it only when it differs, and returns the result. */
    public static HerbalistMastery update(LivingEntity entity, UnaryOperator<HerbalistMastery> change) {
        HerbalistMastery old = mastery(entity);
        HerbalistMastery next = change.apply(old);
        // Records compare by points and species, so a change that alters nothing writes nothing.
        if (!next.equals(old)) entity.setData(MASTERY, next);
        return next;
    }
}
