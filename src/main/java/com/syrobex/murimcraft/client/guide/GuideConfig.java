/*
 * Declares one client config flag, guideHint, defaulting to true and labelled for the config
 * screen, and builds it through a shared builder into SPEC.
 */
package com.syrobex.murimcraft.client.guide;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * User settings for the guide.
 */
public final class GuideConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue SHOW_HINT = BUILDER
        .comment("Show the \"press the Murim Guide key\" hint when joining a world. Turns itself off once the guide is opened.")
        .translation("murimcraft.configuration.guide_hint")
        .define("guideHint", true);

    /**
     * Static fields initialise in textual order, so build() includes SHOW_HINT only because that
     * field is declared above this line.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private GuideConfig() {
    }
}
