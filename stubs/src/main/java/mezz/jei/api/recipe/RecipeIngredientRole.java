// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    CRAFTING_STATION,
    RENDER_ONLY
}
