/*
 * Builds the treasure gear screen and its shift-click routing. The constructor adds four
 * single-item treasure slots, four armour slots bound to the player's inventory, then 27
 * main-inventory and 9 hotbar slots. That order makes the slot indices match the TREASURES,
 * ARMOUR_END and INV_END bounds. The server builds the menu over Treasures, a Container that reads
 * and writes the player's own-mode attachment through OwnGearSlots. The client builds it over a
 * blank SimpleContainer that slot sync fills. quickMoveStack depends on that index order, and
 * stillValid ends the menu once the Curios backend is active.
 */
package com.syrobex.murimcraft.gear;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Treasure slots in one column at GEAR_X, an armour column at ARMOUR_X, and the
 * player inventory and hotbar below.
 */
public final class GearMenu extends AbstractContainerMenu {

    /**
     * Pixel positions inside the screen; slots step 18 pixels, so treasure and armour rows sit at
     * y 8, 26, 44 and 62.
     */
    public static final int GEAR_X = 80;
    public static final int ARMOUR_X = 8;
    public static final int TOP = 8;
    public static final int INV_Y = 84;
    public static final int HOTBAR_Y = 142;

    /** Slot index ranges — shift-click routing. */
    static final int TREASURES = GearSlot.COUNT;
    /**
     * Armour holds indices TREASURES to ARMOUR_END - 1; with four treasure slots that is 4 to 7,
     * so ARMOUR_END is 8 and INV_END is 35.
     */
    static final int ARMOUR_END = TREASURES + 4;
    /**
     * 27 main-inventory slots, then 9 hotbar slots; INV_END marks where the hotbar begins.
     */
    static final int INV_END = ARMOUR_END + 27;

