package com.syrobex.murimcraft.client.compat.jei;

import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;

import java.util.List;

/** Pure (Minecraft/JEI-free) visibility rule for pill formulas. */
public final class RecipeVisibility {
    private RecipeVisibility() {
    }

    /** The formulas the viewer may see. With seeAll everything; otherwise only what they know. */
    public static List<AlchemyRecipes.Known> visible(
        List<AlchemyRecipes.Known> all, AlchemistMastery mastery, boolean seeAll
    ) {
        // The full list is returned as is, not copied.
        if (seeAll) {
            return all;
        }
        // Formulas are matched by the path of their id alone; the namespace is ignored.
        return all.stream().filter(k -> mastery.knows(k.id().getPath())).toList();
    }

    /** The formulas to hide from the viewer — exactly the ones not visible. */
    public static List<AlchemyRecipes.Known> hidden(
        List<AlchemyRecipes.Known> all, AlchemistMastery mastery, boolean seeAll
    ) {
        List<AlchemyRecipes.Known> shown = visible(all, mastery, seeAll);
        // Membership uses equals on Known, so two equal entries are both kept or both dropped; the
        // result keeps the order of all.
        return all.stream().filter(k -> !shown.contains(k)).toList();
    }
}
