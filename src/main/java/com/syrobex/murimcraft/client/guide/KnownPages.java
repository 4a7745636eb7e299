/*
 * Builds the guide's "what you know" pages for alchemy and forging by appending entries, in
 * display order, to a caller-supplied list. Plain Components serve as headings and notes, and Row
 * records pair icons, a title and a subtitle with a Link that says where a click leads. Each
 * builder (recipes, patterns, forgings) reads its data from a GuidePages.Context. Forging bundles
 * the smithing state, and its knows method hands that state to PatternKnowledge. The helpers
 * byRank and sortedMaterials sort by minimum rank and then by id string, so the same data always
 * yields the same order.
 */
package com.syrobex.murimcraft.client.guide;

import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.PillFormula;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.alchemy.PillRecipeItem;
import com.syrobex.murimcraft.forge.ForgeBook;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeModifier;
import com.syrobex.murimcraft.forge.ForgePattern;
import com.syrobex.murimcraft.forge.ModifierRules;
import com.syrobex.murimcraft.forge.PatternKnowledge;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * 백과의 '알고 있는 것' 페이지들 — 단조·연금에서 아는 것을 줄로 펼친다.
 */
public final class KnownPages {
    /**
     * Only static builders and nested types live here, so no instance is ever made.
     */
    private KnownPages() {
    }

    /** 줄이 이끄는 곳. */
    public sealed interface Link
            permits PillLink, CanonLink, ForgeLink, BookLink { }

    /** 비급 하나로 가는 입구. */
    public record BookLink(Identifier book)
            implements Link { }

    /** 단약 제조법 하나로 가는 입구. */
    public record PillLink(Identifier recipe)
            implements Link { }

    /** 정전 한 장으로 가는 입구. */
    public record CanonLink(int chapter)
            implements Link { }

    /**
     * @param tab
     *         대장간 탭의 순서
     * @param focus
     *         처음 보일 항목; {@code null}이면 처음부터
     */
    public record ForgeLink(int tab, @Nullable Identifier focus)
            implements Link { }

    /**
     * 알고 있는 것의 한 줄 — 아이콘들, 제목, 부제, 그리고 이끄는 곳.
     */
    public record Row(List<Identifier> icons, Component title,
                      Component sub, Link link) { }

    /**
     * 단조 부문의 해석 — 숙련([SmithMastery])과 품, 품점, 재료·모양·법·비급 목록.
     * [{@code creative}]와 [{@code locked}]는 [#knows]에서 [PatternKnowledge]에 그대로 넘긴다.
     */
    public record Forging(SmithMastery mastery, int rank, List<Integer> rankPoints,
                          Map<Identifier, ForgeMaterial> materials, Map<Identifier, ForgePattern> patterns,
                          Map<Identifier, ForgeModifier> modifiers, Map<Identifier, ForgeBook> books,
                          boolean creative, boolean locked) {

        /** 해석이 아직 없음 — 빈 숙련, 품 0, 기본 품점, 빈 목록. */
        public static final Forging NONE =
                new Forging(SmithMastery.EMPTY, 0,
                        List.of(20, 60, 150), Map.of(), Map.of(), Map.of());

        /** 비급 목록 없이, creative가 아니고 locked인 해석. */
        public Forging(SmithMastery mastery, int rank, List<Integer> rankPoints,
                       Map<Identifier, ForgeMaterial> materials, Map<Identifier, ForgePattern> patterns,
                       Map<Identifier, ForgeModifier> modifiers) {
            // NONE is built through this constructor, so it has an empty books map, is not
            // creative and is locked.
            this(mastery, rank, rankPoints, materials, patterns, modifiers,
                    Map.of(), false, true);
        }

        /** 이 모양을 아는가 — [PatternKnowledge#knows]에 이 해석의 값을 넘긴 답이다. */
        public boolean knows(ForgePattern pattern) {
            // Optional.map turns a missing map entry into empty, so PatternKnowledge gets null
            // both for a bookless pattern and for a book id absent from books.
            return PatternKnowledge.knows(pattern,
                    pattern.book().map(books::get).orElse(null), mastery.books(),
                    rank, creative, locked);
        }
    }

