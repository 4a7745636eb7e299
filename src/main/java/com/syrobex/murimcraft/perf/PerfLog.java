package com.syrobex.murimcraft.perf;

import com.syrobex.murimcraft.Murimcraft;

/**
 * Hot-path log level. Lines go to debug unless the {@code murimcraft.perfLog} system property is
 * set, in which case {@link #INFO} logs them at info.
 */
public final class PerfLog {
    private PerfLog() {
    }

    /**
     * Boolean.getBoolean is true only when the property is exactly "true".
     */
    public static final boolean INFO = Boolean.getBoolean("murimcraft.perfLog");

    public static void log(String format, Object... args) {
        if (INFO) {
            Murimcraft.LOGGER.info(format, args);
        } else {
            Murimcraft.LOGGER.debug(format, args);
        }
    }

    public static boolean enabled() {
        // Lets callers skip building costly arguments when neither level would be written.
        return INFO || Murimcraft.LOGGER.isDebugEnabled();
    }
}
