/*
 * Holds speed constants (blocks per tick by their size) and helpers for gait. stride clamps a
 * stride length that grows with speed, limbPhase divides speed by it, factor scales by unit type,
 * and of maps a speed to a gait index.
 */
package com.syrobex.murimcraft.war.battle;

import com.syrobex.murimcraft.war.UnitType;

public final class Gait {
  private Gait() {}

  public static final double WALK = 0.075;
  public static final double RUN = 0.13;
  public static final double SPRINT = 0.19;

  public static final double ACCEL = 0.03;
  public static final double BRAKE = 0.05;
  public static final double STAND = 0.02;

  public static final double RUN_FROM = 0.105;
  public static final double SPRINT_FROM = 0.165;
  public static final float SWING_PER_SPEED = 5.2F;

  public static double stride(double speed) {
    // At WALK the stride is 0.75 and at RUN about 1.06, clamped into 0.6..1.5.
    return Math.max(0.6, Math.min(1.5, 0.75 + 5.7 * (speed - WALK)));
  }

  public static double limbPhase(double speed) {
    return speed * 4.715689963359041 / stride(speed);
  }

  public static double factor(int type) {
    if (type == UnitType.SIEGE.ordinal()) return 0.8;
    if (type == UnitType.CAVALRY.ordinal()) return 1.15;
    if (type == UnitType.ELITES.ordinal()) return 1.05;
    return 1.0;
  }

  public static int of(double speed) {
    // 0 standing, 1 walking, 2 running, 3 sprinting; for example 0.12 gives 2.
    return speed < STAND ? 0 : speed < RUN_FROM ? 1 : speed < SPRINT_FROM ? 2 : 3;
  }
}
