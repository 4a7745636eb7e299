package com.syrobex.murimcraft.site.tomb;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One tomb's claim and deposit. The loot-table reference is kept in this block entity
 * and rolled when the coffin is first opened, then cleared so it cannot roll again.
 *
 * <p>FIRST CLAIM: the first player to open takes the deposit. Everyone later is told,
 * by name, who was first.</p>
 */
public final class TombCoffin extends BlockEntity {
    /**
     * Key name under which the pending loot table is saved; when it is absent on load the
     * reference reads as null, meaning already rolled or never set.
     */
    private static final String LOOT = "LootTable";

    private @Nullable ResourceKey<LootTable> lootTable;
    private Optional<UUID> claimant = Optional.empty();
    private String claimantName = "";

    public TombCoffin(BlockPos pos, BlockState state) {
        super(MurimTombs.COFFIN_ENTITY.get(), pos, state);
    }

    /** True once anyone has taken this tomb's deposit. */
    public boolean claimed() {
        return claimant.isPresent();
    }

    public Optional<UUID> claimant() {
        return claimant;
    }

    public String claimantName() {
        return claimantName;
    }

    public @Nullable ResourceKey<LootTable> lootTable() {
        return lootTable;
    }

        public void setLootTable(@Nullable ResourceKey<LootTable> table) {
            this.lootTable = table;
            setChanged();
        }

    /**
     * Opens the coffin for a player: the first call records the player as claimant by
     * name, rolls the loot table into their inventory, clears the reference and marks the
     * coffin open; every later opener is told who was first. Returns what was given
     * (empty when the tomb was already claimed).
     */
    public List<ItemStack> open(ServerPlayer player) {
        // Only the server rolls loot and records claims; on a client nothing happens and nothing
        // is returned.
        if (!(level instanceof ServerLevel server)) {
            return List.of();
        }
        if (claimed()) {
            // Claimants are matched by UUID; the stored name is used only for the message shown to
            // others.
            boolean yours = claimant.get().equals(player.getUUID());
            player.sendOverlayMessage(yours
                    ? Component.translatable("murimcraft.tomb.yours")
                    : Component.translatable("murimcraft.tomb.claimed", claimantName));
            return List.of();
        }
        // The claim is recorded before any loot is rolled, so a claim still stands when the table
        // is null and nothing is given.
        claimant = Optional.of(player.getUUID());
        claimantName = player.getGameProfile().name();
        List<ItemStack> rolled = List.of();
        if (lootTable != null) {
            LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
            LootParams params = new LootParams.Builder(server)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                    .withParameter(LootContextParams.THIS_ENTITY, player)
                    .withLuck(player.getLuck())
                    .create(LootContextParamSets.CHEST);
            rolled = table.getRandomItems(params);
            // Clearing the reference makes the roll one-time even if the claim fields were ever
            // reset.
            lootTable = null;
        }
        for (ItemStack stack : rolled) {
            // Each stack is copied before it goes into the inventory, so the returned list keeps
            // its own stacks; what does not fit is handled by placeItemBackInInventory.
            player.getInventory().placeItemBackInInventory(stack.copy(), Prediction.SERVER_ONLY);
        }
        setChanged();
        // Flag 3 updates neighbours and sends the new open state to clients.
        server.setBlock(worldPosition, getBlockState().setValue(TombCoffinBlock.OPEN, true), 3);
        player.sendSystemMessage(Component.translatable("murimcraft.tomb.claim"));
        TombCoffinBlock.openLook(server, worldPosition);
        return rolled;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Old saves lacking the claim fields load as unclaimed with an empty name.
        this.lootTable = input.read(LOOT, LootTable.KEY_CODEC).orElse(null);
        this.claimant = input.read("claimant", UUIDUtil.CODEC);
        this.claimantName = input.read("claimant_name", Codec.STRING).orElse("");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (lootTable != null) {
            output.store(LOOT, LootTable.KEY_CODEC, lootTable);
        }
        claimant.ifPresent(id -> output.store("claimant", UUIDUtil.CODEC, id));
        // An empty name is not written, matching the empty default on load.
        if (!claimantName.isEmpty()) {
            output.store("claimant_name", Codec.STRING, claimantName);
        }
    }
}
