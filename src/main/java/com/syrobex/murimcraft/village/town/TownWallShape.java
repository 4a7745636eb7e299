package com.syrobex.murimcraft.village.town;

/**
 * 성벽 모양 검사.
 *
 * <p>마을 좌표의 한 기둥이 성벽, 문 기둥, 성문길, 문 앞길 가운데 무엇인지 답한다. 성벽을 놓는
 * 조각은 이 검사 하나만 읽는다.
 */
final class TownWallShape {

    // 안쪽 구역의 중심과 반폭(마을 좌표).
    private static final double CX = 60.0;
    private static final double CZ = 67.0;
    private static final double HX = 60.5;
    private static final double HZ = 67.5;

    // 네 문의 위치(마을 좌표).
    private static final double[][] GATES = {
            {CX, -7.0}, {CX, CZ + 74.0},
            {-7.0, CZ - 8.0}, {CX + 67.0, CZ - 8.0}
    };

    private TownWallShape() {
    }

    static double bearing(double lx, double lz) {
        return Math.atan2(lz - CZ, lx - CX);
    }

    /**
     * 기둥 하나의 성벽 모양.
     *
     * @return 0 없음 · 1 성벽 · 2 문 기둥 · 3 성문길 · 4 문 앞길
     */
    static int kind(long seed, double lx, double lz, double thickness) {
        double u = lx - CX;
        double v = lz - CZ;
        double r = Math.hypot(u, v);
        // Columns within one block of the center return nothing, because the angle there is
        // meaningless.
        if (r < 1.0) {
            return 0;
        }
        // d is the signed distance from the wall's inner face. It is negative inside, and the wall
        // band is 0 <= d < thickness.
        double d = r - radius(seed, Math.atan2(v, u));
        if (d >= thickness + 1.0) {
            return 0;
        }
        for (double[] g : GATES) {
            double gu = g[0] - CX;
            double gv = g[1] - CZ;
            double gl = Math.hypot(gu, gv);
            // along is the distance along the gate's direction and side the distance across it.
            // along <= 0 means the opposite half.
            double along = (u * gu + v * gv) / gl;
            double side = Math.abs(u * gv - v * gu) / gl;
            if (along <= 0.0) {
                continue;
            }
            // The approach path is 3.2 wide and runs inside the wall, from just past the gate
            // point to the wall.
            if (side <= 1.6 && along > gl + 0.5 && d < 0.0) {
                return 4;
            }
            if (d < -1.0) {
                continue;
            }
            // The gateway is 6.4 wide and opens one block inside the wall face.
            if (side <= 3.2 && d >= -1.0) {
                return d < thickness ? 3 : 0;
            }
            // Posts fill the band 3.2 to 5.6 to each side of the gateway.
            if (side <= 5.6 && d >= 0.0 && d < thickness) {
                return 2;
            }
        }
        return d >= 0.0 && d < thickness ? 1 : 0;
    }

    /**
     * 방위 phi에서의 성벽 반지름.
     *
     * <p>지수 3.5의 초타원에 시드로 정한 물결을 얹고, 안쪽 사각형에서 여섯 칸 이상 떨어지게 한 뒤,
     * 문 방향에서는 문 자리 너머까지 밀어낸다.
     */
    static double radius(long seed, double phi) {
        double c = Math.abs(Math.cos(phi));
        double s = Math.abs(Math.sin(phi));
        final double p = 3.5;
        final double ax = 79.39;
        final double az = 87.64999999999999;
        // 1/d gives the superellipse radius. At phi = 0 it is ax = 79.39, and at phi = pi/2 it is
        // az = 87.65.
        double d = Math.pow(Math.pow(c / ax, p) + Math.pow(s / az, p), 1.0 / p);
        double r;
        // Phases lie in 0..6.27, about one full turn. The ripple can shift the radius by at most
        // 0.075 * 1.1, which is ±8.25%.
        double ph1 = Math.floorMod(seed, 628L) / 100.0;
        double ph2 = Math.floorMod(seed >>> 12, 628L) / 100.0;
        double ph3 = Math.floorMod(seed >>> 24, 628L) / 100.0;
        r = (1.0 / d) * (1.0 + 0.075 * (0.6 * Math.sin(3 * phi + ph1)
                + 0.3 * Math.sin(5 * phi + ph2)
                + 0.2 * Math.sin(8 * phi + ph3)));

        // 안쪽 사각형 바깥으로 최소 여섯 칸을 띄운다.
        double ex = c < 1e-9 ? 1e9 : HX / c;
        double ez = s < 1e-9 ? 1e9 : HZ / s;
        r = Math.max(r, Math.min(ex, ez) + 6.0);

        for (double[] g : GATES) {
            double gphi = Math.atan2(g[1] - CZ, g[0] - CX);
            double dphi = Math.atan2(Math.sin(phi - gphi), Math.cos(phi - gphi));
            double g0 = Math.hypot(g[0] - CX, g[1] - CZ) + 3.0;
            double want = Math.max(g0, (r + g0) / 2.0);
            // The pull is a Gaussian 0.10 rad wide, with weight 1 at the gate and about 0.37 at
            // 0.10 rad. At the gate, the radius becomes at least the gate distance plus 3, for
            // example 74 + 3 = 77 for the first gate.
            double w = Math.exp(-(dphi / 0.10) * (dphi / 0.10));
            r += (want - r) * w;
        }
        return r;
    }
}
