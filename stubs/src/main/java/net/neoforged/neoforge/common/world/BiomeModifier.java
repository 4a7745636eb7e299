// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A change the data makes to biomes (data/&lt;ns&gt;/neoforge/biome_modifier/&lt;id&gt;.json). */
public interface BiomeModifier {
    /** A biome modifier as data writes it: its serializer's id under "type", beside its fields. */
    Codec<BiomeModifier> DIRECT_CODEC = BiomeModifiers.register(NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS)
            .byNameCodec().dispatch("type", BiomeModifier::codec, codec -> codec);

    MapCodec<? extends BiomeModifier> codec();

    /** The placed features this modifier adds to the decoration of the biome (none unless it adds features). */
    default List<Holder<PlacedFeature>> addedFeatures(Holder<Biome> biome) {
        // In NeoForge, modifiers edit a biome builder per phase instead of listing features.
        return List.of();
    }
}
