package com.syrobex.murimcraft.settlement.event;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The food a settlement holds: tagged granary containers near its center plus any
 * registered external {@link Stock}s.
 */
public final class GranaryStocks {

    /**
     * Any block in this tag counts only when its block entity is named as a granary.
     */
    public static final TagKey<Block> GRANARY = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("murimcraft", "granary"));
    public static final TagKey<Block> NETHER_GRANARY = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("murimcraft", "nether_granary"));
    public static final TagKey<Item> FOOD = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("murimcraft", "famine_food"));
    /**
     * Copy-on-write so registering a stock while food is being summed does not break the
     * iteration.
     */
    private static final List<Stock> EXTRA = new CopyOnWriteArrayList<>();

    /** An external food source counted in addition to the containers; negative results count as zero. */
    @FunctionalInterface
    public interface Stock {
        int food(ServerLevel level, SettlementSite host);
    }

    private GranaryStocks() {
    }

    public static void register(Stock stock) {
        EXTRA.add(stock);
    }

    /** The host's containers plus every registered {@link Stock}. */
    public static int food(ServerLevel level, SettlementSite host) {
        int total = containers(level, host);
        // Negative stocks are clamped so one source cannot cancel out container food.
        for (Stock stock : EXTRA) total += Math.max(0, stock.food(level, host));
        return total;
    }

    /** Worth of one stack (0 when not tagged food): bread counts {@code breadValue} each, other food 1. */
    public static int value(ItemStack stack, int breadValue) {
        if (stack.isEmpty() || !stack.is(FOOD)) return 0;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Matches the path only, so a bread item from any namespace gets breadValue. Example:
        // breadValue 4 and 3 bread give 12.
        int each = id != null && id.getPath().equals("bread") ? breadValue : 1;
        return each * stack.getCount();
    }

    /**
     * Food in granary containers within the host's radius (capped at 32) and four blocks up or
     * down, stopping after 48 containers. Returns 0 when the center chunk is not loaded. Nether
     * granaries always count; other granaries only when named as one.
     */
    private static int containers(ServerLevel level, SettlementSite host) {
        BlockPos c = host.center();
        // Checks without loading the chunk, so counting never forces a chunk load.
        if (level.getChunkSource().getChunkNow(c.getX() >> 4, c.getZ() >> 4) == null) return 0;
        int r = Math.min(host.radius(), 32), total = 0, seen = 0;
        // Both loops stop at 48 containers, so a large or crowded radius has a bounded cost; which
        // containers count then depends on scan order.
        for (int a = -r; a <= r && seen < 48; a++) for (int b = -r; b <= r && seen < 48; b++) {
            // Scans a disc, not the full square. Example: r 2 skips corners like (2,1).
            if (a * a + b * b > r * r) continue;
            for (int dy = -4; dy <= 4; dy++) {
                BlockPos p = c.offset(a, dy, b);
                if (!level.isLoaded(p)) continue;
                BlockState state = level.getBlockState(p);
                boolean nether = state.is(NETHER_GRANARY);
                if (!(nether || state.is(GRANARY))) continue;
                BlockEntity entity = level.getBlockEntity(p);
                if (!(entity instanceof Container store)) continue;
                // The tag alone is not enough here; an ordinary granary-tagged container must also
                // carry a granary name.
                if (!nether && !namedGranary(entity)) continue;
                seen++;
                for (int i = 0; i < store.getContainerSize(); i++) {
                    // Bread counts 4 in containers.
                    total += value(store.getItem(i), 4);
                }
            }
        }
        return total;
    }

    /** Whether the block entity's custom name contains "granary", ignoring case. */
    private static boolean namedGranary(BlockEntity be) {
        if (!(be instanceof Nameable named)) return false;
        Component custom = named.getCustomName();
        // Matches anywhere in the name, so "Old Granary" counts too.
        return custom != null && custom.getString().toLowerCase(Locale.ROOT).contains("granary");
    }
}
