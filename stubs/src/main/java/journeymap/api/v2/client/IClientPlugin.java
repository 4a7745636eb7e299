// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client;

/** A JourneyMap client plug-in. */
public interface IClientPlugin {
    void initialize(IClientAPI api);

    String getModId();
}
