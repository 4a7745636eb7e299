/*
 * Decodes an authored attack animation from data and samples it at a normalized time in [0,1].
 * Decoding checks each channel's rotation range, the blend and aim ranges, a key count of 1 to 16,
 * and that key times never decrease. Sampling first derives a blend weight from how near t is to
 * either end of the clock. For each channel it then interpolates between the last key at or before
 * t and the first key after it that set that channel. motionProgress converts tick counts onto
 * this same clock, so motion-timed poses follow the same wind-up, strike and recovery phases.
 */
package com.syrobex.murimcraft.client.combat.pose;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The authored shape of an attack: a time-ordered list of keyframes sampled on
 * one normalized clock, with blend-in/out weighting and an easing between keys.
 */
public record AttackPose(Timing timing, Ease ease, float blendIn, float blendOut, float aim,
    boolean aimOff, float[] pivot, List<Key> keys) {
  /**
   * SWING is used when the data leaves timing out.
   */
  public enum Timing { SWING, MOTION }

  // Clock phases: wind-up ends at WINDUP_END, the strike window ends at
  // ACTIVE_END, and recovery spans RECOVER_TICKS ticks after that.
  public static final float WINDUP_END = 0.30f;
  public static final float ACTIVE_END = 0.80f;
  public static final int RECOVER_TICKS = 5;

  /** Easing curves on [0,1]. */
  public enum Ease {
    LINEAR, IN_OUT, OUT_CUBIC, IN_CUBIC;
    /**
     * Every curve maps 0 to 0 and 1 to 1. At x = 0.5, LINEAR and IN_OUT give 0.5, OUT_CUBIC gives
     * 0.875 and IN_CUBIC gives 0.125.
     */
    float apply(float x) { return switch (this) {
      case LINEAR -> x; case IN_OUT -> x * x * (3 - 2 * x);
      case OUT_CUBIC -> 1 - (1 - x) * (1 - x) * (1 - x); case IN_CUBIC -> x * x * x; }; }
  }

  /** Three finite rotation angles in degrees, each within ±360. */
  static final Codec<float[]> VEC = Codec.FLOAT.listOf(3, 3)
      .comapFlatMap(l -> { float[] v = {l.get(0), l.get(1), l.get(2)};
        // The list codec already forces exactly three entries; this also rejects NaN, infinities
        // and any angle beyond 360 in either direction.
        for (float f : v) if (!Float.isFinite(f) || Math.abs(f) > 360)
          return DataResult.error(() -> "rotation out of range: " + l);
        return DataResult.success(v); },
        v -> List.of(v[0], v[1], v[2]));

  // Every channel is optional so a key only moves the parts it names.
  public record Key(float t, Optional<String> phase, Optional<float[]> mainArm, Optional<float[]> offArm,
      Optional<float[]> body, Optional<float[]> mainLeg, Optional<float[]> offLeg,
      Optional<Float> turn, Optional<float[]> item, Optional<float[]> offItem) {
    /**
     * t must lie in [0,1] and phase must be 1 to 24 characters long. turn allows up to 720 in
     * either direction, wider than the 360 limit on the vector channels.
     */
    public static final Codec<Key> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
      Codec.floatRange(0, 1).fieldOf("t").forGetter(Key::t),
      Codec.string(1, 24).optionalFieldOf("phase").forGetter(Key::phase),
      AttackPose.VEC.optionalFieldOf("main_arm").forGetter(Key::mainArm),
      AttackPose.VEC.optionalFieldOf("off_arm").forGetter(Key::offArm),
      AttackPose.VEC.optionalFieldOf("body").forGetter(Key::body),
      AttackPose.VEC.optionalFieldOf("main_leg").forGetter(Key::mainLeg),
      AttackPose.VEC.optionalFieldOf("off_leg").forGetter(Key::offLeg),
      // Degrees.
      Codec.floatRange(-720, 720).optionalFieldOf("turn").forGetter(Key::turn),
      AttackPose.VEC.optionalFieldOf("item").forGetter(Key::item),
      AttackPose.VEC.optionalFieldOf("off_item").forGetter(Key::offItem)).apply(i, Key::new)));
  }

  static final float[] DEFAULT_PIVOT = {0f, -1.33f, 1.44f};
  /**
   * The blend_in and blend_out ramps are each capped at 0.5 of the clock and default to 0.12 and
   * 0.20.
   */
  public static final Codec<AttackPose> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
      DataCodecs.enumCodec(Timing.class).optionalFieldOf("timing", Timing.SWING).forGetter(AttackPose::timing),
      DataCodecs.enumCodec(Ease.class).optionalFieldOf("ease", Ease.IN_OUT).forGetter(AttackPose::ease),
      Codec.floatRange(0, 0.5f).optionalFieldOf("blend_in", 0.12f).forGetter(AttackPose::blendIn),
      Codec.floatRange(0, 0.5f).optionalFieldOf("blend_out", 0.20f).forGetter(AttackPose::blendOut),
      Codec.floatRange(0, 1).optionalFieldOf("aim", 0f).forGetter(AttackPose::aim),
      // Opts the pose out of directional re-aiming.
      Codec.BOOL.optionalFieldOf("aim_off", false).forGetter(AttackPose::aimOff),
      // Optional pivot point; defaults to DEFAULT_PIVOT.
      Codec.FLOAT.listOf(3, 3).xmap(l -> new float[] {l.get(0), l.get(1), l.get(2)},
            v -> List.of(v[0], v[1], v[2]))
          .optionalFieldOf("pivot", DEFAULT_PIVOT).forGetter(AttackPose::pivot),
      Key.CODEC.listOf(1, 16).fieldOf("keys").forGetter(AttackPose::keys)).apply(i, AttackPose::new)),
      AttackPose::check);

  /**
   * Returns null when the pose is valid, otherwise the error message. Equal times pass the check.
   * The ordering matters because the channel scans treat the last matching key at or before t as
   * the start point and the first later key as the end point.
   */
  private static String check(AttackPose p) {
    for (int i = 1; i < p.keys.size(); i++)
      if (p.keys.get(i).t < p.keys.get(i - 1).t) return "keys must be in time order";
    return null; }

  /** Rotation degrees for each channel; null = untouched this frame. */
  public record Sample(float weight, float @Nullable [] mainArm, float @Nullable [] offArm,
      float @Nullable [] body, float @Nullable [] mainLeg, float @Nullable [] offLeg,
      float turn, float @Nullable [] item, float @Nullable [] offItem) {}

  public Sample sample(float t) { return sample(t, false); }

  /** {@code full} skips the blend-in/out weighting and applies the pose at full weight. */
  public Sample sample(float t, boolean full) {
    t = Math.clamp(t, 0f, 1f);
    float w = 1f;
    // With blendIn 0.12 and t = 0.03, w = 0.25, which the easing on the next lines turns into
    // 0.15625. When both ramps apply, the smaller weight wins.
    if (!full && blendIn > 0 && t < blendIn) w = Math.min(w, t / blendIn);
    if (!full && blendOut > 0 && t > 1 - blendOut) w = Math.min(w, (1 - t) / blendOut);
    w = Ease.IN_OUT.apply(Math.clamp(w, 0f, 1f));

    // Limbs and body interpolate their Euler angles; held items slerp.
    Float turn = scalar(t, Key::turn);
    return new Sample(w, vec(t, Key::mainArm), vec(t, Key::offArm), vec(t, Key::body),
        vec(t, Key::mainLeg), vec(t, Key::offLeg), turn == null ? 0f : turn,
        rot(t, Key::item), rot(t, Key::offItem));
  }

  /**
   * Blends the held item's rotation through quaternions and converts back to XYZ Euler degrees, so
   * the result can be an equivalent set of angles rather than the authored numbers.
   */
  private float @Nullable [] rot(float t, Function<Key, Optional<float[]>> part) {
    Key a = null, b = null;
    for (Key k : keys) {
      if (part.apply(k).isEmpty()) continue;
      if (k.t <= t) a = k;
      else if (b == null) b = k;
    }
    if (a == null && b == null) return null;
    // Before the first key or after the last key that sets this channel, that key's value is held.
    // It is cloned so the caller can change it without touching the key data.
    if (a == null) return part.apply(b).get().clone();
    if (b == null) return part.apply(a).get().clone();
    // Because a.t <= t < b.t, the span is positive; the 1e-4 floor only bounds the division. With
    // a.t = 0.2, b.t = 0.6 and t = 0.4, the fraction is 0.5 before easing.
    float f = ease.apply((t - a.t) / Math.max(1e-4f, b.t - a.t));
    Quaternionf q = quat(part.apply(a).get()).slerp(quat(part.apply(b).get()), f);
    Vector3f e = q.getEulerAnglesXYZ(new Vector3f());
    return new float[] {(float) Math.toDegrees(e.x), (float) Math.toDegrees(e.y), (float) Math.toDegrees(e.z)};
  }

  // XYZ Euler degrees to a quaternion.
  static Quaternionf quat(float[] deg) {
    return new Quaternionf().rotationXYZ((float) Math.toRadians(deg[0]),
        (float) Math.toRadians(deg[1]), (float) Math.toRadians(deg[2])); }

  private float @Nullable [] vec(float t, Function<Key, Optional<float[]>> part) {
    Key a = null, b = null;
    for (Key k : keys) {
      if (part.apply(k).isEmpty()) continue;
      if (k.t <= t) a = k;
      else if (b == null) b = k;
    }
    if (a == null && b == null) return null;
    if (a == null) return part.apply(b).get().clone();
    if (b == null) return part.apply(a).get().clone();
    float f = ease.apply((t - a.t) / Math.max(1e-4f, b.t - a.t));
    float[] x = part.apply(a).get(), y = part.apply(b).get();
    // Each angle is interpolated on its own, so from [0,90,0] to [0,0,0] at f = 0.5 the result is
    // [0,45,0].
    return new float[] {x[0] + (y[0] - x[0]) * f, x[1] + (y[1] - x[1]) * f, x[2] + (y[2] - x[2]) * f};
  }

  private @Nullable Float scalar(float t, Function<Key, Optional<Float>> part) {
    Key a = null, b = null;
    for (Key k : keys) {
      if (part.apply(k).isEmpty()) continue;
      if (k.t <= t) a = k;
      else if (b == null) b = k;
    }
    if (a == null && b == null) return null;
    if (a == null) return part.apply(b).get();
    if (b == null) return part.apply(a).get();
    float f = ease.apply((t - a.t) / Math.max(1e-4f, b.t - a.t));
    // Interpolates the single turn value the same way vec interpolates each angle.
    return part.apply(a).get() + (part.apply(b).get() - part.apply(a).get()) * f; }

  /** Map a motion action's progress onto the shared clock so the pose follows
   *  the same wind-up/strike/recover shape the swing timing uses. */
  public static float motionProgress(float sinceStart, int windup, int active) {
    if (sinceStart < 0) return 0;
    // With windup 6 and active 4, a sinceStart of 3 gives 0.3 × 3 / 6 = 0.15. A windup of 0 skips
    // this branch, so it never divides by zero.
    if (sinceStart < windup) return WINDUP_END * sinceStart / windup;
    float a = sinceStart - windup;
    // Continuing that example, a sinceStart of 8 gives a = 2 and a result of 0.3 + 0.5 × 2 / 4 =
    // 0.55.
    if (a < active) return WINDUP_END + (ACTIVE_END - WINDUP_END) * a / Math.max(1, active);
    float r = a - active;
    // A sinceStart of 12 gives r = 2 and a result of 0.8 + 0.2 × 2 / 5 = 0.88. From 15 ticks on,
    // the result stays at 1.
    return Math.min(1f, ACTIVE_END + (1 - ACTIVE_END) * r / RECOVER_TICKS);
  }

}
