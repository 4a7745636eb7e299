package com.syrobex.murimcraft.realm.quest;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.jspecify.annotations.Nullable;

/**
 * A quest's goods: the item it carries, marked with its owner, quest id and lot, so the marked
 * stack belongs to one run of one quest. A supply run's food is plain, unmarked.
 */
public final class QuestParcels {
    /** The custom-data key holding a parcel's mark. */
    static final String TAG = "murimcraft_parcel";

    /**
     * Only static helpers; it is never instantiated.
     */
    private QuestParcels() {}

    /** A parcel's mark: whose quest, which quest, and which lot of its goods. */
    public record Mark(UUID owner, int id, int lot) {
        /** The mark a stack wears, or null for an unmarked stack. */
        public static @Nullable Mark of(ItemStack stack) {
            // Any mark that is not exactly owner/id/lot, or has an unreadable UUID or number,
            // reads as unmarked.
            if (stack.isEmpty()) return null;
            CustomData d = stack.get(DataComponents.CUSTOM_DATA);
            if (d == null) return null;
            String[] parts = d.copyTag().getStringOr(TAG, "").split("/");
            if (parts.length != 3) return null;
            try {
                return new Mark(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        String text() {
            // This gives the same owner/id/lot form that of() splits.
            return owner + "/" + id + "/" + lot;
        }
    }

    /** The mark this owner's goods for this quest's current lot wear. */
    public static String mark(UUID owner, Quest q) {
        // The lot comes from the quest state. Once a new lot is issued, goods of the old one stop
        // matching.
        return new Mark(owner, q.id(), q.state().note("lot")).text();
    }

    /** Whether the stack wears exactly this mark. */
    public static boolean is(ItemStack stack, String mark) {
        Mark m = Mark.of(stack);
        // The stored mark is parsed and written back before comparing, so it is matched in its
        // normal form.
        return m != null && m.text().equals(mark);
    }

    /** The item the quest's goods are: its own item, else bread for supply and a sealed letter for the rest. */
    public static Identifier itemId(Quest q) {
        // The quest's own item wins. Otherwise supply runs carry bread and every other quest
        // carries a sealed letter.
        return q.item().orElseGet(() -> BuiltInRegistries.ITEM.getKey(q.supply() ? Items.BREAD : Cargo.SEALED_LETTER.get()));
    }

    /** Fresh goods for the quest, marked as the owner's; cargo items also carry their cargo mark. */
    public static ItemStack make(ServerPlayer owner, Quest q, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(itemId(q));
        // At least one item is made, even for a count of 0 or below.
        ItemStack stack = new ItemStack(item, Math.max(1, count));
        String mark = mark(owner.getUUID(), q);
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG, mark);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Cargo is stamped after the parcel mark, so the cargo record carries the same mark. The
        // employer is the template's, else the faction id when it parses, else the merchant guild.
        if (Cargo.isCargo(stack)) {
            Optional<Identifier> employer = RealmQuests.template(owner.level(), q).employer();
            Identifier who = employer.orElseGet(() -> Optional.ofNullable(Identifier.tryParse(q.faction()))
                    .orElse(Identifier.fromNamespaceAndPath("murimcraft", "merchant_guild")));
            Cargo.stamp(stack, new CargoInfo(who, q.reward().taels(), q.holdingName(), mark));
        }
        return stack;
    }

    /** How many of the player's own goods for this quest the player carries. */
    public static int carried(ServerPlayer player, Quest q) {
        return carried(player, player.getUUID(), q);
    }

    /** How many of the owner's goods for this quest this player carries. */
    public static int carried(ServerPlayer carrier, UUID owner, Quest q) {
        String mark = mark(owner, q);
        Inventory inv = carrier.getInventory();
        int n = 0;
        // Every slot the inventory reports is counted, whatever its position.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (is(s, mark)) n += s.getCount();
        }
        return n;
    }

    /** Takes the player's own goods for this quest. */
    public static void take(ServerPlayer player, Quest q) {
        take(player, player.getUUID(), q);
    }

    /** Takes the owner's goods for this quest from this player. */
    public static void take(ServerPlayer carrier, UUID owner, Quest q) {
        String mark = mark(owner, q);
        Inventory inv = carrier.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Matching stacks are removed whole, whatever their count.
            if (is(inv.getItem(i), mark)) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /** The supply run's food the player carries: every stack of the quest's item. */
    public static int food(ServerPlayer player, Quest q) {
        // Unlike carried(), this counts every stack of the item, marked or not.
        Item item = BuiltInRegistries.ITEM.getValue(itemId(q));
        Inventory inv = player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Takes this much of the supply run's food. */
    public static void takeFood(ServerPlayer player, Quest q, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(itemId(q));
        Inventory inv = player.getInventory();
        int left = count;
        // Slots are taken in order. If the player has less than count, everything found is taken
        // and the rest is simply not taken.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(item)) continue;
            int took = Math.min(left, s.getCount());
            // The inventory's own stack shrinks in place.
            s.shrink(took);
            left -= took;
        }
    }

    /** Takes away the player's own goods whose quest has ended or whose lot was replaced. */
    public static void sweep(ServerPlayer player) {
        Inventory inv = player.getInventory();
        QuestLog log = QuestLog.get(player);
        for (int i = 0; i < inv.getContainerSize(); i++) {
            Mark m = Mark.of(inv.getItem(i));
            // Only the player's own marks are checked; other owners' goods are left alone.
            if (m == null || !m.owner().equals(player.getUUID())) continue;
            // A stack stays only while its quest is in the log and still on the same lot.
            boolean current = log.quest(m.id()).filter(q -> q.state().note("lot") == m.lot()).isPresent();
            if (!current) inv.setItem(i, ItemStack.EMPTY);
        }
    }
}
