// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.common;

/** Where JourneyMap shows things. */
public interface Context {
    /** The map views. */
    enum UI {
        Any,
        Fullscreen,
        Minimap,
        Webmap
    }
}
