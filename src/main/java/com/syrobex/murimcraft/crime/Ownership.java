package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.entity.cart.CartMenu;
import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.CityStyle;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * Owned containers and theft from them. A block entity not placed by a player belongs to the lot it stands in, if
 * any; its contents are marked as stolen while a player has it open, and the value missing at close is booked as
 * theft.
 */
public final class Ownership {
    /**
     * Namespace prefix for city lot ids, for example "murimcraft:alliance_city/lot/3".
     */
    private static final String MOD_CITY = "murimcraft:";
    /** Structures whose pieces count as owned lots. */
    public static final TagKey<Structure> LOTS = TagKey.create(Registries.STRUCTURE,
            Identifier.fromNamespaceAndPath("murimcraft", "owned_lots"));
    /** Tests override {@link #lot}; null on the live build. */
    public static volatile @Nullable BiFunction<ServerLevel, BlockPos, String> testLot;

    /** A structure from this mod or a vanilla village. */
    static boolean settlement(@Nullable Identifier id) {
        if (id == null) return false;
        return "murimcraft".equals(id.getNamespace())
                || ("minecraft".equals(id.getNamespace()) && id.getPath().startsWith("village_"));
    }
    /** An open container, with the mark given to its contents and their value at open. */
    private record Session(AbstractContainerMenu menu, BlockPos pos, Stolen mark, int valueOpen) {}
    /**
     * Keyed by player, so a second open replaces the earlier session without booking it; not
     * synchronized, so only the server thread may touch it.
     */
    private static final Map<UUID, Session> OPEN = new HashMap<>();
    /** The last block each player used, for menus not backed by a block entity. */
    private static final Map<UUID, BlockPos> LAST_USED = new HashMap<>();

    private Ownership() {}

    /** The owner of the block entity here: its lot, unless a player placed it. */
    public static @Nullable String owner(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // Only a block entity without the PLACED_BY data is owned; a missing block entity has no
        // owner.
        if (be != null && !be.hasData(Crime.PLACED_BY)) return lot(level, pos);
        return null;
    }

    /**
     * The lot at this position: an indexed city (with its lot number when it has one), else a settlement structure
     * tagged {@link #LOTS} whose piece holds the position, else null.
     */
    public static @Nullable String lot(ServerLevel level, BlockPos pos) {
        // A null test answer falls through to the live lookup.
        BiFunction<ServerLevel, BlockPos, String> test = testLot;
        if (test != null) {
            String lot = test.apply(level, pos);
            if (lot != null) return lot;
        }
        CityIndex.Hit city = CityIndex.at(level, pos.getX(), pos.getZ());
        if (city != null && city.inside()) {
            String id = MOD_CITY + (city.style() == CityStyle.ALLIANCE
                    ? "alliance_city" : "demonic_city");
            int lot = city.lot();
            // A negative lot number means the city has no numbered lot here, and the bare city id
            // is used.
            return lot >= 0 ? id + "/lot/" + lot : id;
        }
        Map<Structure, LongSet> here = level.structureManager().getAllStructuresAt(pos);
        if (here.isEmpty()) return null;
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (Structure s : here.keySet()) {
            // A structure needs both the LOTS tag and a settlement namespace; the tag alone is not
            // enough.
            if (!registry.wrapAsHolder(s).is(LOTS)) continue;
            Identifier id = registry.getKey(s);
            if (!settlement(id)) continue;
            StructureStart start = level.structureManager().getStructureAt(pos, s);
            if (!start.isValid()) continue;
            // A start without pieces counts by its bounding box; otherwise one of its pieces must hold the position.
            boolean piece = start.getPieces().isEmpty() && start.getBoundingBox().isInside(pos);
            if (!piece) for (StructurePiece part : start.getPieces()) if (part.getBoundingBox().isInside(pos)) { piece = true; break; }
            // A tagged settlement always has a namespace, so the empty-string branch is only
            // reached if the key lookup fails.
            if (piece) return id == null ? "" : id.toString();
        }
        return null;
    }

    /** Remembers the block a player used, for menus that carry no block entity. */
    static void used(ServerPlayer player, BlockPos pos) {
        LAST_USED.put(player.getUUID(), pos.immutable());
    }

