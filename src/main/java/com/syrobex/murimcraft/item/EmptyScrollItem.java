package com.syrobex.murimcraft.item;

import net.minecraft.world.item.Item;

/** A blank scroll: a created art is sealed onto one, which the sealing spends. */
public class EmptyScrollItem extends Item {

    public EmptyScrollItem(Item.Properties properties) {
        super(properties);
    }
}
