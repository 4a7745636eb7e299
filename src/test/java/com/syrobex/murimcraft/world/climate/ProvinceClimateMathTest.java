/*
 * Checks ProvinceClimateMath, which gives the values that shape each climate channel for a
 * province. It covers parsing a channel name, which provinces are shaped, each pocket's value for
 * a channel, the eased edge weight, the blend between a province's inner and outer targets by
 * distance, the coast ramp by height, and the angle-based rim lobes.
 */
package com.syrobex.murimcraft.world.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.world.climate.ProvinceClimateMath.Channel;
import com.syrobex.murimcraft.world.geo.Province;
import com.syrobex.murimcraft.world.geo.WorldScale;

import org.junit.jupiter.api.Test;

class ProvinceClimateMathTest {
    /**
     * Tolerance for comparing doubles that are worked out from decimal constants.
     */
    private static final double EPS = 1e-9;

    @Test
    void channelsParseExactlyAndOnlyRealProvincesAreShaped() {
        assertEquals(Channel.EROSION, Channel.parse("erosion"));
        // Parsing is case-sensitive: only the lower-case name is accepted.
        assertThrows(IllegalArgumentException.class, () -> Channel.parse("Erosion"));
        assertTrue(ProvinceClimateMath.shaped(Province.HENAN));
        assertFalse(ProvinceClimateMath.shaped(Province.SEA));
        // SEA and null are both not shaped, so callers may pass a column with no province.
        assertFalse(ProvinceClimateMath.shaped(null));
        assertEquals(-0.89, ProvinceClimateMath.pocket(1, Channel.EROSION), EPS);
        assertEquals(-0.30, ProvinceClimateMath.pocket(3, Channel.TEMPERATURE), EPS);
        assertEquals(0.55, ProvinceClimateMath.pocket(4, Channel.VEGETATION), EPS);
        // Pocket 0 gives 0 for the channel checked.
        assertEquals(0.0, ProvinceClimateMath.pocket(0, Channel.RIDGES), EPS);
    }

    @Test
    void edgeWeightEasesFromTheEdgeToBlendBlocksIn() {
        assertEquals(0.0, ProvinceClimateMath.edgeWeight(-5), EPS);
        // The weight is 0 at or below the edge, 0.5 at 120 blocks in, and reaches 1 at 240.
        assertEquals(0.5, ProvinceClimateMath.edgeWeight(120), EPS);
        assertEquals(1.0, ProvinceClimateMath.edgeWeight(240), EPS);
        assertTrue(ProvinceClimateMath.edgeWeight(60) < 0.5);
    }

    @Test
    void shapedProvincesBlendTheirInnerAndOuterStates() {
        // WorldScale.of turns the raw distances 800 and 1500 into world distances, so the check
        // follows the world's scale.
        double floor = WorldScale.of(800.0), rim = WorldScale.of(1500.0);
        assertEquals(0.40, ProvinceClimateMath.target(Province.SICHUAN, Channel.TEMPERATURE, 0, floor), EPS);
        assertEquals(0.50, ProvinceClimateMath.target(Province.SICHUAN, Channel.TEMPERATURE, 0, rim), EPS);
        // Halfway between floor and rim gives 0.45, halfway between 0.40 and 0.50, so the blend
        // between the inner and outer state is linear.
        assertEquals(0.45, ProvinceClimateMath.target(Province.SICHUAN, Channel.TEMPERATURE, 0, (floor + rim) / 2), EPS);
        assertEquals(-0.72, ProvinceClimateMath.target(Province.XINJIANG, Channel.TEMPERATURE, 0, 0), EPS);
        // A distance of 1e9 is far past the rim, so the outer value 0.80 holds there.
        assertEquals(0.80, ProvinceClimateMath.target(Province.XINJIANG, Channel.TEMPERATURE, 0, 1e9), EPS);
        assertEquals(0.62, ProvinceClimateMath.target(Province.TIBET, Channel.CONTINENTS, 0, 0), EPS);
        assertEquals(-0.72, ProvinceClimateMath.target(Province.MANCHURIA, Channel.TEMPERATURE, 0, 0), EPS);
        assertEquals(0.55, ProvinceClimateMath.target(Province.HAINAN, Channel.VEGETATION, 0, 0), EPS);
        assertEquals(0.33, ProvinceClimateMath.target(Province.HENAN, Channel.RIDGES, 0, 0), EPS);
        assertEquals(-0.33, ProvinceClimateMath.target(Province.JIANGSU, Channel.RIDGES, 0, 0), EPS);
    }

    @Test
    void coastRampRunsContinuouslyFromInlandToDeepOcean() {
        // The ramp stays at 0.18 from 280 upward, falls linearly to -0.15 at 0 (140 gives 0.015,
        // the midpoint), then to -0.35 at -400, then to -0.7 at -800, where it stops.
        assertEquals(0.18, ProvinceClimateMath.coastRamp(500), EPS);
        assertEquals(0.18, ProvinceClimateMath.coastRamp(280), EPS);
        assertEquals(0.015, ProvinceClimateMath.coastRamp(140), EPS);
        assertEquals(-0.15, ProvinceClimateMath.coastRamp(0), EPS);
        assertEquals(-0.35, ProvinceClimateMath.coastRamp(-400), EPS);
        // -600 lies halfway between -400 and -800, so the value is the midpoint of -0.35 and -0.7,
        // which is -0.525.
        assertEquals(-0.525, ProvinceClimateMath.coastRamp(-600), EPS);
        assertEquals(-0.7, ProvinceClimateMath.coastRamp(-800), EPS);
        assertEquals(-0.7, ProvinceClimateMath.coastRamp(-5000), EPS);
        // Jiangsu's continents target at height -600 equals the coast ramp's -0.525.
        assertEquals(-0.525, ProvinceClimateMath.target(Province.JIANGSU, Channel.CONTINENTS, -600, 0), EPS);
    }

    @Test
    void rimLobesStayWithinOneToOneThirtyThreeAndDifferByProvince() {
        // The starting min and max lie outside any possible value, so the first sample sets both.
        double min = 9, max = -9;
        for (int i = 0; i < 720; i++) {
            // 720 steps of pi/360 sweep the angle from -pi up to just under pi.
            double b = -Math.PI + i * Math.PI / 360;
            double v = ProvinceClimateMath.rimLobes(42L, Province.SICHUAN, b);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        assertTrue(min >= 1.0 - EPS && max <= 1.33 + EPS);
        assertTrue(max - min > 0.1);
        // The angles pi and -pi are the same direction, so the lobes must match there.
        assertEquals(ProvinceClimateMath.rimLobes(42L, Province.SICHUAN, Math.PI),
                ProvinceClimateMath.rimLobes(42L, Province.SICHUAN, -Math.PI), 1e-9);
        assertTrue(ProvinceClimateMath.rimLobes(42L, Province.SICHUAN, 1.0)
                != ProvinceClimateMath.rimLobes(42L, Province.HUNAN, 1.0));
    }
}
