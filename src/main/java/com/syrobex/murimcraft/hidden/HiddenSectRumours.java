package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.village.locate.SiteLocate;
import com.syrobex.murimcraft.world.geo.Geography;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A rumour names a {@em direction and a rough distance}—never coordinates.
 */
public final class HiddenSectRumours {

    /** Ring distances a rumour can settle on, in blocks—deliberately coarse. */
    static final int[] BANDS = {600, 1_600, 3_200, Geography.MAP_RADIUS};
    /** The eight points of the compass, in the word rumours speak. */
    static final String[] POINTS = {"east", "south_east", "south", "south_west", "west", "north_west", "north", "north_east"};

    private HiddenSectRumours() {}

    /**
     * Words a rumour is made of: a compass point and a band, both translatable.
     */
    public record Pointer(String point, int band, BlockPos site) {

        public Component direction() {
            return Component.translatable("murimcraft.hidden.point." + point);
        }

        public Component distance() {
            return Component.translatable("murimcraft.hidden.band." + band);
        }

    }

    /**
     * The direction and band of the sect's nearest gate as heard from {@code from}—empty in any
     * other dimension, for an unknown structure, or when the rings hold no gate.
     */
    public static Optional<Pointer> point(ServerLevel level, HiddenSect sect, BlockPos from) {
        // Gates are only located through the overworld generator, so other dimensions get no
        // pointer.
        if (level.dimension() != Level.OVERWORLD) {
            return Optional.empty();
        }
        Optional<Holder.Reference<Structure>> structure = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, sect.structure()));
        if (structure.isEmpty()) {
            return Optional.empty();
        }
        ServerChunkCache source = level.getChunkSource();
        return point(structure.get(), source.getGenerator(), source.randomState(), source.getGeneratorState(), from);
    }

    /**
     * The nearest gate among those the rings hold for {@code structure}.
     */
    public static Optional<Pointer> point(
            Holder<Structure> structure,
            ChunkGenerator generator,
            RandomState random,
            ChunkGeneratorStructureState structures,
            BlockPos from) {
        // The search covers only this one structure; an empty result means the rings hold no gate
        // for it.
        return SiteLocate.nearest(java.util.List.of(structure), generator, random, structures, from)
                .map(hit -> of(from, hit.pos()));
    }

    public static Pointer of(BlockPos from, BlockPos site) {
        double dx = site.getX() - from.getX();
        double dz = site.getZ() - from.getZ();
        // atan2 measures from +X toward +Z, so octant 0 is east and octant 2 (+Z) is south;
        // dividing by 45 degrees and rounding centres each point on its axis, and floorMod folds
        // the negative octants (north side) back into 0..7.
        int octant = Math.floorMod((int) Math.round(Math.atan2(dz, dx) / (Math.PI / 4.0)), 8);
        double d = Math.hypot(dx, dz);
        int band = 0;
        // The band is the count of ring distances at or below d, so it runs 0..BANDS.length; 500
        // blocks gives band 0, 2000 gives band 2, and anything past the map radius gives 4.
        while (band < BANDS.length && d >= BANDS[band]) {
            band++;
        }
        // The site is kept on the pointer so callers can use the exact position, while the words
        // only ever carry point and band.
        return new Pointer(POINTS[octant], band, site);
    }

    /**
     * The final wording of a rumour as NPC text names it.
     */
    public static Component line(ServerLevel level, HiddenSect sect, BlockPos from) {
        // With no pointer the rumour still speaks, through the same text key with ".vague"
        // appended and no arguments.
        return point(level, sect, from)
                .map(p -> Component.translatable(sect.rumour().text(), p.direction(), p.distance()))
                .orElseGet(() -> Component.translatable(sect.rumour().text() + ".vague"));
    }

}
