/*
 * A war's status: still ACTIVE, or how it ended.
 */
package com.syrobex.murimcraft.war;

public enum WarEnd {
    ACTIVE,
    WHITE_PEACE,
    ENFORCED,
    FORCED_SURRENDER,
    EXHAUSTED
}
