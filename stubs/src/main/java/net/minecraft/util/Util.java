// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    /**
     * Background, IO and non-critical IO work all share this one unbounded cached daemon pool,
     * whereas the game keeps separate worker and IO pools.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService ioPool() {
        return BACKGROUND;
    }

    public static Executor nonCriticalIoPool() {
        return BACKGROUND;
    }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }

    public static <T> T getRandom(List<T> list, RandomSource random) {
        return list.get(random.nextInt(list.size()));
    }

    public static <T> T make(T object, java.util.function.Consumer<? super T> init) {
        init.accept(object);
        return object;
    }

    public static String makeDescriptionId(String type, net.minecraft.resources.Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
