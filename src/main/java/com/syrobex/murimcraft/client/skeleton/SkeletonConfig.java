package com.syrobex.murimcraft.client.skeleton;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Whether the bone skeleton may show during Qi Vision, cutscenes and impact frames. */
public final class SkeletonConfig {
  private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
  public static final ModConfigSpec.BooleanValue SHOW =
      BUILDER
          .comment(
              "Allow your glowing bone-cultivation skeleton (third person) while Qi Vision is open,"
                  + " in cutscenes and after perfect hits.")
          .define("showSkeleton", true);
  public static final ModConfigSpec SPEC = BUILDER.build();

  private SkeletonConfig() {}

  public static boolean enabled() {
    // Before the config loads, reads and toggles fall back to the default instead of touching the
    // unloaded value.
    return SPEC.isLoaded() ? SHOW.get() : SHOW.getDefault();
  }

  /** Flips and persists the setting; returns the new value. */
  public static boolean toggle() {
    var next = !enabled();
    // When unloaded nothing is stored, so the returned value is not kept.
    if (SPEC.isLoaded()) {
      SHOW.set(next);
      SHOW.save();
    }
    return next;
  }
}
