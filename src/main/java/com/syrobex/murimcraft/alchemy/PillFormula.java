/*
 * Builds readable formula text from an alchemy recipe found among the known recipes. The private
 * rows(recipe, split) method does all the work, and every public view goes through it: lines and
 * rows fold untimed auxiliary herbs into one row, while scrollRows gives each of them its own row.
 * Rows always come in the same order: main herb, untimed auxiliaries, timed auxiliaries, element
 * bounds when there are any, heat phases, then furnace. Item names fall back to the raw id when
 * the item is not registered.
 */
package com.syrobex.murimcraft.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A pill formula written out as readable lines, generated from the live
 *  {@link AlchemyRecipe}. */
public final class PillFormula {

    private PillFormula() {}

    /** The recipe with id {@code recipe}, or empty when there is none. */
    public static Optional<AlchemyRecipe> find(HolderLookup.Provider registries, Identifier recipe) {
        // Scans every known recipe on each call; if two share an id, the first in list order wins.
        return AlchemyRecipes.all(registries).stream()
                .filter(k -> k.id().equals(recipe)).map(AlchemyRecipes.Known::recipe).findFirst();
    }

    /** What one {@link Row} describes. */
    public enum Kind {
        MAIN, AUX, TIMED, ELEMENTS, HEAT, FURNACE
    }

    /** One formula line with its icon; {@code phase} is the heat phase a TIMED row is
     *  added in, -1 everywhere else. */
    public record Row(Kind kind, @Nullable Identifier icon, Component text, int phase) {}

    /** The formula as plain text lines. */
    public static List<Component> lines(AlchemyRecipe recipe) {
        return rows(recipe).stream().map(Row::text).toList();
    }

    /** The formula as rows, untimed auxiliaries folded into one line. */
    public static List<Row> rows(AlchemyRecipe recipe) {
        return rows(recipe, false);
    }

    private static List<Row> rows(AlchemyRecipe recipe, boolean split) {
        List<Row> rows = new ArrayList<>();
        Component main = itemName(recipe.main().item());
        // A minBracket above zero adds the required herb age to the line; zero means any age is
        // accepted.
        rows.add(new Row(Kind.MAIN, recipe.main().item(), recipe.main().minBracket() > 0
                ? Component.translatable("murimcraft.pill_formula.main_aged", main,
                        Component.translatable(HerbAge.nameKey(recipe.main().minBracket())))
                : Component.translatable("murimcraft.pill_formula.main", main), -1));
        List<Component> before = new ArrayList<>();
        List<Row> beforeRows = new ArrayList<>();
        List<Row> timed = new ArrayList<>();
        // Untimed herbs go into two lists at once: before keeps bare names for the folded line,
        // and beforeRows keeps the rows with their icons for the split view.
        for (AlchemyRecipe.Aux aux : recipe.aux()) {
            Component item = aux.minBracket() > 0
                    ? Component.translatable("murimcraft.pill_formula.aged", itemName(aux.item()),
                            Component.translatable(HerbAge.nameKey(aux.minBracket())))
                    : itemName(aux.item());
            Component name = aux.count() > 1
                    ? Component.translatable("murimcraft.pill_formula.count", aux.count(), item) : item;
            if (!aux.timed()) {
                before.add(name);
                beforeRows.add(new Row(Kind.AUX, aux.item(), name, -1));
                continue;
            }
            // The phase is shown one-based, so phase 0 reads as 1, while Row.phase keeps the
            // zero-based value; a timed auxiliary must carry a phase because get() is called
            // unchecked.
            timed.add(new Row(Kind.TIMED, aux.item(), Component.translatable(
                    "murimcraft.pill_formula.timed", name, aux.phase().get() + 1,
                    whole(aux.from()), whole(aux.to())), aux.phase().get()));
        }
        if (split) {
            // one row per auxiliary herb
            rows.addAll(beforeRows);
        } else if (!before.isEmpty()) {
            // The folded line borrows the first untimed herb's icon; the isEmpty check above
            // ensures that getFirst has an element.
            rows.add(new Row(Kind.AUX, beforeRows.getFirst().icon(),
                    Component.translatable("murimcraft.pill_formula.aux", ComponentUtils.formatList(before, Component.literal(", "))), -1));
        }
        rows.addAll(timed);
        // a max below 16 is an upper bound
        List<Component> elements = new ArrayList<>();
        for (AlchemyRecipe.ElementLine line : recipe.elements()) {
            Component element = Component.translatable("element.murimcraft."
                    + line.element().name().toLowerCase(Locale.ROOT));
            // A max of 16 or more counts as unbounded. For example, min 2 and max 8 gives a range,
            // min 0 and max 8 gives an upper bound only, and max 16 gives a lower bound only, even
            // when that lower bound is 0.
            if (line.max() < 16 && line.min() > 0)
                elements.add(Component.translatable("murimcraft.pill_formula.element_range", element, line.min(), line.max()));
            else if (line.max() < 16)
                elements.add(Component.translatable("murimcraft.pill_formula.element_max", element, line.max()));
            else
                elements.add(Component.translatable("murimcraft.pill_formula.element_min", element, line.min()));
        }
        if (!elements.isEmpty())
            rows.add(new Row(Kind.ELEMENTS, null,
                    Component.translatable("murimcraft.pill_formula.elements", ComponentUtils.formatList(elements, Component.literal(", "))), -1));
        List<Component> phases = new ArrayList<>();
        for (AlchemyRecipe.Phase phase : recipe.phases()) phases.add(phase(phase));
        // The heat row is added even when the recipe has no phases; the phases are joined with ",
        // then" to read as a sequence.
        rows.add(new Row(Kind.HEAT, null,
                Component.translatable("murimcraft.pill_formula.heat", ComponentUtils.formatList(phases, Component.literal(", then "))), -1));
        // The same path serves as the row icon id and as the block translation key, so furnaceId
        // must return real block paths in this namespace.
        Identifier furnace = Identifier.fromNamespaceAndPath("murimcraft", furnaceId(recipe.minFurnace()));
        rows.add(new Row(Kind.FURNACE, furnace, Component.translatable("murimcraft.pill_formula.furnace",
                Component.translatable("block.murimcraft." + furnace.getPath())), -1));
        return rows;
    }

