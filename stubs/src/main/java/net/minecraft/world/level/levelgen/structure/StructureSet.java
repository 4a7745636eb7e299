// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** Structure sets are kept by their registry entries; no data files are read. */
    public static final Codec<StructureSet> DIRECT_CODEC = MapCodec.<StructureSet>unit(() -> null).codec();

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
