/*
 * Holy land block that carries one FengShuiElement fixed at construction and exposes it through
 * getElement; otherwise it behaves as a plain Block with the given properties.
 */
package com.syrobex.murimcraft.block;

import com.syrobex.murimcraft.fengshui.FengShuiElement;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ElementalHolyLandBlock extends Block {
    private final FengShuiElement element;

    public ElementalHolyLandBlock(BlockBehaviour.Properties properties, FengShuiElement element) {
        super(properties);
        this.element = element;
    }

    public FengShuiElement getElement() {
        return element;
    }
}
