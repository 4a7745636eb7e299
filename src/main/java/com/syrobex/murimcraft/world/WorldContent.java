package com.syrobex.murimcraft.world;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The world's attachments: a mob's rolled realm, and a chunk's stock of qi.
 */
public final class WorldContent {

    /**
     * Both ids fall under this namespace: murimcraft:mob_realm and murimcraft:chunk_qi.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** A mob's realm, rolled once at its spawn and saved with it; absent on a plain mob. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<MobRealm>> MOB_REALM =
            TYPES.register("mob_realm", () -> AttachmentType.<MobRealm>builder(() -> new MobRealm(0, false))
                    .serialize(MobRealm.MAP_CODEC).build());

    /** A chunk's qi by element; unsurveyed until feng shui first reads it. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ChunkQi>> CHUNK_QI =
            TYPES.register("chunk_qi", () -> AttachmentType.<ChunkQi>builder(() -> ChunkQi.UNSURVEYED)
                    .serialize(ChunkQi.MAP_CODEC).build());

    private WorldContent() {}

    /**
     * Must be handed the mod event bus; otherwise neither attachment type is registered.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