    /** 연금 제조법 — 아는 것은 줄로, 모르는 것은 배우는 곳별로 묶는다. */
    static void recipes(List<Object> out, GuidePages.Context ctx) {
        // Recipe knowledge, brew counts and best results are all keyed by the recipe id's path,
        // not by the full id.
        AlchemistMastery m = ctx.alchemist();
        ArrayList<AlchemyRecipes.Known> sorted = new ArrayList<>(ctx.recipes());
        // Sorting happens before the split, so both lists inherit this order: lower minimum
        // furnace first, then by the pill's displayed name. For example, a furnace-1 recipe comes
        // before any furnace-2 recipe, whatever its name.
        sorted.sort(Comparator
                .comparingInt((AlchemyRecipes.Known k) -> k.recipe().minFurnace())
                .thenComparing(k -> PillRecipeItem.pillName(k.recipe().result()).getString()));
        // The two filters use opposite predicates over the same list, so each recipe lands in
        // exactly one of them.
        List<AlchemyRecipes.Known> known = sorted.stream()
                .filter(k -> m.knows(k.id().getPath())).toList();
        List<AlchemyRecipes.Known> unknown = sorted.stream()
                .filter(k -> !m.knows(k.id().getPath())).toList();

        out.add(Component.empty());
        // Shows known against total, for example 3 of 8 recipes.
        out.add(Component.translatable("murimcraft.guide.pills.count",
                        known.size(), sorted.size())
                .withColor(0xA69D8F));
        for (AlchemyRecipes.Known k : known) {
            String key = k.id().getPath();
            int brews = m.familiarityOf(key);
            // Clamping keeps the key within furnace.1 to furnace.3, so minFurnace 0 shows as
            // furnace.1 and 5 shows as furnace.3.
            Component furnace = Component.translatable(
                    "murimcraft.guide.recipes.furnace." + Math.clamp(k.recipe().minFurnace(), 1, 3));
            // A recipe brewed at least once shows its brew count and best result; one with no
            // brews shows the unbrewed note instead.
            Component sub = brews > 0
                    ? Component.translatable("murimcraft.guide.recipes.row", furnace,
                    Component.translatable("murimcraft.guide.pills.notebook", brews,
                            PillFurnaceBlockEntity.bestName(
                                    m.bestOf(key))))
                    : Component.translatable("murimcraft.guide.recipes.row", furnace,
                    Component.translatable("murimcraft.pill_scroll.unbrewed"));
            out.add(new Row(List.of(k.recipe().result()),
                    PillRecipeItem.pillName(k.recipe().result()), sub,
                    new PillLink(k.id())));
        }

        if (!unknown.isEmpty()) {
            out.add(Component.empty());
            out.add(Component.translatable("murimcraft.guide.recipes.unknown", unknown.size())
                    .withColor(0xD0AA5E));
            // LinkedHashMap keeps the groups in the order they first appear in the sorted list.
            // The key is the rendered how-to-learn text, so recipes with identical text share one
            // group.
            Map<String, List<AlchemyRecipes.Known>> byWhere = new LinkedHashMap<>();
            for (AlchemyRecipes.Known k : unknown) {
                byWhere.computeIfAbsent(PillFormula.howToLearn(k.recipe()).getString(),
                        w -> new ArrayList<>()).add(k);
            }
            for (Map.Entry<String, List<AlchemyRecipes.Known>> e : byWhere.entrySet()) {
                out.add(Component.translatable("murimcraft.guide.recipes.unknown_group",
                                e.getValue().size())
                        .withColor(0xD0AA5E));
                // Every member of a group shares the same text, so the first recipe supplies it.
                out.add(PillFormula.howToLearn(e.getValue().getFirst().recipe()).copy()
                        .withColor(0xA69D8F));
            }
        }

        out.add(Component.empty());
        // The closing craft and batch notes follow every recipe page, whether or not anything is
        // known.
        out.add(Component.translatable("murimcraft.guide.recipes.craft"));
        out.add(Component.translatable("murimcraft.guide.pills.batches").withColor(0xA69D8F));
    }

