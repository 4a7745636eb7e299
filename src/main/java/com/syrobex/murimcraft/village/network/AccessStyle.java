package com.syrobex.murimcraft.village.network;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.Tags;

/**
 * The few secret paths, by style.
 */
public enum AccessStyle {
    DIRT,
    GRAVEL,
    DARK,
    ARID,
    SNOW,
    MARSH;

    /**
     * The id path is the lowercased constant name, so renaming a constant changes its resource id.
     */
    private final Identifier id = Identifier.fromNamespaceAndPath("murimcraft", "access/" + name().toLowerCase(Locale.ROOT));

    public Identifier id() {
        return id;
    }

    /// One point's style: biome overrides at the physical extremes (arid, then snow, then marsh),
    /// otherwise the faction's own material, with the Cult taking the dark path.
    public static AccessStyle choose(StructureAccess.Faction faction, Holder<Biome> biome) {
        // Biome checks run before the faction switch and in this order, so a snowy desert is arid.
        if (biome.is(BiomeTags.IS_BADLANDS) || biome.is(Tags.Biomes.IS_DESERT)) return ARID;
        if (biome.is(Tags.Biomes.IS_SNOWY)) return SNOW;
        if (biome.is(Tags.Biomes.IS_SWAMP)) return MARSH;
        return switch (faction) {
            case ALLIANCE -> GRAVEL;
            case BANDIT, NEUTRAL -> DIRT;
            case CULT -> DARK;
        };
    }
}
