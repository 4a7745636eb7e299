package com.syrobex.murimcraft.living;

import java.util.Locale;

/**
 * The kinds of job a player can take up.
 */
public enum JobKind {
    GUARD,
    COOK,
    TEA,
    PORTER,
    /** Escort contracts (see {@link Escort}). */
    ESCORT;

    /**
     * Lower-case enum name, e.g. ESCORT → "escort".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
