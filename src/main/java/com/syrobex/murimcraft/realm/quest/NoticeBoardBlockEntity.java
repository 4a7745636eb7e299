/*
 * Holds a notice board's kind, employer, posted seal numbers and a mask of seals taken on one day.
 * It saves these in the block data, and the same saved tag goes to clients through the update tag
 * and packet. setup resets the seals, show replaces them and pushes a block update only on change,
 * and onLoad asks NoticeBoards to fill a board that has none.
 */
package com.syrobex.murimcraft.realm.quest;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A notice board's kind, employer and posted seals, synced to clients. */
public final class NoticeBoardBlockEntity extends BlockEntity {

    /**
     * Both setup and loading fall back to market when no kind is given.
     */
    private String kind = "market";
    private String employer = "";
    private int[] seals = new int[0];
    /** The day the taken mask belongs to, and which seals were taken that day. */
    private long takenDay = -1;
    private int takenMask;

    public NoticeBoardBlockEntity(BlockPos pos, BlockState state) {
        super(NoticeBoardBlock.TYPE.get(), pos, state);
    }

    public String kind() { return kind; }

    public String employer() { return employer; }

    /** The seals posted on the board. */
    public int[] seals() { return seals; }

    /** The day the taken mask applies to. */
    public long takenDay() { return takenDay; }

    public int takenMask() { return takenMask; }

    /**
     * A null or empty kind becomes market and a null employer becomes empty. Clearing the seals
     * leaves an empty board for the next show.
     */
    public void setup(String kind, String employer) {
        this.kind = kind == null || kind.isEmpty() ? "market" : kind;
        this.employer = employer == null ? "" : employer;
        seals = new int[0];
        setChanged();
    }

    /** Shows new seals and taken mask, syncing clients only when something changed. */
    void show(int[] seals, long day, int taken) {
        // Returning early on identical state avoids marking the chunk dirty and resending an
        // unchanged board.
        if (Arrays.equals(this.seals, seals) && takenDay == day && takenMask == taken) { return; }
        // Cloning keeps later writes to the caller's array from altering the posted seals.
        this.seals = seals.clone();
        takenDay = day;
        takenMask = taken;
        setChanged();
        // Only the server sends the update, which reaches clients through getUpdatePacket.
        if (level instanceof ServerLevel server) {
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        /* A board loaded with no seals gets read right away. */
        if (level instanceof ServerLevel server && seals.length == 0) {
            NoticeBoards.loaded(server, worldPosition);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("kind", kind);
        // Empty values are left out, and the defaults in loadAdditional restore them.
        if (!employer.isEmpty()) { out.putString("employer", employer); }
        if (seals.length > 0) { out.putIntArray("seals", seals); }
        // The day is written only alongside a nonzero mask, so a zero mask reloads as day -1.
        if (takenMask != 0) {
            out.putLong("taken_day", takenDay);
            out.putInt("taken", takenMask);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        kind = in.getStringOr("kind", "market");
        employer = in.getStringOr("employer", "");
        seals = in.getIntArray("seals").orElse(new int[0]);
        takenDay = in.getLongOr("taken_day", -1);
        takenMask = in.getIntOr("taken", 0);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get exactly the fields saveAdditional writes.
        return saveWithoutMetadata(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
