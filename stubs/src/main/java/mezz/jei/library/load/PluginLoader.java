// Stand-in for the host (JEI): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.library.load;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * JEI's loading of its plug-ins: at client start each {@link JeiPlugin} class is made; when the client joins a world
 * each plug-in registers its recipe categories, then its recipes, then its catalysts, and what they register is kept
 * by category and printed. Nothing is drawn.
 */
public final class PluginLoader {
    /** A registered category with its catalysts and recipes. */
    public record Category(IRecipeCategory<?> category, List<ItemLike> catalysts, List<Object> recipes) {
    }

    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static final Map<IRecipeType<?>, Category> CATEGORIES = new LinkedHashMap<>();

    private PluginLoader() {
    }

    /** Makes the plug-ins of these classes; they register whenever the client logs in to a world. */
    public static void start(List<String> pluginClasses) {
        for (String name : pluginClasses) {
            try {
                Class<?> cls = Class.forName(name, true, PluginLoader.class.getClassLoader());
                if (cls.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(cls)) {
                    PLUGINS.add((IModPlugin) cls.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                System.out.println("[jei] failed making the plug-in " + name + ": " + e);
            }
        }
        if (!PLUGINS.isEmpty()) {
            // This stub never calls onRuntimeAvailable or onRuntimeUnavailable, unlike JEI, which
            // calls them as its runtime comes and goes.
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> load());
        }
    }

    /** What the plug-ins registered at the last log-in. */
    public static Collection<Category> categories() {
        return CATEGORIES.values();
    }

    /** Has every plug-in register anew, and prints each category with its catalysts and recipes. */
    public static void load() {
        CATEGORIES.clear();
        IJeiHelpers helpers = () -> stack -> new IDrawable() {
            @Override
            public int getWidth() {
                return 16;
            }

            @Override
            public int getHeight() {
                return 16;
            }
        };
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> c : added) {
                    CATEGORIES.put(c.getRecipeType(), new Category(c, new ArrayList<>(), new ArrayList<>()));
                }
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }
        };
        IRecipeRegistration recipes = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(IRecipeType<T> type, List<T> added) {
                category(type).recipes().addAll(added);
            }
        };
        IRecipeCatalystRegistration catalysts = (type, stations) -> category(type).catalysts().addAll(List.of(stations));
        // JEI runs each phase over all plug-ins before the next, so every category exists before
        // any recipes come. This stub runs all three phases for one plug-in before the next.
        for (IModPlugin plugin : PLUGINS) {
            try {
                plugin.registerCategories(categories);
                plugin.registerRecipes(recipes);
                plugin.registerRecipeCatalysts(catalysts);
            } catch (RuntimeException | LinkageError e) {
                System.out.println("[jei] failed registering the plug-in " + plugin.getPluginUid() + ": " + e);
            }
        }
        for (Category c : CATEGORIES.values()) {
            System.out.println("[jei] " + c.category().getRecipeType() + " (" + c.category().getTitle().getString()
                    + "): catalysts " + c.catalysts().stream().map(i -> BuiltInRegistries.ITEM.getKey(i.asItem())).toList()
                    + ", " + c.recipes().size() + " recipes " + c.recipes().stream().map(r -> id(c.category(), r)).toList());
        }
    }

    private static Category category(IRecipeType<?> type) {
        Category c = CATEGORIES.get(type);
        if (c == null) {
            throw new IllegalArgumentException("no category registered for the recipe type " + type);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private static <T> Object id(IRecipeCategory<T> category, Object recipe) {
        Object id = category.getIdentifier((T) recipe);
        return id == null ? recipe : id;
    }
}
