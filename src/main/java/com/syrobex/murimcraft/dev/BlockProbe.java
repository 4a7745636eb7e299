package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.road.FeatureGuard;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dev write probe: logs block writes in one column, armed per run with {@code MURIM_PROBE}=
 * {@code site:dx:dz:ymin:ymax}, where dx/dz are offsets from the resolved seat's site origin.
 * Off unless the variable is set.
 */
public final class BlockProbe {

  private static final String SPEC = System.getenv("MURIM_PROBE");

  /**
   * Read once at class load; a change to the variable needs a restart.
   */
  public static final boolean ON = SPEC != null && !SPEC.isBlank();

  /**
   * Volatile so the fast path in write sees a column resolved on another thread.
   */
  private static volatile int[] column; // {x, z, ymin, ymax} once resolved

  private static final AtomicInteger LOGGED = new AtomicInteger();

  private BlockProbe() {}

  /** Logs a write inside the armed column, with a stack trace; no-op outside it. */
  public static void write(BlockPos pos, BlockState state, String via) {
    int[] c = column;
    // Resolution is retried on every write until a world seed exists, then cached.
    if (c == null) c = resolve();
    if (c == null
        || pos.getX() != c[0]
        || pos.getZ() != c[1]
        || pos.getY() < c[2]
        || pos.getY() > c[3]) return;
    // The counter keeps rising past the cap, so only the first 400 matching writes are logged.
    if (LOGGED.incrementAndGet() > 400) return; // cap the log
    var trace = new StringBuilder();
    var st = Thread.currentThread().getStackTrace();
    // Starts at frame 2 to skip getStackTrace and this method, and keeps up to twenty frames.
    for (int k = 2; k < Math.min(st.length, 22); k++) trace.append("\n    at ").append(st[k]);
    Murimcraft.LOGGER.info(
        "MURIM_PROBE {} {} {} fluid={} thread={}{}",
        via,
        pos.toShortString(),
        state,
        state.getFluidState().isEmpty()
            ? "-"
            : state.getFluidState().getType()
                + (state.getFluidState().isSource() ? " source" : ""),
        Thread.currentThread().getName(),
        trace);
  }

  private static synchronized int[] resolve() {
    // Rechecked under the lock so concurrent callers resolve only once.
    if (column != null) return column;
    Long seed = FeatureGuard.seed();
    if (seed == null) return null; // no world seed yet
    // The spec must have five parts with integers after the site name; a malformed spec throws
    // here on the first write.
    String[] p = SPEC.split(":"); // site:dx:dz:ymin:ymax
    int[] s = SectSeatSites.positions(seed)[SectSeatSites.index(p[0])];
    column =
        new int[] {
          s[0] + Integer.parseInt(p[1]),
          s[1] + Integer.parseInt(p[2]),
          Integer.parseInt(p[3]),
          Integer.parseInt(p[4])
        };
    Murimcraft.LOGGER.info("MURIM_PROBE column {} (seed {})", Arrays.toString(column), seed);
    return column;
  }
}
