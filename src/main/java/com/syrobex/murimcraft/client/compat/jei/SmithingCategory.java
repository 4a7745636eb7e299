/*
 * Builds the JEI "blacksmithing" category, which shows one page per forge pattern and one per
 * pattern book, both read from the client's registries. `entries` makes the page list, and JEI
 * then calls `setRecipe` for slots and `createRecipeExtras` for the arrow and the text box. Shape
 * pages show an ingot slot that cycles through every metal the shape takes, then part slots, the
 * result and the three rig blocks; book pages show the result of each shape the book teaches, with
 * the book as output. Text comes from `shapeLines` or `bookLines`, and `fits` and `kind` decide
 * which modifiers a result can take. With no client level loaded, pages get no slots and empty
 * text.
 */
package com.syrobex.murimcraft.client.compat.jei;

import com.syrobex.murimcraft.forge.ForgeBook;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeModifier;
import com.syrobex.murimcraft.forge.ForgeParts;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.ForgedGear;
import com.syrobex.murimcraft.forge.PatternBookItem;
import com.syrobex.murimcraft.forge.PatternKnowledge;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.gear.TreasureItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

import org.jspecify.annotations.Nullable;

/**
 * JEI pages for Blacksmithing: one page per shape, plus one per pattern book.
 */
final class SmithingCategory extends AbstractRecipeCategory<SmithingCategory.Entry> {
    /**
     * Recipe type under the "murimcraft" namespace; the constructor passes it as the category
     * type.
     */
    static final IRecipeType<Entry> TYPE =
            IRecipeType.create("murimcraft", "blacksmithing", Entry.class);

    /**
     * Panel width and height in pixels, also used to size the text box below the slots.
     */
    static final int WIDTH = 176;
    static final int HEIGHT = 142;
    /**
     * Top edge of the single slot row; the arrow is drawn one pixel above it.
     */
    static final int SLOTS_Y = 5;
    /**
     * Top of the scroll box, which therefore gets HEIGHT - TEXT_Y = 104 pixels of height.
     */
    static final int TEXT_Y = 38;
    static final int ARROW_X = 124;

    /**
     * One page: either a pattern or a pattern book (never both).
     */
    record Entry(Identifier id, @Nullable ForgePattern shape, @Nullable ForgeBook book) {}

    /**
     * The title is a translation key and the icon is the anvil block, with the panel at the fixed
     * size above.
     */
    SmithingCategory(IGuiHelper gui) {
        super(TYPE, Component.translatable("murimcraft.jei.smithing"),
                gui.createDrawableItemStack(new ItemStack(SmithyBlocks.ANVIL.get())),
                WIDTH, HEIGHT);
    }

    /**
     * Shape pages come first, sorted by the id's string form so the order is stable; book pages
     * follow in whatever order `PatternKnowledge.books` yields them, unsorted.
     */
    static List<Entry> entries(RegistryAccess access) {
        List<Entry> out = new ArrayList<>();
        Smithing.patterns(access).listElements()
                // a pattern for an item this build lacks gets no page, because `setRecipe`
                // would have nowhere to put its result.
                .filter(h -> BuiltInRegistries.ITEM.containsKey(h.value().result()))
                .sorted(Comparator.comparing(h -> h.key().identifier().toString()))
                .forEach(h -> out.add(new Entry(h.key().identifier(), h.value(), null)));
        for (Map.Entry<Identifier, ForgeBook> e : PatternKnowledge.books(access)) {
            out.add(new Entry(e.getKey(), null, e.getValue()));
        }
        return out;
    }

