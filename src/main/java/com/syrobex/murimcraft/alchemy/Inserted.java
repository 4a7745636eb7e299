package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One ingredient put into a pill furnace, as it was when it went in.
 *
 * @param item the item
 * @param bracket the herb's age bracket (a beast core's quality)
 * @param heat the furnace heat at insertion
 * @param potency the ingredient's potency
 * @param element the herb's element, if it is a herb
 * @param timed 1 in its timing window, -1 out of it, 0 untimed
 * @param prep the {@link HerbPrep} it was in
 * @param set the batch set it belongs to
 * @param adjunct 0 for a main ingredient; for an adjunct 1 when caught in its window, -1 when missed
 */
public record Inserted(Identifier item, int bracket, float heat, float potency,
                       Optional<ElementTable.Element> element, int timed, int prep, int set, int adjunct) {

    /**
     * Only item is required; data without set or adjunct reads as a main ingredient of set 0.
     */
    public static final Codec<Inserted> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(Inserted::item),
            Codec.INT.optionalFieldOf("bracket", 0).forGetter(Inserted::bracket),
            Codec.FLOAT.optionalFieldOf("heat", 0f).forGetter(Inserted::heat),
            Codec.FLOAT.optionalFieldOf("potency", 0f).forGetter(Inserted::potency),
            ElementTable.Element.CODEC.optionalFieldOf("element").forGetter(Inserted::element),
            Codec.INT.optionalFieldOf("timed", 0).forGetter(Inserted::timed),
            Codec.INT.optionalFieldOf("prep", 0).forGetter(Inserted::prep),
            Codec.INT.optionalFieldOf("set", 0).forGetter(Inserted::set),
            Codec.INT.optionalFieldOf("adjunct", 0).forGetter(Inserted::adjunct)
    ).apply(i, Inserted::new));

    /** A main ingredient of the first set. */
    public Inserted(Identifier item, int bracket, float heat, float potency,
                    Optional<ElementTable.Element> element, int timed, int prep) {
        // Set 0 and adjunct 0: a main ingredient.
        this(item, bracket, heat, potency, element, timed, prep, 0, 0);
    }

    public boolean isAdjunct() {
        // Any nonzero value counts, whether the window was caught or missed.
        return adjunct != 0;
    }

    public Inserted withSet(int s) {
        // Everything but the set is kept, adjunct state included.
        return new Inserted(item, bracket, heat, potency, element, timed, prep, s, adjunct);
    }

    /** This ingredient as an adjunct, caught in its window or missed. */
    public Inserted asAdjunct(boolean caught) {
        // Keeps the set; 1 and -1 match the adjunct values documented above.
        return new Inserted(item, bracket, heat, potency, element, timed, prep, set, caught ? 1 : -1);
    }
}
