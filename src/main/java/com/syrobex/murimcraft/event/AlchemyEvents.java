/*
 * Registers for the brewing-recipe event but adds no recipes.
 */
package com.syrobex.murimcraft.event;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

@EventBusSubscriber(modid = "murimcraft")
public class AlchemyEvents {

    @SubscribeEvent
    public static void onRegisterBrewingRecipes(RegisterBrewingRecipesEvent event) {
        // No brewing recipes are registered.
    }
}
