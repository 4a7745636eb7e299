/*
 * Registers the convergence items through one deferred register: one canon item for each
 * CanonChapter and the Smith's Eye. Each canon item is also recorded in BY_CHAPTER so
 * item(chapter) can look it up. Static fields initialise in order, so ITEMS and BY_CHAPTER must be
 * declared above the canon constants whose initialisers use them. The entries only exist once
 * register has been called with the mod bus.
 */
package com.syrobex.murimcraft.forge.convergence;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The convergence items: one canon item per chapter and page, and the Smith's Eye. */
public final class ConvergenceItems {

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("murimcraft");

    /**
     * Declared above the CANON_ fields, because canon() writes to this map while they initialise.
     */
    private static final Map<ConvergenceCondition.CanonChapter, DeferredItem<CanonChapterItem>> BY_CHAPTER =
            new EnumMap<>(ConvergenceCondition.CanonChapter.class);

    /**
     * These seven constants cover every CanonChapter value, so item returns a value for every
     * chapter once the class has loaded.
     */
    public static final DeferredItem<CanonChapterItem> CANON_MOUNTAIN = canon(ConvergenceCondition.CanonChapter.MOUNTAIN);
    public static final DeferredItem<CanonChapterItem> CANON_STREAM = canon(ConvergenceCondition.CanonChapter.STREAM);
    public static final DeferredItem<CanonChapterItem> CANON_FIRE = canon(ConvergenceCondition.CanonChapter.FIRE);
    public static final DeferredItem<CanonChapterItem> CANON_HEAVEN = canon(ConvergenceCondition.CanonChapter.HEAVEN);
    public static final DeferredItem<CanonChapterItem> CANON_HEART = canon(ConvergenceCondition.CanonChapter.HEART);
    public static final DeferredItem<CanonChapterItem> CANON_MO_YE = canon(ConvergenceCondition.CanonChapter.MO_YE);
    public static final DeferredItem<CanonChapterItem> CANON_SLAG = canon(ConvergenceCondition.CanonChapter.SLAG);

    /** The Smith's Eye, which reads a forging's convergence at an anvil. */
    public static final DeferredItem<SmithsEyeItem> SMITHS_EYE = ITEMS.registerItem("smiths_eye", SmithsEyeItem::new,
            p -> p.stacksTo(1).rarity(Rarity.RARE));

    private ConvergenceItems() {}

    private static DeferredItem<CanonChapterItem> canon(ConvergenceCondition.CanonChapter chapter) {
        // The registry name is "canon_" plus the chapter id, for example canon_mo_ye, which
        // matches the item.murimcraft.canon_ lang keys CanonChapterItem builds.
        DeferredItem<CanonChapterItem> item = ITEMS.registerItem("canon_" + chapter.id(),
                p -> new CanonChapterItem(p, chapter), p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));
        BY_CHAPTER.put(chapter, item);
        return item;
    }

    /** The canon item of a chapter. */
    public static DeferredItem<CanonChapterItem> item(ConvergenceCondition.CanonChapter chapter) {
        return BY_CHAPTER.get(chapter);
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
