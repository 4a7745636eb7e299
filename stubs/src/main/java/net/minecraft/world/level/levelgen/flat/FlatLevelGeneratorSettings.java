// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A flat world's layers, bottom up, and its biome. */
public record FlatLevelGeneratorSettings(List<BlockState> layers, Holder<Biome> biome) {
    /** One layer as data writes it: a block, so many blocks high. */
    private record Layer(Block block, int height) {
        static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(Layer::block),
                Codec.INT.fieldOf("height").forGetter(Layer::height)
        ).apply(i, Layer::new));
    }

    /**
     * Each block is written as its own height-1 layer; Minecraft writes the layers back as they
     * were read.
     */
    public static final Codec<FlatLevelGeneratorSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Layer.CODEC.listOf().fieldOf("layers").forGetter(s -> s.layers().stream()
                    .map(state -> new Layer(state.getBlock(), 1)).toList()),
            Biome.CODEC.fieldOf("biome").forGetter(FlatLevelGeneratorSettings::biome)
    ).apply(i, (layers, biome) -> {
        List<BlockState> states = new ArrayList<>();
        for (Layer layer : layers) states.addAll(Collections.nCopies(layer.height(), layer.block().defaultBlockState()));
        return new FlatLevelGeneratorSettings(states, biome);
    }));
}
