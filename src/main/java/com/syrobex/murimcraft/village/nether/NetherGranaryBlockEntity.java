/*
 * A chest-sized block container whose item list is shown through a three-row chest menu and
 * written to and read back from one "items" list when the block is saved and loaded.
 */
package com.syrobex.murimcraft.village.nether;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Nether granary's store: 27 slots, like a chest, filled by the grain couriers
 * ({@link NetherSupply#deliver}).
 */
public final class NetherGranaryBlockEntity extends BaseContainerBlockEntity {

    public static final int SIZE = 27;

    /**
     * Starts as SIZE empty stacks; setItems may swap in another list, and loading writes into
     * whichever list is held.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public NetherGranaryBlockEntity(BlockPos pos, BlockState state) {
        super(NetherGranaryBlock.TYPE.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.murimcraft.nether_granary");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // The three-row chest menu lays out 27 slots, matching SIZE.
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The optional codec writes empty stacks too, so each stack keeps its slot index.
        output.store("items", ItemStack.OPTIONAL_CODEC.listOf(), items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        List<ItemStack> saved = input.read("items", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Every slot is overwritten, so nothing stale survives a load. With 5 saved stacks, slots
        // 0 to 4 are filled and 5 to 26 emptied; entries past 27 are ignored.
        for (int i = 0; i < SIZE; i++) items.set(i, i < saved.size() ? saved.get(i) : ItemStack.EMPTY);
    }
}
