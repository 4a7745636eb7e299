package com.syrobex.murimcraft.client.strategy;

/** A site matched with a place, with {@code d} as its ordering key. */
record Pair(int site, int place, long d) {}
