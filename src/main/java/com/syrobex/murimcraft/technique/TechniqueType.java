/*
 * Names the categories used to classify each registered martial technique.
 */
package com.syrobex.murimcraft.technique;

public enum TechniqueType {
    MELEE_SINGLE,
    MELEE_AOE,
    RANGED_PROJECTILE,
    RANGED_AOE,
    BUFF,
    DEBUFF,
    HEAL,
    MOVEMENT,
    PRESSURE,
    DOMAIN
}
