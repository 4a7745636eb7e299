/*
 * Wraps an input density function and rewrites columns where RiverQuery reports a hit, according
 * to the channel string. The density channel carves air above the bed and supports or trims the
 * ground around it, surface pins water columns at 16, and any other name blends toward a RiverMath
 * climate target. compileSampler wraps the compiled input only when the vanilla switch is off and
 * a seed is available. Both sampleValue and the volume path resolve hits through column, which
 * drops hits inside the cult territory or near sect seats. The volume path repeats the per-cell
 * rules in apply, over values the input has already written.
 */
package com.syrobex.murimcraft.world.climate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.CityHill;
import com.syrobex.murimcraft.village.city.CityTerrain;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.world.geo.RiverQuery;
import com.syrobex.murimcraft.world.geo.WorldScale;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * 강·해안 물길 칸에서 입력 채널을 덮어쓰는 밀도 함수. [#channel]이 "density"면 물길 위를 비우고 둑을 깎으며,
 * "surface"면 물 칸의 지표 값을 고정하고, 그 밖의 이름은 기후 채널로 보고 물길의 타깃 값으로 섞는다.
 * 컬트 영역과 종문 자리 근처는 건드리지 않는다.
 */
public final class GeoRivers implements DensityFunction {
  /** 바닐라 지형 스위치(시스템 프로퍼티). */
  private static final boolean VANILLA = Boolean.getBoolean("murimcraft.vanillaTerrain");

  /**
   * Squared radii, so reserved can compare squared distances without a square root; SEAT2 is 440
   * squared, 193600, and CULT2 casts its first factor to long so the product is formed in long
   * arithmetic.
   */
  private static final long SEAT2 = 440L * 440L;
  private static final long CULT2 =
      (long) WorldScale.of(1400) * WorldScale.of(1400);

  private final DensityFunction input;
  private final String channel;

  public GeoRivers(DensityFunction input, String channel) {
    this.input = input;
    this.channel = channel;
  }

  public DensityFunction input() {
    return this.input;
  }

  public String channel() {
    return this.channel;
  }

  @Override
  public boolean equals(Object o) {
    return this == o
        || o instanceof GeoRivers r
            && channel.equals(r.channel)
            && input.equals(r.input);
  }

  @Override
  public int hashCode() {
    return input.hashCode() * 31 + channel.hashCode() + 0x61E5;
  }

  /**
   * Any channel string is accepted; names other than density and surface become climate channels
   * at sampling time.
   */
  public static final MapCodec<GeoRivers> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          i ->
              i.group(
                      DensityFunction.CODEC.fieldOf("input").forGetter(GeoRivers::input),
                      Codec.STRING.fieldOf("channel").forGetter(GeoRivers::channel))
                  .apply(i, GeoRivers::new));

  @Override
  public DensitySampler compileSampler(CompileContext context) {
    // Without a seed from CityTerrain.WIRING the compiled input is returned unchanged, so no river
    // rule applies.
    DensitySampler in = input.compileSampler(context);
    if (VANILLA) {
      return in;
    }
    Long seed = CityTerrain.WIRING.get();
    return seed == null ? in : new Sampler(in, seed, channel);
  }

  private record Sampler(DensitySampler input, long seed, String channel) implements DensitySampler {
    @Override
    public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
      RiverQuery.Hit hit = column(blockX, blockZ);
      if (hit.kind() == RiverQuery.Kind.NONE) {
        return input.sampleValue(context, blockX, blockY, blockZ);
      }
      if ("density".equals(channel)) {
        return density(context, hit, blockX, blockY, blockZ);
      }
      if ("surface".equals(channel)) {
        return surface(context, hit, blockX, blockZ);
      }
      // A zero or negative climate weight, or a NaN target from RiverMath.climateTarget, falls
      // back to the plain input.
      if (hit.climate() <= 0.0f) {
        return input.sampleValue(context, blockX, blockY, blockZ);
      }
      float target = RiverMath.climateTarget(channel);
      if (Float.isNaN(target)) {
        return input.sampleValue(context, blockX, blockY, blockZ);
      }
      // 기후 가중치가 가득하면 입력을 읽지 않고 타깃 값을 그대로 쓴다.
      if (hit.climate() >= 1.0f) {
        return target;
      }
      float in = input.sampleValue(context, blockX, blockY, blockZ);
      // With input 0.2, target 1.0 and weight 0.25 this gives 0.2 * 0.75 + 1.0 * 0.25 = 0.4.
      return in * (1.0f - hit.climate()) + target * hit.climate();
    }

    /**
     * For CHANNEL and COAST hits with bed 58, y 59 and up is air, y 53 to 58 is raised to at least
     * 1.0, and lower cells keep the input.
     */
    private float density(SamplerContext context, RiverQuery.Hit hit, int x, int y, int z) {
      // 물길 바닥 위는 공기로 비운다.
      if (hit.kind() == RiverQuery.Kind.CHANNEL && y > hit.bed()) {
        return -1.0f;
      }
      if (hit.kind() == RiverQuery.Kind.COAST && y > hit.bed()) {
        // 해안도 바닥 위는 공기로 비운다.
        return -1.0f;
      }
      float in = input.sampleValue(context, x, y, z);
      // Other hit kinds never get air: above y 63 the input is capped by CityHill.density of the
      // bank height from RiverMath.bankSurface, and from bed - 5 up to 63 it is floored at 0.5.
      if (hit.kind() != RiverQuery.Kind.CHANNEL && hit.kind() != RiverQuery.Kind.COAST) {
        // 둑은 수평거리로 정한 지표 높이 위를 깎는다.
        float cut =
            y > 63
                ? (float) Math.min(
                    in, CityHill.density(RiverMath.bankSurface(hit.distance(), hit.half()), y))
                : in;
        return y > hit.bed() - 6 && y <= 63
            // 해수면 아래 바닥 근처는 최소 밀도로 받친다.
            ? Math.max(cut, 0.5f)
            : cut;
      }
      return y > hit.bed() - 6 ? Math.max(in, 1.0f) : in;
    }

    /**
     * Dry hit columns read the input at y 0 rather than at the requested height.
     */
    private float surface(SamplerContext context, RiverQuery.Hit hit, int x, int z) {
      // 물 칸은 지표 값을 16으로 고정한다.
      if (hit.water()) {
        return 16.0f;
      }
      return input.sampleValue(context, x, 0, z);
    }

    /**
     * RiverQuery.near is a prefilter that stops at the first flagged column; if it flags none, the
     * input's buffer is returned untouched, so columns are rewritten only when near flags some
     * column of the volume.
     */
    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
      boolean touch = false;
      for (int z = 0; z < volume.sizeZ() && !touch; z++) {
        for (int x = 0; x < volume.sizeX(); x++) {
          if (RiverQuery.near(seed, volume.blockX(x), volume.blockZ(z))) {
            touch = true;
            break;
          }
        }
      }
      input.sampleVolume(context, out, volume);
      if (!touch) {
        return;
      }
      // 물길에 닿는 열만 다시 칠한다.
      for (int z = 0; z < volume.sizeZ(); z++) {
        for (int x = 0; x < volume.sizeX(); x++) {
          int bx = volume.blockX(x);
          int bz = volume.blockZ(z);
          RiverQuery.Hit hit = column(bx, bz);
          if (hit.kind() == RiverQuery.Kind.NONE) {
            continue;
          }
          // Consecutive indices from indexUnchecked(x, 0, z) walk one column, which relies on y
          // being the innermost index of the buffer layout.
          int i = volume.indexUnchecked(x, 0, z);
          for (int y = 0; y < volume.sizeY(); y++, i++) {
            int by = volume.blockY(y);
            float v = out.get(i);
            out.set(i, apply(hit, v, by));
          }
        }
      }
    }

    /**
     * Mirrors the density, surface and climate rules of sampleValue over an already sampled value,
     * so a change to one path needs the same change in the other.
     */
    private float apply(RiverQuery.Hit hit, float in, int y) {
      if ("density".equals(channel)) {
        if ((hit.kind() == RiverQuery.Kind.CHANNEL || hit.kind() == RiverQuery.Kind.COAST)
            && y > hit.bed()) {
          return -1.0f;
        }
        if (hit.kind() != RiverQuery.Kind.CHANNEL && hit.kind() != RiverQuery.Kind.COAST) {
          float cut =
              y > 63
                  ? (float) Math.min(
                      in, CityHill.density(RiverMath.bankSurface(hit.distance(), hit.half()), y))
                  : in;
          return y > hit.bed() - 6 && y <= 63
              ? Math.max(cut, 0.5f)
              : cut;
        }
        return y > hit.bed() - 6 ? Math.max(in, 1.0f) : in;
      }
      if ("surface".equals(channel)) {
        return hit.water() ? 16.0f : in;
      }
      if (hit.climate() <= 0.0f) {
        return in;
      }
      float target = RiverMath.climateTarget(channel);
      if (Float.isNaN(target)) {
        return in;
      }
      if (hit.climate() >= 1.0f) {
        return target;
      }
      return in * (1.0f - hit.climate()) + target * hit.climate();
    }

    /** 물길 질의 — 컬트 영역이나 종문 자리 반경 안이면 NONE으로 돌린다. */
    private RiverQuery.Hit column(int x, int z) {
      RiverQuery.Hit hit = RiverQuery.at(seed, x, z);
      if (hit.kind() == RiverQuery.Kind.NONE) {
        return hit;
      }
      if (!reserved(x, z)) {
        return hit;
      }
      return RiverQuery.Hit.NONE;
    }

    /**
     * Inclusive circle tests in long arithmetic, checking the cult circle first and then each
     * seat: a column 300 blocks east and 300 south of a seat gives 90000 + 90000 = 180000, within
     * 193600, so it is reserved.
     */
    private boolean reserved(int x, int z) {
      long dx = (long) x - CultTerritory.centerX(seed);
      long dz = (long) z - CultTerritory.centerZ(seed);
      if (dx * dx + dz * dz <= CULT2) {
        return true;
      }
      for (int[] seat : SectSeatSites.positions(seed)) {
        long sx = (long) x - seat[0];
        long sz = (long) z - seat[1];
        if (sx * sx + sz * sz <= SEAT2) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Returns this when the rule hands back the same input object, so untouched subtrees keep their
   * nodes.
   */
  @Override
  public DensityFunction rewriteChildren(DfRewriteRule rule) {
    DensityFunction in = rule.rewrite(input);
    return in == input ? this : new GeoRivers(in, channel);
  }

  @Override
  public Interval range() {
    Interval in = input.range();
    if ("surface".equals(channel)) {
      // 지표 채널은 고정값 16과 63까지 범위를 넓힌다.
      return Interval.of(
          Math.min(in.min(), 16.0f), Math.max(in.max(), 63.0f));
    }
    // Widens to at least [-1, 1], covering the -1 air value and the 1.0 floor that density writes.
    return Interval.of(Math.min(in.min(), -1.0f), Math.max(in.max(), 1.0f));
  }

  @Override
  public @DensityFunction.Axes int domainAxes() {
    int axes = input.domainAxes() | 1 | 4;
    // Only density adds bit 2, and it is also the only channel whose own rules read blockY.
    return "density".equals(channel) ? axes | 2 : axes;
  }

  public MapCodec<? extends DensityFunction> codec() {
    return MAP_CODEC;
  }
}
