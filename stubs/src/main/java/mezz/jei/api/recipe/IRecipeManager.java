// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.recipe;

import java.util.Collection;

import mezz.jei.api.recipe.types.IRecipeType;

/** Shows and hides recipes. */
public interface IRecipeManager {
    <T> void hideRecipes(IRecipeType<T> type, Collection<T> recipes);

    <T> void unhideRecipes(IRecipeType<T> type, Collection<T> recipes);
}
