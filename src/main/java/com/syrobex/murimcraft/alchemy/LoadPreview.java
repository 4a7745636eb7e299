/*
 * Builds a read-only snapshot of the furnace from the inserted items, the known recipes, the tier
 * and the current fire. It first resolves the recipe, then tallies only the set-0 items: per-item
 * counts for filler gaps, per-element counts for the recipe's element lines, and an element
 * presence set for the clash and harmony checks. The fire's element joins that presence set. Yin
 * is judged only from the item elements.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fire.HeatSource;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * 炉内状态的预览快照，由在炉物品重算。纯读，不改状态。
 */
public record LoadPreview(
        /** 解析出的配方；未投料或无匹配时为 {@code null}。 */
        AlchemyRecipes.@Nullable Known recipe,
        /** 配方填料缺口。 */
        List<Missing> missing,
        /** 配方元素需求 × 首片已带元素。 */
        List<Line> lines,
        /** 炉内元素相冲。 */
        boolean clash,
        /** 炉内元素和谐。 */
        boolean harmony,
        /** 有配方且首片物品的阶段达到精华门槛。 */
        boolean essence,
        /** 首片药材判阴。 */
        boolean yin,
        /** 已投片数。 */
        int sets,
        /** 当阶片数上限。 */
        int maxSets,
        /** 当下炉火。 */
        HeatSource.Fire fire) {

    /**
     * 缺少的填料及数量。
     */
    public record Missing(Identifier item, int count) {
    }

    /**
     * 配方的一条元素需求及是否满足。
     */
    public record Line(ElementTable.Element element, boolean met) {
    }

    /** 由在炉物品计算预览。 */
    public static LoadPreview of(List<AlchemyRecipes.Known> all, AlchemyRules rules, int tier,
                                 List<Inserted> items, HeatSource.Fire fire) {
        // With no items, resolve is skipped and the recipe stays null. Missing and lines then stay
        // empty and essence stays false.
        AlchemyRecipes.Known known = items.isEmpty() ? null : AlchemyRecipes.resolve(all, tier, items);

        // 首片（set == 0）的物品。
        List<Inserted> first = new java.util.ArrayList<>();
        // Only set 0 feeds the tallies below; later sets affect nothing but the set count.
        for (Inserted i : items) if (i.set() == 0) first.add(i);

        // Each collection has a separate role: have counts items per id, elements counts per
        // element, of only records presence, and ingredients keeps every item element with
        // repeats.
        Map<Identifier, Integer> have = new HashMap<>();
        Map<ElementTable.Element, Integer> elements = new EnumMap<>(ElementTable.Element.class);
        EnumSet<ElementTable.Element> of = EnumSet.noneOf(ElementTable.Element.class);
        List<ElementTable.Element> ingredients = new java.util.ArrayList<>();
        for (Inserted i : first) {
            have.merge(i.item(), 1, Integer::sum);
            i.element().ifPresent(e -> {
                elements.merge(e, 1, Integer::sum);
                of.add(e);
                ingredients.add(e); // 阴属性判定只看投入物品的元素，不计炉火
            });
        }
        // 首片第一件物品的元素与炉火元素相同时，额外计一次。
        if (!first.isEmpty()) {
            // Only the first item is checked. Example: two set-0 items of element E under an E
            // fire give elements[E] = 3, while a matching second item adds no extra.
            first.get(0).element()
                    .filter(e -> fire.element().filter(e::equals).isPresent())
                    .ifPresent(e -> elements.merge(e, 1, Integer::sum));
        }
        // The fire is added after ingredients is filled, so it changes clash and harmony but not
        // yin.
        fire.element().ifPresent(of::add); // 炉火元素也算在炉内

        List<Missing> missing = new java.util.ArrayList<>();
        List<Line> lines = new java.util.ArrayList<>();
        boolean essence = false;
        if (known != null) {
            AlchemyRecipe r = known.recipe();
            for (AlchemyRecipe.Aux a : r.aux()) {
                if (a.timed()) continue; // 延时填料不计入缺口
                // Example: a filler needing 3 with 1 inserted records a lack of 2; a surplus gives
                // a negative lack, which is dropped.
                int lack = a.count() - have.getOrDefault(a.item(), 0);
                if (lack > 0) missing.add(new Missing(a.item(), lack));
            }
            for (AlchemyRecipe.ElementLine l : r.elements())
                lines.add(new Line(l.element(), l.met(elements.getOrDefault(l.element(), 0))));
            // Only the bracket of the first set-0 item is compared with the threshold.
            essence = !first.isEmpty()
                    && first.get(0).bracket() >= rules.events().essenceMinBracket();
        }

        // Unlike the tallies, the set count comes from all items, grouped by AlchemyRecipes.sets.
        int sets = AlchemyRecipes.sets(items).size();
        return new LoadPreview(known, missing, lines,
                BrewEvents.clash(of), BrewEvents.harmony(of),
                essence, BrewEvents.yin(ingredients), sets, rules.sets(tier), fire);
    }
}
