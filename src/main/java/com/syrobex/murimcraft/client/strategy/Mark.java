package com.syrobex.murimcraft.client.strategy;

/** A map marker: label, tier, colour and position, flagged when selected. */
record Mark(String name, String tier, int color, int x, int y, boolean sel) {}
