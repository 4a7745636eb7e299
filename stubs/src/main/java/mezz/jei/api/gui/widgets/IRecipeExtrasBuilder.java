// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.gui.widgets;

import java.util.List;

import net.minecraft.network.chat.FormattedText;

/** Adds widgets to a recipe view. */
public interface IRecipeExtrasBuilder {
    IPlaceable addRecipeArrow();

    IScrollBox addScrollBoxWidget(int width, int height, int x, int y);

    /** A widget that can be placed. */
    interface IPlaceable {
        IPlaceable setPosition(int x, int y);
    }

    /** A scrolling box of text. */
    interface IScrollBox {
        IScrollBox setContents(List<FormattedText> contents);
    }
}
