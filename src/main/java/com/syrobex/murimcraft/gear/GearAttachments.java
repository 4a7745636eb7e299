package com.syrobex.murimcraft.gear;

import com.syrobex.murimcraft.net.OwnerOnlySync;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Gear attachment types.
 */
public final class GearAttachments {

    /**
     * Attachment types register through a deferred register bound to the mod bus in register.
     */
    static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /**
     * The player's treasure slots — saved, synced to the owner only, and
     * copied on death. The standalone backend stores the stacks here; under
     * curios it carries the mirror of the curios slots ({@link Gear#writeMirror}).
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TreasureSlots>> SLOTS =
        TYPES.register("treasure_slots", () -> OwnerOnlySync.owned(AttachmentType.builder(TreasureSlots::empty)
            .serialize(TreasureSlots.MAP_CODEC)
            .copyOnDeath(),
            ByteBufCodecs.fromCodecWithRegistries(TreasureSlots.CODEC)));

    private GearAttachments() {
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static TreasureSlots get(Player player) {
        // Players without the attachment yet read as empty rather than creating the data on read.
        return player.hasData(SLOTS.get()) ? player.getData(SLOTS.get()) : TreasureSlots.empty();
    }

    public static void set(Player player, TreasureSlots slots) {
        // setData replaces the whole value; callers must pass the updated copy, not expect
        // in-place changes.
        player.setData(SLOTS.get(), slots);
    }
}
