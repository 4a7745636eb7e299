/*
 * Rewrites template data while a settlement is placed, using the group and home given at
 * construction. Barrel blocks that carry block entity data get a custom name built from the group;
 * entities whose porter group field reads "@town" get that field replaced by the group and a home
 * position added. Both paths edit a copy of the NBT and return a new info record, so the
 * template's own data is left as it was.
 */
package com.syrobex.murimcraft.village.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Binds a generated settlement's template to its group: barrels are named after the
 * group, and porters stamped "@town" receive the group and home position.
 */
public final class TownBindings implements StructureProcessor {

    /**
     * Both fields are required; a serialized processor missing either one fails to decode.
     */
    public static final MapCodec<TownBindings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.fieldOf("group").forGetter(p -> p.group),
        BlockPos.CODEC.fieldOf("home").forGetter(p -> p.home)
    ).apply(i, TownBindings::new));

    private final String group;
    private final BlockPos home;

    public TownBindings(String group, BlockPos home) {
        this.group = group;
        this.home = home;
    }

    @Override
    public MapCodec<TownBindings> codec() {
        return CODEC;
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos target,
            BlockPos reference, BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        // Only barrels change; a barrel with no block entity data, and any other block, passes
        // through as is.
        if (!processed.state().is(Blocks.BARREL) || processed.nbt() == null)
            return processed;
        // Editing a copy keeps the template's stored tag intact for later placements of the same
        // template.
        CompoundTag tag = processed.nbt().copy();
        // The name is written as a serialized text component under the "CustomName" key.
        tag.store("CustomName", ComponentSerialization.CODEC,
                Component.literal("Demonic depot: " + group));
        return new StructureTemplate.StructureBlockInfo(processed.pos(), processed.state(), tag);
    }

    @Override
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader level,
            BlockPos seed, StructureTemplate.StructureEntityInfo original,
            StructureTemplate.StructureEntityInfo entity, StructurePlaceSettings settings,
            StructureTemplate template) {
        // "@town" marks a porter whose group and home are the settlement's; any other
        // value is left untouched.
        if (!"@town".equals(entity.nbt.getStringOr("generated_porter_group", "")))
            return entity;
        CompoundTag tag = entity.nbt.copy();
        // Overwriting the marker with the real group means a second pass no longer matches
        // "@town".
        tag.putString("generated_porter_group", group);
        tag.store("generated_porter_home", BlockPos.CODEC, home);
        return new StructureTemplate.StructureEntityInfo(entity.pos, entity.blockPos, tag);
    }

}
