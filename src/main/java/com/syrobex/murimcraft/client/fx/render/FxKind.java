/*
 * Fourteen named constants with no fields or methods of their own.
 */
package com.syrobex.murimcraft.client.fx.render;

enum FxKind {
    RIBBON, WIND, STREAK, PETAL, LIGHTNING, HAZE, GROUND, DECAL, SHELL, SHADE,
    ORB,
    SIGIL,
    BLADE,
    VOLUME
}
