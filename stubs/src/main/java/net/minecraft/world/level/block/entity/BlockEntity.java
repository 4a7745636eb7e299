// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data kept at a block position; saving and loading pass through a value output and input. */
public class BlockEntity extends net.neoforged.neoforge.attachment.AttachmentHolder {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;
    private CompoundTag persistentData;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        boolean first = this.level == null;
        this.level = level;
        if (first && level != null) onLoad();
    }

    /** NeoForge: called when the block entity joins a level. */
    public void onLoad() {
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Runs before the block entity's block is replaced. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    /**
     * Does nothing here; in the game this marks the chunk as needing a save and lets neighbouring
     * comparators update, so changes made through this stub are not flagged anywhere.
     */
    public void setChanged() {
    }

    public boolean triggerEvent(int id, int param) {
        return false;
    }

    // ---- data components ----

    public final DataComponentMap components() {
        return components;
    }

    /** The kept components plus the ones the block entity makes from its own fields. */
    public final DataComponentMap collectComponents() {
        Map<DataComponentType<?>, Object> out = new HashMap<>();
        for (DataComponentType<?> type : components.keySet()) out.put(type, components.get(type));
        collectImplicitComponents(out);
        return DataComponentMap.of(out);
    }

    /** Sets the components (the base with the patch on top); the block entity reads the ones it knows. */
    public final void applyComponents(DataComponentMap base, DataComponentPatch patch) {
        Map<DataComponentType<?>, Object> merged = new HashMap<>();
        for (DataComponentType<?> type : base.keySet()) merged.put(type, base.get(type));
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet().entrySet()) {
            if (e.getValue().isPresent()) merged.put(e.getKey(), e.getValue().get());
            else merged.remove(e.getKey());
        }
        DataComponentMap map = DataComponentMap.of(merged);
        applyImplicitComponents(map);
        this.components = map;
        setChanged();
    }

    protected void collectImplicitComponents(Map<DataComponentType<?>, Object> components) {
    }

    protected void applyImplicitComponents(DataComponentMap components) {
    }

    // ---- saving ----

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /**
     * Only loadAdditional runs here; the game's version also reads the kept data components from
     * the input.
     */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    public final void loadCustomOnly(ValueInput input) {
        loadAdditional(input);
    }

    public final void saveCustomOnly(ValueOutput output) {
        saveAdditional(output);
    }

    /**
     * Only saveAdditional's fields go in the tag here; the game's version also writes the kept
     * data components.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(out);
        return out.buildResult();
    }

    /**
     * Gives the same tag as saveWithoutMetadata here; the game's version also writes the block
     * entity type id and its x, y and z position.
     */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /** Reads saved fields back from a tag (the other half of saveWithoutMetadata). */
    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** NeoForge: free data kept with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + worldPosition;
    }
}
