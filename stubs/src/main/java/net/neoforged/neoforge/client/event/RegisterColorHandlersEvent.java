// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    /** Collects the tints of blocks. */
    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final Map<Block, List<BlockTintSource>> tints = new HashMap<>();

        public BlockTintSources() {
        }

        public void register(List<BlockTintSource> tintSources, Block... blocks) {
            for (Block block : blocks) {
                tints.put(block, tintSources);
            }
        }

        public Map<Block, List<BlockTintSource>> getTints() {
            return tints;
        }
    }

    /** Collects the codecs of the mod's item tint sources, by id. */
    public static class ItemTintSources extends RegisterColorHandlersEvent {
        private final Map<Identifier, MapCodec<? extends ItemTintSource>> codecs = new HashMap<>();

        public ItemTintSources() {
        }

        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
            codecs.put(id, codec);
        }

        public Map<Identifier, MapCodec<? extends ItemTintSource>> getCodecs() {
            return codecs;
        }
    }
}
