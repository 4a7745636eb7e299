// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

/** A block entity holding item slots (chest, barrel, hopper); slots, name and loot table are kept. */
public class ContainerBlockEntity extends BlockEntity implements Container, RandomizableContainer, MenuProvider {
    private final ItemStack[] items;
    private Component customName;
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected ContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return out;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < items.length) items[slot] = ItemStack.EMPTY;
        return s;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    public boolean stillValid(Player player) {
        return !isRemoved();
    }

    public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public void setLootTable(ResourceKey<LootTable> table) {
        this.lootTable = table;
    }

    @Override
    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    @Override
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    /** Fills the slots from the loot table once, then forgets the table. */
    @Override
    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        lootTable = null;
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        net.minecraft.world.phys.Vec3.atCenterOf(worldPosition))
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, player)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        table.fill(this, params, lootTableSeed);
    }

    /** The stand-in opens no menu screens. */
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return null;
    }

    /** Saves the non-empty slots, the custom name and the loot table. */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            ValueOutput slot = list.addChild();
            slot.putByte("Slot", (byte) i);
            slot.store("item", ItemStack.CODEC, items[i]);
        }
        output.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
        if (lootTable != null) {
            output.store("LootTable", LootTable.KEY_CODEC, lootTable);
            output.putLong("LootTableSeed", lootTableSeed);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        clearContent();
        for (ValueInput slot : input.childrenListOrEmpty("Items")) {
            int i = slot.getByteOr("Slot", (byte) -1) & 255;
            if (i < items.length) items[i] = slot.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        lootTable = input.read("LootTable", LootTable.KEY_CODEC).orElse(null);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
    }

    @Override
    protected void collectImplicitComponents(Map<DataComponentType<?>, Object> components) {
        if (customName != null) components.put(DataComponents.CUSTOM_NAME, customName);
    }

    @Override
    protected void applyImplicitComponents(DataComponentMap components) {
        this.customName = components.get(DataComponents.CUSTOM_NAME);
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public Component getName() {
        return customName != null ? customName : getDefaultName();
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }
}
