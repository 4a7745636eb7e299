/*
 * Holds a chest-sized list of item stacks and an optional sect id for one block. The base
 * container class reads and replaces the list through getItems and setItems, the menu shows it as
 * a three-row chest, and both the items and the sect are written to and read back from the block's
 * saved data.
 */
package com.syrobex.murimcraft.claim;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The sect chest's store: 27 slots, like a chest, and the sect it is bound to. The haul of the
 * sect's claims is put in here by {@link ClaimService}.
 */
public final class SectChestBlockEntity extends BaseContainerBlockEntity {

    /**
     * Matches ChestMenu.threeRows: three rows of nine slots.
     */
    private static final int SIZE = 27;

    /**
     * loadAdditional refills this list in place, while setItems may swap in another list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    @Nullable
    private Identifier sect;

    public SectChestBlockEntity(BlockPos pos, BlockState state) {
        super(SectChestBlock.TYPE.get(), pos, state);
    }

    /** The sect this chest is bound to, if any. */
    public Optional<Identifier> sect() {
        return Optional.ofNullable(sect);
    }

    /**
     * setChanged marks the block entity dirty, so the new binding is saved.
     */
    public void setSect(Identifier sect) {
        this.sect = sect;
        setChanged();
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
        return Component.translatable("container.murimcraft.sect_chest");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // OPTIONAL_CODEC keeps empty stacks in the list, so saved positions line up with slot
        // numbers.
        output.store("items", ItemStack.OPTIONAL_CODEC.listOf(), items);
        output.storeNullable("sect", Identifier.CODEC, sect);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        List<ItemStack> saved = input.read("items", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Copied slot by slot: a shorter saved list leaves the rest empty and entries past 27 are
        // dropped, so 30 saved stacks keep only the first 27.
        for (int i = 0; i < SIZE; i++) items.set(i, i < saved.size() ? saved.get(i) : ItemStack.EMPTY);
        // A save without a sect entry reads back as unbound.
        this.sect = input.read("sect", Identifier.CODEC).orElse(null);
    }
}
