/*
 * Wraps an input density function and rewrites one of five climate channels per block column from
 * ProvinceColumn.of(seed, x, z), letting ProvinceColumn.apply replace or combine with the input
 * value. The sampler exists only when the vanilla switch is off and CityTerrain.WIRING yields a
 * seed; otherwise the compiled input passes through. Both sampling paths skip evaluating the input
 * when a column's weights make it unnecessary, and then pass 0 to apply in its place.
 */
package com.syrobex.murimcraft.world.climate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.CityTerrain;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * 지방 기후 채널(온도·식생·대륙도·침식·능선) 하나를 {@link ProvinceColumn} 값으로 덮어쓰거나 입력과 섞는 밀도 함수.
 */
public final class ProvinceClimate implements DensityFunction {
  /**
   * Read once at class load; when set, compileSampler returns the compiled input unwrapped.
   */
  private static final boolean VANILLA = Boolean.getBoolean("murimcraft.vanillaTerrain");

  private final DensityFunction input;
  private final ProvinceClimateMath.Channel channel;

  public ProvinceClimate(DensityFunction input, ProvinceClimateMath.Channel channel) {
    this.input = input;
    this.channel = channel;
  }

  public DensityFunction input() {
    return this.input;
  }

  public ProvinceClimateMath.Channel channel() {
    return this.channel;
  }

  public String channelName() {
    return nameOf(this.channel);
  }

  /**
   * Gives the lower-case serialized name; the switch covers every constant, and the codec pairs it
   * with Channel.parse for reading.
   */
  private static String nameOf(ProvinceClimateMath.Channel channel) {
    return switch (channel) {
      case TEMPERATURE -> "temperature";
      case VEGETATION -> "vegetation";
      case CONTINENTS -> "continents";
      case EROSION -> "erosion";
      case RIDGES -> "ridges";
    };
  }

  @Override
  public boolean equals(Object o) {
    return this == o
        || o instanceof ProvinceClimate c && channel == c.channel && input.equals(c.input);
  }

  /**
   * Uses channel.ordinal(), so hashes depend on the order of the enum constants; equality compares
   * channel by identity and input by equals.
   */
  @Override
  public int hashCode() {
    return input.hashCode() * 31 + channel.ordinal() + 0x6C10;
  }

  public static final MapCodec<ProvinceClimate> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          i ->
              i.group(
                      DensityFunction.CODEC.fieldOf("input").forGetter(ProvinceClimate::input),
                      Codec.STRING
                          .xmap(ProvinceClimateMath.Channel::parse, ProvinceClimate::nameOf)
                          .fieldOf("channel")
                          .forGetter(ProvinceClimate::channel))
                  .apply(i, ProvinceClimate::new));

  @Override
  public DensitySampler compileSampler(CompileContext context) {
    DensitySampler in = this.input.compileSampler(context);
    if (VANILLA) {
      return in;
    }
    Long seed = CityTerrain.WIRING.get();
    return seed == null ? in : new Sampler(in, seed, channel);
  }

  private record Sampler(
      DensitySampler input, long seed, ProvinceClimateMath.Channel channel)
      implements DensitySampler {
    @Override
    public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
      // The test below groups as (weight >= 1 and pocketW <= 0) or pocketW >= 1: weight 1.0 with
      // pocketW 0.3 still evaluates the input, while pocketW 1.0 skips it at any weight.
      ProvinceColumn hit = ProvinceColumn.of(seed, blockX, blockZ);
      // 가중치가 가득하고 포켓이 없거나 포켓이 가득하면 입력을 평가하지 않는다.
      if (hit.weight >= 1.0 && hit.pocketW <= 0.0 || hit.pocketW >= 1.0) {
        return hit.apply(0.0f, channel);
      }
      float in = input.sampleValue(context, blockX, blockY, blockZ);
      return hit.apply(in, channel);
    }

    /**
     * The first pass stops at the first column with weight below 1; only when every column is full
     * does the fast path write one constant per column, computed by apply with 0 in place of the
     * input, into all sizeY cells without sampling the input.
     */
    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
      boolean partial = false;
      for (int z = 0; z < volume.sizeZ() && !partial; z++) {
        for (int x = 0; x < volume.sizeX(); x++) {
          ProvinceColumn hit = ProvinceColumn.of(seed, volume.blockX(x), volume.blockZ(z));
          if (hit.weight < 1.0) {
            partial = true;
            break;
          }
        }
      }
      if (!partial) {
        // 모든 열의 가중치가 가득하면 입력을 읽지 않고 열마다 상수로 채운다.
        for (int z = 0; z < volume.sizeZ(); z++) {
          for (int x = 0; x < volume.sizeX(); x++) {
            ProvinceColumn hit = ProvinceColumn.of(seed, volume.blockX(x), volume.blockZ(z));
            float v = hit.apply(0.0f, channel);
            int i = volume.indexUnchecked(x, 0, z);
            for (int y = 0; y < volume.sizeY(); y++, i++) {
              out.set(i, v);
            }
          }
        }
        return;
      }
      // Otherwise the input fills the buffer and only columns whose touches() is true are
      // rewritten in place, cell by cell through consecutive indices from indexUnchecked(x, 0, z);
      // other columns keep the input values.
      input.sampleVolume(context, out, volume);
      for (int z = 0; z < volume.sizeZ(); z++) {
        for (int x = 0; x < volume.sizeX(); x++) {
          ProvinceColumn hit = ProvinceColumn.of(seed, volume.blockX(x), volume.blockZ(z));
          if (!hit.touches()) {
            continue;
          }
          int i = volume.indexUnchecked(x, 0, z);
          for (int y = 0; y < volume.sizeY(); y++, i++) {
            out.set(i, hit.apply(out.get(i), channel));
          }
        }
      }
    }
  }

  @Override
  public DensityFunction rewriteChildren(DfRewriteRule rule) {
    // Keeps this instance when the rewritten input is the same object.
    DensityFunction in = rule.rewrite(input);
    return in == input ? this : new ProvinceClimate(in, channel);
  }

  @Override
  public Interval range() {
    Interval in = input.range();
    // 입력 범위를 최소 [-1, 1]까지 넓힌다.
    return Interval.of(Math.min(in.min(), -1.0f), Math.max(in.max(), 1.0f));
  }

  @Override
  public @DensityFunction.Axes int domainAxes() {
    return input.domainAxes() | 1 | 4;
  }

  @Override
  public MapCodec<ProvinceClimate> codec() {
    return MAP_CODEC;
  }
}
