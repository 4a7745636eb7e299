// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.recipe;

/** The ingredients the user is looking up. */
public interface IFocusGroup {
    boolean isEmpty();
}
