/*
 * Holds one smith's forging progress as an immutable record: points, three gate flags, a canon
 * bitmask, longquan progress, a hearts count and the set of read books. Each with* or plus method
 * returns a new copy with one field changed, clamped where noted, so callers pass these methods to
 * update as the change to apply. rank turns points plus the flags, and optionally a realm value,
 * into a tier between APPRENTICE and FORGE_SAINT using configured thresholds. MAP_CODEC saves it
 * with every field optional, defaulting to the values in EMPTY.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.world.entity.LivingEntity;

/**
 * 锻造修为：修为点数、宝典/鉴定/试炼标记、canon 位、龙泉进度、赠心数与已读典籍。
 */
public record SmithMastery(int points, boolean treatise, boolean appraised,
                            boolean trial, int canon, int longquan, int hearts,
                            Set<String> books) {

    /**
     * Set.copyOf gives an unmodifiable snapshot, so a HashSet passed in by withBook or withBooks
     * cannot change the record later; a null set or null element throws NullPointerException.
     */
    public SmithMastery { books = Set.copyOf(books); }

    /**
     * Shorter constructors fill the omitted trailing fields with false, 0 or an empty set.
     */
    public SmithMastery(int points, boolean treatise, boolean appraised, boolean trial, int canon, int longquan,
            int hearts) {
        this(points, treatise, appraised, trial, canon, longquan, hearts, Set.of());
    }

    public SmithMastery(int points, boolean treatise, boolean appraised) {
        this(points, treatise, appraised, false);
    }

    public SmithMastery(int points, boolean treatise, boolean appraised, boolean trial) {
        this(points, treatise, appraised, trial, 0, 0, 0);
    }

    public static final SmithMastery EMPTY =
            new SmithMastery(0, false, false, false, 0, 0, 0, Set.of());

    // ── 锻造档位 ──
    public static final int APPRENTICE = 0;
    public static final int JOURNEYMAN = 1;
    public static final int CRAFTSMAN = 2;
    public static final int MASTER_CRAFTSMAN = 3;
    public static final int GRANDMASTER = 4;
    public static final int FORGE_SAINT = 5;
    public static final int MAX_RANK = 5;

    /** 配置未给出四、五档点数时的默认门槛。 */
    static final int RANK4_POINTS = 300, RANK5_POINTS = 500;
    /** 升大宗师所需境界。 */
    public static final int GRANDMASTER_REALM = 5;

    /**
     * Missing keys decode to the defaults; points must lie in 0..1,000,000, canon in 0..255 and
     * hearts in 0..40, while longquan accepts any int.
     */
    public static final MapCodec<SmithMastery> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(0, 1000000)
                            .optionalFieldOf("points", 0).forGetter(SmithMastery::points),
                    Codec.BOOL.optionalFieldOf("treatise", false).forGetter(SmithMastery::treatise),
                    Codec.BOOL.optionalFieldOf("appraised", false).forGetter(SmithMastery::appraised),
                    Codec.BOOL.optionalFieldOf("trial", false).forGetter(SmithMastery::trial),
                    Codec.intRange(0, 255)
                            .optionalFieldOf("canon", 0).forGetter(SmithMastery::canon),
                    Codec.INT.optionalFieldOf("longquan", 0).forGetter(SmithMastery::longquan),
                    Codec.intRange(0, 40)
                            .optionalFieldOf("hearts", 0).forGetter(SmithMastery::hearts),
                    // 存盘为排序后的列表，读回为集合
                    Codec.STRING.listOf()
                            .xmap(Set::copyOf, s -> s.stream().sorted().toList())
                            .optionalFieldOf("books", Set.of())
                            .forGetter(SmithMastery::books))
            .apply(i, SmithMastery::new));
    public static final Codec<SmithMastery> CODEC = MAP_CODEC.codec();

    /**
     * 修为 → 前三档：一档只看点数，二档另需读过宝典，三档另需鉴定。
     */
    public int rank(List<Integer> rankPoints) {
        int rank = APPRENTICE;
        // Each tier needs the one below, so the list needs index 0 always, and index 1 or 2 only
        // once the earlier check passes. With thresholds [50,150,250], 200 points, treatise set
        // and appraised unset, rank stops at CRAFTSMAN.
        if (points >= rankPoints.get(0)) rank = JOURNEYMAN;
        if (rank == JOURNEYMAN && points >= rankPoints.get(1) && treatise) rank = CRAFTSMAN;
        if (rank == CRAFTSMAN && points >= rankPoints.get(2) && appraised) rank = MASTER_CRAFTSMAN;
        return rank;
    }

    /**
     * 含境界的完整档位：大宗师需点数与境界，登峰另需通过试炼（{@code trial}）。
     */
    public int rank(List<Integer> rankPoints, int realm) {
        int rank = rank(rankPoints);
        // Grandmaster needs MASTER_CRAFTSMAN, the rank-4 threshold and a realm of at least 5;
        // Forge Saint then needs the rank-5 threshold and the trial flag.
        if (rank == MASTER_CRAFTSMAN && points >= points(rankPoints, GRANDMASTER)
                && realm >= GRANDMASTER_REALM) rank = GRANDMASTER;
        if (rank == GRANDMASTER && points >= points(rankPoints, FORGE_SAINT) && trial) rank = FORGE_SAINT;
        return rank;
    }

    public static int points(List<Integer> rankPoints, int rank) {
        // Ranks are 1-based in the list. With three entries, points(list, 4) finds 3 < 3 false and
        // falls back to 300.
        if (rank - 1 < rankPoints.size()) return rankPoints.get(rank - 1);
        return rank == GRANDMASTER ? RANK4_POINTS : RANK5_POINTS;
    }

    /**
     * 一次锻造所得修为：LOW 为 0，MID 为 1，HIGH 为 2；非零时保留词条再加至多 1。
     */
    public static int pointsFor(ForgeGrade.Quality quality, int modifiersKept) {
        // MID with two kept modifiers gives 1 + 1 = 2; HIGH with none gives 2; LOW gives 0
        // whatever is kept.
        int p = quality == ForgeGrade.Quality.LOW ? 0
                : quality == ForgeGrade.Quality.MID ? 1 : 2;
        return p == 0 ? 0 : p + Math.min(1, modifiersKept);
    }

    /** 评分倍率：{@code 1 + 修为/1500}，至多 +10%。 */
    public float scoreMultiplier() {
        // At 75 points the multiplier is 1.05; from 150 points on it stays at 1.1.
        return 1f + Math.min(0.1f, points / 1500f);
    }

    /** 品质上限：学徒封 MID，一档以上可至 HIGH。 */
    public static ForgeGrade.Quality qualityCap(int rank) {
        // Any rank from JOURNEYMAN up, including GRANDMASTER and FORGE_SAINT, lifts the cap to
        // HIGH.
        return rank >= JOURNEYMAN ? ForgeGrade.Quality.HIGH : ForgeGrade.Quality.MID;
    }

    public SmithMastery plus(int added) {
        return new SmithMastery(
                (int) Math.min(1_000_000L, (long) points + Math.max(0, added)),
                treatise, appraised, trial, canon, longquan, hearts, books);
    }

    public SmithMastery withPoints(int n) {
        // Sets points outright, clamped to the range the codec accepts.
        return new SmithMastery(Math.clamp(n, 0, 1_000_000),
                treatise, appraised, trial, canon, longquan, hearts, books);
    }

    public SmithMastery withTreatise() {
        return new SmithMastery(points, true, appraised, trial, canon, longquan, hearts, books);
    }
    public SmithMastery withAppraisal() {
        return new SmithMastery(points, treatise, true, trial, canon, longquan, hearts, books);
    }
    public SmithMastery withTrial() {
        return new SmithMastery(points, treatise, appraised, true, canon, longquan, hearts, books);
    }

    /** 并入 canon 位，只留低八位。 */
    public SmithMastery withCanon(int bits) {
        // Bits are only merged in and never cleared; masking to eight bits keeps the value inside
        // the codec range, and canonComplete tests bits 0 to 4.
        return new SmithMastery(points, treatise, appraised, trial,
                (canon | bits) & 0xFF, longquan, hearts, books);
    }
    /** 低五位全部点亮即为完成。 */
    public boolean canonComplete() { return (canon & 0x1F) == 0x1F; }

    public SmithMastery withLongquan(int progress) {
        // Replaces the progress rather than adding to it, with no clamping.
        return new SmithMastery(points, treatise, appraised, trial,
                canon, progress, hearts, books);
    }

    /** 赠心数，限在 0..40。 */
    public SmithMastery withHearts(int given) {
        return new SmithMastery(points, treatise, appraised, trial,
                canon, longquan, Math.clamp(given, 0, 40), books);
    }

    /** 是否读过此典籍。 */
    public boolean read(String book) {
        return books.contains(book);
    }

    /** 记入此典籍；已读过则原样返回。 */
    public SmithMastery withBook(String book) {
        // Returning this skips building a copy when nothing changes.
        if (books.contains(book)) return this;
        // books is unmodifiable, so a mutable copy is edited; the constructor then snapshots it
        // again.
        HashSet<String> next = new HashSet<>(books);
        next.add(book);
        return new SmithMastery(points, treatise, appraised, trial,
                canon, longquan, hearts, next);
    }

    /** 移除此典籍；未读过则原样返回。 */
    public SmithMastery withoutBook(String book) {
        if (!books.contains(book)) return this;
        HashSet<String> next = new HashSet<>(books);
        next.remove(book);
        return new SmithMastery(points, treatise, appraised, trial,
                canon, longquan, hearts, next);
    }

    /** 整体替换已读典籍。 */
    public SmithMastery withBooks(Set<String> next) {
        // The constructor copies next, so later changes to the caller's set do not reach this
        // record.
        return new SmithMastery(points, treatise, appraised, trial,
                canon, longquan, hearts, next);
    }

    /** 档位名称的翻译键。 */
    public static String rankKey(int rank) {
        // Out-of-range ranks are clamped, so -1 gives the rank.0 key and 9 gives rank.5.
        return "murimcraft.smith.rank." + Math.clamp(rank, APPRENTICE, FORGE_SAINT);
    }

    /**
     * Reading and storing on the entity both go through SmithAttachments.
     */
    public static SmithMastery of(LivingEntity e) {
        return SmithAttachments.of(e);
    }

    public static SmithMastery update(LivingEntity e, UnaryOperator<SmithMastery> change) {
        return SmithAttachments.update(e, change);
    }
}
