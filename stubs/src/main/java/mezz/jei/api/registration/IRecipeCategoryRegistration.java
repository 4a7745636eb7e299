// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

/** Where a plug-in registers its recipe categories. */
public interface IRecipeCategoryRegistration {
    void addRecipeCategories(IRecipeCategory<?>... categories);

    IJeiHelpers getJeiHelpers();
}