    /** The formula as rows with one row per untimed auxiliary herb. */
    public static List<Row> scrollRows(AlchemyRecipe recipe) {
        return rows(recipe, true);
    }

    /** One heat phase: its range and duration. */
    public static Component phase(AlchemyRecipe.Phase phase) {
        return Component.translatable("murimcraft.pill_formula.phase", whole(phase.lo()), whole(phase.hi()), whole(phase.seconds()));
    }

    /** The item's display name. */
    public static Component name(Identifier item) {
        return itemName(item);
    }

    /** How the formula is learned: from its sect, or otherwise from a scroll. */
    public static Component howToLearn(AlchemyRecipe recipe) {
        if (recipe.sect().isPresent()) {
            Identifier sect = recipe.sect().get();
            return Component.translatable("murimcraft.pill_formula.learn.sect",
                    Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath()));
        }
        return Component.translatable("murimcraft.pill_formula.learn.scroll");
    }

    /** The furnace block path for a minimum furnace tier, clamped to 1..3. */
    static String furnaceId(int minFurnace) {
        // Out-of-range tiers are clamped first: a tier of 0 shows the clay furnace, and a tier of
        // 5 shows the purple gold one.
        return switch (Math.clamp(minFurnace, 1, 3)) {
            case 1 -> "clay_pill_furnace";
            case 2 -> "bronze_pill_furnace";
            default -> "purple_gold_pill_furnace";
        };
    }

    private static String whole(float seconds) {
        // Whole values drop the decimals (3.0 shows as "3"); any other value is formatted to one
        // decimal place with a root locale, so 2.5 shows as "2.5" whatever the player's locale.
        return seconds == Math.rint(seconds)
                ? Integer.toString((int) seconds) : String.format(Locale.ROOT, "%.1f", seconds);
    }

    private static Component itemName(Identifier item) {
        // Unregistered ids display as their own string rather than failing, so a formula that
        // names a removed item still renders.
        return BuiltInRegistries.ITEM.getOptional(item)
                .map(i -> new ItemStack(i).getHoverName())
                .orElse(Component.literal(item.toString()));
    }
}