    /**
     * Top-to-bottom order of the armour column; the constructor's loop index sets both each
     * ArmourSlot's y and the equipment slot it serves.
     */
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};

    private final Player player;

    private GearMenu(int id, Inventory inv, Container treasures) {
        super(GearMenus.GEAR.get(), id);
        this.player = inv.player;

        // Treasure column.
        for (GearSlot slot : GearSlot.values()) {
            // The container index is the ordinal, matching Treasures.getItem, which looks up
            // GearSlot.values()[i].
            addSlot(new TreasureSlot(treasures, slot, GEAR_X, TOP + slot.ordinal() * 18));
        }
        // Armour column, bound to the player's real Inventory.
        for (int i = 0; i < ARMOUR.length; i++) {
            addSlot(new ArmourSlot(inv, player, ARMOUR[i], ARMOUR_X, TOP + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory uses Inventory indices 9 to 35 (row 0 col 0 gives 9, row 2 col 8
                // gives 35); indices 0 to 8 are the hotbar, added next.
                addSlot(new Slot(inv, col + row * 9 + 9, ARMOUR_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, ARMOUR_X + col * 18, HOTBAR_Y));
        }
    }

    public static GearMenu server(int id, Inventory inv) {
        // Server side: slot reads and writes go straight to the player's attachment through
        // Treasures.
        return new GearMenu(id, inv, new Treasures(inv.player));
    }

    public static GearMenu client(int id, Inventory inv) {
        // Client side: a plain four-slot container whose contents arrive through the menu's slot
        // sync.
        return new GearMenu(id, inv, new SimpleContainer(GearSlot.COUNT));
    }

    public Player player() {
        return player;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes on death or when Curios owns the slots, since Treasures only touches the own-mode
        // attachment.
        return player.isAlive() && !GearSlots.backend().curios();
    }

    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // The copy is what a successful move returns; stack itself is shrunk in place by
        // moveItemStackTo.
        ItemStack original = stack.copy();
        // Indices 0 to 7 cover both treasure and armour slots; their items go back searching from
        // the last slot down, so the hotbar fills before the main inventory.
        if (index < ARMOUR_END) {
            // From gear column: back to inventory.
            if (!moveItemStackTo(stack, ARMOUR_END, slots.size(), true)) return ItemStack.EMPTY;
        } else if (TreasureSlotItem.of(stack) != null && moveItemStackTo(stack, 0, TREASURES, false)) {
            // Treasure into its column.
        } else if (stack.has(DataComponents.EQUIPPABLE) && moveItemStackTo(stack, TREASURES, ARMOUR_END, false)) {
            // Armour into the armour column.
        } else if (index < INV_END) {
            // A failed treasure or armour move, for example into full slots, falls through to
            // here: main-inventory items go to the hotbar, hotbar items to the main inventory.
            if (!moveItemStackTo(stack, INV_END, slots.size(), false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, ARMOUR_END, INV_END, false)) {
            return ItemStack.EMPTY;
        }
        // Clearing through setByPlayer lets an emptied ArmourSlot report the equipment change to
        // its owner.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved stops the shift-click handler from calling again.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(who, stack);
        return original;
    }

    /**
     * Holds one treasure; mayPlace accepts only items whose data-map slot kind equals this slot's
     * kind, so RING_1 and RING_2 both take rings.
     */
    static final class TreasureSlot extends Slot {
        final GearSlot gear;

        TreasureSlot(Container container, GearSlot gear, int x, int y) {
            super(container, gear.ordinal(), x, y);
            this.gear = gear;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return TreasureSlotItem.fits(stack, gear.kind);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /** Single-stack armour slot for one equipment slot. */
    static final class ArmourSlot extends Slot {
        private final Player owner;
        private final EquipmentSlot equipment;

        ArmourSlot(Inventory inv, Player owner, EquipmentSlot equipment, int x, int y) {
            // getIndex(36) maps each equipment slot into the player inventory's indices from 36
            // up, after the 36 main and hotbar slots.
            super(inv, equipment.getIndex(36), x, y);
            this.owner = owner;
            this.equipment = equipment;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Accepts only items the player would equip into this exact slot, so a helmet fits
            // only the HEAD slot.
            return owner.getEquipmentSlotForItem(stack) == equipment;
        }

        @Override
        public boolean mayPickup(Player player) {
            // An item with the PREVENT_ARMOR_CHANGE enchantment effect can't be taken out unless
            // the player is in creative; otherwise the base check decides.
            ItemStack stack = getItem();
            return (stack.isEmpty()
                    || player.isCreative()
                    || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                    && super.mayPickup(player);
        }

        @Override
        public void setByPlayer(ItemStack next, ItemStack previous) {
            // Notifies the owner of the equipment change.
            owner.onEquipItem(equipment, previous, next);
            super.setByPlayer(next, previous);
        }
    }

    /**
     * Container view over the player's own treasure slots — one {@code getItem(i)} per
     * {@link GearSlot}, read and written through {@link OwnGearSlots}.
     */
    static final class Treasures implements Container {
        /**
         * Owner whose attachment is read and written, and the only viewer stillValid accepts.
         */
        private final Player player;

        Treasures(Player player) {
            this.player = player;
        }

        @Override
        public int getContainerSize() {
            return GearSlot.COUNT;
        }

        @Override
        public boolean isEmpty() {
            for (GearSlot s : GearSlot.values()) {
                if (!OwnGearSlots.INSTANCE.get(player, s).isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int i) {
            return OwnGearSlots.INSTANCE.get(player, GearSlot.values()[i]);
        }

        @Override
        public ItemStack removeItem(int i, int count) {
            // split shrinks in and returns the taken part. Writing in back is required because
            // OwnGearSlots.set stores a copy; taking 1 from a count of 1 leaves in empty and
            // clears the slot.
            ItemStack in = getItem(i);
            if (in.isEmpty()) return ItemStack.EMPTY;
            ItemStack taken = in.split(count);
            setItem(i, in);
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int i) {
            // Copied before clearing so the returned stack is separate from what was stored.
            ItemStack in = getItem(i).copy();
            setItem(i, ItemStack.EMPTY);
            return in;
        }

        @Override
        public void setItem(int i, ItemStack stack) {
            // Each write rebuilds the whole TreasureSlots record and stores it on the player.
            OwnGearSlots.INSTANCE.set(player, GearSlot.values()[i], stack);
        }

        /**
         * Nothing to flush: every setItem already writes through to the attachment.
         */
        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player viewer) {
            return viewer == player;
        }

        @Override
        public void clearContent() {
            for (GearSlot s : GearSlot.values()) OwnGearSlots.INSTANCE.set(player, s, ItemStack.EMPTY);
        }
    }
}
