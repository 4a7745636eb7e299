package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The open identity of the Qi a body holds — what the player can name, read on the HUD, and add through data. It sits
 * alongside the closed {@link QiFamily} the sigil/art pipeline keys on.
 *
 * @param family the family this Qi belongs to
 * @param lean the elemental taste this Qi carries when the family itself is not an element
 *             (neutral/pure/demonic/poison). An elemental family IS its element: a lean there is a contradiction the
 *             codec refuses
 * @param signatureOf the unique technique this Qi belongs to — absent for an ordinary flavour
 * @param color the ARGB colour the HUD sigil wears
 * @param clashScale this Qi's per-type clash weight
 * @param harmonises whether this Qi harmonises instead of clashing
 * @param freshMinutes how long this Qi stays fresh, in minutes. Absent = this flavour does not rot
 */
public record QiType(
        QiFamily family,
        Optional<ElementTable.Element> lean,
        Optional<Identifier> signatureOf,
        int color,
        float clashScale,
        boolean harmonises,
        Optional<Float> freshMinutes
) {
    /**
     * fresh_minutes has no default on purpose: its absence is what marks a flavour that never
     * rots.
     */
    public static final Codec<QiType> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            QiFamily.CODEC.fieldOf("family").forGetter(QiType::family),
            ElementTable.Element.CODEC.optionalFieldOf("lean").forGetter(QiType::lean),
            Identifier.CODEC.optionalFieldOf("signature_of").forGetter(QiType::signatureOf),
            // a pale default until a flavour is given a colour
            DataCodecs.COLOR.optionalFieldOf("color", 0xFFE8E0D0).forGetter(QiType::color),
            Codec.floatRange(0, 4).optionalFieldOf("clash_scale", 1f).forGetter(QiType::clashScale),
            Codec.BOOL.optionalFieldOf("harmonises", false).forGetter(QiType::harmonises),
            // Optional presence IS the contract (a type that does not rot simply omits it — no sentinel): 0.5 min = 30 s floor
            Codec.floatRange(0.5f, 600f).optionalFieldOf("fresh_minutes").forGetter(QiType::freshMinutes)
        ).apply(i, QiType::new)),
        // An elemental family IS its element; stating a second one is refused
        t -> t.family.elemental() && t.lean.isPresent()
                ? "an elemental qi type has its family's element; lean is for pure, demonic and poison types" : null);

    /** An ordinary Qi of this family: no lean, no signature, the default colour and clash weight. */
    public static QiType base(QiFamily family) {
        // The colour must match the codec default, so a base type and a decoded type with no
        // colour look alike.
        return new QiType(family, Optional.empty(), Optional.empty(), 0xFFE8E0D0, 1f, false, Optional.empty());
    }

    /** The element its techniques are made of, family-borne or leant. */
    public Optional<ElementTable.Element> element() {
        // The family's element comes first; the codec refuses a lean on elemental families, so the
        // two never compete.
        return family.element().or(() -> lean);
    }

    public boolean signature() {
        return signatureOf.isPresent();
    }
}
