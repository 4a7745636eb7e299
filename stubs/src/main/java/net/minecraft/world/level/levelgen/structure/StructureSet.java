// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryFixedCodec;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** The weighted structures, each named by its id, and the placement, by its type's id under "type". */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement)
    ).apply(i, StructureSet::new));

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        public static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFixedCodec.create(Registries.STRUCTURE).fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSelectionEntry::weight)
        ).apply(i, StructureSelectionEntry::new));
    }
}
