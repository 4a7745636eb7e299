package com.syrobex.murimcraft.qinggong;

/**
 * The flight modes, with their integer code.
 *
 * The codes are not plain {@code ordinal()}: code 3 was the retired WATER mode and stays
 * reserved, so every later mode is shifted up by one. Add new modes at the end, and never
 * renumber.
 */
public enum FlightMode {
  NONE,
  WALL,
  GLIDE,
  TREAD,
  HOVER,
  CRUISE,
  BURST,
  DESCENT,
  CRUSH;

  /** The code once used by the retired WATER mode. */
  private static final int RETIRED_WATER_CODE = 3;

  /** Integer code, skipping the retired one. */
  public int code() {
    int ordinal = ordinal();
    // For example, TREAD (ordinal 3) encodes as 4 and CRUSH (ordinal 8) encodes as 9.
    return ordinal >= RETIRED_WATER_CODE ? ordinal + 1 : ordinal;
  }

  /** Decode; an unknown or retired code is read as {@link #NONE} rather than throwing. */
  public static FlightMode by(int code) {
    FlightMode[] values = values();
    // The highest valid code is values.length, because codes run one past the ordinals; 9 decodes
    // to CRUSH and 10 decodes to NONE.
    if (code == RETIRED_WATER_CODE || code < 0 || code > values.length) return NONE;
    return values[code > RETIRED_WATER_CODE ? code - 1 : code];
  }

  /** A qinggong mode: anything but NONE and CRUSH. */
  public boolean qinggong() {
    return this != NONE && this != CRUSH;
  }

  /** Modes exempt from the flying kick. */
  public boolean exemptsFlyingKick() {
    return this == WALL || this == GLIDE || this == TREAD || this == HOVER || this == CRUISE || this == BURST || this == DESCENT;
  }

  /** The free flight modes. */
  public boolean freeFlight() {
    return this == HOVER || this == CRUISE || this == BURST;
  }

  /** Draws on world qi. */
  public boolean drawsWorldQi() {
    return this == TREAD || this == HOVER || this == CRUISE || this == BURST || this == DESCENT;
  }

  /** Costs qi. */
  public boolean costsQi() {
    return this == WALL || this == GLIDE || this == TREAD || this == HOVER || this == CRUISE || this == BURST;
  }
}
