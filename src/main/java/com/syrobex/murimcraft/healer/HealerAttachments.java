/*
 * Registers the healer's four entity attachments under the murimcraft namespace and offers typed
 * read and write helpers over them. register must be handed the mod event bus so the holders
 * resolve before any helper touches an entity. Mastery and injury go through OwnerOnlySync with a
 * stream codec built from their codec. Sickness syncs through the builder. Strain has no sync at
 * all, so clients only ever see its default.
 */
package com.syrobex.murimcraft.healer;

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
 * The healer's entity state. Four attachments:
 *
 * <ul>
 *   <li>{@link #MASTERY} — a player's diagnosis skill. Owner-only sync, copied on death.</li>
 *   <li>{@link #SICKNESS} — the one current malady on a living thing. Synced to clients.</li>
 *   <li>{@link #STRAIN} — healer strain. Server-only, persistent.</li>
 *   <li>{@link #INJURY} — a player's internal injury. Owner-only sync, copied on death.</li>
 * </ul>
 */
public final class HealerAttachments {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * The builder is passed unbuilt together with a stream codec; an entity with no stored value
     * reads as EMPTY.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<HealerMastery>> MASTERY =
            TYPES.register("healer_mastery", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> HealerMastery.EMPTY)
                    .serialize(HealerMastery.MAP_CODEC)
                    .copyOnDeath(), ByteBufCodecs.fromCodec(HealerMastery.CODEC)));

    /**
     * Unset entities read as Sickness.NONE, and the stream codec comes from the same codec used
     * for saving.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Sickness>> SICKNESS =
            TYPES.register("sickness", () -> AttachmentType.builder(() -> Sickness.NONE)
                    .serialize(Sickness.MAP_CODEC)
                    .sync(ByteBufCodecs.fromCodec(Sickness.CODEC))
                    .build());

    /**
     * Saved but never synced, so only the server's copy carries real values.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<HealerStrain>> STRAIN =
            TYPES.register("healer_strain", () -> AttachmentType.builder(() -> HealerStrain.NONE)
                    .serialize(HealerStrain.MAP_CODEC)
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<InternalInjury>> INJURY =
            TYPES.register("internal_injury", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> InternalInjury.NONE)
                    .serialize(InternalInjury.MAP_CODEC)
                    .copyOnDeath(), ByteBufCodecs.fromCodec(InternalInjury.CODEC)));

    private HealerAttachments() {
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static HealerMastery mastery(LivingEntity entity) {
        return entity.getData(MASTERY);
    }

    /** Apply a pure transition to the stored mastery, writing it back only when it changed. */
    public static HealerMastery updateMastery(LivingEntity entity, UnaryOperator<HealerMastery> change) {
        // Record equality compares all three counters, so a transition that returns an equal value
        // skips setData and leaves the stored instance as is. The new value is returned either
        // way.
        HealerMastery old = mastery(entity);
        HealerMastery next = change.apply(old);
        if (!next.equals(old)) {
            entity.setData(MASTERY, next);
        }
        return next;
    }

    public static Sickness sickness(LivingEntity entity) {
        return entity.getData(SICKNESS);
    }

    public static void setSickness(LivingEntity entity, Sickness sickness) {
        entity.setData(SICKNESS, sickness);
    }

    public static HealerStrain strain(LivingEntity entity) {
        return entity.getData(STRAIN);
    }

    public static InternalInjury injury(LivingEntity entity) {
        return entity.getData(INJURY);
    }

    /**
     * Overwrites the injury outright, with no equality check as in updateMastery.
     */
    public static void setInjury(LivingEntity entity, InternalInjury injury) {
        entity.setData(INJURY, injury);
    }
}
