// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Tags that exist both for blocks and for their items. */
public final class BlockItemTags {
    public static final Both COAL_ORES = create("coal_ores");
    public static final Both DIAMOND_ORES = create("diamond_ores");
    public static final Both EMERALD_ORES = create("emerald_ores");
    public static final Both LAPIS_ORES = create("lapis_ores");
    public static final Both REDSTONE_ORES = create("redstone_ores");

    private BlockItemTags() {
    }

    private static Both create(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new Both(TagKey.create(Registries.BLOCK, id), TagKey.create(Registries.ITEM, id));
    }

    public record Both(TagKey<Block> block, TagKey<Item> item) {
    }
}
