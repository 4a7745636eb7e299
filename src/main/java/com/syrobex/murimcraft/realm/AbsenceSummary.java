/*
 * Turns two saved snapshots of one faction, plus the war notes, battle tally and news heard in
 * between, into a Summary of net changes and at most MAX_LINES text lines. build compares wars
 * against the earlier snapshot's war ids, and compares holdings and rebel places by key. It then
 * keeps only news newer than the earlier snapshot's seq that names the faction, and sorts each
 * item with kind. News that kind marks with the empty string is dropped, because the snapshot
 * comparison already reports it. Lines are ordered by ORDER, and any overflow folds into a
 * trailing count line.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 缺席摘要：比对两份快照，再加上这段时间听到的新闻，排成几行文字。
 *
 * 纯逻辑：不碰存档，不碰客户端。
 *
 * 数字单位：快照里的银两、粮食、贡金都是 ×1000 的整数。
 */
public final class AbsenceSummary {

    /**
     * Only static helpers and nested records live here, so the class is never instantiated.
     */
    private AbsenceSummary() {
    }

    /** 摘要最多几行；超出的并入末尾的计数行。 */
    public static final int MAX_LINES = 12;

    /** 行的类别。 */
    public static final String GAIN = "gain";
    public static final String LOSS = "loss";
    public static final String WAR = "war";
    public static final String PEACE = "peace";
    public static final String BATTLE = "battle";
    public static final String VASSAL = "vassal";
    public static final String SPY = "spy";
    public static final String EVENT = "event";
    public static final String COUNCIL = "council";
    /**
     * NOTE sorts last, so news classed as NOTE and the trailing count line both end the summary;
     * the count line is appended after sorting in any case.
     */
    public static final String NOTE = "note";

    /** 行按类别排序的先后。 */
    private static final List<String> ORDER =
            List.of(WAR, PEACE, LOSS, GAIN, BATTLE, VASSAL, SPY, EVENT,
                    COUNCIL, NOTE);

