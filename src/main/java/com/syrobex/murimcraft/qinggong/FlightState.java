/*
 * Holds one entity's flight state as an immutable value that the server sends to clients over the
 * wire format in STREAM. The compact constructor forces every numeric field into a fixed range,
 * and every with-method, grounded and decayFx builds a new record through it, so no update can
 * leave those ranges. grounded clears the flight fields but keeps boss and the two effect timers,
 * and decayFx counts those timers down by one on each call.
 */
package com.syrobex.murimcraft.qinggong;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * Flight state synced from the server to clients.
 */
public record FlightState(FlightMode mode,
                          int airSteps,
                          float throttle,
                          boolean locked,
                          int burstLeft,
                          int descentLeft,
                          int wallLeft,
                          boolean boss,
                          boolean resisting,
                          int pangTicks,
                          int sonicArmed,
                          int impactTicks,
                          int climbPulse) {

    /**
     * All components are already in range, so the constructor passes them through unchanged.
     */
    public static final FlightState EMPTY = new FlightState(
            FlightMode.NONE, 0, 0F, false, 0, 0, 0, false, false, 0, 0, 0, 0);

    /**
     * The ranges match the encoding: airSteps, pangTicks, impactTicks and the two flags fit an
     * unsigned byte, and the three timers (at most 1200) fit an unsigned short. This lets decode's
     * unsigned reads return exactly what was written. A null mode becomes NONE so encode can call
     * code() on it.
     */
    public FlightState {
        mode = mode == null ? FlightMode.NONE : mode;
        // For example, airSteps 20 becomes 15 and -3 becomes 0.
        airSteps = Math.clamp(airSteps, 0, 15);
        // Quantizing makes near-equal throttles equal records: 0.333 and 0.334 both become 0.33.
        throttle = quantize(throttle);
        burstLeft = Math.clamp(burstLeft, 0, 1200);
        descentLeft = Math.clamp(descentLeft, 0, 1200);
        wallLeft = Math.clamp(wallLeft, 0, 600);
        pangTicks = Math.clamp(pangTicks, 0, 40);
        // sonicArmed and climbPulse are flags kept as ints, so 5 becomes 1 and -2 becomes 0.
        sonicArmed = Math.clamp(sonicArmed, 0, 1);
        impactTicks = Math.clamp(impactTicks, 0, 40);
        climbPulse = Math.clamp(climbPulse, 0, 1);
    }

    /** Clamps to [0, 1] and rounds to two decimals; non-finite values become 0. */
    private static float quantize(float throttle) {
        // NaN or infinity is mapped to 0 before the clamp and the rounding.
        if (!Float.isFinite(throttle)) return 0.0F;
        float clamped = Math.clamp(throttle, 0.0F, 1.0F);
        // Worked example: 0.456 gives 45.6, which rounds to 46, giving 0.46. An input of 1.7
        // clamps to 1.0 and stays 1.0.
        return Math.round(clamped * 100.0F) / 100.0F;
    }

    /**
     * decode must read fields in exactly the order encode writes them. Each decoded value passes
     * through the constructor again.
     */
    public static final StreamCodec<ByteBuf, FlightState> STREAM = new StreamCodec<>() {
        @Override
        public FlightState decode(ByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the buffer reads happen in
            // the written order.
            return new FlightState(FlightMode.by(buf.readByte()), buf.readUnsignedByte(),
                    buf.readFloat(), buf.readBoolean(), buf.readUnsignedShort(),
                    buf.readUnsignedShort(), buf.readUnsignedShort(),
                    buf.readBoolean(), buf.readBoolean(), buf.readUnsignedByte(),
                    buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte());
        }

        @Override
        public void encode(ByteBuf buf, FlightState s) {
            buf.writeByte(s.mode.code());
            buf.writeByte(s.airSteps);
            buf.writeFloat(s.throttle);
            buf.writeBoolean(s.locked);
            // writeShort keeps only the low 16 bits, but the constructor's clamp to at most 1200
            // means no bits are lost.
            buf.writeShort(s.burstLeft);
            buf.writeShort(s.descentLeft);
            buf.writeShort(s.wallLeft);
            buf.writeBoolean(s.boss);
            buf.writeBoolean(s.resisting);
            buf.writeByte(s.pangTicks);
            buf.writeByte(s.sonicArmed);
            buf.writeByte(s.impactTicks);
            buf.writeByte(s.climbPulse);
        }
    };

    /**
     * Like every with-method below, this copies all other components and re-runs the constructor,
     * so the new value is clamped too. For example, withAirSteps(99) yields 15.
     */
    public FlightState withMode(FlightMode mode) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withAirSteps(int airSteps) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withThrottle(float throttle) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withLocked(boolean locked) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withBurstLeft(int burstLeft) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withDescentLeft(int descentLeft) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withWallLeft(int wallLeft) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withBoss(boolean boss) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withResisting(boolean resisting) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withPang(int pangTicks) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withSonicArmed(int sonicArmed) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withImpact(int impactTicks) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    public FlightState withClimbPulse(int climbPulse) {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, pangTicks, sonicArmed, impactTicks, climbPulse);
    }

    /**
     * Mode, airSteps, throttle, locked, the three timers, resisting, sonicArmed and climbPulse are
     * reset. boss, pangTicks and impactTicks are kept, so those effects go on counting down under
     * decayFx after landing.
     */
    public FlightState grounded() {
        return new FlightState(FlightMode.NONE, 0, 0F, false, 0, 0, 0, boss, false,
                pangTicks, 0, impactTicks, 0);
    }

    /**
     * Each call lowers pangTicks and impactTicks by one without going below 0, for example 1
     * becomes 0 and 0 stays 0. It also clears climbPulse and leaves sonicArmed alone.
     */
    public FlightState decayFx() {
        return new FlightState(mode, airSteps, throttle, locked, burstLeft, descentLeft,
                wallLeft, boss, resisting, Math.max(0, pangTicks - 1), sonicArmed,
                Math.max(0, impactTicks - 1), 0);
    }
}
