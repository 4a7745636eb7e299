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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** What using an item on a cauldron does. */
@FunctionalInterface
public interface CauldronInteraction {
    InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);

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
