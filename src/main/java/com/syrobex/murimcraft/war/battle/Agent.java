package com.syrobex.murimcraft.war.battle;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One battle agent. Plain data.
 */
public final class Agent {
    public final int id;
    public final int type;
    // Position & horizontal velocity
    public double x, y, z, vx, vz;
    public float yaw, head;
    @Nullable
    public UUID body;
    public int key;
    public int k;
    public boolean alive = true;
    @Nullable
    public Agent target;
    public int attackers;
    public int attackersNext;
    public long nextStrike;
    /**
     * MIN_VALUE marks that no strike has been scheduled.
     */
    public long strikeAt = Long.MIN_VALUE;
    public int gait;
    public int pose;        // bitmask of ENGAGED / FLEEING / STRUCK
    public static final int ENGAGED = 1, FLEEING = 2, STRUCK = 4;
    // Stuck detection: where the agent last was, and a counter.
    public double lastX, lastZ;
    public int stuck;
    public int @Nullable [] hop;   // [x, z]
    public int hopAt;
    public long hopUntil;
    public double fromX = Double.NaN; // NaN = not yet set
    public double fromZ;
    /**
     * MIN_VALUE marks that fromAt has not been set, alongside the NaN fromX.
     */
    public long fromAt = Long.MIN_VALUE;
    public double fall;

    public Agent(int id, int type, double x, double y, double z, float yaw) {
        this.id = id;
        this.type = type;
        // The stuck-detection origin starts at the spawn position, so the first check sees no
        // movement.
        this.lastX = this.x = x;
        this.y = y;
        this.lastZ = this.z = z;
        this.yaw = yaw;
    }

    public double speed() {
        return Math.hypot(vx, vz);
    }

    public double dist(Agent o) {
        return Math.hypot(o.x - x, o.z - z);
    }

    /**
     * Yaw that faces the given X/Z delta (Minecraft convention: 0 = +Z/south).
     */
    public static float yawOf(double dx, double dz) {
        // atan2(-dx, dz) gives 0 for +Z and 90 for -X; for example, dx=-1, dz=0 gives 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
