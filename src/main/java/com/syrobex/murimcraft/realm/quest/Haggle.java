package com.syrobex.murimcraft.realm.quest;

// 값 흥정 — 밀어붙일수록 값이 오르지만 상대가 틀어질 확률도 오른다.
public final class Haggle {
    public static final double STEP = 0.1;
    public static final double SOURED = 0.8;
    public static final int MIN_PATIENCE = 2;
    public static final int MAX_PATIENCE = 6;

    private Haggle() {}

    // 인내심: 계급이 높을수록, 인정(최대 2)이 높을수록 더 참는다.
    public static int patience(int rank, int standing) {
        // Example: rank 3, standing 5 gives 2 + 1 + 2 = 5, inside the 2 to 6 range.
        return Math.clamp(MIN_PATIENCE + (rank / 2) + Math.clamp(standing, 0, 2),
                MIN_PATIENCE, MAX_PATIENCE);
    }

    // n번째 밀어붙임에서 틀어질 확률 — 인내 안에서는 (n/(인내+1))² 에 비례해
    // 오르고, 인내를 넘으면 반드시 틀어진다.
    public static double sourChance(int n, int patience) {
        // Before any push there is nothing to sour.
        if (n <= 0) return 0.0;
        if (n > patience) return 1.0;
        double f = n / (patience + 1.0);
        // Example: patience 4, third push gives f = 0.6, chance 0.9 × 0.36 = 0.324.
        return Math.min(1.0, 0.9 * f * f);
    }

    public static boolean sours(int n, int patience, long salt) {
        return roll(salt, n) < sourChance(n, patience);
    }

    // 통과한 값 — 밀어붙인 횟수당 STEP 만큼 올려 반올림한다.
    public static int pay(int base, int pushes) {
        // Negative pushes count as zero; example base 50 with 3 pushes pays round(65.0) = 65.
        return (int) Math.round(base * (1.0 + STEP * Math.max(0, pushes)));
    }

    // 틀어졌을 때의 값.
    public static int soured(int base) {
        // Example: base 50 sours to 40.
        return (int) Math.round(base * SOURED);
    }

    // 결정적 난수 — 같은 salt·n 이면 결과가 늘 같다. [0, 1) 범위.
    static double roll(long salt, int n) {
        long x = salt ^ ((long) n * 0x9E3779B97F4A7C15L);
        x ^= x >>> 33; x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33; x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        // Top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (x >>> 11) * 0x1.0p-53;
    }
}
