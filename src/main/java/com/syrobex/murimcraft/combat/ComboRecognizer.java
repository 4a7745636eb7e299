package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.data.Technique;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * 최근 N(=6)개 move history 보관 → {@link Form} 의 sequence 와 suffix 매칭.
 *
 * <p>연속 입력 간 {@link #MAX_GAP} tick (≈2s) 초과 시 history 자동 clear (이전 입력이 콤보 의도 아님).
 */
public final class ComboRecognizer {
    public static final int MAX = 6;
    public static final int MAX_GAP = 40;

    /** 폼 정의 — Technique move sequence + 매칭 윈도우 */
    public record Form(Identifier id, List<Technique.Move> sequence, int window) {}

    private record Entry(Technique.Move move, long tick) {}

    private final Deque<Entry> moves = new ArrayDeque<>();

    /**
     * move 1건 push 후 가장 긴 매칭 폼 id 반환. matched 시 history clear.
     *
     * @param move 방금 입력된 move
     * @param tick 입력 시 tick
     * @param forms 활성 폼 리스트
     * @return 매칭 폼 id (없으면 empty)
     */
    public Optional<Identifier> push(Technique.Move move, long tick, List<Form> forms) {
        // A gap of exactly MAX_GAP ticks still keeps the history.
        if (!moves.isEmpty() && tick - moves.peekLast().tick > MAX_GAP) {
            moves.clear();
        }
        moves.addLast(new Entry(move, tick));
        while (moves.size() > MAX) moves.removeFirst();

        List<Entry> recent = new ArrayList<>(moves);
        Form best = null;
        for (Form f : forms) {
            // Strictly longer wins, so among equal-length matches the earliest form in the list is
            // kept.
            if (matches(recent, f) && (best == null || f.sequence.size() > best.sequence.size())) {
                best = f;
            }
        }
        if (best == null) return Optional.empty();
        // History is emptied on a match, so the next combo needs all-new input.
        moves.clear();
        return Optional.of(best.id);
    }

    /** history clear (외부 명시 reset) */
    public void clear() {
        moves.clear();
    }

    /**
     * A form matches only as a suffix of the history, and each step gap must be at most its
     * window; the first step's gap is not checked. Example: history ticks 10, 25, 30 with window
     * 10 fails, since 25 - 10 = 15.
     */
    private static boolean matches(List<Entry> recent, Form f) {
        int n = f.sequence.size();
        int offset = recent.size() - n;
        // An empty sequence never matches; a sequence longer than the history cannot match either.
        if (n == 0 || offset < 0) return false;
        for (int i = 0; i < n; i++) {
            Entry e = recent.get(offset + i);
            if (e.move != f.sequence.get(i)) return false;
            if (i > 0 && e.tick - recent.get(offset + i - 1).tick > f.window) return false;
        }
        return true;
    }
}
