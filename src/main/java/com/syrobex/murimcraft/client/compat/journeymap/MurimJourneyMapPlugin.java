package com.syrobex.murimcraft.client.compat.journeymap;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;

/**
 * JourneyMap client plugin; hands the API to the overlay layers once JourneyMap initialises it.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class MurimJourneyMapPlugin implements IClientPlugin {
   @Override
   public void initialize(final IClientAPI api) {
      // Layer setup is handed off as soon as JourneyMap supplies the API; this plugin keeps no
      // state of its own.
      JourneyMapOverlays.start(api);
   }

   @Override
   public String getModId() {
      return "murimcraft";
   }
}
