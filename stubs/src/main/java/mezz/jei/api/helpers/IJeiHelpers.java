// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.helpers;

/** The helpers JEI gives plug-ins. */
public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
