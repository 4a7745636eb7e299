package com.syrobex.murimcraft.client.gui;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client-only settings: the qi meter, the input modes, the charge bar, and the look and
 * sound of the murim screens. Read through {@link #get}, so a value is usable before the file loads.
 */
public final class GuiConfig {

    private GuiConfig() {}

    public enum MeterMode { ALWAYS, AUTO, NEVER }

    /** How a heavy attack with a weapon is started and released. */
    public enum HeavyInput { HOLD, TOGGLE, OFF }

    /** How the charge of the heavy attack, the leap and the footwork is shown: in the XP bar's
     *  place, as a thin line under the crosshair, or not at all. */
    public enum ChargeBarMode { BAR, CROSSHAIR, OFF }

    /** Where the meter sits, always offset by OFFSET_X / OFFSET_Y. ABOVE_FOOD is just right of
     *  the crosshair column, over the hunger row. */
    public enum Anchor {
        ABOVE_FOOD,
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        MIDDLE_LEFT, MIDDLE_RIGHT,
        BOTTOM_LEFT, BOTTOM_RIGHT,
        /** Right under the crosshair. */
        CENTER_BELOW_CROSSHAIR
    }

    /** Health bar: one row of hearts plus a number, or the vanilla rows. */
    public enum CompactHealth { AUTO, ALWAYS, NEVER }

    /**
     * Every value below must be defined on this one builder before SPEC is built, since build()
     * fixes the set of keys the file holds.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.EnumValue<MeterMode> METER_MODE = BUILDER
        .comment("Qi meter: ALWAYS shown, AUTO (on qi change or low qi; fades after the delay) or NEVER.",
            "It stays hidden until you first gain qi either way.")
        .defineEnum("qiMeterMode", MeterMode.AUTO);

    /**
     * Whole seconds; the range 1..10 keeps AUTO from fading at once or lingering indefinitely.
     */
    public static final ModConfigSpec.IntValue FADE_SECONDS = BUILDER
        .comment("AUTO mode: seconds after the last change before the qi meter fades out.")
        .defineInRange("qiMeterFadeSeconds", 3, 1, 10);

    public static final ModConfigSpec.EnumValue<Anchor> ANCHOR = BUILDER
        .comment("Where the qi meter sits. ABOVE_FOOD is right of the crosshair column, over the hunger row.")
        .defineEnum("qiMeterAnchor", Anchor.ABOVE_FOOD);

    public static final ModConfigSpec.IntValue OFFSET_X = BUILDER
        .comment("Qi meter offset from its anchor, in GUI pixels.")
        .defineInRange("qiMeterOffsetX", 0, -400, 400);

    public static final ModConfigSpec.IntValue OFFSET_Y = BUILDER
        .comment("Qi meter offset from its anchor, in GUI pixels.")
        .defineInRange("qiMeterOffsetY", 0, -300, 300);

    /**
     * Whole steps only, so the meter's pixels stay aligned to the GUI grid.
     */
    public static final ModConfigSpec.IntValue SCALE = BUILDER
        .comment("Qi meter scale, whole steps only (1 or 2).")
        .defineInRange("qiMeterScale", 1, 1, 2);

    public static final ModConfigSpec.BooleanValue RADIAL_TOGGLE = BUILDER
        .comment("Qi skill wheel: false = hold the key and release to cast; true = tap to open, click a slot (tap again closes).")
        .define("radialToggle", false);

    public static final ModConfigSpec.BooleanValue GUARD_TOGGLE = BUILDER
        .comment("Weapon guard: false = hold use to guard; true = press use to raise it, press again (or attack) to lower it.")
        .define("guardToggle", false);

    public static final ModConfigSpec.EnumValue<HeavyInput> HEAVY_INPUT = BUILDER
        .comment("Heavy attack with a weapon: HOLD attack to charge and release to strike; TOGGLE = press attack twice quickly to",
            "start charging, click to strike; OFF = light attacks only. Tools and an empty hand always mine.")
        .defineEnum("heavyInput", HeavyInput.HOLD);

    public static final ModConfigSpec.EnumValue<ChargeBarMode> CHARGE_BAR = BUILDER
        .comment("Charge bar of the heavy attack, the qinggong leap and the footwork dash: BAR in the XP bar's place, CROSSHAIR = a thin line",
            "under the crosshair, or OFF. Charging works the same either way.")
        .defineEnum("chargeBar", ChargeBarMode.BAR);

    public static final ModConfigSpec.BooleanValue LEAP_CHARGE = BUILDER
        .comment("Qinggong leap: true = keep jump held during the rise to leap higher and farther (a tap is the vanilla jump);",
            "false = jump is always the vanilla jump.")
        .define("leapCharge", true);

    public static final ModConfigSpec.BooleanValue FOOTWORK_TAP_ONLY = BUILDER
        .comment("Footwork key: false = tap to step, hold to charge a dash and release it; true = every press is the short step only (no bar).")
        .define("footworkTapOnly", false);

    public static final ModConfigSpec.BooleanValue REDUCE_MOTION = BUILDER
        .comment("No open/close slides, pulses or flowing qi in the Murim screens.")
        .define("reduceMotion", false);

    public static final ModConfigSpec.BooleanValue COLOURBLIND = BUILDER
        .comment("Colourblind-safe GUI colours: warnings in orange/blue instead of red/green.")
        .define("colourblindSafe", false);

    public static final ModConfigSpec.BooleanValue UI_SOUNDS = BUILDER
        .comment("Soft UI sounds in the Murim screens and the qi skill wheel.")
        .define("uiSounds", true);

    public static final ModConfigSpec.BooleanValue REGION_MUSIC = BUILDER
        .comment("Kaifeng and the Divine Mountain play their own songs in place of the usual background music (Music slider).")
        .define("regionMusic", true);

    public static final ModConfigSpec.BooleanValue LOCATION_BANNER = BUILDER
        .comment("Show the street and district under the crosshair when you walk into a new one in a city.")
        .define("locationBanner", true);

    public static final ModConfigSpec.EnumValue<CompactHealth> COMPACT_HEALTH = BUILDER
        .comment("Health bar: AUTO shows one row of hearts plus a number once max health passes 40 (realm health), ALWAYS, or NEVER (vanilla rows).")
        .defineEnum("compactHealth", CompactHealth.AUTO);

    public static final ModConfigSpec.BooleanValue HUD_IN_CREATIVE = BUILDER
        .comment("Also draw the qi meter and the qinggong line in creative mode (never in spectator).")
        .define("hudInCreative", false);

    /**
     * The floor of 48 keeps even the lowest setting drawing some figures whole; the ceiling of
     * 4096 bounds the fallback's cost.
     */
    public static final ModConfigSpec.IntValue MASS_FIGURES = BUILDER
        .comment(
            "Mass battles: how many of the nearest soldier figures are drawn whole; farther squads draw their front rank only.",
            "Only used by the fallback renderer (if the instanced renderer fails to start): there each figure is a full model, so a lower number is faster in big battles."
        )
        .defineInRange("massFigures", 600, 48, 4096);

    /**
     * Built last, once every value above is on the builder; a value defined after this line would
     * not be part of the file.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /** The value, or its default while the file has not loaded. */
    public static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // Before the spec is loaded a value's get() would fail, so the default stands in;
        // defineInRange also keeps a loaded value within its bounds.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /** No HUD for a spectator, nor in creative with HUD_IN_CREATIVE off. */
    public static boolean hudHidden(Player player) {
        // A spectator never sees the HUD, whatever HUD_IN_CREATIVE says.
        return player.isSpectator() || (player.isCreative() && !get(HUD_IN_CREATIVE));
    }

    /** The warning colour: orange under COLOURBLIND, red otherwise. */
    public static int danger() {
        // Must stay in step with GuiStyle.DANGER, which is the non-colourblind form.
        return get(COLOURBLIND) ? 0xFFFF9A1F : 0xFFE0302A;
    }

}
