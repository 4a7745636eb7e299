/*
 * Keeps a list of up to four hung herb stacks, each stamped with the game tick it was hung, and
 * marks them dried through HerbPrep once enough ticks have passed. hang() and take() change the
 * list from player use on the server. refresh() compares the game clock against the configured
 * drying time; it runs every CHECK_TICKS from serverTick and at the start of take(). Each change
 * goes through sync(), which marks the entity changed and sets the block's HERBS and DRIED
 * properties to match the list. Slots are saved as item and tick pairs and spill as items when the
 * block is removed.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.config.MurimServerConfig;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Up to four herbs hung on the rack, each with the tick it went up. Drying is read off
 * the game clock rather than counted down.
 */
public final class DryingRackBlockEntity extends BlockEntity {

    /**
     * hang() refuses a new herb once the list reaches this size, so sync() writes only 0 to this
     * value into HERBS.
     */
    public static final int SLOTS = 4;
    /** How often a loaded rack dries the slots that have aged long enough. */
    private static final int CHECK_TICKS = 100;
    /** {@link HerbPrep#of} values. */
    private static final int FRESH = 0;
    private static final int DRIED = 1;

    /**
     * since is an absolute game tick, not a countdown: a slot's age is the current game time minus
     * since.
     */
    private record Slot(ItemStack stack, long since) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Slot::stack),
                Codec.LONG.fieldOf("since").forGetter(Slot::since))
                .apply(i, Slot::new));
    }

    private final List<Slot> slots = new ArrayList<>();

    public DryingRackBlockEntity(BlockPos pos, BlockState state) {
        super(ProcessingBlocks.RACK_TYPE.get(), pos, state);
    }

    /**
     * Read from the server config on each call, so a changed value applies to herbs already
     * hanging at the next refresh.
     */
    public static long dryingTicks() {
        return MurimServerConfig.HERB_DRYING_TICKS.get();
    }

    public int count() {
        return slots.size();
    }

    public int driedCount() {
        // Counts slots whose HerbPrep value is DRIED; a nonzero count makes take() remove only the
        // dried ones.
        return (int) slots.stream().filter(s -> HerbPrep.of(s.stack) == DRIED).count();
    }

    /** Hangs {@code held} on the next free slot, taking one from the stack. */
    InteractionResult hang(Player player, ItemStack held) {
        // The client side changes nothing and the list is only edited on the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (slots.size() >= SLOTS) {
            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable("murimcraft.rack.full"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // Stores a one-item copy stamped with the current game tick, which drying time is measured
        // from; players with infinite materials keep their stack.
        slots.add(new Slot(held.copyWithCount(1), server.getGameTime()));
        if (!player.hasInfiniteMaterials()) held.shrink(1);
        server.playSound(null, worldPosition, SoundEvents.BAMBOO_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        sync();
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Takes down the dried herbs if any hang there, otherwise the whole rack; rack empty, say so. */
    InteractionResult take(Player player) {
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        // Dries anything due first, so herbs that passed the drying time since the last periodic
        // check already count as dried here.
        refresh(server);
        if (slots.isEmpty()) {
            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable("murimcraft.rack.hint"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // For example, two dried slots and one fresh slot give onlyDried true, so the two dried
        // stacks go to the player and the fresh one stays; with no dried slots, every slot is
        // taken.
        boolean onlyDried = driedCount() > 0;
        List<Slot> kept = new ArrayList<>();
        for (Slot s : slots) {
            if (onlyDried && HerbPrep.of(s.stack) != DRIED) {
                kept.add(s);
                continue;
            }
            // Copies are handed over, and a stack that does not fit in the inventory is dropped at
            // the player instead.
            if (!player.getInventory().add(s.stack.copy())) {
                player.drop(s.stack.copy(), false, Prediction.PREDICTED);
            }
        }
        slots.clear();
        slots.addAll(kept);
        server.playSound(null, worldPosition, SoundEvents.BAMBOO_BREAK, SoundSource.BLOCKS, 0.6f, 1.3f);
        sync();
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Dries whatever has aged long enough. Called by the ticker and when herbs are taken down. */
    public int refresh(ServerLevel server) {
        long now = server.getGameTime();
        long need = dryingTicks();
        int dried = 0;
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            // A fresh slot dries once now minus since reaches the drying time. With a slot hung at
            // tick 1000 and 2400 ticks needed, it dries at the first check at or after tick 3400;
            // slots already dried are skipped.
            if (HerbPrep.of(s.stack) == FRESH && now - s.since >= need) {
                // A copy marked DRIED replaces the slot and keeps the original tick.
                slots.set(i, new Slot(HerbPrep.with(s.stack.copy(), DRIED), s.since));
                dried++;
            }
        }
        // Syncs only when something dried, so idle checks do not mark the entity changed.
        if (dried > 0) sync();
        return dried;
    }

    /** Test hook: stand in for the time that would pass naturally. */
    public void ageForTest(long ticks) {
        // Moves each since back by ticks, so the next refresh sees every herb as that much older.
        slots.replaceAll(s -> new Slot(s.stack, s.since - ticks));
        setChanged();
    }

    private boolean allDry() {
        // An empty rack is not dry, so the block's DRIED property stays false with no herbs.
        return !slots.isEmpty() && slots.stream().allMatch(s -> HerbPrep.of(s.stack) == DRIED);
    }

    private void sync() {
        setChanged();
        if (level == null) return;
        // Only touch the blockstate when it actually changes.
        BlockState state = getBlockState();
        BlockState want = state
                .setValue(DryingRackBlock.HERBS, slots.size())
                .setValue(DryingRackBlock.DRIED, allDry());
        // Block states are shared instances and setValue returns the same one when nothing
        // differs, so the reference comparison is enough.
        if (want != state) level.setBlock(worldPosition, want, Block.UPDATE_ALL);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, DryingRackBlockEntity rack) {
        if (!(level instanceof ServerLevel server)) return;
        // Checks only on game ticks divisible by CHECK_TICKS, so a herb can finish drying up to
        // that many ticks late; take() calls refresh itself to close that gap.
        if (server.getGameTime() % CHECK_TICKS == 0) rack.refresh(server);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) return;
        // Drops a copy of each hung stack at the block centre, then empties the list.
        for (Slot s : slots) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s.stack.copy());
        }
        slots.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Stores an immutable snapshot of the list under the key slots.
        out.store("slots", Slot.CODEC.listOf(), List.copyOf(slots));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clears the list before reading, so a load replaces the slots instead of adding to them;
        // a missing key leaves the rack empty.
        slots.clear();
        in.read("slots", Slot.CODEC.listOf()).ifPresent(slots::addAll);
    }
}
