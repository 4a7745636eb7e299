// Stand-in for the host (JourneyMap): a plain replacement written from the mod's calls, not the real code.
package journeymap.client.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.waypoint.Waypoint;

/**
 * JourneyMap's side for its client plug-ins: at client start each {@link JourneyMapPlugin} class is made and
 * initialized with this API, which keeps the overlays and waypoints they show (nothing is drawn, no map view is
 * open). The events the plug-ins subscribe to reach them on the game's event bus, where the start posts them.
 */
public final class ClientAPI implements IClientAPI {
    public static final ClientAPI INSTANCE = new ClientAPI();

    private final List<Overlay> overlays = new ArrayList<>();
    private final Map<String, List<Waypoint>> waypoints = new LinkedHashMap<>();

    private ClientAPI() {
    }

    /** Makes and initializes the plug-ins of these classes. */
    public static void start(List<String> pluginClasses) {
        for (String name : pluginClasses) {
            try {
                Class<?> cls = Class.forName(name, true, ClientAPI.class.getClassLoader());
                if (cls.isAnnotationPresent(JourneyMapPlugin.class) && IClientPlugin.class.isAssignableFrom(cls)) {
                    IClientPlugin plugin = (IClientPlugin) cls.getDeclaredConstructor().newInstance();
                    plugin.initialize(INSTANCE);
                    System.out.println("[journeymap] initialized the plug-in of " + plugin.getModId());
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                System.out.println("[journeymap] failed initializing the plug-in " + name + ": " + e);
            }
        }
    }

    /** The overlays shown now. */
    public List<Overlay> overlays() {
        return overlays;
    }

    /** The waypoints a mod has added. */
    public List<Waypoint> waypoints(String modId) {
        return waypoints.getOrDefault(modId, List.of());
    }

    @Override
    public void show(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
    }

    @Override
    public void remove(Overlay overlay) {
        overlays.remove(overlay);
    }

    @Override
    public void removeAll(String modId) {
        overlays.removeIf(o -> modId.equals(o.getModId()));
    }

    @Override
    public void addWaypoint(String modId, Waypoint waypoint) {
        waypoints.computeIfAbsent(modId, m -> new ArrayList<>()).add(waypoint);
    }

    @Override
    public void removeAllWaypoints(String modId) {
        waypoints.remove(modId);
    }

    /** No map view is open. */
    @Override
    public UIState getUIState(Context.UI ui) {
        return new UIState(ui, false, 0, null);
    }
}
