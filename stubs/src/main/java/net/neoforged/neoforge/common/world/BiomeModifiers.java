// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** NeoForge's own biome modifiers: of them, the one adding features. */
public final class BiomeModifiers {
    private BiomeModifiers() {
    }

    /** Registers NeoForge's modifier serializers in their registry and hands the registry back. */
    static Registry<MapCodec<? extends BiomeModifier>> register(Registry<MapCodec<? extends BiomeModifier>> serializers) {
        // Only add_features is registered here, while NeoForge also registers remove_features,
        // add_spawns, remove_spawns and others.
        Registry.register(serializers, Identifier.fromNamespaceAndPath("neoforge", "add_features"), AddFeaturesBiomeModifier.CODEC);
        return serializers;
    }

    /**
     * Adds the placed features to the decoration of the biomes. Its "step" (the decoration step) is not read: the
     * stand-in decorates in one step.
     */
    public record AddFeaturesBiomeModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features) implements BiomeModifier {
        public static final MapCodec<AddFeaturesBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(AddFeaturesBiomeModifier::biomes),
                RegistryCodecs.holderSet(Registries.PLACED_FEATURE).fieldOf("features").forGetter(AddFeaturesBiomeModifier::features)
        ).apply(i, AddFeaturesBiomeModifier::new));

        @Override
        public MapCodec<? extends BiomeModifier> codec() {
            return CODEC;
        }

        @Override
        public List<Holder<PlacedFeature>> addedFeatures(Holder<Biome> biome) {
            return biomes.contains(biome) ? features.contents() : List.of();
        }
    }
}
