// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.Feature;

/** The keys of the tree features the mod names. */
@SuppressWarnings("rawtypes")
public class TreeFeatures {
    /**
     * Minecraft types SPRUCE as ResourceKey<ConfiguredFeature<?, ?>> in the configured-feature
     * registry.
     */
    public static final ResourceKey<Feature> SPRUCE = ResourceKey.create(Registries.FEATURE, Identifier.withDefaultNamespace("spruce"));
}
