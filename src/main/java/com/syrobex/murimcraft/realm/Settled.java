package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.strategy.StrategySites;

/**
 * A holding that stands: its point, tier and site.
 */
public record Settled(StrategySites.Point at, HoldingTier tier, String site) {
}
