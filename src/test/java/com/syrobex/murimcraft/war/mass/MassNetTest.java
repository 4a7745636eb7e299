/*
 * Round-trips MassNet.Frame records through a Netty buffer and checks which fields survive, which
 * are truncated and which fall back to defaults. It also checks the heading and velocity
 * quantisation helpers.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class MassNetTest {

    private static MassNet.Frame roundTrip(MassNet.Frame f) {
        ByteBuf b = Unpooled.buffer();
        MassNet.Frame.write(b, f);
        MassNet.Frame back = MassNet.Frame.read(b);
        // A fully drained buffer shows that write and read agree on the frame's byte length.
        assertEquals(0, b.readableBytes());
        return back;
    }

    @Test
    void aFullFrameSurvivesTheWireWithItsShootingShapeAndLocals() {
        // Packs the low three bits of the action, the SHOOTING bit and the shape shifted by
        // SHAPE_SHIFT into one int.
        int action = SquadAction.SHOOT & 0b111 | MassNet.Frame.SHOOTING | SquadShape.WEDGE << MassNet.Frame.SHAPE_SHIFT;
        MassNet.Frame f = new MassNet.Frame(42, MassNet.Frame.CONTACT | MassNet.Frame.SIZES, 1.5f, -2.25f, 12345,
                (byte) 10, (byte) -7, 200, 33.5f, (byte) 3, 70_000, new int[]{5, 9}, new int[]{48, 12},
                action, 77, 300, new int[]{(3 << 16) | 0xBEEF});
        MassNet.Frame g = roundTrip(f);
        assertEquals(42, g.unit());
        assertEquals(f.flags(), g.flags());
        assertEquals(1.5f, g.ax());
        assertEquals(12345, g.heading());
        assertEquals(-7, g.vz());
        assertEquals(200, g.speed());
        assertEquals(33.5f, g.s());
        // Only the low 16 bits of the tick travel, so 70000 comes back as 4464.
        assertEquals(70_000 & 0xFFFF, g.tick());
        assertArrayEquals(new int[]{5, 9}, g.keys());
        assertArrayEquals(new int[]{48, 12}, g.sizes());
        assertTrue(g.shooting());
        assertEquals(SquadShape.WEDGE, g.shape());
        assertEquals(SquadAction.SHOOT & 0b111, g.unitAction());
        assertEquals(77, g.actionTick());
        // A range of 300 comes back as 255.
        assertEquals(255, g.range());
        // Each local entry holds an index above bit 16 and a value in the low 16 bits; (3 << 16) |
        // 0xBEEF reads back as local(3) = 0xBEEF, and an index not sent reads 0.
        assertEquals(0xBEEF, g.local(3));
        assertEquals(0, g.local(4));
        assertTrue(g.contact());
    }

    @Test
    void aMovingFrameCarriesNoArcPositionAndAPlainOneNoExtras() {
        // A mode 1 frame with plain flags: the arc position 99 and the keys are not carried, and
        // the action extras read back as defaults.
        MassNet.Frame f = new MassNet.Frame(7, 1, 0f, 0f, 0, (byte) 0, (byte) 0, 0, 99f, (byte) 5, 10,
                new int[]{1}, new int[]{1});
        MassNet.Frame g = roundTrip(f);
        assertEquals(1, g.mode());
        assertEquals(0f, g.s());
        assertEquals(0, g.keys().length);
        assertFalse(g.shooting());
        assertEquals(-1, g.actionTick());
        assertEquals(SquadShape.LINE, g.shape());
    }

    @Test
    void headingsAndVelocitiesQuantiseBothWays() {
        // The angle is 0 for a heading of +z and 16384 for -x, so a quarter turn is 16384 units.
        assertEquals(0, MassNet.Frame.angle(0, 1));
        assertEquals(16384, MassNet.Frame.angle(-1, 0));
        MassNet.Frame f = new MassNet.Frame(1, 0, 0f, 0f, MassNet.Frame.angle(0.6, 0.8), (byte) 0, (byte) 0, 0, 0f,
                (byte) 0, 0, new int[0], new int[0]);
        assertEquals(0.6, f.hx(), 1e-4);
        assertEquals(0.8, f.hz(), 1e-4);
        // Velocity maps 0.05 to 10 and clamps at ±127.
        assertEquals(10, MassNet.Frame.vel(0.05));
        assertEquals(127, MassNet.Frame.vel(5));
        assertEquals(-127, MassNet.Frame.vel(-5));
    }
}
