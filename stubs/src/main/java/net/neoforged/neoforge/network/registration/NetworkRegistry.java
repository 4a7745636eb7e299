// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The payload types the mod registered, with their codecs and the handlers of each side. A payload sent to the
 * other side is encoded, decoded again and given to that side's handler, in the same process: the server's handler
 * at once, the client's on the client's next tick, as the wire delivers it.
 */
public final class NetworkRegistry {
    private static final class Entry {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec;
        IPayloadHandler<?> serverHandler;
        IPayloadHandler<?> clientHandler;
    }

    private static final Map<Identifier, Entry> PAYLOADS = new ConcurrentHashMap<>();
    /** Payloads put on the client's player's connection since the client's last tick, in the order sent. */
    private static final Queue<Sent> SENT = new ConcurrentLinkedQueue<>();

    private record Sent(ServerPlayer to, CustomPacketPayload payload) {
    }

    /** The registries payload buffers resolve against (set by the start). */
    public static volatile Supplier<RegistryAccess> registryAccess = () -> null;
    /** The client's own player, as client handlers see it (set by the start). */
    public static volatile Supplier<Player> clientPlayer = () -> null;

    static {
        // Payloads put on a player's connection reach the client side here.
        ServerGamePacketListenerImpl.clientPayloadHandler = NetworkRegistry::onClientbound;
    }

    private NetworkRegistry() {
    }

    /**
     * A payload put on a player's connection: it reaches the client on the client's next tick. Only the client's
     * player's payloads are kept for it (see {@link #deliverSent}); those to other players (a game test's mock
     * players) go nowhere, as over the wire.
     */
    private static void onClientbound(ServerPlayer player, CustomPacketPayload payload) {
        if (toClient(player)) {
            SENT.add(new Sent(player, payload));
        }
    }

    /** Whether what goes to the player reaches the client: the client's own player (any player when none is set). */
    private static boolean toClient(ServerPlayer player) {
        Player local = clientPlayer.get();
        return local == null || local.getUUID().equals(player.getUUID());
    }

    /**
     * The client's tick: the payloads sent before it reach the client handlers (those sent meanwhile wait for the
     * next tick). The process has one client, the local player's (or, when no local player was set, any player's,
     * as in tests), so only that player's payloads reach its handlers (after a respawn, the same player's).
     */
    public static void deliverSent() {
        for (int n = SENT.size(); n > 0; n--) {
            Sent sent = SENT.poll();
            if (toClient(sent.to())) {
                deliverToClient(sent.payload());
            }
        }
    }

    static synchronized void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> serverHandler, IPayloadHandler<?> clientHandler) {
        Entry e = PAYLOADS.computeIfAbsent(type.id(), id -> new Entry());
        e.codec = codec;
        if (serverHandler != null) {
            e.serverHandler = serverHandler;
        }
        if (clientHandler != null) {
            e.clientHandler = clientHandler;
        }
    }

    /** Makes sure payloads sent to players reach the client handlers (runs the static hook-up). */
    public static void ensureHooked() {
    }

    /** Sets the client handler of a payload (from RegisterClientPayloadHandlersEvent). */
    public static synchronized void registerClientHandler(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        PAYLOADS.computeIfAbsent(type.id(), id -> new Entry()).clientHandler = handler;
    }

    public static boolean isRegistered(Identifier id) {
        return PAYLOADS.containsKey(id);
    }

    /** Delivers a payload the client sent to the server handler, as sent by that player. */
    public static void deliverToServer(CustomPacketPayload payload, Player sender) {
        Entry e = PAYLOADS.get(payload.type().id());
        if (e == null || e.serverHandler == null) {
            throw new IllegalStateException("No server handler for payload " + payload.type().id());
        }
        handle(e, e.serverHandler, payload, sender);
    }

    /** Delivers a payload the server sent to the client handler; true when there was one. */
    public static boolean deliverToClient(CustomPacketPayload payload) {
        Entry e = PAYLOADS.get(payload.type().id());
        if (e == null || e.clientHandler == null) {
            return false;
        }
        handle(e, e.clientHandler, payload, clientPlayer.get());
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handle(Entry e, IPayloadHandler<?> handler, CustomPacketPayload payload, Player player) {
        CustomPacketPayload received = roundTrip(e, payload);
        ((IPayloadHandler) handler).handle(received, new Context(player));
    }

    /** Passes the payload through its stream codec, as the wire would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload roundTrip(Entry e, CustomPacketPayload payload) {
        if (e.codec == null) {
            return payload;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess.get());
        try {
            ((StreamCodec) e.codec).encode(buf, payload);
            return (CustomPacketPayload) ((StreamCodec) e.codec).decode(buf);
        } finally {
            buf.release();
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once on the calling thread; NeoForge queues it for the main thread
            // and completes the future later.
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }

        @Override
        public void disconnect(Component reason) {
            // Only prints the reason, where NeoForge closes the player's connection with it.
            System.out.println("[disconnect] " + (reason == null ? "" : reason.getString()));
        }
    }
}