    /**
     * 단조 모양 — 비급 없는 도구들, 아는 비급, 아직 모르는 비급.
     */
    static void patterns(List<Object> out, GuidePages.Context ctx) {
        Forging f = ctx.forging();
        out.add(Component.empty());
        // 비급에 매이지 않은 모양들
        List<Identifier> starters = byRank(f, Optional.empty());
        if (!starters.isEmpty()) {
            // All starter tools share one row whose link opens tab 1 with no focus.
            out.add(new Row(starters.stream()
                    .map(id -> f.patterns().get(id).result()).toList(),
                    Component.translatable("murimcraft.guide.patterns.tools"),
                    Component.translatable("murimcraft.guide.patterns.tools.sub"),
                    new ForgeLink(1, null)));
        }
        List<Map.Entry<Identifier, ForgeBook>> books =
                new ArrayList<>(f.books().entrySet());
        // Books without an autoRank sort as 99, which puts them after every ranked book; ties are
        // broken by id string.
        books.sort(Comparator.<Map.Entry<Identifier, ForgeBook>>comparingInt(
                        e -> e.getValue().autoRank().orElse(99))
                .thenComparing(e -> e.getKey().toString()));
        List<Map.Entry<Identifier, ForgeBook>> unknown = new ArrayList<>();
        for (Map.Entry<Identifier, ForgeBook> e : books) {
            // byRank returns the lowest-rank pattern first, so the check below tests the book's
            // easiest pattern.
            List<Identifier> taught = byRank(f, Optional.of(e.getKey()));
            // A book that teaches no patterns is skipped, and is not listed even among the
            // unknown.
            if (taught.isEmpty()) continue;
            // 비급의 첫 모양을 모르면 그 비급은 아직 모르는 것으로 친다.
            if (!f.knows(f.patterns().get(taught.getFirst()))) {
                unknown.add(e);
                continue;
            }
            boolean read = f.mastery().read(e.getKey().toString());
            // The by-rank subtitle, naming the book's autoRank or 0 if it has none, appears only
            // when the book is unread, locked and not creative. In every other case the subtitle
            // is the read line with the pattern count.
            Component sub = !read && f.locked() && !f.creative()
                    ? Component.translatable("murimcraft.guide.patterns.by_rank",
                    taught.size(), Component.translatable(
                    SmithMastery.rankKey(
                                    e.getValue().autoRank().orElse(0))))
                    : Component.translatable(
                    "murimcraft.guide.patterns.read", taught.size());
            out.add(new Row(
                    taught.stream().map(id -> f.patterns().get(id).result()).toList(),
                    Component.translatable(ForgeBook.groupKey(e.getKey())),
                    sub, new BookLink(e.getKey())));
        }
        // Each unknown book adds a count line and a where-to-find line, plus an or_rank line when
        // it has an autoRank.
        if (!unknown.isEmpty()) {
            out.add(Component.empty());
            out.add(Component.translatable("murimcraft.guide.patterns.unknown", unknown.size())
                    .withColor(0xD0AA5E));
            for (Map.Entry<Identifier, ForgeBook> e : unknown) {
                // The taught list is rebuilt here because the loop above did not keep it.
                out.add(Component.translatable("murimcraft.guide.patterns.unknown_book",
                                byRank(f, Optional.of(e.getKey())).size())
                        .withColor(0xD0AA5E));
                out.add(Component.translatable(e.getValue().whereKey(e.getKey()))
                        .withColor(0xA69D8F));
                e.getValue().autoRank().ifPresent(r -> out.add(
                        Component.translatable("murimcraft.guide.patterns.or_rank",
                                Component.translatable(SmithMastery.rankKey(r))).withColor(0xA69D8F)));
            }
        }
        out.add(Component.empty());
        out.add(Component.translatable("murimcraft.guide.patterns.how").withColor(0xA69D8F));
    }

