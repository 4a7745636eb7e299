package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * A lead: a template, its giver and holding, the giver's home, a line and
 * when it expires.
 */
public record Lead(Identifier template, String giver, String holding, BlockPos home,
        int line, long expires) {

    public static final Codec<Lead> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("template").forGetter(Lead::template),
            Codec.STRING.fieldOf("giver").forGetter(Lead::giver),
            Codec.STRING.optionalFieldOf("holding", "").forGetter(Lead::holding),
            BlockPos.CODEC.fieldOf("home").forGetter(Lead::home),
            Codec.INT.optionalFieldOf("line", 0).forGetter(Lead::line),
            Codec.LONG.fieldOf("expires").forGetter(Lead::expires)
    ).apply(i, Lead::new));

    public Lead {
        // Stores an immutable position so a mutable one passed in can't change the lead later.
        home = home.immutable();
    }

    /** Same template from the same giver. */
    public boolean same(Lead other) {
        // Holding, home, line and expiry are ignored, so an otherwise changed lead from the same
        // giver still matches.
        return template.equals(other.template) && giver.equals(other.giver);
    }
}