    static void opened(ServerPlayer player, AbstractContainerMenu menu) {
        // The player's own inventory menu is never tracked.
        if (!(player.level() instanceof ServerLevel level) || menu == player.inventoryMenu) return;
        if (menu instanceof CartMenu) return;
        BlockPos pos = null;
        for (Slot slot : menu.slots)
            if (slot.container instanceof BlockEntity be) { pos = be.getBlockPos(); break; }
        if (pos == null) {
            // No slot backed by a block entity: fall back to the last used block, if it is a container and the menu
            // holds more than the player's own inventory.
            pos = LAST_USED.get(player.getUUID());
            boolean container = false;
            for (Slot slot : menu.slots)
                container |= !(slot.container instanceof Inventory);
            // The fallback block must still hold a Container block entity, or no session starts.
            if (pos == null || !container || !(level.getBlockEntity(pos) instanceof Container)) return;
        }
        String owner = owner(level, pos);
        if (owner == null) return;
        int value = 0;
        String jurisdiction = Jurisdictions.at(level, pos.getX(), pos.getZ());
        var mark = new Stolen(jurisdiction == null ? "" : jurisdiction,
                owner, level.getGameTime() / 24000L,
                Stolen.placeAt(level, pos.getX(), pos.getZ()));
        // Mark every unmarked stack in the container and total its value.
        for (Slot slot : menu.slots) {
            if (!(slot.container instanceof Inventory) && slot.hasItem()) {
                ItemStack stack = slot.getItem();
                // Already stolen stacks are neither re-marked nor counted, so they are never
                // booked twice.
                if (Stolen.is(stack)) continue;
                stack.set(Crime.STOLEN.get(), mark);
                value += Stolen.value(level.registryAccess(), stack);
            }
        }
        // Sends the new stolen data to the client before the player can move any stack.
        menu.broadcastChanges();
        // Value at open counts only stacks marked now; taken is later computed against it.
        OPEN.put(player.getUUID(), new Session(menu, pos.immutable(), mark, value));
    }

    static void closed(ServerPlayer player, AbstractContainerMenu menu) {
        var session = OPEN.remove(player.getUUID());
        // A close for a different menu still drops the stored session, which is then lost without
        // booking.
        if (session == null || session.menu != menu) return;
        int left = 0;
        for (Slot slot : menu.slots) {
            if (!(slot.container instanceof Inventory) && slot.hasItem()) {
                ItemStack stack = slot.getItem();
                // Only stacks still carrying this session's mark were left behind; they are unmarked again.
                if (!session.mark.equals(stack.get(Crime.STOLEN.get()))) continue;
                left += Stolen.value(player.level().registryAccess(), stack);
                stack.remove(Crime.STOLEN.get());
                slot.setChanged();
            }
        }
        // Taken goods keep their mark and go with the player; splitting a stack counts only the
        // part removed.
        int taken = session.valueOpen - left;
        // Nothing is booked when the value left is equal or higher.
        if (taken > 0) Crimes.commit(player, session.pos, "theft", taken, null);
    }

    /** Breaking an owned container marks its contents as stolen and books their value as theft. */
    static void broken(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level) || !(level.getBlockEntity(pos) instanceof Container c)) return;
        String owner = owner(level, pos);
        if (owner == null) return;
        int value = 0;
        String jurisdiction = Jurisdictions.at(level, pos.getX(), pos.getZ());
        var mark = new Stolen(jurisdiction == null ? "" : jurisdiction,
                owner, level.getGameTime() / 24000L,
                Stolen.placeAt(level, pos.getX(), pos.getZ()));
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack stack = c.getItem(i);
            if (!stack.isEmpty() && !Stolen.is(stack)) {
                stack.set(Crime.STOLEN.get(), mark);
                value += Stolen.value(level.registryAccess(), stack);
            }
        }
        // The contents stay marked even when their total value is zero and nothing is booked.
        if (value > 0) Crimes.commit(player, pos, "theft", value, null);
    }

    /** Drops a player's open session and last used block. */
    static void forget(UUID player) { OPEN.remove(player); LAST_USED.remove(player); }

    /** Drops all sessions and last used blocks. */
    static void clear() { OPEN.clear(); LAST_USED.clear(); }
}
