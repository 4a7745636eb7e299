// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.util;

import java.awt.geom.Rectangle2D;

import journeymap.api.v2.common.Context;

/** The state of a map view. */
public class UIState {
    public final Context.UI ui;
    public final boolean active;
    public final int zoom;
    public final Rectangle2D.Double displayBounds;

    public UIState(Context.UI ui, boolean active, int zoom, Rectangle2D.Double displayBounds) {
        this.ui = ui;
        this.active = active;
        this.zoom = zoom;
        this.displayBounds = displayBounds;
    }
}
