/*
 * Lists villager professions, each with the block that serves as its workstation, and converts
 * them to and from lowercase string ids. Several professions share a block, for example BARREL for
 * tavern keeper, fisherman and porter, so a block alone does not identify a profession.
 */
package com.syrobex.murimcraft.village;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Villager professions, each tied to its workstation block.
 */
public enum VillageProfession {
    MERCHANT(Blocks.LECTERN),
    FARMER(Blocks.COMPOSTER),
    ALCHEMIST(Blocks.BREWING_STAND),
    BLACKSMITH(Blocks.SMITHING_TABLE),
    MINER(Blocks.GRINDSTONE),
    MILLER(Blocks.LOOM),
    BAKER(Blocks.SMOKER),
    BREWER(Blocks.CAULDRON),
    TAVERN_KEEPER(Blocks.BARREL),
    HERBALIST(Blocks.FLOWER_POT),
    CARPENTER(Blocks.STONECUTTER),
    FISHERMAN(Blocks.BARREL),
    COURIER(Blocks.CHEST),
    PORTER(Blocks.BARREL),
    SOLDIER(Blocks.BELL),
    MARTIAL_ARTIST(Blocks.TARGET),
    BUTCHER(Blocks.SMOKER),
    PHYSICIAN(Blocks.BREWING_STAND),
    WEAVER(Blocks.LOOM),
    BANKER(Blocks.LECTERN),
    AUCTIONEER(Blocks.CHEST),
    BEGGAR(Blocks.COMPOSTER);

    /**
     * VillageMeals checks that the station block still matches this before a meal.
     */
    public final Block workstation;

    VillageProfession(Block workstation) {
        this.workstation = workstation;
    }

    /**
     * Lowercases with Locale.ROOT, so TAVERN_KEEPER becomes "tavern_keeper" whatever the default
     * locale is.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Profession for an id, falling back to {@link #MERCHANT} for unknown ids. */
    public static VillageProfession parse(String id) {
        // Reverses id(), for example "baker" gives BAKER; an unmatched id such as "cook" gives
        // MERCHANT.
        try {
            return valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MERCHANT;
        }
    }
}
