/*
 * Awards progression advancements to server players. It picks up the first herb or seed, a harvest
 * of a fully grown herb crop, and the crafting of known weapons. Each trigger checks an item or
 * block against a fixed set and calls HPAdvancements.award. The item sets are built on first use
 * instead of at class load, so the deferred items are resolved only when an event first needs
 * them. onWeaponCrafted is a plain static method, so it runs only when other code calls it with
 * the crafted result.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.block.HerbCropBlock;
import com.syrobex.murimcraft.registry.HPItems;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

@EventBusSubscriber(modid = "murimcraft")
public final class AdvancementTrackingEvents {

    /**
     * Each set stays null until its getter first runs. volatile makes a built set visible to other
     * threads, though two threads may each build an equal set.
     */
    private static volatile Set<Item> herbItems;
    private static volatile Set<Item> seedItems;
    private static volatile Set<Item> weaponItems;
    private static volatile Set<Item> advancedWeaponItems;

    private static Set<Item> getHerbItems() {
        if (herbItems == null) {
            // Set.of gives an immutable set that is checked by item identity on each pickup.
            herbItems = Set.of(
                    HPItems.GINSENG_ROOT.get(),
                    HPItems.LINGZHI_MUSHROOM.get(),
                    HPItems.DRAGON_TONGUE_GRASS.get(),
                    HPItems.SPIRIT_LOTUS.get(),
                    HPItems.PHOENIX_FLOWER.get(),
                    HPItems.FROST_DEW_HERB.get(),
                    HPItems.BLOOD_ROOT.get(),
                    HPItems.HEAVENLY_TEAR_PETAL.get());
        }
        return herbItems;
    }

    private static Set<Item> getSeedItems() {
        if (seedItems == null) {
            seedItems = Set.of(
                    HPItems.GINSENG_SEED.get(),
                    HPItems.LINGZHI_SPORE.get(),
                    HPItems.DRAGON_TONGUE_SEED.get(),
                    HPItems.SPIRIT_LOTUS_SEED.get(),
                    HPItems.PHOENIX_FLOWER_SEED.get(),
                    HPItems.FROST_DEW_SEED.get(),
                    HPItems.BLOOD_ROOT_SEED.get(),
                    HPItems.HEAVENLY_TEAR_SEED.get());
        }
        return seedItems;
    }

    private static Set<Item> getWeaponItems() {
        if (weaponItems == null) {
            weaponItems = Set.of(
                    HPItems.MURIM_STEEL_SWORD.get(),
                    HPItems.TIGER_SABER.get(),
                    HPItems.WANDERING_STAFF.get(),
                    HPItems.IRON_FIST_WRAPS.get(),
                    HPItems.HIDDEN_BLADE.get());
        }
        return weaponItems;
    }

    private static Set<Item> getAdvancedWeaponItems() {
        if (advancedWeaponItems == null) {
            // Items here also count as ordinary weapons in onWeaponCrafted.
            advancedWeaponItems = Set.of(
                    HPItems.HEAVENS_EDGE_SWORD.get(),
                    HPItems.ABYSSAL_SPEAR.get());
        }
        return advancedWeaponItems;
    }

    private AdvancementTrackingEvents() {
    }

    // -----------------------------------------------------------------------
    //  Herb collection — award FIRST_HERB when player picks up any herb
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        // The instanceof check also rejects the client side, where the player isn't a
        // ServerPlayer.
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The original stack is the one the item entity held before the pickup changed it, so the
        // item type is read as it was picked up.
        ItemStack picked = event.getOriginalStack();
        if (getHerbItems().contains(picked.getItem())) {
            HPAdvancements.award(serverPlayer, HPAdvancements.FIRST_HERB);
        }
        // This is a separate if, so a single pickup can award both advancements when an item is in
        // both sets.
        if (getSeedItems().contains(picked.getItem())) {
            HPAdvancements.award(serverPlayer, HPAdvancements.FIRST_SEED);
        }
    }

    // -----------------------------------------------------------------------
    //  First harvest — award FIRST_HARVEST when player breaks a fully-grown crop
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onBlockBreak(BreakBlockEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        BlockState state = event.getState();
        // Only a crop at or past its maximum age counts; breaking a young crop awards nothing.
        if (state.getBlock() instanceof HerbCropBlock crop && crop.getAge(state) >= crop.getMaxAge()) {
            HPAdvancements.award(serverPlayer, HPAdvancements.FIRST_HARVEST);
        }
    }

    // -----------------------------------------------------------------------
    //  Weapon crafting — award CRAFT_WEAPON / CRAFT_ADVANCED_WEAPON
    // -----------------------------------------------------------------------

    public static void onWeaponCrafted(ServerPlayer player, ItemStack result) {
        // Crafting an advanced weapon awards both CRAFT_WEAPON and CRAFT_ADVANCED_WEAPON.
        if (getWeaponItems().contains(result.getItem())
                || getAdvancedWeaponItems().contains(result.getItem())) {
            HPAdvancements.award(player, HPAdvancements.CRAFT_WEAPON);
        }
        if (getAdvancedWeaponItems().contains(result.getItem())) {
            HPAdvancements.award(player, HPAdvancements.CRAFT_ADVANCED_WEAPON);
        }
    }
}
