// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

/** A kind of recipe: its id and the class of its recipes. */
public interface IRecipeType<T> {
    Identifier getUid();

    Class<? extends T> getRecipeClass();

    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        Identifier uid = Identifier.fromNamespaceAndPath(namespace, path);
        return new IRecipeType<>() {
            @Override
            public Identifier getUid() {
                return uid;
            }

            @Override
            public Class<? extends T> getRecipeClass() {
                return recipeClass;
            }

            @Override
            public String toString() {
                return uid.toString();
            }
        };
    }
}
