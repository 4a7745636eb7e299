/*
 * Enum of sword tiers, decoded from data through DataCodecs.enumCodec.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;

public enum SwordTier {
    SWORD_QI, SWORD_THREAD, SWORD_GANG, HEART_SWORD;

    public static final Codec<SwordTier> CODEC = DataCodecs.enumCodec(SwordTier.class);
}
