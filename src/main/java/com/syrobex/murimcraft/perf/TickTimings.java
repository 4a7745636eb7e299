package com.syrobex.murimcraft.perf;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Тайминг фаз серверного тика по секциям [Section].
///
/// Всё пишется только на главном потоке сервера: вызовы с чужих потоков
/// молча отбрасываются.
public final class TickTimings {

    /// тиков истории (10 секунд при 20 тиках в секунду)
    public static final int WINDOW = 200;

    /**
     * One slot per Section ordinal; close and stats index these arrays by ordinal, so adding a
     * Section grows them automatically.
     */
    private static final TickWindow[] WINDOWS = new TickWindow[Section.values().length];
    /**
     * Per-tick accumulators, written only on the server thread and flushed by endServerTick.
     */
    private static final long[] PENDING_NANOS = new long[Section.values().length];
    private static final int[] PENDING_CALLS = new int[Section.values().length];

    /// главный поток сервера; запоминается в начале каждого тика
    private static volatile Thread serverThread;

    static {
        for (int i = 0; i < WINDOWS.length; i++) WINDOWS[i] = new TickWindow(WINDOW);
    }

    private TickTimings() {}

    /// начало тика, конец тика и сброс истории при запуске сервера
    public static void register() {
        // HIGHEST on Pre and LOWEST on Post make the tick window enclose the other listeners' work
        // on the same tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerTickEvent.Pre tick) -> beginServerTick());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Post tick) -> endServerTick());
        // Each server start drops the previous history and any counts pending from an unfinished
        // tick.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent starting) -> reset());
    }

    /// открыть срез: отметка `nanoTime` для последующего [#close]
    public static long open() {
        return System.nanoTime();
    }

    /// закрыть срез и добавить его продолжительность к секции текущего тика.
    /// Вызов не с серверного потока ничего не пишет.
    public static void close(Section section, long opened) {
        // A section closed on another thread is dropped rather than racing the unsynchronized
        // pending arrays.
        if (Thread.currentThread() != serverThread) return;
        long dt = System.nanoTime() - opened;
        // Clamps a negative span to zero so it never subtracts from the tick total.
        if (dt < 0) dt = 0L;
        final int i = section.ordinal();
        PENDING_NANOS[i] += dt;
        PENDING_CALLS[i]++;
    }

    /// начало тика — текущий поток становится серверным
    public static void beginServerTick() { serverThread = Thread.currentThread(); }

    /// конец тика — накопленное за тик уходит в окна, счётчики обнуляются
    public static void endServerTick() {
        // Only the thread that began the tick may flush; otherwise a stray call would push a
        // partial tick.
        if (Thread.currentThread() != serverThread) return;
        for (int i = 0; i < WINDOWS.length; i++) {
            // Every section gets a sample each tick, even with zero calls, so all windows stay the
            // same length and stay aligned tick by tick.
            WINDOWS[i].push(PENDING_NANOS[i], PENDING_CALLS[i]);
            PENDING_NANOS[i] = 0L;
            PENDING_CALLS[i] = 0;
        }
    }

    /// снести историю и незакрытые счётчики
    public static void reset() {
        for (TickWindow w : WINDOWS) w.clear();
        for (int i = 0; i < PENDING_NANOS.length; i++) {
            PENDING_NANOS[i] = 0L;
            PENDING_CALLS[i] = 0;
        }
    }

    // == выборка ==

    /// сколько тиков реально поместилось в окно (<= [#WINDOW])
    public static int recordedTicks() { return WINDOWS[0].size(); }

    public static TickWindow.Stats stats(Section section) { return WINDOWS[section.ordinal()].stats(); }

    // == honesty probe ==

    /// цена записи одного среза в микросекундах, замер на текущем потоке
    /// после прогрева в 10 000 прогонов
    public static double probeOverheadMicros(int samples) {
        final long[] sink = new long[Section.values().length];
        final int[] calls = new int[sink.length];
        final int section = Section.OTHER.ordinal();

        // Warm-up runs let the JIT compile probeOne before timing, so the measurement reflects
        // steady-state cost.
        for (int i = 0; i < 10_000; i++) probeOne(sink, calls, section);

        long t0 = System.nanoTime();
        for (int i = 0; i < samples; i++) probeOne(sink, calls, section);

        // результат читается, чтобы JIT не выкинул замеряемый цикл
        if (sink[section] < 0 || calls[section] < 0) return Double.NaN;

        // Per-call microseconds, e.g. 2 000 000 ns over 1 000 samples gives 2.0. A samples value
        // of zero yields NaN or infinity.
        return ((System.nanoTime() - t0) / 1_000.0) / samples;
    }

    /// один прогон тела open/close на локальных массивах
    private static void probeOne(long[] sink, int[] calls, int section) {
        final long opened = System.nanoTime();
        // Mirrors close; without bindForProbe this returns early and only the thread check is
        // measured.
        if (Thread.currentThread() != serverThread) return;
        long dt = System.nanoTime() - opened;
        if (dt < 0) dt = 0L;
        sink[section] += dt;
        calls[section]++;
    }

    /// сделать текущий поток серверным, чтобы замер шёл по полному пути записи
    static void bindForProbe() { serverThread = Thread.currentThread(); }
}
