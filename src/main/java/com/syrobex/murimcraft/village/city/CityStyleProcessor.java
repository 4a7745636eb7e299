/*
 * Adapts the alliance painting and sect assignment to template placement: each block's or entity's
 * position is offset from a fixed city centre and handed to CityStyle, which picks the replacement
 * block or the sect id. The processor holds only the centre and a repaint flag, both carried by
 * CODEC. When the flag is off, blocks pass through untouched, and entities are retagged only if
 * they still carry the cult sect.
 */
package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Structure processor for alliance cities: repaints template blocks through
 * {@link CityStyle#ALLIANCE} and tags sect villagers, warriors and masters with the
 * sect of the quarter they stand in.
 */
public final class CityStyleProcessor implements StructureProcessor {
    /**
     * A missing repaint field defaults to true, matching the two-argument constructor.
     */
    public static final MapCodec<CityStyleProcessor> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("centre_x").forGetter(processor -> processor.centreX),
            Codec.INT.fieldOf("centre_z").forGetter(processor -> processor.centreZ),
            Codec.BOOL.optionalFieldOf("repaint", Boolean.valueOf(true)).forGetter(processor -> processor.repaint)
    ).apply(instance, (centreX, centreZ, repaint) -> new CityStyleProcessor(centreX, centreZ, repaint.booleanValue())));

    /**
     * Sect assumed for an entity whose data has no sect, and the only sect retagged when
     * repainting is off.
     */
    private static final String CULT_SECT = "murimcraft:heavenly_demon";

    private final int centreX;
    private final int centreZ;
    private final boolean repaint;

    public CityStyleProcessor(int centreX, int centreZ) {
        this(centreX, centreZ, true);
    }

    public CityStyleProcessor(int centreX, int centreZ, boolean repaint) {
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.repaint = repaint;
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader level,
                                                                       BlockPos targetPosition,
                                                                       BlockPos referencePos,
                                                                       BlockPos templateRelativePos,
                                                                       StructureTemplate.StructureBlockInfo processed,
                                                                       StructurePlaceSettings settings) {
        // A null input is returned as is, and with repainting off every block is kept.
        if (processed == null || !repaint) return processed;
        BlockState to = CityStyle.ALLIANCE.repaint(processed.state(),
                processed.pos().getX() - centreX, processed.pos().getZ() - centreZ);
        // Block entity data is kept only when the new state has a block entity and the block
        // itself is unchanged; a red banner repainted to a pink banner is a different block, so
        // its data is dropped.
        return to == null ? processed : new StructureTemplate.StructureBlockInfo(
                processed.pos(), to, to.hasBlockEntity() && to.getBlock() == processed.state().getBlock()
                        ? processed.nbt() : null);
    }

    @Override
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader world,
                                                                BlockPos seedPos,
                                                                StructureTemplate.StructureEntityInfo raw,
                                                                StructureTemplate.StructureEntityInfo info,
                                                                StructurePlaceSettings settings,
                                                                StructureTemplate template) {
        // An entity with no id reads as the empty string, matches none of the three ids and is
        // returned unchanged.
        String id = info.nbt.getStringOr("id", "");
        if (!id.equals("murimcraft:sect_villager") && !id.equals("murimcraft:sect_warrior")
                && !id.equals("murimcraft:sect_master")) return info;
        // Sect entities saved without a sect count as cult.
        String sect = info.nbt.getStringOr("sect", CULT_SECT);
        // With repainting off, only entities still carrying the cult sect are retagged.
        if (!repaint && !sect.equals(CULT_SECT)) return info;
        // The sect follows the quarter the entity stands in.
        CompoundTag nbt = info.nbt.copy();
        // The copy leaves the template's own data untouched. Floor rather than a cast keeps
        // negative coordinates in the right block: x = -0.5 gives -1, not 0. An offset of (50,
        // -10) gives 2600, at least 1936, so it lands in quarter 0, the first member.
        nbt.putString("sect", CityStyle.sect(
                (int) Math.floor(info.pos.x) - centreX, (int) Math.floor(info.pos.z) - centreZ).toString());
        // Position and block position are kept; only the sect changes.
        return new StructureTemplate.StructureEntityInfo(info.pos, info.blockPos, nbt);
    }

    /**
     * Returning CODEC lets the processor be saved and reloaded with its centre and flag.
     */
    @Override
    public MapCodec<CityStyleProcessor> codec() {
        return CODEC;
    }
}
