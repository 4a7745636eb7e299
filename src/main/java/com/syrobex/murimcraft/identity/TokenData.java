package com.syrobex.murimcraft.identity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/** What a sect token says: its sect, the rank it stands for, and whose it is. */
public record TokenData(Identifier sect, String rank, UUID owner, String ownerName) {
    /**
     * Only owner_name is optional, defaulting to "". A missing sect, rank or owner fails decoding.
     * Tokens and their network sync depend on these field names.
     */
    public static final Codec<TokenData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("sect").forGetter(TokenData::sect),
            Codec.STRING.fieldOf("rank").forGetter(TokenData::rank),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(TokenData::owner),
            Codec.STRING.optionalFieldOf("owner_name", "").forGetter(TokenData::ownerName)
    ).apply(i, TokenData::new));
}
