/*
 * Holds an immutable triple of two int values, site and place, and a long d.
 */
package com.syrobex.murimcraft.strategy;

record Pair(int site, int place, long d) {}