    /** 글 하나에서 배우는 것들, 낮은 품이 먼저. id순은 같은 품을 정돈할 뿐이다. */
    static List<Identifier> byRank(Forging f, Optional<Identifier> book) {
        // For example, patterns at minRank 1 "a:x" and minRank 0 "b:y" come out as b:y, then a:x.
        return f.patterns().entrySet().stream()
                .filter(e -> e.getValue().book().equals(book))
                .sorted(Comparator.<Map.Entry<Identifier, ForgePattern>>comparingInt(
                                e -> e.getValue().minRank())
                        .thenComparing(e -> e.getKey().toString()))
                .map(Map.Entry::getKey).toList();
    }

    /**
     * Fixes the order of the modifier sections in forgings; a family missing from this list is
     * never shown there.
     */
    static final List<ForgeModifier.Family> FAMILIES = List.of(
            ForgeModifier.Family.FORM, ForgeModifier.Family.EDGE,
            ForgeModifier.Family.TEMPER, ForgeModifier.Family.FITTINGS,
            ForgeModifier.Family.CORE, ForgeModifier.Family.INSCRIPTION,
            ForgeModifier.Family.SHADOW);
    /**
     * The number of shape icons per row; 23 known shapes give rows of 10, 10 and 3.
     */
    static final int STRIP = 10;

