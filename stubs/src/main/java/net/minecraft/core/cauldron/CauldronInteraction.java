// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.cauldron;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;

/** What using an item on a cauldron does. */
@FunctionalInterface
public interface CauldronInteraction {
    /** The host's own interactions of an empty cauldron; filled by {@link #bootStrap} once the items exist. */
    Dispatcher EMPTY = new Dispatcher("empty");
    /** The host's own interactions of a water cauldron; filled by {@link #bootStrap} once the items exist. */
    Dispatcher WATER = new Dispatcher("water");

    InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);

    /**
     * A water bucket fills an empty cauldron to the brim (the bucket comes back empty); a glass bottle takes one level
     * of a water cauldron as a potion bottle.
     */
    static void bootStrap() {
        // Only these two are filled in. The host also registers lava, powder snow and potion
        // interactions, and plays sounds and counts statistics.
        EMPTY.put(Items.WATER_BUCKET, (state, level, pos, player, hand, stack) -> {
            if (!level.isClientSide()) {
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.BUCKET)));
                level.setBlockAndUpdate(pos, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
            }
            return InteractionResult.SUCCESS;
        });
        WATER.put(Items.GLASS_BOTTLE, (state, level, pos, player, hand, stack) -> {
            if (!level.isClientSide()) {
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.POTION)));
                LayeredCauldronBlock.lowerFillLevel(state, level, pos);
            }
            return InteractionResult.SUCCESS;
        });
    }

    /** The interactions of one kind of cauldron, by item (none does nothing). */
    class Dispatcher {
        private final String name;
        private final Map<Item, CauldronInteraction> map = new HashMap<>();

        public Dispatcher() {
            this("custom");
        }

        public Dispatcher(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Map<Item, CauldronInteraction> map() {
            return map;
        }

        public void put(Item item, CauldronInteraction interaction) {
            map.put(item, interaction);
        }

        public CauldronInteraction get(Item item) {
            return map.getOrDefault(item, (state, level, pos, player, hand, stack) -> InteractionResult.TRY_WITH_EMPTY_HAND);
        }
    }
}
