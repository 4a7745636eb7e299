/*
 * Holds the sect and title at stake along with the foe's NPC flag, realm and earned merit. A
 * Mojang codec lets the whole record be saved and read back.
 */
package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/**
 * The title a challenger fights for, and the foe's standing, captured once and carried
 * through the fight.
 */
public record TitleStake(
        Identifier sect,
        String title, boolean npc,
        int realm,
        int earned) {

    /**
     * Sect and title must be present. If npc, realm or earned is missing, it decodes as false, 0
     * and 0.
     */
    public static final Codec<TitleStake> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("sect").forGetter(TitleStake::sect),
            Codec.STRING.fieldOf("title").forGetter(TitleStake::title),
            Codec.BOOL.optionalFieldOf("npc", false).forGetter(TitleStake::npc),
            Codec.INT.optionalFieldOf("realm", 0).forGetter(TitleStake::realm),
            Codec.INT.optionalFieldOf("earned", 0).forGetter(TitleStake::earned)
    ).apply(i, TitleStake::new));
}
