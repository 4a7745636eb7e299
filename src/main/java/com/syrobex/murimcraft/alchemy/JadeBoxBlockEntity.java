/*
 * Holds whole item stacks for a jade box. put stores a copy of the held stack and empties the
 * hand, take hands every stack back to the player, and removing the block drops them into the
 * world. Both interactions change the list only on the server and then call setChanged so it is
 * saved. saveAdditional and loadAdditional keep the list under the "stacks" key.
 */
package com.syrobex.murimcraft.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** What a jade box holds: up to {@link #SLOTS} herb stacks, laid in and taken out whole. */
public final class JadeBoxBlockEntity extends BlockEntity {

    public static final int SLOTS = 9;

    /**
     * Holds one entry per put, in the order laid in; put stops adding once the list holds SLOTS
     * entries.
     */
    private final List<ItemStack> stacks = new ArrayList<>();

    public JadeBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ProcessingBlocks.JADE_BOX_TYPE.get(), pos, state);
    }

    /**
     * Counts stacks, not items: a box holding one stack of 64 reports 1.
     */
    public int count() {
        return stacks.size();
    }

    /** Lays the whole held stack in, if a slot is free. */
    InteractionResult put(Player player, ItemStack held) {
        // On the client nothing changes; only the server's list is stored.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (stacks.size() >= SLOTS) {
            if (player instanceof ServerPlayer sp)
                sp.sendSystemMessage(Component.translatable("murimcraft.jade_box.full"), true);
            return InteractionResult.SUCCESS;
        }
        // The copy is stored before the held stack is zeroed; a player with infinite materials
        // keeps the stack, and the box still gets its copy.
        stacks.add(held.copy());
        if (!player.hasInfiniteMaterials()) held.setCount(0);
        server.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
        setChanged();
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Hands everything back; an empty box says so. */
    InteractionResult take(Player player) {
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (stacks.isEmpty()) {
            if (player instanceof ServerPlayer sp)
                sp.sendSystemMessage(Component.translatable("murimcraft.jade_box.empty"), true);
            return InteractionResult.SUCCESS;
        }
        // When add reports failure, a fresh copy of that stack is dropped at the player instead.
        for (ItemStack s : stacks)
            if (!player.getInventory().add(s.copy())) player.drop(s.copy(), false, Prediction.PREDICTED);
        // Clearing after the hand-back leaves the box empty, so the next take reports the empty
        // message.
        stacks.clear();
        server.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.6f, 1.2f);
        setChanged();
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) return;
        // Each stack drops at the block's centre, offset 0.5 on every axis, and the list is then
        // cleared so the entity holds nothing that was dropped.
        for (ItemStack s : stacks)
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s.copy());
        stacks.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.store("stacks", ItemStack.CODEC.listOf(), List.copyOf(stacks));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clearing first makes a load replace the current stacks rather than add to them; a
        // missing "stacks" key leaves the box empty.
        stacks.clear();
        in.read("stacks", ItemStack.CODEC.listOf()).ifPresent(stacks::addAll);
    }
}
