package com.syrobex.murimcraft;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.neoforged.fml.startup.MixinStart;

/**
 * The start as its command runs it, with the mod's mixins: a Mixin class loader ({@code MixinStart.createLoader}),
 * in which Mixin starts first ({@code MixinStart.start}), once per test JVM. A job (a {@code Supplier<String>} of
 * the tests, with a public no-argument constructor) runs inside that loader, where it sees the game and the mod as
 * the mixins leave them, and its own {@link StartHarness} and server.
 */
public final class MixinHarness {
    private static MixinStart.Loader loader;
    private static String started;

    private MixinHarness() {
    }

    /** What the Mixin start printed. */
    public static synchronized String started() throws Exception {
        if (loader == null) {
            loader = MixinStart.createLoader();
            started = inLoader(() -> {
                try {
                    loader.loadClass(MixinStart.class.getName()).getMethod("start").invoke(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return "";
            });
        }
        return started;
    }

    /** Runs the job inside the Mixin loader; returns what the job returns, then what was printed meanwhile. */
    @SuppressWarnings("unchecked")
    public static synchronized String run(Class<? extends Supplier<String>> job) throws Exception {
        started();
        Supplier<String> inside = (Supplier<String>) loader.loadClass(job.getName()).getConstructor().newInstance();
        return inLoader(inside);
    }

    private static String inLoader(Supplier<String> job) {
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        thread.setContextClassLoader(loader);
        try {
            return job.get() + "\n" + seen.toString(StandardCharsets.UTF_8);
        } finally {
            thread.setContextClassLoader(context);
            System.setOut(out);
        }
    }
}
