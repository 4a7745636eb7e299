// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.types.IRecipeType;

/** The recipes screen. */
public interface IRecipesGui {
    void showTypes(List<IRecipeType<?>> types);
}
