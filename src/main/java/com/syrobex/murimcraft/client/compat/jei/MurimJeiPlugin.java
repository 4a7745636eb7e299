/*
 * Adds the mod's pill-refining formulas and smithing entries to JEI and, on the client, hides each
 * pill formula the player has not learned. Categories, recipes and furnace or smithy catalysts are
 * registered first, and the filtered alchemy list is kept in the static field registered. Once
 * JEI's runtime arrives, a client tick listener compares the current hide set against the last one
 * applied. If they differ, it unhides the previous set and hides the new one. The static fields
 * runtime, registered, applied and hiddenNow carry state between these callbacks.
 */
package com.syrobex.murimcraft.client.compat.jei;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.AlchemyRecipe;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.FurnaceBlocks;
import com.syrobex.murimcraft.alchemy.PillFormula;
import com.syrobex.murimcraft.forge.SmithyBlocks;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

@JeiPlugin
public final class MurimJeiPlugin implements IModPlugin {

    /**
     * Shared key for the alchemy category, its recipes and catalysts, and every hide or unhide
     * call in onTick.
     */
    public static final IRecipeType<AlchemyRecipes.Known> ALCHEMY =
        IRecipeType.create("murimcraft", "pill_refining", AlchemyRecipes.Known.class);

    /**
     * Set by onRuntimeAvailable and cleared by onRuntimeUnavailable; readers copy it to a local
     * first so a concurrent clear cannot null it mid-method.
     */
    private static @Nullable IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return Identifier.fromNamespaceAndPath("murimcraft", "jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Both categories are built from the same GUI helper.
        registration.addRecipeCategories(
            new AlchemyCategory(registration.getJeiHelpers().getGuiHelper()),
            new SmithingCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level neither category gets recipes, and registered keeps its previous
        // value.
        if (level == null) return;
        // 过滤掉产物未注册的配方。
        registered = AlchemyRecipes.all(level.registryAccess()).stream()
            .filter(k -> BuiltInRegistries.ITEM.containsKey(k.recipe().result())).toList();
        // The same list object is stored in registered so onTick hides and unhides exactly the
        // recipes JEI was given.
        registration.addRecipes(ALCHEMY, registered);
        registration.addRecipes(SmithingCategory.TYPE, SmithingCategory.entries(level.registryAccess()));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Any of the three furnaces acts as a station for every formula; the per-formula tier
        // limit is shown inside the page instead.
        registration.addCraftingStation(ALCHEMY,
            FurnaceBlocks.CLAY.get(), FurnaceBlocks.BRONZE.get(), FurnaceBlocks.PURPLE_GOLD.get());
        registration.addCraftingStation(SmithingCategory.TYPE,
            SmithyBlocks.HEARTH.get(), SmithyBlocks.ANVIL.get(), SmithyBlocks.TROUGH.get());
    }

    /**
     * Stays empty until registerRecipes runs with a level, and onTick does nothing while it is
     * empty.
     */
    private static List<AlchemyRecipes.Known> registered = List.of();
    /**
     * onRuntimeAvailable can run more than once, so this flag keeps the tick listener from being
     * added twice.
     */
    private static boolean listening;
    /**
     * Last hide set pushed to JEI; null means nothing has been applied yet, which makes onTick
     * evaluate on the very next tick instead of waiting for the 20-tick step.
     */
    private static @Nullable List<AlchemyRecipes.Known> applied;
    /**
     * What JEI currently has hidden, so it can be unhidden before a new set is applied;
     * onRuntimeAvailable does not clear it.
     */
    private static @Nullable List<AlchemyRecipes.Known> hiddenNow;

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        applied = null; // force initial hide once the recipe manager is ready
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(MurimJeiPlugin::onTick);
        }
    }

    private static void onTick(ClientTickEvent.Post event) {
        IJeiRuntime r = runtime;
        Minecraft mc = Minecraft.getInstance();
        // Needs a runtime, a player and a level, so ticks on the title screen do nothing.
        if (r == null || mc.player == null || mc.level == null) return;
        // After the first pass, re-evaluate only once every 20 ticks.
        if (applied != null && mc.player.tickCount % 20 != 0) return;
        List<AlchemyRecipes.Known> all = registered;
        if (all.isEmpty()) return;
        // 创造模式全显;未设 `murimcraft.jei.locked` 时 GAMEMASTER 权限者也全显。
        boolean seeAll = mc.player.isCreative()
            || (!Boolean.getBoolean("murimcraft.jei.locked")
                && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        // With seeAll the result is empty, because every formula is visible.
        List<AlchemyRecipes.Known> hide =
            RecipeVisibility.hidden(all, AlchemistAttachments.mastery(mc.player), seeAll);
        // Only poke JEI when the hide set actually changed.
        if (hide.equals(applied)) return;
        IRecipeManager manager = r.getRecipeManager();
        // Unhiding the old set first makes formulas learned since the last pass visible again
        // before the new set is hidden.
        if (hiddenNow != null && !hiddenNow.isEmpty()) {
            manager.unhideRecipes(ALCHEMY, hiddenNow);
        }
        if (!hide.isEmpty()) {
            manager.hideRecipes(ALCHEMY, hide);
        }
        Murimcraft.LOGGER.info("JEI: hiding {} of {} pill formulas (see all: {})",
            hide.size(), all.size(), seeAll);
        // Both fields take the same list, so the next tick compares against exactly what JEI now
        // hides.
        hiddenNow = hide;
        applied = hide;
    }

    @Override
    public void onRuntimeUnavailable() {
        // Clearing applied and hiddenNow makes the next runtime start from a fresh hide pass.
        runtime = null;
        applied = null;
        hiddenNow = null;
    }

    /** 打开丹方总览。返 {@code false} 表示未可用。 */
    public static boolean showAlchemy() {
        IJeiRuntime r = runtime;
        // False when JEI has no runtime, for example before it has loaded.
        if (r == null) return false;
        r.getRecipesGui().showTypes(List.of(ALCHEMY));
        return true;
    }

    /** 打开锻冶总览。 */
    public static boolean showSmithing() {
        IJeiRuntime r = runtime;
        if (r == null) return false;
        r.getRecipesGui().showTypes(List.of(SmithingCategory.TYPE));
        return true;
    }

    /** One JEI page per formula: ingredient slots → pill, plus the matching furnace tiers. */
    static final class AlchemyCategory extends AbstractRecipeCategory<AlchemyRecipes.Known> {
        /**
         * Layout constants in pixels; the text box fills the page below TEXT_Y.
         */
        static final int WIDTH = 176;
        static final int HEIGHT = 142;
        static final int SLOTS_Y = 5;
        static final int TEXT_Y = 38;
        static final int ARROW_X = 124;

        AlchemyCategory(IGuiHelper gui) {
            super(ALCHEMY, Component.translatable("murimcraft.jei.pill_refining"),
                  gui.createDrawableItemStack(new ItemStack(FurnaceBlocks.CLAY.get())), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, AlchemyRecipes.Known known, IFocusGroup focuses) {
            AlchemyRecipe r = known.recipe();
            int x = 1;
            // The main ingredient always goes at x 1, and auxiliaries start 22 pixels to its
            // right.
            builder.addInputSlot(x, SLOTS_Y).setStandardSlotBackground()
                   .add(stack(r.main().item(), 1));
            x += 22;
            for (AlchemyRecipe.Aux a : r.aux()) {
                // Leave room on the right for the arrow, outputs and the furnace-tier icon.
                if (x > 106) break;
                builder.addInputSlot(x, SLOTS_Y).setStandardSlotBackground()
                       .add(stack(a.item(), a.count()));
                x += 18;
            }

            // The output slot is fixed at x 155, to the right of the arrow at ARROW_X.
            builder.addOutputSlot(155, SLOTS_Y).setOutputSlotBackground()
                   .add(stack(r.result(), 1));

            // Display the furnaces that *can* host this formula: tier ≥ minFurnace.
            List<ItemStack> furnaces = new ArrayList<>();
            List<Block> tiers = List.of(FurnaceBlocks.CLAY.get(), FurnaceBlocks.BRONZE.get(), FurnaceBlocks.PURPLE_GOLD.get());
            for (int tier = 1; tier <= tiers.size(); tier++) {
                // Tiers are 1-based: minFurnace 2 lists bronze and purple gold, 1 or less lists
                // all three, and above 3 leaves the list empty.
                if (tier >= r.minFurnace()) furnaces.add(new ItemStack(tiers.get(tier - 1)));
            }
            builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 126, 19)
                   .addIngredients(VanillaTypes.ITEM_STACK, furnaces);
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder, AlchemyRecipes.Known known,
                                       IFocusGroup focuses) {
            // Progress arrow between ingredients and output.
            builder.addRecipeArrow().setPosition(ARROW_X, SLOTS_Y - 1);

            List<FormattedText> text = new ArrayList<>(PillFormula.lines(known.recipe()));
            // 辅药说明:各丹炉的辅药槽位数。
            ClientLevel level = Minecraft.getInstance().level;
            // When there is no level this passes null rather than registry access.
            AlchemyRules.Adjuncts adj = AlchemyRules.of(level == null ? null : level.registryAccess()).adjuncts();
            text.add(Component.empty());
            text.add(Component.translatable("murimcraft.jei.adjuncts.title").withStyle(ChatFormatting.DARK_GREEN));
            text.add(Component.translatable("murimcraft.jei.adjuncts.how"));
            // Reads indices 0 to 2, so furnaceSlots must hold at least three entries or List.get
            // throws.
            text.add(Component.translatable("murimcraft.jei.adjuncts.count",
                adj.furnaceSlots().get(0), adj.furnaceSlots().get(1), adj.furnaceSlots().get(2)));
            // The box spans the full width and the remaining height, 142 minus 38, which is 104
            // pixels.
            builder.addScrollBoxWidget(WIDTH, HEIGHT - TEXT_Y, 0, TEXT_Y).setContents(text);
        }

        @Override
        public @Nullable Identifier getIdentifier(AlchemyRecipes.Known known) {
            return known.id();
        }

        private static ItemStack stack(Identifier item, int count) {
            // An item id missing from the registry becomes an empty stack, so that slot shows
            // nothing.
            return BuiltInRegistries.ITEM.getOptional(item)
                .map(i -> new ItemStack(i, count)).orElse(ItemStack.EMPTY);
        }
    }

}
