/*
 * Carries a captured holding to event listeners, with the server level and block position it was
 * taken at and two identifiers for the side that took it and the side that lost it; each value is
 * set once in the constructor and only read back.
 */
package com.syrobex.murimcraft.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/** Fired when a holding is captured. */
public final class HoldingCapturedEvent extends Event {
  private final ServerLevel level;
  private final BlockPos pos;
  private final Holding holding;
  private final Identifier taker;
  private final Identifier loser;

  /**
   * The holding is stored as the reference passed in, not a copy, so listeners that change it
   * change the same Holding object.
   */
  public HoldingCapturedEvent(final ServerLevel level, final BlockPos pos, final Holding holding, final Identifier taker, final Identifier loser) {
    this.level = level;
    this.pos = pos;
    this.holding = holding;
    this.taker = taker;
    this.loser = loser;
  }

  public ServerLevel level() {
    return level;
  }

  public BlockPos pos() {
    return pos;
  }

  public Holding holding() {
    return holding;
  }

  public Identifier taker() {
    return taker;
  }

  public Identifier loser() {
    return loser;
  }
}
