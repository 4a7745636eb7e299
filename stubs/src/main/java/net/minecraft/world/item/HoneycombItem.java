// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import net.minecraft.world.level.block.Block;

public class HoneycombItem extends Item {
    /**
     * This map starts empty here, while Minecraft's holds the copper blocks.
     */
    public static final Supplier<BiMap<Block, Block>> WAXABLES = Suppliers.memoize(HashBiMap::create);
    public static final Supplier<BiMap<Block, Block>> WAX_OFF_BY_BLOCK = Suppliers.memoize(() -> WAXABLES.get().inverse());

    public HoneycombItem(Item.Properties properties) {
        super(properties);
    }
}