    /**
     * 단조 페이지 — 품과 품점, 쇠, 거름쇠, 모양, 덧붙일 법, 정전. 각 부분 뒤에 다음 품에서 열리는 것을 붙인다.
     */
    static void forgings(List<Object> out, GuidePages.Context ctx) {
        Forging f = ctx.forging();
        SmithMastery s = f.mastery();
        int rank = f.rank();

        out.add(Component.empty());
        out.add(Component.translatable("murimcraft.guide.forgings.rank",
                        Component.translatable(SmithMastery.rankKey(rank)), s.points())
                .withColor(0xD0AA5E));
        // 다음 품까지의 품점, 또는 정상.
        if (rank < 5) {
            // The key suffix is the next rank, so rank 2 uses next.3, with the threshold taken
            // from SmithMastery.points. Ranks run up to 5, which uses the summit line.
            out.add(Component.translatable("murimcraft.guide.forgings.next." + (rank + 1),
                    Component.translatable(SmithMastery.rankKey(rank + 1)),
                    SmithMastery.points(f.rankPoints(), rank + 1)).withColor(0xA69D8F));
        } else {
            out.add(Component.translatable("murimcraft.guide.forgings.summit").withColor(0xA69D8F));
        }
        // 논서를 읽지 않았다면 적는다.
        if (!s.treatise()) {
            out.add(Component.translatable("murimcraft.guide.forgings.treatise.unread")
                    .withColor(0xA69D8F));
        }
        out.add(Component.translatable("murimcraft.guide.forgings.points").withColor(0xA69D8F));
        // Capped at 5. At rank 5, any metal or modifier with minRank 5 already matches the first
        // branch of its check, so those sections list nothing for the next rank.
        int next = Math.min(5, rank + 1);
        Component nextName = Component.translatable(SmithMastery.rankKey(next));
        out.add(Component.empty());
        out.add(Component.translatable("murimcraft.guide.forgings.metals").withColor(0xD0AA5E));
        List<Component> metalsNext = new ArrayList<>();
        // Metals at or below the current rank get a row linking to tab 0 focused on that metal.
        // Metals exactly one rank above are only named, and higher ones are left out.
        for (Map.Entry<Identifier, ForgeMaterial> e : sortedMaterials(f)) {
            ForgeMaterial m = e.getValue();
            if (m.minRank() <= rank) {
                out.add(new Row(List.of(m.ingot()), Smithing.metalName(e.getKey()),
                        metalLine(m), new ForgeLink(0, e.getKey())));
            } else if (m.minRank() == next) {
                metalsNext.add(Smithing.metalName(e.getKey()));
            }
        }
        if (!metalsNext.isEmpty()) {
            out.add(opens(nextName, metalsNext));
        }
        // The flux section sits between the metals and the shapes.
        flux(out, f);
        // 모양 — 아는 것만 STRIP개씩 한 줄로 묶는다.
        out.add(Component.empty());
        List<Identifier> shapes = new ArrayList<>();
        List<Component> shapesNext = new ArrayList<>();
        // The TreeMap walks patterns in the Identifier key's natural ordering.
        for (Map.Entry<Identifier, ForgePattern> e : new TreeMap<>(f.patterns()).entrySet()) {
            // A shape is shown only if its rank is reached and it is known. A reached but unknown
            // pattern matches neither branch unless its minRank equals next, so below the summit
            // it appears nowhere.
            if (e.getValue().minRank() <= rank && f.knows(e.getValue())) {
                shapes.add(e.getValue().result());
            } else if (e.getValue().minRank() == next) {
                shapesNext.add(Component.translatable(
                        "murimcraft.forge.pattern." + e.getKey().getPath()));
            }
        }
        out.add(Component.translatable("murimcraft.guide.forgings.shapes", shapes.size())
                .withColor(0xD0AA5E));
        if (!shapes.isEmpty()) {
            for (int i = 0; i < shapes.size(); i += STRIP) {
                // subList is a view onto shapes, so List.copyOf gives each Row its own fixed list.
                out.add(new Row(List.copyOf(shapes.subList(i,
                        Math.min(shapes.size(), i + STRIP))), Component.empty(),
                        Component.empty(), new ForgeLink(1, null)));
            }
        }
        if (!shapesNext.isEmpty()) {
            out.add(opens(nextName, shapesNext));
        }
        // 덧붙일 법 — 족마다 지금 품에서 열린 것.
        out.add(Component.empty());
        // The heading names the grade that ModifierRules.rankGrade assigns to the current rank.
        out.add(Component.translatable("murimcraft.guide.forgings.modifiers",
                        Component.translatable("murimcraft.forge.grade." + ModifierRules.rankGrade(
                                rank).id()))
                .withColor(0xD0AA5E));
        List<Component> modsNext = new ArrayList<>();
        boolean any = false;
        for (ForgeModifier.Family family : FAMILIES) {
            List<Component> open = new ArrayList<>();
            // The whole modifier map is re-sorted for each family, and each pass keeps only that
            // family. modsNext collects across all families in FAMILIES order.
            for (Map.Entry<Identifier, ForgeModifier> e : new TreeMap<>(f.modifiers()).entrySet()) {
                ForgeModifier m = e.getValue();
                if (m.family() != family) continue;
                if (m.minRank() <= rank) {
                    open.add(Smithing.modifierName(e.getKey()));
                } else if (m.minRank() == next) {
                    modsNext.add(Smithing.modifierName(e.getKey()));
                }
            }
            // A family with nothing open gets no row, but its next-rank modifiers are already in
            // modsNext.
            if (open.isEmpty()) continue;
            any = true;
            // 핵·명문·그림자 족은 탭 3으로, 나머지는 탭 2로 이끈다.
            boolean spirit = family == ForgeModifier.Family.CORE
                    || family == ForgeModifier.Family.INSCRIPTION
                    || family == ForgeModifier.Family.SHADOW;
            Component sub = ComponentUtils.formatList(open, Component.literal(", "));
            // For the shadow family, the joined list is wrapped in an extra line of text.
            if (family == ForgeModifier.Family.SHADOW) {
                sub = Component.translatable("murimcraft.guide.forgings.shadow", sub);
            }
            out.add(new Row(List.of(),
                    Component.translatable("murimcraft.smithy.family." + family.id()),
                    sub, new ForgeLink(spirit ? 3 : 2, null)));
        }
        // The fallback line appears only when no family had an open modifier.
        if (!any) {
            out.add(Component.translatable("murimcraft.guide.forgings.no_modifiers")
                    .withColor(0xA69D8F));
        }
        if (!modsNext.isEmpty()) {
            out.add(opens(nextName, modsNext));
        }
        // 정전 — 읽은 장만 줄로 놓는다.
        out.add(Component.empty());
        // Only the low five bits are counted; for example, canon 0b10110 gives 3 of 5.
        int chapters = Integer.bitCount(s.canon() & 0x1F);
        out.add(Component.translatable("murimcraft.guide.forgings.canon", chapters, 5)
                .withColor(0xD0AA5E));
        boolean read = false;
        // Chapters are walked in enum order, and each tests its own bit(). The icon id is canon_
        // plus the chapter id, and the link carries the ordinal.
        for (ConvergenceCondition.CanonChapter c : ConvergenceCondition.CanonChapter.values()) {
            if ((s.canon() & c.bit()) == 0) continue;
            read = true;
            out.add(new Row(List.of(Identifier.fromNamespaceAndPath("murimcraft",
                    "canon_" + c.id())),
                    Component.translatable("murimcraft.canon." + c.id() + ".title"),
                    Component.translatable(c.page()
                            ? "murimcraft.guide.forgings.canon.page"
                            : "murimcraft.guide.forgings.canon.chapter"),
                    new CanonLink(c.ordinal())));
        }
        // The fallback line appears when no chapter bit is set.
        if (!read) {
            out.add(Component.translatable("murimcraft.guide.forgings.canon.none")
                    .withColor(0xA69D8F));
        }
    }