    /** 一个地点：key 是身份，另有显示名与世界坐标。 */
    public record Place(String key, String name, int x, int z) {
        /**
         * Only key is required; name and coordinates fall back to their defaults when absent from
         * the stored data.
         */
        public static final Codec<Place> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Place::key),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Place::name),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Place::x),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Place::z)
        ).apply(i, Place::new));
    }

    /**
     * 某一刻的国家轮廓。
     *
     * @param day          本快照所在的游戏日
     * @param seq          此刻已听说的最大新闻序号，用来判定哪些新闻是新的
     * @param minute       记录时刻的分钟数，缺省为 0
     * @param taelsMilli   银两 ×1000
     * @param foodMilli    粮食 ×1000
     * @param holdings     此刻的领地
     * @param wars         此刻的战争 id
     * @param rebels       此刻起义的地点
     * @param tributeMilli 贡金 ×1000
     */
    public record Snapshot(long day, long seq, long minute, String faction,
                           long taelsMilli, long foodMilli, int men, int loyalty,
                           List<Place> holdings, List<String> wars,
                           List<Place> rebels, long tributeMilli) {
        /**
         * Stored field names drop the Milli suffix (taels, food, tribute), but the stored values
         * are still ×1000 integers. Only day and faction are required. A missing seq decodes as 0,
         * so every heard item with a positive seq counts as new.
         */
        public static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("day").forGetter(Snapshot::day),
                Codec.LONG.optionalFieldOf("seq", 0L).forGetter(Snapshot::seq),
                Codec.LONG.optionalFieldOf("minute", 0L)
                        .forGetter(Snapshot::minute),
                Codec.STRING.fieldOf("faction").forGetter(Snapshot::faction),
                Codec.LONG.optionalFieldOf("taels", 0L)
                        .forGetter(Snapshot::taelsMilli),
                Codec.LONG.optionalFieldOf("food", 0L).forGetter(Snapshot::foodMilli),
                Codec.INT.optionalFieldOf("men", 0).forGetter(Snapshot::men),
                Codec.INT.optionalFieldOf("loyalty", 0).forGetter(Snapshot::loyalty),
                Place.CODEC.listOf().optionalFieldOf("holdings", List.of())
                        .forGetter(Snapshot::holdings),
                Codec.STRING.listOf().optionalFieldOf("wars", List.of())
                        .forGetter(Snapshot::wars),
                Place.CODEC.listOf().optionalFieldOf("rebels", List.of())
                        .forGetter(Snapshot::rebels),
                Codec.LONG.optionalFieldOf("tribute", 0L)
                        .forGetter(Snapshot::tributeMilli)
        ).apply(i, Snapshot::new));

        /**
         * Copies the lists so a snapshot stays unchanged if the caller later edits its own lists;
         * List.copyOf also rejects null lists and null elements.
         */
        public Snapshot {
            holdings = List.copyOf(holdings);
            wars = List.copyOf(wars);
            rebels = List.copyOf(rebels);
        }
    }

    /** 一条听到的新闻；factions 是新闻牵涉的势力 id。 */
    public record Heard(long seq, long day, List<String> factions,
                        String text, int x, int z) {
        /**
         * Only seq and text are required. A missing factions list decodes as empty, and build then
         * always skips that item because it cannot name the faction.
         */
        public static final Codec<Heard> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("seq").forGetter(Heard::seq),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(Heard::day),
                Codec.STRING.listOf().optionalFieldOf("factions", List.of())
                        .forGetter(Heard::factions),
                Codec.STRING.fieldOf("text").forGetter(Heard::text),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Heard::x),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Heard::z)
        ).apply(i, Heard::new));

        /**
         * Same defensive copy as Snapshot, so the factions list cannot change after construction.
         */
        public Heard {
            factions = List.copyOf(factions);
        }
    }

    /** 一场战争：attacker 为真表示我方出兵；end 非空表示已结束，为结局短语。 */
    public record WarNote(String id, String foe, boolean attacker, String end) {
    }

    /** 这段时间的交战次数与双方损失。 */
    public record Battles(int fights, int ourLosses, int theirLosses) {
        /**
         * Shared zero tally; build writes no battle line for it because fights is not above 0.
         */
        public static final Battles NONE = new Battles(0, 0, 0);
    }

    /**
     * x and z place the line in the world; lines that build creates without a place carry 0, 0.
     */
    public record Line(String kind, String text, int x, int z) {
    }

    /**
     * Each amount is now minus before, except tributeMilli, which build clamps at zero.
     */
    public record Summary(long fromDay, long toDay, long taelsMilli,
                          long foodMilli, int men, int loyalty,
                          long tributeMilli, List<Line> lines) {
        public Summary {
            lines = List.copyOf(lines);
        }

        /** 两份快照相隔的天数，不为负。 */
        public long days() {
            // Example: fromDay 12 and toDay 9 give 0 rather than -3.
            return Math.max(0, toDay - fromDay);
        }
    }

    /**
     * 比对两份快照，外加这段时间听到的新闻，写出摘要。
     * 行按类别排序，超出上限的并入末尾的计数行。
     */
    public static Summary build(Snapshot before, Snapshot now,
                                List<WarNote> wars, Battles battles,
                                List<Heard> heard) {
        List<Line> lines = new ArrayList<>();

        // 战争：新开的与已结束的
        Set<String> had = new HashSet<>(before.wars());
        // A war counts as new only if it is still open and its id was missing from the earlier
        // snapshot. It counts as ended only if it has an end phrase and was open earlier. A war
        // that both started and ended in the gap therefore produces no line.
        for (WarNote w : wars) {
            if (w.end().isEmpty() && !had.contains(w.id())) {
                // attacker picks whether the line reads as our declaration or theirs.
                lines.add(new Line(WAR, w.attacker()
                        ? "We marched to war on the " + w.foe() + "."
                        : "The " + w.foe() + " declared war on us.", 0, 0));
            } else if (!w.end().isEmpty() && had.contains(w.id())) {
                lines.add(new Line(PEACE, "The war with the "
                        + w.foe() + " is over: " + w.end() + ".", 0, 0));
            }
        }

        // 领地的得失（按 key 比对）
        Set<String> was = keys(before.holdings());
        // Holdings are compared by key alone, so a place whose name or coordinates changed under
        // the same key produces no line.
        Set<String> is = keys(now.holdings());
        for (Place p : before.holdings()) {
            if (!is.contains(p.key())) {
                lines.add(new Line(LOSS, p.name() + " was lost.", p.x(), p.z()));
            }
        }
        for (Place p : now.holdings()) {
            if (!was.contains(p.key())) {
                lines.add(new Line(GAIN, p.name() + " came under our banner.", p.x(), p.z()));
            }
        }
        // The wording turns plural above one fight. For example, fights 3, ourLosses 40 and
        // theirLosses 55 read "3 clashes in the field: we lost 40 men, the enemy 55."
        if (battles.fights() > 0) {
            lines.add(new Line(BATTLE, battles.fights()
                    + (battles.fights() == 1 ? " clash" : " clashes")
                    + " in the field: we lost " + battles.ourLosses()
                    + " men, the enemy " + battles.theirLosses() + ".", 0, 0));
        }

        // A rebel place that is new since the earlier snapshot is an uprising; one present before
        // but gone now is reported as regained. Both are filed under VASSAL.
        Set<String> rebelsBefore = keys(before.rebels());
        Set<String> rebelsNow = keys(now.rebels());
        for (Place p : now.rebels()) {
            if (!rebelsBefore.contains(p.key())) {
                lines.add(new Line(VASSAL, p.name() + " rose against us.", p.x(), p.z()));
            }
        }
        for (Place p : before.rebels()) {
            if (!rebelsNow.contains(p.key())) {
                lines.add(new Line(VASSAL, p.name() + " is ours again.", p.x(), p.z()));
            }
        }

        // 新闻：只取快照之后、牵连本国的；例行的只记个数。
        int routine = 0;
        // News lines are gathered separately and appended after every snapshot-derived line, so
        // within one kind the snapshot lines come first after the stable sort.
        List<Line> told = new ArrayList<>();
        for (Heard h : heard) {
            // News with seq at or below the earlier snapshot's seq was already known then. For
            // example, a before.seq of 40 keeps only items from seq 41 up, and only those naming
            // the current faction.
            if (h.seq() <= before.seq() || !h.factions().contains(now.faction())) {
                continue;
            }
            // kind has three outcomes: null counts the item as routine, the empty string drops it,
            // and any other value becomes a line of that kind.
            String kind = kind(h.text());
            if (kind == null) {
                routine++;          // 例行：只记个数
            } else if (!kind.isEmpty()) {
                told.add(new Line(kind, h.text(), h.x(), h.z()));
            }
            // kind 为空串：快照比对已写过的变故，不重复。
        }
        lines.addAll(told);

        // List.sort is stable, so lines of one kind keep their insertion order; every kind built
        // here appears in ORDER.
        lines.sort(Comparator.comparingInt(l -> ORDER.indexOf(l.kind())));
        // Example: 15 lines with 2 routine items. 15 - 11 = 4 overflow lines join routine, making
        // 6. The first 11 lines are kept, and the count line brings the total to 12.
        if (lines.size() > MAX_LINES) {
            routine += lines.size() - (MAX_LINES - 1);
            // subList is only a view, so it is copied into a new list before the count line is
            // appended.
            lines = new ArrayList<>(lines.subList(0, MAX_LINES - 1));
        }
        if (routine > 0) {
            // Counts both routine news and lines cut by the cap in one entry, singular at exactly
            // one.
            lines.add(new Line(NOTE,
                    routine + (routine == 1 ? " lesser entry" : " lesser entries")
                            + " in the books.", 0, 0));
        }

        // A fall in tribute shows as 0 because of the clamp; the other four deltas can be
        // negative.
        return new Summary(before.day(), now.day(),
                now.taelsMilli() - before.taelsMilli(),
                now.foodMilli() - before.foodMilli(),
                now.men() - before.men(),
                now.loyalty() - before.loyalty(),
                Math.max(0, now.tributeMilli() - before.tributeMilli()),
                lines);
    }

    /**
     * 新闻分类：返回行的类别。
     * 返回 "" 表示快照比对已涵盖的变故（归属、起义、宣战、和议、贡金），不再重复；
     * 返回 null 表示例行新闻。
     */
    public static String kind(String text) {
        // Matching is substring search on the Locale.ROOT lowercase text. The groups are tested
        // top to bottom and the first match wins, so text containing both "declared war on" and
        // "raided" returns the empty string.
        String t = text.toLowerCase(Locale.ROOT);
        // Because && binds tighter than ||, the last test needs both "paid the" and "tribute" in
        // the text.
        if (t.contains("now answers to") || t.contains("rose against")
                || t.contains("bent the knee") || t.contains("declared war on")
                || t.contains("accepted peace") || t.contains("in tribute")
                || t.contains("paid the") && t.contains("tribute")) {
            return "";
        } else if (t.contains("caught a spy") || t.contains("spy of the")
                || t.contains("saboteur")) {
            return SPY;
        } else if (t.contains("met army") || t.contains("melted away")
                || t.contains("wasted away") || t.contains("deserted")
                || t.contains("men to hunger")
                || t.contains("found nothing at the end")) {
            return BATTLE;
        } else if (t.contains("asks for peace") || t.contains("taels to the")) {
            return PEACE;
        } else if (t.contains("brought to heel") || t.contains("put down")
                || t.contains("swore fealty")
                || (t.contains("swore") && t.contains("fealty"))) {
            return VASSAL;
        } else if (t.contains(" ended in ")
                || t.contains("caravan") || t.contains("raided")) {
            return EVENT;
        } else if (t.contains("council") || t.contains("elders")
                || t.contains("decree")) {
            return COUNCIL;
        } else if (t.contains(" finished ") || t.contains("was never built")) {
            return NOTE;
        }
        return null;    // 例行：只记个数
    }

    /**
     * Duplicate keys collapse into one entry, so places are told apart by key alone.
     */
    private static Set<String> keys(List<Place> places) {
        Set<String> out = new HashSet<>();
        for (Place p : places) {
            out.add(p.key());
        }
        return out;
    }
}
