package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.forge.Smithing;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import org.jspecify.annotations.Nullable;

/**
 * keeps the artifact ledger in step with where marked stacks are: carried by a player or npc, lying on the
 * ground, lost, or put into a container. checks run every PERIOD ticks, staggered by entity id.
 */
public final class ArtifactTracking {

    /** cadence of ledger checks, in ticks */
    static final int PERIOD = 20;

    private ArtifactTracking() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ArtifactTracking::onClose);
        ArtifactCarryAudit.register();
    }

    private static boolean due(ServerLevel level, Entity e) {
        // Adding the entity id spreads checks across the period. With PERIOD 20 and game time 100,
        // an entity with id 7 is checked at 113, 133 and so on, and id 0 at 100 and 120.
        return (level.getGameTime() + e.getId()) % PERIOD == 0;
    }

    /**
     * held somewhere: equipped or in an inventory. living holders get the artifact's properties every call;
     * the ledger is checked only when the holder is due
     */
    static void carried(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        if (owner instanceof LivingEntity living) {
            ArtifactProperties.carried(stack, level, living, slot);
        }
        if (due(level, owner)) {
            check(stack, level, owner);
        }
    }

    /**
     * records the holder of a carried stack. a stack without a matching ledger row in a player's inventory is
     * replaced by its imitation
     */
    public static void check(ItemStack stack, ServerLevel level, Entity owner) {
        // Rough stacks are skipped, so a player holding one never has it swapped for an imitation.
        if (Smithing.isRough(stack)) return;
        ArtifactLedger ledger = ArtifactLedger.get(level.getServer());
        ArtifactLedger.Row row = valid(ledger, stack);
        if (row == null) {
            // Only a player's inventory swaps a stack that fails validation. An npc holding one
            // keeps it, and the ledger is left unchanged.
            if (owner instanceof Player p) replace(p, stack, Artifacts.imitation(level.registryAccess(), stack));
            return;
        }
        if (owner instanceof ServerPlayer p) {
            // The row is rewritten only when the holder changes. This keeps repeated checks on the
            // same player from writing the ledger every period.
            if (!row.heldBy(p.getUUID())) {
                ledger.move(row.serial(), ArtifactLedger.State.HELD_PLAYER, dim(level), p.blockPosition(),
                    p.getUUID(), p.getName().getString(), level.getGameTime());
            }
        } else if (row.state() != ArtifactLedger.State.HELD_NPC
            || row.holder().filter(owner.getUUID()::equals).isEmpty()) {
            ledger.move(row.serial(), ArtifactLedger.State.HELD_NPC, dim(level), owner.blockPosition(),
                owner.getUUID(), owner.getName().getString(), level.getGameTime());
        }
    }

    /** an item entity in the world: written where it lies, or lost once it is about to despawn or fell into the void */
    static void onGround(ItemStack stack, ServerLevel level, ItemEntity entity) {
        // The lost test runs every tick, before the due test. The last tick before despawn or a
        // fall below the world comes at a single moment and could fall between periods. Falling 60
        // blocks below the minimum height counts as lost.
        if (entity.getAge() >= entity.lifespan - 1 || entity.getY() < level.getMinY() - 60) {
            lost(stack, level, entity.blockPosition());
            return;
        }
        if (!due(level, entity)) return;
        ArtifactLedger ledger = ArtifactLedger.get(level.getServer());
        ArtifactLedger.Row row = valid(ledger, stack);
        if (row == null) return;
        BlockPos at = entity.blockPosition();
        // Block positions are compared as packed longs. The row is written only on a change of
        // state, block or dimension.
        if (row.state() != ArtifactLedger.State.DROPPED || row.pos() != at.asLong()
            || !row.dim().equals(dim(level))) {
            ledger.move(row.serial(), ArtifactLedger.State.DROPPED, dim(level), at, null, "",
                level.getGameTime());
        }
    }

    /** marks the stack's row as lost at the given position and logs it, once */
    static void lost(ItemStack stack, ServerLevel level, BlockPos at) {
        ArtifactLedger ledger = ArtifactLedger.get(level.getServer());
        ArtifactLedger.Row row = valid(ledger, stack);
        // A row that is already lost is not moved or logged again, even though a despawning or
        // falling entity calls this on every tick.
        if (row == null || row.state() == ArtifactLedger.State.LOST) return;
        ledger.move(row.serial(), ArtifactLedger.State.LOST, dim(level), at, null, "", level.getGameTime());
        Murimcraft.LOGGER.info("MURIM_ARTIFACT lost {} copy {} serial {} at {} {}",
            row.id(), row.copy(), row.serial(), dim(level), at.toShortString());
    }

    /**
     * a container closed: walks its slots and writes each artifact's location. soul-bound artifacts are
     * returned to the player instead of staying in a container
     */
    private static void onClose(PlayerContainerEvent.Close e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ServerLevel level = p.level();
        // The ledger is fetched only when the first marked stack is found, so closing a container
        // with no artifacts never looks it up.
        ArtifactLedger ledger = null;
        for (Slot slot : e.getContainer().slots) {
            ItemStack stack = slot.getItem();
            if (Artifacts.mark(stack) == null) continue;
            if (ledger == null) ledger = ArtifactLedger.get(level.getServer());
            ArtifactLedger.Row row = valid(ledger, stack);
            if (row == null) continue;
            Container c = slot.container;
            long now = level.getGameTime();
            // The player's own inventory is left alone. Any other container, including the ender
            // chest, gives a soul-bound artifact back.
            if (!(c instanceof Inventory) && ArtifactLegends.soulBound(level.registryAccess(), stack)) {
                // a soul-bound artifact goes back to the player, or is dropped at their feet if there is no room
                slot.set(ItemStack.EMPTY);
                if (!p.getInventory().add(stack)) p.drop(stack, false, Prediction.PREDICTED);
                ledger.move(row.serial(), ArtifactLedger.State.HELD_PLAYER,
                    dim(level), p.blockPosition(), p.getUUID(), p.getName().getString(), now);
                p.sendSystemMessage(Component.translatable("murimcraft.artifact.shexin.stays")
                    .withStyle(ChatFormatting.DARK_GREEN), true);
                continue;
            }
            // Ender chest contents count as held by the player, not as being in a container.
            if (!(c instanceof Inventory) && !(c instanceof PlayerEnderChestContainer)) {
                // A container that is not a block entity, such as an entity's inventory, is
                // recorded at the player's position.
                BlockPos at = c instanceof BlockEntity be ? be.getBlockPos() : p.blockPosition();
                ledger.move(row.serial(), ArtifactLedger.State.IN_CONTAINER, dim(level), at,
                    null, "", now);
            } else if (!row.heldBy(p.getUUID())) {
                // own inventory or ender chest: the player holds it
                ledger.move(row.serial(), ArtifactLedger.State.HELD_PLAYER, dim(level),
                    p.blockPosition(), p.getUUID(), p.getName().getString(), now);
            }
        }
    }

    /** the ledger row for the stack's mark, only if it has the same id and copy */
    static ArtifactLedger.@Nullable Row valid(ArtifactLedger ledger, ItemStack stack) {
        ArtifactMark m = Artifacts.mark(stack);
        if (m == null) return null;
        ArtifactLedger.Row row = ledger.row(m.serial());
        // A serial whose row has a different id or copy number counts as having no row. A stack
        // that carries a serial belonging to another artifact's row is therefore treated as
        // invalid.
        return row != null && row.id().equals(m.id()) && row.copy() == m.copy() ? row : null;
    }

    /** swap a stack that has no ledger row for its imitation in a player's inventory */
    private static void replace(Player p, ItemStack stack, ItemStack with) {
        var inv = p.getInventory();
        // The match is by reference, so only this exact stack object is replaced, not an equal
        // copy. A stack that is not in the main inventory is left as it is.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i) == stack) {
            inv.setItem(i, with);
            Murimcraft.LOGGER.warn("MURIM_ARTIFACT imitation: {} held by {} has no ledger row ({}); it is now {}",
                stack.getItem(), p.getName().getString(), Artifacts.mark(stack),
                with.getHoverName().getString());
            return;
        }
    }

    /** dimension id, e.g. "minecraft:overworld" */
    public static String dim(ServerLevel level) {
        return level.dimension().identifier().toString();
    }
}
