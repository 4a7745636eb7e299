/*
 * Exposes the private exhaustionLevel of FoodData for reading and writing through the generated
 * murimcraft-prefixed getter and setter.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoodData.class)
public interface FoodDataAccessor {

    @Accessor("exhaustionLevel")
    float murimcraft$getExhaustion();

    @Accessor("exhaustionLevel")
    void murimcraft$setExhaustion(float value);
}
