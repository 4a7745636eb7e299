package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/**
 * A running war's record: declarations, orders, skirmishes and other battlefield notes,
 * kept server-side.
 *
 * <p>Entries are capped at {@link #CAP}; the oldest are dropped first.
 */
public final class WarLog {

    /** Most entries kept; older ones are dropped. */
    public static final int CAP = 96;

    /** While true, SCORE entries are not recorded. */
    static boolean muted = false;

    public enum Kind {
        DECLARED, ENDED, FRONT, ORDER, SCORE, SKIRMISH, FALLEN, ENLISTED,
        GOAL, ROUTED, RALLIED, APPOINTED, SUPPLY,
        TREASURY,
        COURIER,
        COUNTERMAND,
        SPY,
        SPY_CAUGHT
    }

    /** One dated line of the record. Null texts are stored as empty strings. */
    public record Entry(long minute, int warMinute, Kind kind, String warId, String actor,
                        String enemy, String detail, long milli, int x, int z,
                        int a, int b) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("t").forGetter(Entry::minute),
                Codec.INT.optionalFieldOf("wt", -1).forGetter(Entry::warMinute),
                Codec.STRING.xmap(WarLog::kind, k -> k.name().toLowerCase(Locale.ROOT))
                        .fieldOf("kind").forGetter(Entry::kind),
                Codec.STRING.optionalFieldOf("war", "").forGetter(Entry::warId),
                Codec.STRING.optionalFieldOf("actor", "").forGetter(Entry::actor),
                Codec.STRING.optionalFieldOf("enemy", "").forGetter(Entry::enemy),
                Codec.STRING.optionalFieldOf("detail", "").forGetter(Entry::detail),
                Codec.LONG.optionalFieldOf("milli", 0L).forGetter(Entry::milli),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Entry::x),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Entry::z),
                Codec.INT.optionalFieldOf("a", 0).forGetter(Entry::a),
                Codec.INT.optionalFieldOf("b", 0).forGetter(Entry::b)
        ).apply(i, Entry::new));

        /**
         * Normalising nulls here keeps the equals checks in add and the codec's "" defaults from
         * ever meeting a null.
         */
        public Entry {
            warId = warId == null ? "" : warId;
            actor = actor == null ? "" : actor;
            enemy = enemy == null ? "" : enemy;
            detail = detail == null ? "" : detail;
        }
    }

    private final Deque<Entry> entries = new ArrayDeque<>();

    public void add(Entry entry) {
        Entry last = entries.peekLast();
        // Repeated skirmishes between the same sides at the same place in the same minute
        // fold into one entry with summed totals.
        if (last != null && entry.kind() == Kind.SKIRMISH && last.kind() == Kind.SKIRMISH
                && last.minute() == entry.minute() && last.warId().equals(entry.warId())
                && last.actor().equals(entry.actor()) && last.enemy().equals(entry.enemy())
                && last.x() == entry.x() && last.z() == entry.z()) {
            // The merged entry replaces the last one, so folding never grows the deque; it keeps
            // the newer detail and warMinute while milli, a and b are summed, e.g. a=3 then a=2
            // leaves a single entry with a=5.
            entries.pollLast();
            entry = new Entry(entry.minute(), entry.warMinute(), entry.kind(), entry.warId(),
                    entry.actor(), entry.enemy(), entry.detail(), last.milli() + entry.milli(),
                    entry.x(), entry.z(), last.a() + entry.a(), last.b() + entry.b());
        }
        // Trimming after each add keeps at most CAP entries, dropping from the oldest end.
        entries.addLast(entry);
        while (entries.size() > CAP) entries.pollFirst();
    }

    public List<Entry> entries() {
        // An unmodifiable copy, so callers cannot alter the log through it.
        return List.copyOf(entries);
    }

    public void clear() {
        entries.clear();
    }

    /** Replace the entries with a saved record. */
    public void load(List<Entry> saved) {
        entries.clear();
        // Loading goes through add, so a saved record longer than CAP keeps only its newest CAP
        // entries and adjacent matching skirmishes are folded again.
        for (Entry entry : saved) add(entry);
    }

    /** Oldest first. */
    public List<Entry> snapshot() {
        return new ArrayList<>(entries);
    }

    /** Record an event in the ledger, stamped with the server minute and, when the war
     *  is known, the war's own minute. */
    public static void note(MinecraftServer server, Kind kind, String warId, String actor,
                            String enemy, String detail, long milli, int x, int z, int a, int b) {
        // Muting drops only SCORE notes; every other kind is recorded even while muted.
        if (muted && kind == Kind.SCORE) return;
        WarLedger ledger = WarLedger.get(server);
        // A null or empty war id, or a war the state no longer has, stamps the entry with war
        // minute -1, the same value the codec uses when "wt" is absent.
        int warMinute = warId == null || warId.isEmpty() ? -1
                : ledger.state().war(warId).map(WarState.War::elapsedMinutes).orElse(-1);
        ledger.record(new Entry(WarTicker.minuteIndex(server), warMinute, kind, warId,
                actor, enemy, detail, milli, x, z, a, b));
    }

    /**
     * Unknown or misspelt kind names decode as SCORE instead of failing, so a saved record never
     * loses an entry over its kind. Matching ignores case, so "skirmish" and "SKIRMISH" both read
     * back.
     */
    static Kind kind(String name) {
        for (Kind kind : Kind.values()) if (kind.name().equalsIgnoreCase(name)) return kind;
        return Kind.SCORE;
    }
}
