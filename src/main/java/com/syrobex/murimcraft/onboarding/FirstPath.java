package com.syrobex.murimcraft.onboarding;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.function.UnaryOperator;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The path a player has chosen and their quest number on it, stored as a player attachment
 * that is kept on death and synced to its owner.
 *
 * <p>A fresh player carries no path and quest zero.
 */
public record FirstPath(String path, int quest) {
    /**
     * Fresh players get this value; chosen() is false because path is empty.
     */
    public static final FirstPath NONE = new FirstPath("", 0);

    public FirstPath {
        // A null path is normalised to empty so chosen() and equals never see null.
        path = path == null ? "" : path;
    }

    public static final MapCodec<FirstPath> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("path", "").forGetter(FirstPath::path),
            Codec.INT.optionalFieldOf("quest", 0).forGetter(FirstPath::quest)
    ).apply(i, FirstPath::new));

    /** Whether a path has been picked. */
    public boolean chosen() {
        return !path.isEmpty();
    }

    // =========================================================================================
    // Attachment wiring.
    // =========================================================================================

    private static final class Attachment {
        static final DeferredRegister<AttachmentType<?>> TYPES =
                DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

        static final DeferredHolder<AttachmentType<?>, AttachmentType<FirstPath>> TYPE =
                TYPES.register("first_path", () -> OwnerOnlySync.owned(AttachmentType.builder(() -> FirstPath.NONE)
                        .serialize(FirstPath.MAP_CODEC)
                        .copyOnDeath(), ByteBufCodecs.fromCodec(FirstPath.MAP_CODEC.codec())));
    }

    /**
     * Must run on the mod bus during construction, before the attachment type is used.
     */
    static void register(IEventBus modBus) {
        Attachment.TYPES.register(modBus);
    }

    public static FirstPath get(Player player) {
        return player.getData(Attachment.TYPE);
    }

    /** Write back only when something changed. */
    static void update(Player player, UnaryOperator<FirstPath> change) {
        FirstPath before = get(player);
        FirstPath after = change.apply(before);
        // Equal values skip setData, avoiding needless dirtying and sync packets.
        if (!after.equals(before)) player.setData(Attachment.TYPE, after);
    }
}
