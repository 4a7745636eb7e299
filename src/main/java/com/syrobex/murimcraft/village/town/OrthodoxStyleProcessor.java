package com.syrobex.murimcraft.village.town;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.city.CityStyle;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Repaints Orthodox town blocks with the alliance style, measured against a style centre
 * chosen by the quarter of the nearest Orthodox site, and tags sect entities with the
 * member sect of that quarter.
 */
public final class OrthodoxStyleProcessor implements StructureProcessor {

    /**
     * One shared instance; the private constructor keeps the unit codec and direct uses on the
     * same object.
     */
    public static final OrthodoxStyleProcessor INSTANCE = new OrthodoxStyleProcessor();

    /** Stateless: every decision is derived from the level and position. */
    public static final MapCodec<OrthodoxStyleProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private OrthodoxStyleProcessor() {
    }

    /**
     * The style centre for a block at {@code at}, or {@code null} when the level is not a
     * world-generation level and no seed is available.
     */
    private static @Nullable BlockPos centre(LevelReader level, BlockPos at) {
        if (level instanceof WorldGenLevel gen) {
            long seed = gen.getSeed();
            return OrthodoxTowns.styleCentre(seed, at);
        }
        return null;
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader level, BlockPos targetPosition, BlockPos referencePos, BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo processed,
        StructurePlaceSettings settings) {
        // Null input means an earlier processor dropped the block; passing null on keeps it
        // dropped.
        if (processed == null) {
            return null;
        }
        // The centre is looked up for the target position in the world, but the offsets below use
        // the template-space position of the processed block.
        BlockPos c = centre(level, targetPosition);
        if (c == null) {
            return processed;
        }

        // Offsets are relative to the style centre, which sits 100000 blocks out on a diagonal, so
        // a block at x=10 against a centre x of -99990 gets an offset of 100000 and the sign of
        // each offset follows the quarter.
        var to = CityStyle.ALLIANCE.repaint(
            processed.state(), processed.pos().getX() - c.getX(), processed.pos().getZ() - c.getZ());
        // A null repaint means this state has no alliance counterpart, so the block is kept as it
        // was.
        if (to == null) {
            return processed;
        }
        return new StructureTemplate.StructureBlockInfo(
            processed.pos(),
            to,
            // Block entity data only survives when the block itself is unchanged.
            to.hasBlockEntity() && to.getBlock() == processed.state().getBlock() ? processed.nbt() : null
        );

    }

    @Override
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader world, BlockPos seedPos,
        StructureTemplate.StructureEntityInfo raw, StructureTemplate.StructureEntityInfo info,
        StructurePlaceSettings settings,
        StructureTemplate template) {
        // A missing id reads as the empty string, which matches none of the sect types and leaves
        // the entity unchanged.
        String id = info.nbt.getStringOr("id", "");
        if (!id.equals("murimcraft:sect_villager") && !id.equals("murimcraft:sect_warrior") && !id.equals("murimcraft:sect_master")) {
            return info;
        }

        // Without a world-generation level there is no seed to locate the site, so the entity
        // keeps whatever sect it had.
        if (!(world instanceof WorldGenLevel gen)) {
            return info;
        }
        // The sect is the member of the quarter holding the nearest Orthodox site.
        long seed = gen.getSeed();
        var site = StrategySites.orthodoxSiteNear(seed, info.blockPos.getX(), info.blockPos.getZ());
        // The tag is copied so the template's own entity data is never changed by one placement.
        CompoundTag nbt = info.nbt.copy();
        nbt.putString("sect", OrthodoxTowns.member(seed, site.x(), site.z()).toString());

        return new StructureTemplate.StructureEntityInfo(
            info.pos,
            info.blockPos,
            nbt
        );
    }

    @Override
    public MapCodec<OrthodoxStyleProcessor> codec() {
        return CODEC;
    }
}
