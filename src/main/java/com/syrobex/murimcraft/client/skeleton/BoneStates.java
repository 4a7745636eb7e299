package com.syrobex.murimcraft.client.skeleton;

import java.util.Arrays;
import java.util.Locale;

/**
 * Renderer-free model of the lit skeleton: bones light as the realm rises, deviation cracks every
 * lit bone, and realm 5 reforges them.
 */
public final class BoneStates {
  public enum Bone {
    SKULL,
    JAW,
    SPINE,
    RIBS,
    PELVIS,
    UPPER_ARM,
    FOREARM,
    HAND,
    THIGH,
    SHIN,
    FOOT
  }

  public enum State {
    /** Realm not reached yet: a faint dark outline. */
    DARK,
    /** Lit by the current realm, in the given glow colour. */
    LIT,
    /** Deviating: cracked, flickering. */
    CRACKED,
    /** Realm 5 reached: gold, breathing. */
    REFORGED
  }

  /** The realm at which each bone lights, indexed by {@link Bone} ordinal. */
  private static final int[] LIGHTS_AT = {
    5, // skull
    5, // jaw
    4, // spine
    4, // ribs
    3, // pelvis
    3, // upper arm
    2, // forearm
    1, // hand
    3, // thigh
    2, // shin
    1, // foot
  };

  public static final int REFORGED_AT = 5;

  private BoneStates() {}

  /** One state per bone, indexed by ordinal; deviation cracks every lit bone. */
  public static State[] of(int realm, boolean deviating) {
    var s = new State[Bone.values().length];
    for (var b : Bone.values()) {
      // Realm 0 or below leaves every bone DARK; hand and foot light first, at realm 1.
      var lit = realm >= LIGHTS_AT[b.ordinal()];
      // Deviation wins over reforging: a deviating realm 5 shows cracked, not gold.
      s[b.ordinal()] =
          !lit
              ? State.DARK
              : deviating
                  ? State.CRACKED
                  : realm >= REFORGED_AT ? State.REFORGED : State.LIT;
    }
    return s;
  }

  /** Whether any bone is glowing at all. */
  public static boolean anyLit(State[] states) {
    return Arrays.stream(states).anyMatch(s -> s != State.DARK);
  }

  /** Sect glow tint (RGB); unknown sects get a default tint. */
  public static int sectGlow(String sect) {
    // Matching ignores case, so "Shaolin" and "shaolin" share a tint.
    return switch (sect.toLowerCase(Locale.ROOT)) {
      case "shaolin" -> 0xFFC24A; // gold
      case "heavenly_demon" -> 0xE0202E; // crimson
      case "mount_hua" -> 0xFF8FB1;
      case "namgung" -> 0x5AE6FF; // sharp blue
      case "wudang" -> 0xAFC2FF; // pure blue
      case "emei" -> 0xF2E6B0; // pearl
      case "qingcheng" -> 0x6FE0A0; // jade green
      case "kunlun" -> 0x9FE6F4; // frost
      default -> 0xBFD8FF;
    };
  }

  /** ARGB for one bone this frame. */
  public static int color(State state, int glow, float time, int bone) {
    // The 1.7 offset per bone staggers the breathing so bones don't pulse in unison.
    var phase = time * 0.25f + bone * 1.7f;
    return switch (state) {
      case DARK -> 0x9C2A3248; // faint, translucent
      case LIT -> argb(0.70f + 0.12f * (float) Math.sin(phase), glow);
      case CRACKED -> {
        // The crack flickers on and off, staggered per bone
        var on = (((int) (time / 3) * 7) + bone * 3) % 5 != 0;
        yield argb(on ? 0.95f : 0.35f, 0xFF3020); // unstable scarlet
      }
      case REFORGED -> argb(0.55f + 0.08f * (float) Math.sin(phase), 0xFFB840); // gold
    };
  }

  private static int argb(float alpha, int rgb) {
    // Clamped so an alpha outside 0..1 cannot overflow into the colour bits; 0.70 gives 179.
    var a = Math.round(Math.clamp(alpha, 0f, 1f) * 255);
    return a << 24 | (rgb & 0xFFFFFF);
  }
}
