/*
 * Registers the mod's single creative tab and fills it with every registered mod item, then one
 * recipe page per recipe id, then every mod potion in four vanilla forms. The icon is built lazily
 * from the SHAOLIN_BOOK item.
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.cultivation.RecipeId;
import com.syrobex.murimcraft.item.RecipePageItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPCreativeTab {

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "murimcraft");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            CREATIVE_TABS.register("main",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.murimcraft"))
                            .icon(() -> new ItemStack(HPItems.SHAOLIN_BOOK.get()))
                            .displayItems((params, output) -> {
                                // Entries come in the item register's order, and the plain recipe
                                // page item is listed here too, ahead of the per-recipe copies.
                                for (DeferredHolder<Item, ? extends Item> entry : HPItems.ITEMS.getEntries()) {
                                    output.accept(entry.get());
                                }
                                // Each RecipeId gives one page stack built for that recipe, so
                                // adding an enum value adds a tab entry with no change here.
                                for (RecipeId recipeId : RecipeId.values()) {
                                    output.accept(RecipePageItem.createStack(HPItems.RECIPE_PAGE.get(), recipeId));
                                }
                                // Each potion yields four stacks: drinkable, splash, lingering and
                                // tipped arrow. For example, three potions give twelve entries.
                                for (DeferredHolder<Potion, ? extends Potion> potion : HPPotions.POTIONS.getEntries()) {
                                    output.accept(PotionContents.createItemStack(Items.POTION, potion));
                                    output.accept(PotionContents.createItemStack(Items.SPLASH_POTION, potion));
                                    output.accept(PotionContents.createItemStack(Items.LINGERING_POTION, potion));
                                    output.accept(PotionContents.createItemStack(Items.TIPPED_ARROW, potion));
                                }
                            })
                            .build());
}
