// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.gui.drawable;

/** Something JEI draws, of a size. */
public interface IDrawable {
    int getWidth();

    int getHeight();
}
