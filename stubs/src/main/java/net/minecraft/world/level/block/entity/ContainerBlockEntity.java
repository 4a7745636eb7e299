// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

/** A block entity holding item slots (chest, barrel, hopper); slots and loot table are kept. */
public class ContainerBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    private NonNullList<ItemStack> items;
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected ContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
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
        // Unlike the game's version, this roll takes no luck from the player and fires no
        // loot-generation advancement trigger.
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        lootTable = null;
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        net.minecraft.world.phys.Vec3.atCenterOf(worldPosition))
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, player)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        table.fill(this, params, lootTableSeed);
    }

    /** No menu (the chest's opens one). */
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return null;
    }

    /** Saves the non-empty slots and the loot table. */
    @Override
    protected void saveAdditional(ValueOutput output) {
        // Slots and loot table are both written here; the game's chest writes the loot table
        // instead of its slots while one is set, and reads them back the same way.
        super.saveAdditional(output);
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            ValueOutput slot = list.addChild();
            slot.putByte("Slot", (byte) i);
            slot.store("item", ItemStack.CODEC, items.get(i));
        }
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
            if (i < items.size()) items.set(i, slot.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
        lootTable = input.read("LootTable", LootTable.KEY_CODEC).orElse(null);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }
}
