// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.model;

import java.util.List;

/** An outline with holes cut from it. */
public record MapPolygonWithHoles(MapPolygon hull, List<MapPolygon> holes) {
}
