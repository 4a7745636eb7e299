package com.syrobex.murimcraft.client.fx;

import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.fx.EffectsQuality;

/**
 * The current effects quality, from config. The
 * {@code murimcraft.fx.quality} system property overrides it; before the
 * config is loaded the quality is HIGH.
 */
public final class EffectsConfig {

    private EffectsConfig() {
    }

    public static EffectsQuality get() {
        String forced = System.getProperty("murimcraft.fx.quality");
        // A blank property counts as unset.
        if (forced != null && !forced.isBlank()) {
            try {
                // The match ignores case and surrounding spaces, so " low " selects LOW.
                return EffectsQuality.valueOf(forced.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // A misspelled override falls back to the config value.
            }
        }
        // Reading the config value before the spec is loaded is avoided by returning HIGH early.
        if (!FeelConfig.SPEC.isLoaded()) {
            return EffectsQuality.HIGH;
        }
        return FeelConfig.EFFECTS_QUALITY.get();
    }

    /** Publish the config value process-wide. */
    public static void apply() {
        // This is a snapshot; later config edits take effect only when apply runs again.
        EffectsQuality.setCurrent(get());
    }
}
