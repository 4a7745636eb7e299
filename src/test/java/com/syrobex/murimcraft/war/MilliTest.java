/*
 * Checks Milli, fixed-point values in thousandths: conversion from double, printing with one
 * decimal, signed printing and clamping.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MilliTest {

    @Test
    void pointsRoundToThousandthsAndPrintWithOneDecimalAndASign() {
        // 1.2345 is 1234.5 thousandths, which rounds up to 1235.
        assertEquals(1235, Milli.of(1.2345));
        assertEquals(-2500, Milli.of(-2.5));
        assertEquals("1.5", Milli.format(1500));
        // -40 prints as 0.0 with no minus sign, and signed adds a + only above zero.
        assertEquals("0.0", Milli.format(-40));
        assertEquals("+2.5", Milli.signed(2500));
        assertEquals("0.0", Milli.signed(0));
        assertEquals("-2.5", Milli.signed(-2500));
        assertEquals(10, Milli.clamp(99, -10, 10));
        assertEquals(-10, Milli.clamp(-99, -10, 10));
    }
}
