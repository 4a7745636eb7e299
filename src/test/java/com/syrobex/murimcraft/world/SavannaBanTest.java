/*
 * Checks SavannaBan.Swaps, built from the set of biome holders on hand. Savanna maps to plains and
 * windswept savanna to windswept hills, falling back to plains. Any biome is kept when no
 * substitute is present. SavannaBan.wrap returns the resolver itself when nothing can be swapped
 * and otherwise swaps what it answers.
 */
package com.syrobex.murimcraft.world;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;

import org.junit.jupiter.api.Test;

class SavannaBanTest {

    /**
     * Builds a holder for the given vanilla biome key with no registry owner, and the tests
     * compare such holders by identity.
     */
    private static Holder<Biome> biome(String path) {
        return Holder.Reference.createStandAlone(null,
                ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", path)));
    }

    @Test
    void savannasAreAnsweredWithPlainsOrWindsweptHillsAndKeptWithoutAStandIn() {
        Holder<Biome> plains = biome("plains"), hills = biome("windswept_hills"), savanna = biome("savanna"),
                windswept = biome("windswept_savanna"), forest = biome("forest");
        SavannaBan.Swaps swaps = SavannaBan.Swaps.of(Set.of(plains, hills, savanna, windswept, forest));
        assertSame(plains, swaps.apply(savanna));
        assertSame(hills, swaps.apply(windswept));
        // Forest has no entry, so it maps to itself.
        assertSame(forest, swaps.apply(forest));
        // without windswept hills the windswept savanna falls back to plains
        assertSame(plains, SavannaBan.Swaps.of(Set.of(plains, windswept)).apply(windswept));
        // with no plains at all the savanna is kept and the resolver left alone
        SavannaBan.Swaps none = SavannaBan.Swaps.of(Set.of(savanna, forest));
        assertSame(savanna, none.apply(savanna));
        BiomeResolver always = (x, y, z, sampler) -> savanna;
        // With no plains to swap in, wrap gives back the very same resolver object.
        assertSame(always, SavannaBan.wrap(always, none));
        // The wrapped resolver turns its constant savanna answer into plains; the sampler is not
        // read here and is passed as null.
        assertSame(plains, SavannaBan.wrap(always, swaps).getNoiseBiome(0, 0, 0, null));
    }
}
