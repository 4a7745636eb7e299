/*
 * Checks FurnaceModel's heat physics: the equilibrium from source and burn, one relaxation step,
 * overheat build-up and decay, fan and vent controls, the scorch and explode limits, and the heat
 * bands. Each test sets the public heat, burn and overheat fields directly so every step starts
 * from known numbers.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FurnaceModelTest {

    @Test
    void equilibriumIgnoresSourceWithoutFuelAndAddsBurn() {
        FurnaceModel f = new FurnaceModel();
        f.burn = 1f;
        // With burn 1, equilibrium is 80 with fuel and 40 without, so the source only counts when
        // fuel is present.
        assertEquals(80f, f.equilibrium(50f, true), 1e-6);
        assertEquals(40f, f.equilibrium(50f, false), 1e-6);
    }

    @Test
    void stepRelaxesHeatDecaysBurnAndNegativeSourceCountsAsZero() {
        FurnaceModel f = new FurnaceModel();
        f.burn = 1f;
        // One step from the default heat reaches 22.4, and burn decays by the factor 0.985.
        f.step(50f, true);
        assertEquals(22.4f, f.heat, 1e-4);
        assertEquals(0.985f, f.burn, 1e-6);
        FurnaceModel g = new FurnaceModel();
        g.burn = 0.001f;
        // A negative source counts as zero, and the tiny burn drops to 0.
        g.step(-100f, true);
        assertEquals(0f, g.burn);
        assertEquals(19.6008f, g.heat, 1e-4); // equilibrium 0 + 10 + 0.02
    }

    @Test
    void overheatClimbsAboveNinetyHoldsBetweenAndSinksHalfAsFastBelowEighty() {
        FurnaceModel f = new FurnaceModel();
        // Above 90, overheat gains 0.05 per step.
        f.heat = 95f;
        f.step(85f, true);
        assertEquals(0.05f, f.overheat, 1e-6);
        // Between 80 and 90 it holds.
        f.heat = 85f;
        f.step(75f, true);
        assertEquals(0.05f, f.overheat, 1e-6);
        // Below 80 it sinks 0.025 per step, half the climb. Two more steps clear it, and it stops
        // at 0.
        f.heat = 20f;
        f.step(0f, false);
        assertEquals(0.025f, f.overheat, 1e-6);
        f.step(0f, false);
        f.step(0f, false);
        assertEquals(0f, f.overheat);
    }

    @Test
    void fanCapsBurnVentFloorsAtAmbientAndZero() {
        FurnaceModel f = new FurnaceModel();
        // Ten fans stop at BURN_CAP.
        for (int i = 0; i < 10; i++) f.fan();
        assertEquals(FurnaceModel.BURN_CAP, f.burn);
        f.heat = 24f;
        f.burn = 0.1f;
        // Venting from 24 drops heat to AMBIENT, no lower, and burn to 0.
        f.vent();
        assertEquals(FurnaceModel.AMBIENT, f.heat);
        assertEquals(0f, f.burn);
    }

    @Test
    void scorchAndExplodeThresholds() {
        FurnaceModel f = new FurnaceModel();
        // Overheat 10 scorches without exploding, and 15 explodes. Heat 100 explodes even with no
        // overheat.
        f.overheat = 10f;
        assertTrue(f.scorched());
        assertFalse(f.explodes());
        f.overheat = 15f;
        assertTrue(f.explodes());
        f.overheat = 0f;
        f.heat = 100f;
        assertTrue(f.explodes());
    }

    @Test
    void bandsSplitHeatWithNinetyStillZoneThree() {
        // Bands: below 30 is 0, 30 is 1, 55 is 2, 75 up to and including 90 is 3, and above 90 is
        // 4.
        assertEquals(0, FurnaceModel.band(29.9f));
        assertEquals(1, FurnaceModel.band(30f));
        assertEquals(2, FurnaceModel.band(55f));
        assertEquals(3, FurnaceModel.band(75f));
        assertEquals(3, FurnaceModel.band(90f));
        assertEquals(4, FurnaceModel.band(90.1f));
    }
}
