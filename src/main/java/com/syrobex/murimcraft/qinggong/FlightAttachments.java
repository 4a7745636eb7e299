package com.syrobex.murimcraft.qinggong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers the entity attachments free flight rides on. */
public final class FlightAttachments {
    private FlightAttachments() {}

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The synced flight state of an entity. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<FlightState>> FLIGHT =
            TYPES.register("flight", () -> AttachmentType.builder(() -> FlightState.EMPTY)
                    .sync(FlightAttachments::tracking, FlightState.STREAM)
                    .build());

    /**
     * The movement handler's per-entity memory. Not synced, so changes to it never re-broadcast
     * the flight state.
     */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<FlightScratch>> SCRATCH =
            TYPES.register("flight_scratch", () -> AttachmentType.builder(FlightScratch::new).build());

    /** The scratch pad, created on first use. */
    static FlightScratch scratch(Entity entity) {
        return entity.getData(SCRATCH.get());
    }

    /** The scratch pad, but only if it already exists; never creates one. */
    static FlightScratch peekScratch(Entity entity) {
        return entity.hasData(SCRATCH.get()) ? entity.getData(SCRATCH.get()) : null;
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static FlightState get(Entity entity) {
        return entity.hasData(FLIGHT.get()) ? entity.getData(FLIGHT.get()) : FlightState.EMPTY;
    }

    public static void set(Entity entity, FlightState state) {
        // Writes when the state changes, and also when a non-empty state equals what get() reports
        // only because no attachment exists yet; equal writes are skipped so the synced attachment
        // is not re-broadcast for nothing.
        if (!state.equals(get(entity)) || (!state.equals(FlightState.EMPTY) && !entity.hasData(FLIGHT.get()))) {
            entity.setData(FLIGHT.get(), state);
        }
    }

    /** Syncs to the entity itself and to players in the same level within view distance. */
    static boolean tracking(IAttachmentHolder holder, ServerPlayer to) {
        // A holder that is not an entity, or an entity in another level, is never synced to this
        // player.
        if (!(holder instanceof Entity entity) || entity.level() != to.level()) {
            return false;
        }
        if (entity == to) {
            return true;
        }
        // The view distance is floored at 2 chunks, and one extra chunk of margin is added; for
        // example, 10 chunks gives a reach of 11 × 16 = 176 blocks.
        int chunks = Math.max(2, to.level().getServer().getPlayerList().getViewDistance());
        double reach = (chunks + 1.0) * 16.0;
        // The squared distances are compared, so no square root is taken.
        return entity.distanceToSqr(to) <= reach * reach;
    }
}
