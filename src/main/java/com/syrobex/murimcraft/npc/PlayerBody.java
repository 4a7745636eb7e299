package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.hierarchy.DemonicSupremes;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Which player-like skin an NPC is drawn with, by rank and persona. Personas are
 * looked up in {@link DemonicSupremes}.
 */
public final class PlayerBody {
    /** The Murim Alliance leader's rank. */
    public static final String ALLIANCE_LEADER = "alliance_leader";

    /** The skin an NPC is drawn with. */
    public enum Skin { NONE, STEVE, HEROBRINE, SUPREME }

    /** The vanilla Steve skin, the fallback texture. */
    public static final Identifier STEVE =
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    /** The Herobrine eyes texture. */
    public static final Identifier HEROBRINE_EYES =
            Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/herobrine_eyes.png");

    private PlayerBody() {
    }

    /**
     * Ranks other than these two get no player skin.
     */
    public static Skin of(String rank) {
        if ("heavenly_demon".equals(rank)) return Skin.HEROBRINE;
        if (ALLIANCE_LEADER.equals(rank)) return Skin.STEVE;
        return Skin.NONE;
    }

    /** {@link #of(String)}, except that a known Supreme persona wins over the rank. */
    public static Skin of(String rank, @Nullable String persona) {
        // A known Supreme persona takes precedence; a null or unknown persona falls back to the
        // rank.
        if (DemonicSupremes.byKey(persona).isPresent()) return Skin.SUPREME;
        return of(rank);
    }

    /** Whether the persona's Supreme uses the slim model; {@code false} otherwise. */
    public static boolean slim(@Nullable String persona) {
        return DemonicSupremes.byKey(persona).map(DemonicSupremes.Supreme::slim).orElse(false);
    }

    /** The persona's Supreme skin, or {@link #STEVE}. */
    public static Identifier texture(@Nullable String persona) {
        return DemonicSupremes.byKey(persona).map(DemonicSupremes.Supreme::skin).orElse(STEVE);
    }

    /** The persona's Supreme scale, or 1. */
    public static float scale(@Nullable String persona) {
        return DemonicSupremes.byKey(persona).map(DemonicSupremes.Supreme::scale).orElse(1f);
    }
}
