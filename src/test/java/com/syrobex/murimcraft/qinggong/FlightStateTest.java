/*
 * Tests the flight state record. The constructor clamps each field into its range, turns a null
 * mode into NONE, and rounds throttle to hundredths. The STREAM codec writes every field and reads
 * back exactly what it wrote.
 */
package com.syrobex.murimcraft.qinggong;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

class FlightStateTest {

    @Test
    void fieldsClampAndThrottleQuantisesToHundredths() {
        FlightState s = new FlightState(null, 99, 0.456f, false, 5000, -3, 9000, false, false, 99, 7, 99, 5);
        // 0.456 rounds to 0.46, 99 caps at 15, -3 rises to 0 and 5000 caps at 1200. A NaN throttle
        // becomes 0.
        assertEquals(new FlightState(FlightMode.NONE, 15, 0.46f, false, 1200, 0, 600, false, false, 40, 1, 40, 1), s);
        assertEquals(0f, new FlightState(FlightMode.HOVER, 0, Float.NaN, false, 0, 0, 0, false, false, 0, 0, 0, 0).throttle());
    }

    @Test
    void streamRoundTripsEveryField() {
        FlightState s = new FlightState(FlightMode.CRUSH, 3, 0.75f, true, 1100, 900, 500, true, true, 33, 1, 20, 1);
        ByteBuf buf = Unpooled.buffer();
        FlightState.STREAM.encode(buf, s);
        assertEquals(s, FlightState.STREAM.decode(buf));
        // No bytes are left over, so encode and decode agree on the layout.
        assertEquals(0, buf.readableBytes());
    }
}
