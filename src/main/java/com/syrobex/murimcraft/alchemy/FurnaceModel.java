package com.syrobex.murimcraft.alchemy;

/**
 * Heat simulation of a pill furnace, independent of the world.
 *
 * <p>Overheat climbs only above 90° and sinks below 80°.</p>
 */
public final class FurnaceModel {
    public static final float AMBIENT      = 20f;
    public static final float FUEL_BONUS   = 10f;
    public static final float BURN_HEAT    = 20f;
    public static final float BURN_CAP     = 2.5f;
    /** Per-tick multiplier on burn. */
    public static final float BURN_DECAY   = 0.985f;
    /** Heat closes 4% of the gap to equilibrium per tick. */
    public static final float RELAX        = 0.04f;
    public static final float FAN_BURN     = 0.6f;
    public static final float VENT_HEAT    = 8f;
    public static final float VENT_BURN    = 0.3f;
    public static final float OVERHEAT_ABOVE = 90f;
    public static final float OVERHEAT_BELOW = 80f;
    public static final float SCORCH_AT    = 10f;
    public static final float EXPLODE_OVERHEAT = 15f;
    public static final float EXPLODE_HEAT     = 100f;
    public static final float RATTLE_AT    = 5f;
    public static final float GROAN_AT     = 12f;
    public static final float LOAD_HOT     = 75f;

    public float heat = AMBIENT;
    public float burn;
    public float overheat;

    /** Where the heat settles if the source stays as it is. */
    public float equilibrium(float sourceHeat, boolean hasFuel) {
        // Without fuel the source heat is ignored and heat settles toward ambient plus burn. With
        // fuel, a source of 50 and a burn of 1 settle at 50 + 10 + 20 = 80.
        return (hasFuel ? sourceHeat + FUEL_BONUS : AMBIENT) + burn * BURN_HEAT;
    }

    /** Advances one tick; negative source heat counts as zero. */
    public void step(float sourceHeat, boolean hasFuel) {
        float eq = equilibrium(Math.max(sourceHeat, 0f), hasFuel);
        // Heat moves 4% of the remaining gap each tick; from 20 toward 80 the first step adds 2.4.
        heat += (eq - heat) * RELAX;
        // Burn is cleared to zero once it decays below 0.001, instead of shrinking forever.
        burn = burn * BURN_DECAY < 0.001f ? 0f : burn * BURN_DECAY;

        // Between 80 and 90 overheat holds steady. Above 90 it climbs 0.05 per tick, so scorching
        // at 10 takes 200 ticks, and it falls half as fast as it climbs.
        if (heat > OVERHEAT_ABOVE)      overheat += 0.05f;
        else if (heat < OVERHEAT_BELOW) overheat = Math.max(0f, overheat - 0.025f);
    }

    public void fan() { burn = Math.min(BURN_CAP, burn + FAN_BURN); }

    /** Drops heat and burn at once. */
    public void vent() {
        heat = Math.max(AMBIENT, heat - VENT_HEAT);
        burn = Math.max(0f, burn - VENT_BURN);
    }

    public boolean scorched()  { return overheat >= SCORCH_AT; }
    /**
     * Either enough built-up overheat or an instant heat of 100 is enough to explode.
     */
    public boolean explodes()  { return overheat >= EXPLODE_OVERHEAT || heat >= EXPLODE_HEAT; }

    /** Heat zone 0–4 for the given heat. */
    public static int band(float heat) {
        if (heat < 30f)  return 0;
        if (heat < 55f)  return 1;
        if (heat < 75f)  return 2;
        // 90 itself still counts as zone 3, which matches overheat climbing only above 90.
        if (heat <= OVERHEAT_ABOVE) return 3;
        return 4;
    }

    /** One band, one smoke color. */
    public static final int[] SMOKE = {
            0xF2F2F2, 0x6FA8FF, 0xFF9A3C, 0xE02A1E, 0x16161A,
    };
}
