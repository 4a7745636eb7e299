package com.syrobex.murimcraft.item;

import net.minecraft.world.item.Item;

/** Iron gauntlets: a fist weapon whose numbers are the sword properties it is built with. */
public class GauntletsItem extends Item {

    /**
     * Adds no behaviour of its own; every number comes from the properties passed in.
     */
    public GauntletsItem(final Properties properties) {
        super(properties);
    }
}
