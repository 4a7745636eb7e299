package com.syrobex.murimcraft.qinggong;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.MurimRegistries;

import net.minecraft.world.level.Level;

/**
 * Entry point for free flight parameters: {@link #profile} resolves the {@link QinggongProfile}
 * from the level's registries, and the server config can only tighten its values, never loosen
 * them.
 */
public final class FlightRules {
    private FlightRules() {}

    /**
     * The {@link QinggongProfile} from the level's registries; falls back to the built-in default
     * when there is no level, no entry, or the registry lookup fails.
     */
    public static QinggongProfile profile(Level level) {
        if (level == null) return QinggongProfile.DEFAULT;
        try {
            QinggongProfile profile = level.registryAccess()
                    .lookupOrThrow(MurimRegistries.QINGGONG)
                    .getValue(MurimRegistries.DEFAULT_QINGGONG);
            return profile == null ? QinggongProfile.DEFAULT : profile;
        } catch (RuntimeException noServerRegistries) {
            return QinggongProfile.DEFAULT;
        }
    }

    /** Top speed, capped by the config when it is loaded. */
    public static float topSpeed(Level level) {
        float data = profile(level).topSpeed();
        // Before the config loads the data value stands unchanged; afterwards the config can only
        // lower it.
        return !MurimServerConfig.SPEC.isLoaded() ? data
                : Math.min(data, MurimServerConfig.FLIGHT_TOP_SPEED.get().floatValue());
    }

    /** PvP switch: the config can disable what the profile allows, never enable it. */
    public static boolean pvpAllowed(Level level) {
        boolean data = profile(level).pvpAllowed();
        // Both the profile and the config must allow PvP for it to be on.
        return !MurimServerConfig.SPEC.isLoaded() ? data
                : data && MurimServerConfig.FLIGHT_PVP_ALLOWED.get();
    }
}
