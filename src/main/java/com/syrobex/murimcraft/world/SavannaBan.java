package com.syrobex.murimcraft.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;

/**
 * Keeps the savannas out of the multi-noise biome field: every savanna the
 * field would place is answered with a neighbouring biome of the same source
 * (the windswept savanna with the windswept hills, the others with the plains).
 */
public final class SavannaBan {

    private SavannaBan() {}

    /** The savanna biomes of one source and what each is answered with. */
    public static final class Swaps {
        private final Map<Holder<Biome>, Holder<Biome>> swaps;

        private Swaps(Map<Holder<Biome>, Holder<Biome>> swaps) {
            this.swaps = swaps;
        }

        /** The swaps among {@code possible}; a savanna with no stand-in in the source is kept. */
        public static Swaps of(Set<Holder<Biome>> possible) {
            // Plains is null when the source lacks it; the hills fall back to the plains.
            Holder<Biome> plains = find(possible, "plains").orElse(null);
            Holder<Biome> hills = find(possible, "windswept_hills").orElse(plains);
            Map<Holder<Biome>, Holder<Biome>> out = new HashMap<>();
            for (Holder<Biome> biome : possible) {
                String path = path(biome);
                if (!path.contains("savanna")) continue;
                // Only the windswept savanna goes to the hills; every other savanna goes to the
                // plains.
                Holder<Biome> to = path.startsWith("windswept") ? hills : plains;
                if (to != null) out.put(biome, to);
            }
            // An immutable copy, so the swaps cannot change after construction.
            return new Swaps(Map.copyOf(out));
        }

        Holder<Biome> apply(Holder<Biome> biome) {
            return swaps.getOrDefault(biome, biome);
        }

        boolean isEmpty() {
            return swaps.isEmpty();
        }

        private static Optional<Holder<Biome>> find(Set<Holder<Biome>> possible, String path) {
            return possible.stream().filter(b -> path.equals(path(b))).findFirst();
        }

        private static String path(Holder<Biome> biome) {
            // An unkeyed holder reads as "", which matches no name, so it is never swapped.
            return biome.unwrapKey().map(ResourceKey::identifier).map(id -> id.getPath()).orElse("");
        }
    }

    /** {@code resolver}, with every savanna it answers swapped. */
    public static BiomeResolver wrap(BiomeResolver resolver, Swaps swaps) {
        // With nothing to swap, the resolver is handed back unwrapped and no map lookup is added
        // per sample.
        if (swaps == null || swaps.isEmpty()) return resolver;
        return (x, y, z, sampler) -> swaps.apply(resolver.getNoiseBiome(x, y, z, sampler));
    }
}
