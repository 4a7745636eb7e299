package com.syrobex.murimcraft.client.feel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 임팩트 프레임 한 샷의 재생 계획 — 순수값.
 */
public record ImpactPlan(long start, int flips, boolean whiteOut, boolean reduced)
{
    static final long LIGHT_MS = 60;     // flips=1
    static final long SEGMENT_MS = 50;   // flips>=2 플립 하나당
    static final long WHITE_MS = 40;
    static final long REDUCED_MS = 120;

    /** 1초 창 안에서 허용하는 플래시 수. */
    static final int FLASHES_PER_SECOND = 3;

    /** 총 길이(ms). */
    long length()
    {
        if (reduced) return REDUCED_MS;
        return (flips == 1 ? LIGHT_MS : flips * SEGMENT_MS) + (whiteOut ? WHITE_MS : 0);
    }

    boolean over(long now)
    {
        // A now earlier than start counts as over, so a clock that went backwards ends the shot.
        return now < start || now >= start + length();
    }

    /** 지금 프레임의 극성 — SEGMENT_MS마다 뒤집힌다. 줄인 모드와 1장짜리는 0. */
    int polarity(long now)
    {
        if (reduced || flips == 1) return 0;
        // Example: 120 ms into a shot gives segment 2, polarity 0.
        return (int) ((now - start) / SEGMENT_MS) & 1;
    }

    /** 백은 마지막 WHITE_MS 동안만. */
    boolean white(long now)
    {
        return whiteOut && !reduced && now - start >= length() - WHITE_MS;
    }

    /** 1초 창에서 FLASHES_PER_SECOND회까지 허용하는 비율 리미터. */
    static final class Limiter
    {
        private final Deque<Long> flashes = new java.util.ArrayDeque<>();

        /** 원하는 수 가운데 창에 남은 만큼만 허가하고 기록한다. */
        int grant(int wanted, long now)
        {
            while (!flashes.isEmpty() && flashes.peekFirst() <= now - 1000) flashes.removeFirst();
            int n = Math.max(0, Math.min(wanted, FLASHES_PER_SECOND - flashes.size()));
            for (int i = 0; i < n; i++) flashes.addLast(now);
            return n;
        }
    }

    static ImpactPlan plan(int flips, boolean heavy, boolean reducedMode, Limiter limiter, long now)
    {
        if (reducedMode) return new ImpactPlan(now, 1, false, true);
        int wanted = flips + (heavy ? 1 : 0);
        // The heavy white frame asks for one extra flash from the limiter.
        int got = limiter.grant(wanted, now);
        // 허가가 없으면 줄인 1장으로 대신한다.
        if (got == 0) return new ImpactPlan(now, 1, false, true);
        int f = Math.min(flips, got);
        // 백은 예산이 남았을 때만.
        return new ImpactPlan(now, f, heavy && got > f, false);
    }
}
