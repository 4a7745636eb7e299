/*
 * Registers the medical note and the internal-injury pill as items in the murimcraft namespace,
 * both stacking to 16. Only the pill gets a consumable component, taking 0.8 seconds to eat.
 * register must receive the mod event bus so the deferred holders fill in.
 */
package com.syrobex.murimcraft.healer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The healer's items. */
public final class HealerItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    /** Eaten like food, without consume particles. */
    private static final Consumable PILL = Consumable.builder()
            .consumeSeconds(0.8f)
            .animation(ItemUseAnimation.EAT)
            .sound(SoundEvents.GENERIC_EAT)
            .hasConsumeParticles(false)
            .build();

    /**
     * The note has no consumable component here, so what it does on use rests on MedicalNoteItem.
     */
    public static final DeferredItem<MedicalNoteItem> MEDICAL_NOTE =
            ITEMS.registerItem("medical_note", MedicalNoteItem::new, p -> p.stacksTo(16));

    /** An uncommon, edible pill for internal injury. */
    public static final DeferredItem<InternalInjuryPillItem> INTERNAL_INJURY_PILL =
            ITEMS.registerItem("internal_injury_pill", InternalInjuryPillItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.UNCOMMON).component(DataComponents.CONSUMABLE, PILL));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private HealerItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
