package com.syrobex.murimcraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.startup.StandInStart;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Starts the mod as the start does (StandInStart: load, server start, log-in), once per test JVM (whose system class
 * loader is the start's Mixin loader, {@code MixinSystemLoader}, so the mod's mixins apply), and runs command
 * lines as a logged-in player through the start's own {@code runLine} (a dead player respawns there, and the test
 * goes on with the new player object). What the start prints while the line runs
 * (what the player and the console are told, "[to NAME] ..." and "[Server] ...") is returned.
 */
public final class StartHarness {
    private static StandInStart start;
    private static MinecraftServer server;
    private static final Map<String, ServerPlayer> PLAYERS = new HashMap<>();

    private StartHarness() {
    }

    public static synchronized MinecraftServer server() {
        // The shared start loads once per JVM; synchronized so concurrent tests cannot start it
        // twice.
        if (server == null) {
            start = StandInStart.load();
            server = start.startServer();
        }
        return server;
    }

    /** The player of that name, logged in on first use (each test class uses its own names). */
    public static synchronized ServerPlayer player(String name) {
        server();
        // Each name logs in once and is reused.
        return PLAYERS.computeIfAbsent(name, n -> start.logIn(server, n));
    }

    /** Runs a command line as the named player and returns everything printed meanwhile. */
    public static synchronized String run(String name, String line) {
        ServerPlayer player = player(name);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Teed, so the real console still shows everything while it is captured.
        System.setOut(new PrintStream(new Tee(out, seen), true, StandardCharsets.UTF_8));
        try {
            // runLine may return a new player after a respawn; storing it lets later calls use
            // that object.
            PLAYERS.put(name, start.runLine(server, player, line));
        } finally {
            // Flushed before restoring, so nothing still buffered misses the capture.
            System.out.flush();
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** Runs a job (e.g. an item's use) on the server and returns everything printed meanwhile. */
    public static synchronized String seen(Runnable job) {
        server();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new Tee(out, seen), true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** Sends the payload from the client of {@code p}, as its key or screen would; returns what was printed meanwhile. */
    public static synchronized String send(ServerPlayer p, CustomPacketPayload payload) {
        var client = ClientPacketDistributor.serverPlayer;
        // sendToServer takes its sender from this supplier; the old one is restored in finally.
        ClientPacketDistributor.serverPlayer = () -> p;
        try {
            return seen(() -> ClientPacketDistributor.sendToServer(payload));
        } finally {
            ClientPacketDistributor.serverPlayer = client;
        }
    }

    /** The class loader of the last {@link #fresh} start, to read what the mod chose there. */
    public static ClassLoader freshLoader;

    /**
     * Runs the start's own main afresh with these system properties and input lines (in a class loader of its own,
     * as the start makes one for Mixin, so beside the shared start) and returns everything it printed.
     */
    public static synchronized String fresh(Map<String, String> properties, String... lines) throws Exception {
        Map<String, String> old = new HashMap<>();
        // setProperty answers the previous value, or null when the property was unset; that is
        // kept for the restore.
        properties.forEach((k, v) -> old.put(k, System.setProperty(k, v)));
        InputStream in = System.in;
        PrintStream out = System.out;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Lines are joined by newlines, with none after the last.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(new Tee(out, seen), true, StandardCharsets.UTF_8));
        try {
            StandInStart.main(new String[0]);
        } finally {
            // Read in finally, even if main throws, before the caller's context loader is put
            // back.
            freshLoader = Thread.currentThread().getContextClassLoader();
            System.out.flush();
            System.setOut(out);
            System.setIn(in);
            Thread.currentThread().setContextClassLoader(context);
            old.forEach((k, v) -> {
                // A property that was unset before is cleared, since setProperty refuses a null
                // value.
                if (v == null) {
                    System.clearProperty(k);
                } else {
                    System.setProperty(k, v);
                }
            });
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            // Writes to a first, then b; if a throws, b misses that byte.
            a.write(c);
            b.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            // Bulk writes are forwarded whole rather than byte by byte through the default
            // OutputStream.write.
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
