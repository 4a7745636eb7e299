package com.syrobex.murimcraft.entity.cart;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Moves up to one item per tick between a station's store and a cart in its area:
 *
 * <ul>
 *   <li>UNLOADER — from a cart just above the station into the store below it.</li>
 *   <li>LOADER — from the store above the station into a cart up to
 *       {@link #LOADER_REACH} blocks below it.</li>
 * </ul>
 */
public final class CartStationBlockEntity extends BlockEntity {
    public static final int LOADER_REACH = 4;

    public CartStationBlockEntity(BlockPos pos, BlockState state) {
        super(CartStationBlocks.STATION_ENTITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  CartStationBlockEntity self) {
        // Blocks of other classes are ignored, so a state change mid-tick does nothing.
        if (state.getBlock() instanceof CartStationBlock station) transfer(level, pos, station.kind());
    }

    /** Moves one item between the store and the first cart in the area that
     *  accepts it; returns the amount moved. */
    public static int transfer(Level level, BlockPos pos, CartStation.Kind kind) {
        boolean unload = kind == CartStation.Kind.UNLOADER;
        BlockPos storePos = unload ? pos.below() : pos.above();
        // The store is reached from the side facing the station: its top for an unloader below,
        // its bottom for a loader above.
        ResourceHandler<ItemResource> store = level.getCapability(Capabilities.Item.BLOCK, storePos,
            unload ? Direction.UP : Direction.DOWN);
        if (store == null) return 0;
        // Carts are tried in entity order and the first that moves anything ends the tick, so at
        // most one item moves per tick.
        for (CartEntity wagon : carts(level, pos, kind)) {
            ResourceHandler<ItemResource> cart = wagon.getCapability(Capabilities.Item.ENTITY_AUTOMATION,
                unload ? Direction.DOWN : Direction.UP);
            if (cart == null) continue;
            // Amount 1 keeps the rate at one item per tick.
            int moved = unload
                ? ResourceHandlerUtil.moveStacking(cart, store, resource -> true, 1, null)
                : ResourceHandlerUtil.moveStacking(store, cart, resource -> true, 1, null);
            if (moved > 0) return moved;
        }
        return 0;
    }

    /** Live carts in the station's area. */
    public static List<CartEntity> carts(Level level, BlockPos pos, CartStation.Kind kind) {
        return level.getEntitiesOfClass(CartEntity.class, area(pos, kind), Entity::isAlive);
    }

    /** One block above an unloader, {@link #LOADER_REACH} blocks below a loader. */
    public static AABB area(BlockPos pos, CartStation.Kind kind) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // The loader box runs from y - 4 up to the station's own bottom face, so a cart up to four
        // blocks down is reached; the unloader box is the single block above.
        return kind == CartStation.Kind.UNLOADER
            ? new AABB(x, y + 1, z, x + 1, y + 2, z + 1)
            : new AABB(x, y - LOADER_REACH, z, x + 1, y, z + 1);
    }

}
