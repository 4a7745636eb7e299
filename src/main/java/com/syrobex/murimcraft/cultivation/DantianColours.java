package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.net.Broadcast;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The dantian-colour request channel: a player's client asks the server to set or clear that player's
 * dantian colour, which is stored as the {@code DANTIAN} attachment on the player.
 *
 * <p>Pure colour logic lives in {@link DantianColour}.
 */
public final class DantianColours {

    /** Protocol version for the dantian-colour channel. */
    static final String PROTOCOL = "1";

    /** Per-player game time of the last accepted change (weak-keyed). */
    private static final Map<UUID, Long> last = new WeakHashMap<>();

    private DantianColours() {
    }

    /** A client's request to recolour (or, with {@link Optional#empty}, to clear) its own dantian. */
    public record Request(Optional<DantianColour> colour) implements CustomPacketPayload {
        public static final Type<Request> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "dantian_colour"));

        /**
         * The colour travels via its Codec, so a received colour is re-masked and clamped by the
         * constructor on decode.
         */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.optional(ByteBufCodecs.fromCodec(DantianColour.CODEC)), Request::colour,
                Request::new);

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> e.registrar(PROTOCOL)
            .playToServer(Request.TYPE, Request.STREAM_CODEC, (request, ctx) -> {
                // The handler acts only for a server-side player, and always on the sender's own
                // data, so a request cannot touch another player.
                if (ctx.player() instanceof ServerPlayer player) apply(player, request);
            }));
    }

    /** Whether the holder's dantian colour is synced to {@code viewer}. */
    public static boolean syncTo(IAttachmentHolder holder, ServerPlayer viewer) {
        return Broadcast.visibleTo(holder, viewer);
    }

    /** Whether the entity walks the demonic path: a Heavenly Demon sect member or a demonic method. */
    public static boolean demonic(LivingEntity entity) {
        // The sect is read only when the CULTIVATION attachment exists, so looking up an entity
        // without it does not create one.
        boolean sect = entity.hasData(MurimAttachments.CULTIVATION)
            && MurimAttachments.get(entity).sect().map(Identifier::getPath)
            .filter("heavenly_demon"::equals).isPresent();
        return sect || CultivationMethods.of(entity).alignment() == CultivationMethod.Alignment.DEMONIC;
    }

    /** How a request resolved. */
    public enum Result { SET, CLEARED, COOLDOWN }

    /**
     * Applies a request. Clearing removes the {@code DANTIAN} attachment. Every accepted request, set or
     * clear, stamps the cooldown.
     */
    public static Result apply(ServerPlayer player, Request request) {
        long now = player.level().getGameTime();
        Long prev = last.get(player.getUUID());
        // A stamp from a later game time than now, such as after the clock moved backwards, never
        // blocks; otherwise requests within 40 ticks of the last accepted one are refused, e.g.
        // stamp 100 blocks until tick 140.
        if (prev != null && now >= prev && now - prev < DantianColour.COOLDOWN_TICKS) return Result.COOLDOWN;

        if (request.colour().isEmpty()) {
            // The stamp is written before the attachment changes, so a clear also blocks a
            // following set for the full cooldown.
            last.put(player.getUUID(), now);
            player.removeData(MurimAttachments.DANTIAN);
            return Result.CLEARED;
        }
        DantianColour c = request.colour().get();
        last.put(player.getUUID(), now);
        // Re-sending the colour the player already wears still stamps the cooldown, but skips the update.
        if (!c.equals(player.getExistingData(MurimAttachments.DANTIAN).orElse(null))) {
            player.setData(MurimAttachments.DANTIAN, c);
        }
        return Result.SET;
    }

    /** The entity's dantian colour, if it has one. */
    public static Optional<DantianColour> of(LivingEntity entity) {
        return entity.getExistingData(MurimAttachments.DANTIAN);
    }

    /** The mote colour {@code entity} wears — its own primary if it set one, else {@code fallback}. */
    public static int moteColour(LivingEntity entity, int fallback) {
        return of(entity).map(DantianColour::primary).orElse(fallback);
    }

    /** Forgets the player's cooldown stamp. */
    public static void resetCooldown(ServerPlayer player) {
        last.remove(player.getUUID());
    }
}
