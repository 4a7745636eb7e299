package com.syrobex.murimcraft.formation;

/**
 * The type of effect a formation produces.
 */
public enum FormationEffect {
    /**
     * Loader JSON names these constants in any case, since the value is upper-cased before
     * valueOf.
     */
    QI_GATHERING,
    PURIFICATION,
    BARRIER,
    SEVEN_STAR,
    SPIRIT_COMMUNION,
    SECT_WARD,
    VERDANT_GROWTH,
    HEAVENLY_PRESSURE,
    SLAUGHTER,
    DEMONIC_DEVOURING
}