    /**
     * Null when no world is loaded on the client; every caller checks for it and then shows
     * nothing.
     */
    private static @Nullable RegistryAccess access() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.registryAccess();
    }

    /**
     * Metals are sorted by their minimum rank, then by id string, so lower-rank metals come first
     * and ties keep a fixed order.
     */
    private static List<Map.Entry<Identifier, ForgeMaterial>> metals(RegistryAccess access, ForgePattern pat) {
        List<Map.Entry<Identifier, ForgeMaterial>> out = new ArrayList<>();
        Smithing.materials(access).listElements()
                .filter(h -> pat.takes(h.key().identifier(), h.value()))
                .sorted(Comparator.<Holder.Reference<ForgeMaterial>>comparingInt(h -> h.value().minRank())
                        .thenComparing(h -> h.key().identifier().toString()))
                .forEach(h -> out.add(Map.entry(h.key().identifier(), h.value())));
        return out;
    }

    // ---- slots ----

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Entry entry, IFocusGroup focuses) {
        RegistryAccess access = access();
        if (access == null) {
            return;
        }
        // Slot columns run left to right from here: the ingot slot at 1, then parts at 23, 41, 59,
        // 77 and 95; the next would be 113, past 106, so at most five parts show.
        int x = 1;
        if (entry.shape() != null) {
            ForgePattern pat = entry.shape();
            // every metal this shape takes is a way to smith it; JEI rotates between them.
            List<ItemStack> ingots = new ArrayList<>();
            for (Map.Entry<Identifier, ForgeMaterial> m : metals(access, pat)) {
                // Each stack holds `materialCount` ingots; an ingot id missing from the item
                // registry becomes an empty stack.
                ingots.add(stack(m.getValue().ingot(), pat.materialCount()));
            }
            if (!ingots.isEmpty()) {
                builder.addInputSlot(x, SLOTS_Y).setStandardSlotBackground().addIngredients(VanillaTypes.ITEM_STACK, ingots);
            }
            // The column advances even when no metal fits, so part slots keep their place.
            x += 22;
            for (ForgePattern.Part part : pat.parts()) {
                if (x > 106) {
                    break; // no room left on the panel
                }
                // A part slot with no base item gets no slot, yet its column is still used up.
                Item base = ForgeParts.base(part.slot());
                if (base != null) {
                    builder.addInputSlot(x, SLOTS_Y).setStandardSlotBackground()
                            .add(new ItemStack(base, part.count()));
                }
                x += 18;
            }
            // The result sits at x 155, right of the arrow at ARROW_X.
            builder.addOutputSlot(155, SLOTS_Y).setOutputSlotBackground().add(stack(pat.result(), 1));
            // the blocks the rig needs for this work.
            builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 126, 19)
                    .addIngredients(VanillaTypes.ITEM_STACK, List.of(
                            new ItemStack(SmithyBlocks.HEARTH.get()),
                            new ItemStack(SmithyBlocks.ANVIL.get()),
                            new ItemStack(SmithyBlocks.TROUGH.get())));
        } else {
            // Book pages start at x 1 and step 18, so slots land at 1, 19, 37, 55, 73 and 91; a
            // seventh shape would be at 109 and is cut off.
            for (Identifier pid : PatternKnowledge.taughtBy(access, Optional.of(entry.id()))) {
                if (x > 106) {
                    break;
                }
                // An id the pattern registry doesn't hold gives no slot but still takes a column.
                ForgePattern pat = Smithing.patterns(access).getValue(pid);
                if (pat != null) {
                    // one slot per shape, not one shared slot JEI would rotate between
                    builder.addInputSlot(x, SLOTS_Y).setStandardSlotBackground().add(stack(pat.result(), 1));
                }
                x += 18;
            }
            // The book item for this page's id is the output.
            builder.addOutputSlot(155, SLOTS_Y).setOutputSlotBackground().add(PatternBookItem.book(entry.id()));
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, Entry entry, IFocusGroup focuses) {
        builder.addRecipeArrow().setPosition(ARROW_X, SLOTS_Y - 1);
        RegistryAccess access = access();
        // No registries gives no text; otherwise a shape page gets shape text and a book page gets
        // book text, even when its `book` is null.
        List<FormattedText> text = access == null ? List.of()
                : entry.shape() != null ? shapeLines(access, entry.id(), entry.shape())
                : bookLines(access, entry.id(), entry.book());
        // The box spans the full panel width from TEXT_Y down to the bottom edge.
        builder.addScrollBoxWidget(WIDTH, HEIGHT - TEXT_Y, 0, TEXT_Y).setContents(text);
    }

    @Override
    public @Nullable Identifier getIdentifier(Entry entry) {
        // The "shape/" or "book/" prefix keeps a pattern and a book that share an id apart, e.g.
        // murimcraft:jian becomes murimcraft:shape/jian.
        return Identifier.fromNamespaceAndPath(entry.id().getNamespace(),
                (entry.shape() != null ? "shape/" : "book/") + entry.id().getPath());
    }

    // ---- text ----

    static List<FormattedText> shapeLines(RegistryAccess access, Identifier id, ForgePattern pat) {
        // Lines come out in a fixed order: kind, metals, parts, rank, the forging steps, usable
        // modifiers, then where the book comes from.
        List<FormattedText> out = new ArrayList<>();
        ItemStack result = stack(pat.result(), 1);
        out.add(Component.translatable("murimcraft.jei.smithing.kind",
                        Component.translatable("murimcraft.jei.smithing.kind." + kind(result)))
                .withStyle(ChatFormatting.DARK_GRAY));

        List<Component> metalNames = new ArrayList<>();
        List<Component> folds = new ArrayList<>();
        List<Component> flux = new ArrayList<>();
        // the lowest smithing rank this shape asks for
        int minRank = pat.minRank();
        // One pass fills three lists in the same metal order, so the fold and flux lines line up
        // with the metals line.
        for (Map.Entry<Identifier, ForgeMaterial> e : metals(access, pat)) {
            Component name = Smithing.metalName(e.getKey());
            metalNames.add(name);
            // The fold count is looked up per metal with this shape's id, so one metal can show
            // different counts on different shapes.
            folds.add(Component.translatable("murimcraft.jei.smithing.fold",
                    name, Smithing.metal(access, e.getValue(), Optional.of(id)).folds()));
            // metals that take a flux name it, paired with the metal.
            e.getValue().flux().ifPresent(f -> flux.add(Component.translatable(
                    "murimcraft.jei.smithing.flux_for",
                    new ItemStack(BuiltInRegistries.ITEM.getValue(f)).getHoverName(), name)));
        }
        // The second argument is how many ingots one piece takes.
        out.add(Component.translatable("murimcraft.jei.smithing.metals",
                list(metalNames), pat.materialCount()));

        if (!pat.parts().isEmpty()) {
            List<Component> parts = new ArrayList<>();
            for (ForgePattern.Part p : pat.parts()) {
                parts.add(Component.translatable("murimcraft.jei.smithing.part", p.count(),
                        Component.translatable("murimcraft.forge.part." + p.slot())));
            }
            out.add(Component.translatable("murimcraft.jei.smithing.parts", list(parts)));
        }

        // A rank of 0 or less adds no rank line.
        if (minRank > 0) {
            out.add(Component.translatable("murimcraft.jei.smithing.rank",
                    Component.translatable(SmithMastery.rankKey(minRank))));
        }

        out.add(Component.translatable("murimcraft.jei.smithing.step.hearth").withStyle(ChatFormatting.DARK_BLUE));
        // the flux step only shows when some metal takes a flux.
        if (!flux.isEmpty()) {
            out.add(Component.translatable("murimcraft.jei.smithing.step.flux", list(flux))
                    .withStyle(ChatFormatting.DARK_BLUE));
        }
        out.add(Component.translatable("murimcraft.jei.smithing.step.anvil", list(folds))
                .withStyle(ChatFormatting.DARK_BLUE));
        out.add(Component.translatable("murimcraft.jei.smithing.step.quench",
                6, 3, 1)
                .withStyle(ChatFormatting.DARK_BLUE));
        // Shapes with parts end with a fitting step; shapes without parts get a plain finishing
        // step.
        out.add(Component.translatable(pat.parts().isEmpty()
                        ? "murimcraft.jei.smithing.step.finish" : "murimcraft.jei.smithing.step.fit")
                .withStyle(ChatFormatting.DARK_BLUE));

        // every modifier that fits this exact result.
        List<Component> works = new ArrayList<>();
        // Usable modifiers are grouped by the ordinal of their family enum, then sorted by id
        // within a family.
        Smithing.modifiers(access).listElements()
                .filter(h -> fits(h.value(), result, id))
                .sorted(Comparator.<Holder.Reference<ForgeModifier>>comparingInt(
                                h -> h.value().family().ordinal())
                        .thenComparing(h -> h.key().identifier().toString()))
                .forEach(h -> works.add(Smithing.modifierName(h.key().identifier())));
        out.add(works.isEmpty() ? Component.translatable("murimcraft.jei.smithing.works_none")
                : Component.translatable("murimcraft.jei.smithing.works", list(works)));

        // The line names the book that teaches this shape, or says no book teaches it.
        if (pat.book().isEmpty()) {
            out.add(Component.translatable("murimcraft.jei.smithing.book_none")
                    .withStyle(ChatFormatting.DARK_GREEN));
        } else {
            Identifier b = pat.book().get();
            out.add(Component.translatable("murimcraft.jei.smithing.book",
                    Component.translatable(ForgeBook.nameKey(b))).withStyle(ChatFormatting.DARK_GREEN));
        }
        return out;
    }

    /**
     * `book` may be null; then only the shapes it teaches are listed.
     */
    static List<FormattedText> bookLines(RegistryAccess access, Identifier id, @Nullable ForgeBook book) {
        List<FormattedText> out = new ArrayList<>();
        List<Component> shapes = new ArrayList<>();
        // Shapes are listed in the order `taughtBy` returns them, matching the slot order on the
        // book page.
        for (Identifier pid : PatternKnowledge.taughtBy(access, Optional.of(id))) {
            shapes.add(Smithing.patternName(pid));
        }
        out.add(Component.translatable("murimcraft.jei.smithing.teaches",
                Component.translatable(ForgeBook.groupKey(id)), list(shapes)));

        // Without book data only the "teaches" line is shown.
        if (book == null) {
            return out;
        }
        // A book with an automatic rank names that rank; otherwise the page says the shapes are
        // learned only from the book.
        out.add(book.autoRank()
                .map(r -> Component.translatable("murimcraft.jei.smithing.auto_rank",
                        Component.translatable(SmithMastery.rankKey(r))))
                .orElse(Component.translatable("murimcraft.jei.smithing.book_only")));
        // A price shows only when it is positive and the book can be bought, either from listed
        // sellers or on the black market.
        if (book.price() > 0 && (!book.soldBy().isEmpty() || book.blackMarket())) {
            out.add(Component.translatable("murimcraft.jei.smithing.price", book.price()));
        }
        out.add(Component.translatable(book.whereKey(id)).withStyle(ChatFormatting.DARK_GREEN));
        out.add(Component.translatable("murimcraft.jei.smithing.read").withStyle(ChatFormatting.DARK_GRAY));
        return out;
    }

    // ---- predicates ----

    /**
     * Whether a modifier applies to this result: item targets ask the modifier itself, tag
     * targets are matched by the result's kind and the shape's name.
     */
    static boolean fits(ForgeModifier m, ItemStack result, Identifier shape) {
        // A target that names a registered item is left to the modifier's own check against the
        // stack.
        if (BuiltInRegistries.ITEM.get(m.target()).isPresent()) {
            return m.fits(result);
        }
        // Any other target is read as a tag, and only the path of its location is compared, so the
        // namespace is ignored.
        String tag = m.target().location().getPath();
        String kind = kind(result);
        String path = shape.getPath();
        // "Sword" is judged from the shape id, not the item: any path containing "sword", or
        // exactly "jian".
        boolean sword = path.contains("sword") || path.equals("jian");
        // For a shape "iron_spear" with a weapon result, "forge/thrusting" fits through "spear"
        // while "weapons/sword" does not; any unlisted tag path fits only weapon kinds.
        return switch (tag) {
            case "forge/any" -> true;
            case "forge/armour" -> kind.equals("armour") || kind.equals("shield");
            case "forge/tools" -> kind.equals("tool");
            case "forge/thrusting" -> sword || path.contains("spear") || path.equals("qiang");
            case "weapons/sword" -> sword;
            default -> kind.equals("weapon");
        };
    }

    /**
     * Checks run in order and the first match wins, so a treasure item is always "inner_garment"
     * and an item that blocks attacks is "shield" before the armour checks run.
     */
    static String kind(ItemStack result) {
        if (result.getItem() instanceof TreasureItem) {
            return "inner_garment";
        }
        if (result.has(DataComponents.BLOCKS_ATTACKS)) {
            return "shield";
        }
        Equippable eq = result.get(DataComponents.EQUIPPABLE);
        // Armour is either tagged as forged armour or equips into a humanoid armour slot.
        if (result.is(ForgedGear.ARMOUR)
                || eq != null && eq.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
            return "armour";
        }
        if (result.is(ForgedGear.TOOLS)) {
            return "tool";
        }
        // last resort: guess tools from the item's name
        String path = BuiltInRegistries.ITEM.getKey(result.getItem()).getPath();
        // "bronze_axe" and "iron_pickaxe" come out as "tool", but "battleaxe" is a "weapon"
        // because "axe" there has no underscore before it.
        return path.endsWith("pickaxe") || path.endsWith("shovel") || path.endsWith("_hoe")
                || path.endsWith("_axe") ? "tool" : "weapon";
    }

    private static MutableComponent list(List<Component> parts) {
        // Joins the parts with ", " and copies the result so callers get a mutable component.
        return ComponentUtils.formatList(parts, Component.literal(", ")).copy();
    }

    private static ItemStack stack(Identifier item, int count) {
        // An id missing from the item registry gives an empty stack instead of failing.
        return BuiltInRegistries.ITEM.getOptional(item).map(i -> new ItemStack(i, count)).orElse(ItemStack.EMPTY);
    }
}
