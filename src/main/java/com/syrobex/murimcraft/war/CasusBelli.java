package com.syrobex.murimcraft.war;

/**
 * Why a faction went to war.
 */
public enum CasusBelli {
    /**
     * Ordinal order may be relied on elsewhere; append new causes rather than reorder.
     */
    CLAIM_SITE,
    MISSION,
    SUPREMACY,
    EXTERMINATION
}
