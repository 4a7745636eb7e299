/*
 * Computes per-column heights, in half units, for columns core to inner. Both ends are pinned to
 * 2*floor+2 and 2*gate+2. The interior follows terrain sampled every STEP columns, smoothed and
 * interpolated, then held to ±1 between neighbours by forward and backward passes and a relaxation
 * loop. top turns a half value back into a block Y, and bank clamps terrain around a road height.
 */
package com.syrobex.murimcraft.village.city;

import java.util.function.IntUnaryOperator;

/**
 * 廓城内圈河沿的纵剖线：两端各由其模式内定，其间按原始地形采样柔化，
 * 再用相邻差不超过一半格的渐变带贴合两端。两端落差大得进不了渐变带的，
 * 退回 {@link CityOuter#avenueHalves} 逐格分阶。
 */
public final class RingGrade {

    /** 原地形采样间距（格）；亦为 {@link #bank} 中 1:1 段的坡长。 */
    public static final int STEP = 8;

    /** 采样滤波窗口（半径）。 */
    public static final int SMOOTH = 3;

    public static final int SHOULDER = 48;

    /** 松弛迭代上限；一轮无变动即提前停。 */
    private static final int RELAX = 256;

    public static final int GENTLE = 8;

    /** 把原地形高度钳进以道路高为中心、半宽 d 的带内：d 由 max(1, past) 定，
     *  STEP 格内 1:1，其外每多一格 d 加 2。 */
    public static int bank(int road, int natural, int past) {
        int p = Math.max(1, past);
        // Example: road 70, natural 90; past 3 gives d 3 and a result of 73, while past 10 gives d
        // 8+2*2=12 and a result of 82.
        int d = p <= STEP ? p : STEP + 2 * (p - STEP);
        return Math.max(road - d, Math.min(road + d, natural));
    }

    /** 半格数 halves → 顶面整格 y = floor((halves-1)/2)。 */
    public static int top(int halves) {
        // Example: halves 2*floor+2 gives floorDiv(2*floor+1, 2) = floor, so each pinned end maps
        // back to its own block Y.
        return Math.floorDiv(halves - 1, 2);
    }

    /**
     * 逐格定高，以半格为单位：两端为 {@code 2*floor+2} 与 {@code 2*gate+2}；
     * 按 STEP 间距采样原地形并滑动平均，插值为目标，前后两向限速（相邻差 ≤1）取平均，再松弛。
     * 返回值下标 i 对应 col=core+i。
     */
    public static int[] profile(int floor, int gate, int core, int inner, IntUnaryOperator natural) {
        int n = inner - core + 1;                // 内圈区段格数
        // A single column cannot hold both ends, so only the floor end is returned.
        if (n < 2) return new int[]{2 * floor + 2};
        int start = 2 * floor + 2, end = 2 * gate + 2;
        int[] out = new int[n];
        // Each column moves at most 1, so n columns bridge at most n-1; e.g. floor 60 and gate 64
        // give 122 and 130, a gap of 8 that needs n of at least 9.
        if (Math.abs(end - start) > n - 1) {
            // 两端落差超出逐格 ±1 所能连接的范围：退回分阶
            for (int i = 0; i < n; i++) {
                out[i] = CityOuter.avenueHalves(floor, gate, core, inner, core + i);
            }
            return out;
        }

        // 原地形按 STEP 间距采样，再做滑动平均
        int samples = (n - 1) / STEP + 2;
        // Example: n 20 gives 19/8+2 = 4 samples at offsets 0, 8, 16 and 19, the last clamped to
        // inner.
        double[] raw = new double[samples];
        for (int k = 0; k < samples; k++) {
            raw[k] = natural.applyAsInt(core + Math.min(n - 1, k * STEP));
        }
        double[] smooth = new double[samples];
        for (int k = 0; k < samples; k++) {
            double sum = 0;
            int count = 0;
            for (int d = -SMOOTH; d <= SMOOTH; d++) {
                int idx = k + d;
                if (idx >= 0 && idx < samples) {
                    sum += raw[idx];
                    count++;
                }
            }
            // Samples near the edges average fewer neighbours; count is at least 1 because d = 0
            // is always in range.
            smooth[k] = sum / count;
        }

        // 目标链（线性插值采样轨）→ 前向/后向限速 → 平均
        int[] want = new int[n], fwd = new int[n], back = new int[n];
        for (int i = 0; i < n; i++) {
            double pos = i / (double) STEP;
            int k = Math.min(samples - 2, (int) pos);
            double frac = pos - k;
            // Doubling and adding 2 puts terrain height on the same half scale as the pinned ends.
            want[i] = (int) Math.round(2 * (smooth[k] * (1 - frac) + smooth[k + 1] * frac) + 2);
        }
        fwd[0] = start;
        for (int i = 1; i < n; i++) fwd[i] = band(start, end, n, i, fwd[i - 1], want[i]);
        back[n - 1] = end;
        for (int i = n - 2; i >= 0; i--) back[i] = band(start, end, n, i, back[i + 1], want[i]);
        for (int i = 0; i < n; i++) out[i] = Math.floorDiv(fwd[i] + back[i], 2);

        // 松弛：内部各格钳进两端限速带与相邻 ±1 之内并趋近目标；两端不动
        for (int sweep = 0; sweep < RELAX; sweep++) {
            boolean moved = false;
            for (int i = 1; i < n - 1; i++) {
                // start±i and end±(n-1-i) bound the values still reachable from each end at ±1 per
                // column; the neighbour terms keep the column within 1 of both sides.
                int lo = Math.max(Math.max(start - i, end - (n - 1 - i)), Math.max(out[i - 1], out[i + 1]) - 1);
                int hi = Math.min(Math.min(start + i, end + (n - 1 - i)), Math.min(out[i - 1], out[i + 1]) + 1);
                int y = Math.max(lo, Math.min(hi, want[i]));
                if (y != out[i]) {
                    out[i] = y;
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        return out;
    }

    /**
     * One pass step: clamps want to within 1 of prev and to the window both ends can still reach
     * from column i.
     */
    private static int band(int start, int end, int n, int i, int prev, int want) {
        int lo = Math.max(Math.max(start - i, end - (n - 1 - i)), prev - 1);
        int hi = Math.min(Math.min(start + i, end + (n - 1 - i)), prev + 1);
        return Math.max(lo, Math.min(hi, want));
    }
}
