/*
 * Helpers for Nether food deliveries. They recognise granary containers by class, block tag,
 * block-entity-type tag or exact custom name, and scan a box around a point to wrap each granary
 * found as a courier depot with a fixed food demand. deliver moves demanded foods from a cart into
 * a granary, and packBeasts finds living entities marked by tag or name.
 */
package com.syrobex.murimcraft.village.nether;

import com.syrobex.murimcraft.village.network.CourierLogistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;

/** Granary and pack-beast helpers for Nether supply deliveries. */
public final class NetherSupply {
    public static final String GRANARY = "nether_granary";
    public static final String PACK_BEAST = "nether_pack_beast";

    public static final TagKey<Block> BLOCK_TAG = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("murimcraft", GRANARY));
    public static final TagKey<BlockEntityType<?>> ENTITY_TAG = TagKey.create(
            Registries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath("murimcraft", GRANARY));

    private NetherSupply() {
    }

    /**
     * Builds a new map on each call; Map.copyOf makes it immutable, but its iteration order is
     * unspecified, so the insertion order above does not carry over.
     */
    public static Map<Item, Integer> demand() {
        Map<Item, Integer> out = new LinkedHashMap<>();
        out.put(Items.WHEAT, 32);
        out.put(Items.BREAD, 24);
        out.put(Items.POTATO, 16);
        out.put(Items.COOKED_PORKCHOP, 12);
        return Map.copyOf(out);
    }

    public static boolean isGranary(BlockEntity be) {
        // A non-container is never a granary, even if it is tagged or named.
        if (!(be instanceof Container)) {
            return false;
        }
        if (be instanceof NetherGranaryBlockEntity) {
            return true;
        }
        if (be.getBlockState().is(BLOCK_TAG)) {
            return true;
        }
        if (be.getType().builtInRegistryHolder().is(ENTITY_TAG)) {
            return true;
        }
        // Only an exact name match counts, e.g. the literal name NetherGranaryProcessor gives
        // marked barrels.
        if (be instanceof Nameable named) {
            Component name = named.getCustomName();
            return name != null && GRANARY.equals(name.getString());
        }
        return false;
    }

    /**
     * Scans (2·dist+1)² columns, each 17 blocks tall (dy −8..8); dist 8 means 17×17×17 = 4913
     * lookups. A negative dist yields an empty list.
     */
    public static List<CourierLogistics.Depot> depotsNear(ServerLevel level, BlockPos center, int dist) {
        List<CourierLogistics.Depot> out = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -dist; dx <= dist; dx++) {
            for (int dz = -dist; dz <= dist; dz++) {
                for (int dy = -8; dy <= 8; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // Unloaded positions are skipped rather than loaded.
                    if (!level.hasChunkAt(cursor)) {
                        continue;
                    }
                    BlockEntity be = level.getBlockEntity(cursor);
                    if (be instanceof Container c && isGranary(be)) {
                        // immutable() is required because the cursor is reused for every position.
                        out.add(new CourierLogistics.Depot(cursor.immutable(), c, demand()));
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    public static int deliver(Container cart, Container granary) {
        int delivered = 0;
        // Passes 64 as the move limit for each demanded item rather than the demand counts, and
        // returns the summed results of move.
        for (Item item : demand().keySet()) {
            delivered += CourierLogistics.move(cart, granary, new ItemStack(item), 64);
        }
        return delivered;
    }

    public static List<LivingEntity> packBeasts(ServerLevel level, BlockPos center, int dist) {
        // The box is the centre block inflated by dist on every axis; an entity qualifies while
        // alive if it has the tag or an exact matching custom name.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(center).inflate(dist),
                e -> e.isAlive() && (e.entityTags().contains(PACK_BEAST)
                || e.getCustomName() != null
                && PACK_BEAST.equals(e.getCustomName().getString())));
    }
}
