package com.syrobex.murimcraft.forge.artifact;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * An artifact rack: the blade standing on it, the home it draws from ({@link ArtifactHomes}), the
 * plaque it reads when empty, and — while empty — the blade its home owes, shown waiting.
 */
public final class ArtifactRackBlockEntity extends BlockEntity {

    /** How often an empty rack looks again at what its home owes. */
    private static final int LOOK_TICKS = 100;

    /**
     * EMPTY means no blade is standing.
     */
    private ItemStack blade = ItemStack.EMPTY;
    /**
     * Kept only while no blade stands; setBlade clears it.
     */
    private ItemStack waiting = ItemStack.EMPTY;
    /**
     * An empty home means the rack never looks for an owed blade.
     */
    private String home = "";
    private String plaque = "";

    public ArtifactRackBlockEntity(BlockPos pos, BlockState state) {
        super(Artifacts.RACK_TYPE.get(), pos, state);
    }

    public ItemStack blade() {
        return blade;
    }

    /**
     * Clearing the blade does not bring back the waiting one; the next look refreshes it.
     */
    public void setBlade(ItemStack stack) {
        blade = stack;
        // A blade standing here leaves nothing to wait for.
        if (!stack.isEmpty()) waiting = ItemStack.EMPTY;
        changed();
    }

    /** The blade the home owes, shown while the rack is empty. */
    public ItemStack waiting() {
        return waiting;
    }

    public String home() {
        return home;
    }

    public String plaque() {
        return plaque;
    }

    /** Sets the home the rack draws from and the plaque it reads. */
    public void keep(String home, String plaque) {
        this.home = home;
        this.plaque = plaque;
        changed();
    }

    private void changed() {
        setChanged();
        // Flag 3 updates neighbours and sends the change to clients; client-side changes are only
        // marked dirty.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, ArtifactRackBlockEntity rack) {
        // Game-time aligned: every rack looks on the same tick, once per 100 ticks (five seconds).
        if (!(level instanceof ServerLevel server) || server.getGameTime() % LOOK_TICKS != 0) return;
        // Nothing to show while a blade stands or no home is kept.
        if (!rack.blade.isEmpty() || rack.home.isEmpty()) return;
        var pending = ArtifactHomes.pending(server, pos, rack.home);
        ItemStack next = pending == null ? ItemStack.EMPTY : ArtifactHomes.preview(server, pending);
        // Only a changed preview is resent, so unchanged looks send nothing.
        if (!ItemStack.matches(next, rack.waiting)) {
            rack.waiting = next;
            rack.changed();
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Empty stacks are left out, and a missing key reads back as EMPTY.
        if (!blade.isEmpty()) out.store("blade", ItemStack.CODEC, blade);
        if (!waiting.isEmpty()) out.store("waiting", ItemStack.CODEC, waiting);
        // Home and plaque are always written, empty or not.
        out.putString("home", home);
        out.putString("plaque", plaque);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        blade = in.read("blade", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        waiting = in.read("waiting", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        home = in.getStringOr("home", "");
        plaque = in.getStringOr("plaque", "");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients draw the blade (or the waiting one), so they get the full save.
        return saveWithoutMetadata(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's full save.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
