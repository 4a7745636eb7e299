/*
 * Decides which sect members each player is shown on the map. A server game rule either forces
 * sharing on, forces it off, or leaves it to each player's stored opt-in, which clients change by
 * sending a Set payload that the server writes straight into the attachment. matesFor gathers the
 * other online players in the viewer's level and sect who are shown, sorts them by distance and
 * caps them at MAX_MATES; the one-argument form then appends any mock mates behind them under the
 * same cap. Mate encodes one entry as name, sect, x, z, and LIST encodes a bounded list of them.
 */
package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Sect members shown to each other on the map, governed by a game rule and each player's opt-in. */
public final class SectMates {
    public static final int FORCE_ON = 1;
    public static final int PLAYER_CHOICE = 0;
    public static final int FORCE_OFF = 2;

    /**
     * Bounds the lists returned by both matesFor methods and the length accepted by the LIST
     * codec.
     */
    public static final int MAX_MATES = 24;

    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The player's opt-in to be shown to sect mates.
     * <p>
     * <u>Persisted, and copied on death.</u>
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SETTING =
        TYPES.register("show_to_sect_on_map", () -> OwnerOnlySync.owned(AttachmentType.<Boolean>builder(() -> false)
            .serialize(Codec.BOOL.fieldOf("on"))
            .copyOnDeath(),ByteBufCodecs.BOOL));

    private SectMates() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // The payload channel is registered as version "1"; the handler stores the sent value only
        // when the sender resolves to a server player.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
            .playToServer(Set.TYPE, Set.STREAM_CODEC,
                (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) sp.setData(SETTING, p.on());
                }));
    }

    /**
     * The attachment defaults to false, so a player who never opted in stays hidden under
     * PLAYER_CHOICE.
     */
    public static boolean setting(ServerPlayer player) { return player.getData(SETTING); }

    /** Whether this player is shown under the given rule: forced on, forced off, or his own choice. */
    public static boolean effective(ServerPlayer player, int rule) {
        // Only 1 and 2 force a result; 0 and any other value fall back to the player's own opt-in.
        return switch (rule) {
            case FORCE_ON  -> true;
            case FORCE_OFF -> false;
            default        -> setting(player);
        };
    }

    public static int rule(MinecraftServer server) {
        return server.getGameRules().get(MurimGameRules.SECT_MAP_VISIBILITY.get());
    }

    public static List<Mate> matesFor(ServerPlayer viewer) {
        MinecraftServer server = viewer.level().getServer();
        List<Mate> mates = matesFor(viewer, server.getPlayerList().getPlayers(), rule(server));
        // Append the mock sect mates, capped; real mates come first.
        if (captureMock.isEmpty()) return mates;
        List<Mate> all = new ArrayList<>(mates);
        all.addAll(captureMock);
        // Example: 20 real mates and 10 mocks make 30 entries, trimmed to the first 24, which are
        // all 20 real ones and 4 mocks.
        return List.copyOf(all.subList(0, Math.min(MAX_MATES, all.size())));
    }

    /** Mock sect mates appended after the real ones in {@link #matesFor(ServerPlayer)}. */
    public static volatile List<Mate> captureMock = List.of();

    /**
     * The viewer's sect mates in his level who are shown under the given rule,
     * nearest first, at most {@link #MAX_MATES}.
     */
    public static List<Mate> matesFor(ServerPlayer viewer, Collection<ServerPlayer> online, int rule) {
        Optional<Identifier> sect = MurimAttachments.get(viewer).sect();
        // A viewer without a sect sees nobody.
        if (sect.isEmpty()) return List.of();

        List<Mate> out = new ArrayList<>();
        for (ServerPlayer other : online) {
            // Skips the viewer himself, spectators, players in another level and players already
            // disconnected.
            if (other == viewer || other.isSpectator()) continue;
            if (other.level() != viewer.level()) continue;
            if (other.hasDisconnected()) continue;
            // Keeps the other player only when he has a sect equal to the viewer's; having no sect
            // counts as a mismatch.
            if (MurimAttachments.get(other).sect().filter(sect.get()::equals).isEmpty()) continue;
            if (!effective(other, rule)) continue;
            out.add(new Mate(other.getGameProfile().name(),sect.get().toString(),
                other.getBlockX(), other.getBlockZ()));
        }
        // Sorts by squared distance, which orders the same as true distance: an offset of (3,4)
        // gives 25 and sorts before (6,0), which gives 36.
        out.sort(Comparator.comparingDouble(m -> sq(m.x() - viewer.getBlockX(), m.z() - viewer.getBlockZ())));
        // Keeps the nearest MAX_MATES and returns an unmodifiable copy.
        return List.copyOf(out.subList(0, Math.min(MAX_MATES, out.size())));
    }

    private static double sq(double dx, double dz) { return dx * dx + dz * dz; }

    /** Client → server: set your opt-in. */
    public record Set(boolean on) implements CustomPacketPayload {
        public static final Type<Set> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "sect_map_share_set"));
        public static final StreamCodec<ByteBuf, Set> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(Set::new, Set::on);

        @Override public Type<Set> type() { return TYPE; }
    }

    /** A sect mate's name, sect and block position. */
    public record Mate(String name, String sect, int x, int z) {
        /**
         * Limits both the name and the sect string to 64 characters.
         */
        private static final StreamCodec<ByteBuf, String> NAME = ByteBufCodecs.stringUtf8(64);

        /**
         * The writer and the reader must use the same field order, name, sect, x, z, with the
         * coordinates as VarInts.
         */
        public static final StreamCodec<ByteBuf, Mate> CODEC = StreamCodec.of(
            (ByteBuf buf, Mate m) -> {
                NAME.encode(buf, m.name);
                NAME.encode(buf, m.sect);
                ByteBufCodecs.VAR_INT.encode(buf, m.x);
                ByteBufCodecs.VAR_INT.encode(buf, m.z);
            },
            (ByteBuf buf) -> new Mate(
                NAME.decode(buf),
                NAME.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf)));

        public static final StreamCodec<ByteBuf, List<Mate>> LIST = CODEC.apply(ByteBufCodecs.list(MAX_MATES));
    }
}
