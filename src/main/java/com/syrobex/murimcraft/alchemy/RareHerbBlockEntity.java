package com.syrobex.murimcraft.alchemy;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A rare herb's block entity: remembers the guardian bound to the herb
 * and whether it has been seeded. Both facts are saved with the block,
 * so they outlive chunk unloads.
 */
public final class RareHerbBlockEntity extends BlockEntity {
    private UUID guardian;
    private boolean seeded;

    public RareHerbBlockEntity(BlockPos pos, BlockState state) {
        super(WildHerbs.RARE.get(), pos, state);
    }

    /** Registers the herb with {@link HerbGuardians} on the server. */
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Tracking starts when the level is set, on the server only.
        if (!level.isClientSide()) HerbGuardians.track(level, worldPosition);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // onLoad tracks again on the server, so a herb is tracked after a chunk reload as well.
        if (level != null && !level.isClientSide()) HerbGuardians.track(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Stop tracking once the block entity is removed.
        if (level != null && !level.isClientSide()) HerbGuardians.untrack(level, worldPosition);
    }

    /** The bound guardian, or empty if none. */
    public Optional<UUID> guardian() {
        return Optional.ofNullable(guardian);
    }

    public void bindGuardian(UUID id) {
        guardian = id;
        setChanged();
    }

    public boolean seeded() {
        return seeded;
    }

    public void markSeeded() {
        seeded = true;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A null guardian is stored as nullable, and reads back as null through orElse below.
        output.storeNullable("guardian", UUIDUtil.CODEC, guardian);
        // Only true is written. A missing key loads as false, so the saved data stays the same.
        if (seeded) output.putBoolean("seeded", true);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        guardian = input.read("guardian", UUIDUtil.CODEC).orElse(null);
        seeded = input.getBooleanOr("seeded", false);
    }
}
