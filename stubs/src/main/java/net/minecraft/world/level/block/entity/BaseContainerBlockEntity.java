// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block entity holding item slots: the Container methods over its slot list, its name and its menu. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider, Nameable {
    private Component customName;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    protected abstract Component getDefaultName();

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : getItems()) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return getItems().get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItems().get(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = stack.split(count);
        if (stack.isEmpty()) getItems().set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is stored as given; the game's version also cuts it down to the container's
        // maximum stack size before marking the block entity changed.
        getItems().set(slot, stack);
        setChanged();
    }

    /** Open while the block entity stands and the player is within 8 blocks of its centre. */
    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getItems().size(); i++) getItems().set(i, ItemStack.EMPTY);
        setChanged();
    }

    /** Breaking the block spills what it holds. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) return;
        for (ItemStack stack : getItems()) {
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        clearContent();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The player is ignored here, so every caller gets a menu; the game's version returns null
        // when the container's lock keeps that player out.
        return createMenu(containerId, inventory);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
    }

    @Override
    protected void collectImplicitComponents(Map<DataComponentType<?>, Object> components) {
        // Only the custom name is added here; the game's version also adds the slots' contents as
        // a container component, and its applyImplicitComponents copies them back into the slots.
        if (customName != null) components.put(DataComponents.CUSTOM_NAME, customName);
    }

    @Override
    protected void applyImplicitComponents(DataComponentMap components) {
        this.customName = components.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    @Override
    public Component getName() {
        return customName != null ? customName : getDefaultName();
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }
}
