package com.syrobex.murimcraft.entity.cart;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;

/**
 * Anything the driver can pack. The menu and the load display can be written
 * against this rather than against a particular carrier.
 */
public interface CargoCarrier {
    /** The goods, as the slot handlers see them. */
    Container cargo();

    /** The entity that carries the goods. */
    Entity body();

    /** Number of cargo slots. */
    int capacity();
}
