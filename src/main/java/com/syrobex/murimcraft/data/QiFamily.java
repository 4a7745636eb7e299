package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;

import java.util.Optional;

/**
 * The family of a Qi type — the closed set the HUD sigil and the art pipeline key on. The name and the element are
 * open data.
 *
 * <ul>
 *   <li>{@link #NEUTRAL}/{@link #PURE}/{@link #DEMONIC} — no element of their own, but a {@code lean}.</li>
 *   <li>{@link #POISON} — corrosion, also with a lean.</li>
 *   <li>the five elements — [WOOD, FIRE, EARTH, METAL, WATER].</li>
 * </ul>
 */
public enum QiFamily {
    /**
     * The order fixes the data ids read by enumCodec, and the HUD sigil and art pipeline key on
     * these constants.
     */
    NEUTRAL, PURE, DEMONIC, POISON,
    WOOD, FIRE, EARTH, METAL, WATER;

    public static final Codec<QiFamily> CODEC = DataCodecs.enumCodec(QiFamily.class);

    /** The element this family is ITS OWN, if any — the elementals are the element, not a lean it arrives with. */
    public Optional<ElementTable.Element> element() {
        // NEUTRAL, PURE, DEMONIC and POISON fall to the default and carry no element of their own.
        return switch (this) {
            case WOOD -> Optional.of(ElementTable.Element.WOOD);
            case FIRE -> Optional.of(ElementTable.Element.FIRE);
            case EARTH -> Optional.of(ElementTable.Element.EARTH);
            case METAL -> Optional.of(ElementTable.Element.METAL);
            case WATER -> Optional.of(ElementTable.Element.WATER);
            default -> Optional.empty();
        };
    }

    public boolean elemental() {
        return element().isPresent();
    }

    /**
     * The exact inverse of element() for the five elemental families; the switch has no default,
     * so a new element fails to compile until it is mapped here.
     */
    public static QiFamily of(ElementTable.Element element) {
        return switch (element) {
            case WOOD -> WOOD;
            case FIRE -> FIRE;
            case EARTH -> EARTH;
            case METAL -> METAL;
            case WATER -> WATER;
        };
    }

    /** The lowercase data id. */
    public String id() {
        return DataCodecs.name(this);
    }
}
