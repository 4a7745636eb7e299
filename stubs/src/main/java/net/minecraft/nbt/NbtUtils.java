// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class NbtUtils {
    /** The named block's default state (air when the name is unknown). */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", "minecraft:air"));
        if (id == null) id = Identifier.withDefaultNamespace("air");
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
        // Ignores the tag's Properties; the game applies them to the state.
        return blocks.get(key).map(h -> h.value().defaultBlockState())
                .orElseGet(() -> net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }
}
