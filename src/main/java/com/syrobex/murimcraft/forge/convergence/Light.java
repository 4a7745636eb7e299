/*
 * The three states of a condition lamp: lit, paid for, or dark.
 */
package com.syrobex.murimcraft.forge.convergence;

/** 条件灯的三态。 */
public enum Light {
    LIT,
    PAID,
    DARK
}
