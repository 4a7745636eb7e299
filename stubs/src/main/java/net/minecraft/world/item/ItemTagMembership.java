// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;

/** Whether an item is in a tag. */
final class ItemTagMembership {
    private ItemTagMembership() {
    }

    static boolean is(Item item, TagKey<Item> tag) {
        return item.builtInRegistryHolder().is(tag);
    }
}
