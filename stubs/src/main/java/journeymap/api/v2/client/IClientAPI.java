// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.waypoint.Waypoint;

/** What JourneyMap offers a client plug-in: showing overlays and waypoints. */
public interface IClientAPI {
    void show(Overlay overlay);

    void remove(Overlay overlay);

    void removeAll(String modId);

    void addWaypoint(String modId, Waypoint waypoint);

    void removeAllWaypoints(String modId);

    UIState getUIState(Context.UI ui);
}
