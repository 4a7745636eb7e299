package com.syrobex.murimcraft.gear;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Treasure stat keys. Each belongs to exactly one {@link SlotKind} — an item in
 * another slot contributes nothing. Per-item values are fractions; {@link #cap}
 * is the global hard ceiling, enforced at read time.
 */
public enum GearStat implements StringRepresentable {
    /**
     * The third value is the cap: per-item fractions above it are clamped when stats are resolved
     * and when the tooltip is drawn.
     */
    BLADE_GUARD("blade_guard", SlotKind.INNER_GARMENT, 0.30F),
    BARBS("barbs", SlotKind.INNER_GARMENT, 0.50F),
    QI_GAIN("qi_gain", SlotKind.PENDANT, 0.10F),
    HEART_DEMON("heart_demon", SlotKind.PENDANT, 0.30F),
    QINGGONG_COST("qinggong_cost", SlotKind.RING, 0.15F),
    QI_REGEN("qi_regen", SlotKind.RING, 0.15F),
    INJURY_RESIST("injury_resist", SlotKind.RING, 0.30F);

    /**
     * Serialised by id, so renaming an id breaks stored and data-authored references.
     */
    public static final Codec<GearStat> CODEC = StringRepresentable.fromEnum(GearStat::values);

    public final String id;
    public final SlotKind kind;
    /** Global hard cap. */
    public final float cap;

    GearStat(String id, SlotKind kind, float cap) {
        this.id = id;
        this.kind = kind;
        this.cap = cap;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