    /** 낮은 품이 먼저, 같은 품은 id순. */
    static List<Map.Entry<Identifier, ForgeMaterial>> sortedMaterials(Forging f) {
        // The entries are copied into a new list so sorting does not touch the map, and each
        // caller gets a fresh list.
        List<Map.Entry<Identifier, ForgeMaterial>> list = new ArrayList<>(f.materials().entrySet());
        list.sort(Comparator.<Map.Entry<Identifier, ForgeMaterial>>comparingInt(
                        e -> e.getValue().minRank())
                .thenComparing(e -> e.getKey().toString()));
        return list;
    }

    /** 거름쇠 — 거름쇠가 있고 심철이 아닌 쇠마다 한 줄. */
    private static void flux(List<Object> out, Forging f) {
        out.add(Component.empty());
        out.add(Component.translatable("murimcraft.guide.forgings.flux").withColor(0xD0AA5E));
        out.add(Component.translatable("murimcraft.guide.forgings.flux.body"));
        for (Map.Entry<Identifier, ForgeMaterial> e : sortedMaterials(f)) {
            ForgeMaterial m = e.getValue();
            // Metals with no flux, or marked heartMetal, get no row.
            if (m.flux().isEmpty() || m.heartMetal()) continue;
            Item flux = BuiltInRegistries.ITEM.getValue(m.flux().get());
            // The icons show the ingot and the flux. The subtitle names both items by hover name,
            // along with the rank name of the metal's minRank, and the link opens tab 0 focused on
            // the metal.
            out.add(new Row(List.of(m.ingot(), m.flux().get()), Smithing.metalName(e.getKey()),
                    Component.translatable("murimcraft.guide.forgings.flux.metal",
                            new ItemStack(BuiltInRegistries.ITEM.getValue(m.ingot()))
                                    .getHoverName(),
                            new ItemStack(flux).getHoverName(),
                            Component.translatable(SmithMastery.rankKey(m.minRank()))),
                    new ForgeLink(0, e.getKey())));
        }
        out.add(Component.translatable("murimcraft.guide.forgings.flux.how").withColor(0xA69D8F));
    }

    /** "품급 · 접기 수" — 품급이 여럿이면 처음과 끝만. */
    public static Component metalLine(ForgeMaterial m) {
        List<ForgeGrade.Grade> g = m.grades();
        // One grade shows alone; two or more show only the first and last as a range. The list
        // must hold at least one grade, since getFirst throws on an empty list.
        Component grades = g.size() == 1
                ? Component.translatable("murimcraft.forge.grade." + g.getFirst().id())
                : Component.translatable("murimcraft.guide.forgings.grades",
                Component.translatable("murimcraft.forge.grade." + g.getFirst().id()),
                Component.translatable("murimcraft.forge.grade." + g.getLast().id()));
        return Component.translatable("murimcraft.guide.forgings.metal", grades, m.folds());
    }

    /** 다음 품에서 여는 것들: X, Y, Z. */
    private static Component opens(Component rank, List<Component> what) {
        // The list items are joined with ", " after the rank name, for example rank name, then A,
        // B, C.
        return Component.translatable("murimcraft.guide.forgings.opens", rank,
                ComponentUtils.formatList(what, Component.literal(", "))).withColor(0xA69D8F);
    }
}
