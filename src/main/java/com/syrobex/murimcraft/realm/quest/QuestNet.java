package com.syrobex.murimcraft.realm.quest;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network payloads for quests: {@link DirectionMark} goes to the client to set or clear the compass
 * marker, {@link Action} comes from the client to act on one of the player's quests.
 */
public final class QuestNet {

    private QuestNet() {
    }

    public enum Verb {
        /**
         * Ordinals travel on the wire; reordering or inserting verbs changes what existing clients
         * send.
         */
        TRACK, ABANDON, SHARE, RESET
    }

    /**
     * Something done to a quest in the player's own name: only an id and a verb.
     *
     * <p>{@code id} 0 means "nothing", and only {@link Verb#TRACK} accepts it, which clears tracking.
     */
    public record Action(int id, Verb verb) implements CustomPacketPayload {

        public static final Type<Action> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "quest_action"));

        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::id,
                ByteBufCodecs.VAR_INT.map(
                        index -> Verb.values()[Math.floorMod(index, Verb.values().length)],
                        Verb::ordinal), Action::verb,
                Action::new);

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /** Sets the marker drawn on the compass at {@code x}, {@code z}, or clears it when {@code name} is empty. */
    public record DirectionMark(String name, int x, int z) implements CustomPacketPayload {

        public static final Type<DirectionMark> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "direction_mark"));

        public static final StreamCodec<ByteBuf, DirectionMark> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, DirectionMark::name,
                ByteBufCodecs.VAR_INT, DirectionMark::x,
                ByteBufCodecs.VAR_INT, DirectionMark::z,
                DirectionMark::new);

        @Override
        public Type<DirectionMark> type() {
            return TYPE;
        }
    }

    /** Points the player's compass marker named {@code name} at {@code x}, {@code z}, if their client has the channel. */
    public static void mark(ServerPlayer player, Component name, int x, int z) {
        // Clients without the marker channel are skipped, so a player lacking it gets no packet.
        if (player.connection == null || !player.connection.hasChannel(DirectionMark.TYPE)) return;
        PacketDistributor.sendToPlayer(player, new DirectionMark(name.getString(), x, z));
    }

    /** Clears the player's compass marker, if their client has the channel. */
    public static void unmark(ServerPlayer player, int x, int z) {
        if (player.connection == null || !player.connection.hasChannel(DirectionMark.TYPE)) return;
        // The empty name is what tells the client to clear; x and z go along unused by that
        // meaning.
        PacketDistributor.sendToPlayer(player, new DirectionMark("", x, z));
    }

    static void register(IEventBus modBus) {
        // Channel version "1" must match on both sides; changing either payload's layout calls for
        // a new version.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(DirectionMark.TYPE, DirectionMark.STREAM_CODEC)
                .playToServer(Action.TYPE, Action.STREAM_CODEC, (action, ctx) -> {
                    // The player is read from the session, never from the packet.
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer server) act(server, action);
                }));
    }

    /**
     * Carries out {@code action} for the player; an id that is not among their active quests is
     * refused with a message.
     */
    public static void act(ServerPlayer player, Action action) {
        // Id 0 is only valid for TRACK, where it clears tracking; any other id must name one of
        // the player's own active quests, checked before dispatch.
        boolean known = action.id() == 0
                ? action.verb() == Verb.TRACK
                : QuestLog.get(player).quest(action.id()).isPresent();
        if (!known) {
            player.sendSystemMessage(Component.translatable("murimcraft.quest.no_such"));
            return;
        }
        switch (action.verb()) {
            case TRACK -> RealmQuests.track(player, action.id());
            case ABANDON -> RealmQuests.abandon(player, action.id());
            case SHARE -> Party.share(player, action.id());
            case RESET -> QuestReset.reset(player, action.id());
        }
    }
}
