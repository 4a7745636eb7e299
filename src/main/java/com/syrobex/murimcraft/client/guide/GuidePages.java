/*
 * Turns the game data held in a Context into the components shown for each guide section.
 * entries() is the entry point. The pills, patterns and forgings sections get a body line followed
 * by catalogue rows that KnownPages appends. Every other section goes through textLines, which
 * starts from the section's body text and adds extras per section. lines() flattens the mixed list
 * to components by taking each row's title, and the small formatters at the end render the numbers
 * those lines embed.
 */
package com.syrobex.murimcraft.client.guide;

import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.client.hidden.HiddenGuide;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.guide.SectRoutes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The guide's content, built from the loaded game data.
 *
 * <p>Pure component assembly, no {@code Screen}.
 */
public final class GuidePages {

    /** The keybind ids the sections refer to. */
    static final String CULTIVATE_KEY = "key.murimcraft.cultivate";
    static final String INTROSPECT_KEY = "key.murimcraft.introspection";

    /** The guide's sections. */
    public enum Section {
        /**
         * values() returns these in declaration order, so callers that iterate over sections see
         * them in this order.
         */
        START, CONTROLS, CULTIVATION, SECTS, MANUALS, ROADS, DIFFICULTY,
        ECONOMY, DRINKS, HERBS, FURNACE, PILLS, PATTERNS, FORGINGS, REALM, ALLIANCE,
        ARTS, STANDING;

        /**
         * Builds the translation prefix from the lowercased constant name, so FURNACE gives
         * murimcraft.guide.furnace and its body line murimcraft.guide.furnace.body; renaming a
         * constant changes every key it uses.
         */
        public String key() {
            return "murimcraft.guide." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The binds listed on the controls page, in order. */
    static final String[] KEYS = {
        "key.murimcraft.slot_1", "key.murimcraft.slot_2", "key.murimcraft.slot_3",
        "key.murimcraft.slot_4", "key.murimcraft.slot_5", "key.murimcraft.slot_6",
        CULTIVATE_KEY, "key.murimcraft.qi_vision", "key.murimcraft.radial",
        "key.murimcraft.guide", "key.murimcraft.meridian_mode",
    };

    /** Highlight colour for headers and keys. */
    static final int GOLD = 0xD0AA5E;
    /** Colour for secondary text. */
    static final int DIM = 0xA69D8F;

    private GuidePages() {
    }

    /**
     * What every section is built from. Progression and table may be null, in which case the
     * sections that need them show only their prose.
     */
    public record Context(
        @Nullable Progression progression,
        @Nullable ElementTable table,
        Map<Identifier, Tiered<Technique>> techniques,
        Predicate<String> keyExists,
        SectRoutes routes,
        List<AlchemyRecipes.Known> recipes,
        AlchemistMastery alchemist,
        AlchemyRules alchemyRules,
        KnownPages.Forging forging) {

        /** Uses the shipped alchemy rules and no forgings. */
        public Context(@Nullable Progression progression, @Nullable ElementTable table,
                Map<Identifier, Tiered<Technique>> techniques, Predicate<String> keyExists,
                SectRoutes routes, List<AlchemyRecipes.Known> recipes, AlchemistMastery alchemist) {
            this(progression, table, techniques, keyExists, routes, recipes, alchemist,
                AlchemyRules.SHIPPED, KnownPages.Forging.NONE);
        }
    }

    /**
     * The section's entries: text lines, plus catalogue rows for the pills, patterns and
     * forgings sections.
     */
    public static List<Object> entries(Section section, Context ctx) {
        // Only the three catalogue sections mix Row objects into the list; the rest are text only,
        // copied into a fresh mutable list so the return type can be List<Object>.
        if (section != Section.PILLS && section != Section.PATTERNS
            && section != Section.FORGINGS) {
            return new ArrayList<>(textLines(section, ctx));
        }
        List<Object> out = new ArrayList<>();
        // The catalogue sections open with the same body line that textLines puts first, and
        // KnownPages then appends its rows to this same list.
        out.add(Component.translatable(section.key() + ".body"));
        if (section == Section.PILLS) {
            KnownPages.recipes(out, ctx);
        } else if (section == Section.PATTERNS) {
            KnownPages.patterns(out, ctx);
        } else {
            // Given the check at the top, the only section that can reach this branch is FORGINGS.
            KnownPages.forgings(out, ctx);
        }
        return out;
    }

    /** The section's entries as components, catalogue rows reduced to their titles. */
    public static List<Component> lines(Section section, Context ctx) {
        // Each entry is either a KnownPages.Row, replaced by its title, or already a Component;
        // any other type fails the cast with ClassCastException, and toList() yields an
        // unmodifiable list.
        return entries(section, ctx).stream()
            .map(o -> o instanceof KnownPages.Row r ? r.title() : (Component) o)
            .toList();
    }

    /**
     * Always returns at least the body line; sections with no case of their own fall to the empty
     * default branch and get only that line.
     */
    private static List<Component> textLines(Section section, Context ctx) {
        Progression progression = ctx.progression();
        ElementTable table = ctx.table();
        Map<Identifier, Tiered<Technique>> techniques = ctx.techniques();
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable(section.key() + ".body"));
        switch (section) {
            case CONTROLS -> {
                // Empty components serve as blank spacer lines between blocks of text.
                out.add(Component.empty());
                // Only binds that exist in this build.
                for (String k : KEYS) {
                    // Ids the keyExists predicate rejects are left out, so the listed binds keep
                    // the KEYS order minus any that are absent.
                    if (ctx.keyExists().test(k)) {
                        out.add(keyLine(Component.translatable(k), Component.keybind(k)));
                    }
                }
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.controls.rebind"));
            }
            case CULTIVATION -> {
                // The meditate line embeds the live binding for CULTIVATE_KEY in gold; when the
                // bind is absent, both the line and its spacer are dropped.
                if (ctx.keyExists().test(CULTIVATE_KEY)) {
                    out.add(Component.empty());
                    out.add(Component.translatable("murimcraft.guide.cultivation.meditate",
                        Component.keybind(CULTIVATE_KEY).copy().withColor(GOLD)));
                }
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.cultivation.core"));
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.cultivation.comprehension.title")
                    .withColor(GOLD));
                out.add(Component.translatable("murimcraft.guide.cultivation.comprehension"));
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.cultivation.sources.title")
                    .withColor(GOLD));
                out.add(Component.translatable("murimcraft.guide.cultivation.sources"));
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.cultivation.heart_demon.title")
                    .withColor(GOLD));
                out.add(Component.translatable("murimcraft.guide.cultivation.heart_demon"));
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.cultivation.fusion.title")
                    .withColor(GOLD));
                out.add(Component.translatable("murimcraft.guide.cultivation.fusion"));

                if (progression == null) {
                    return out; // no progression data: prose only, no numbers
                }
                out.add(Component.empty());

                // Realm table, computed from the loaded progression data.
                out.add(Component.translatable("murimcraft.guide.cultivation.table").withColor(DIM));
                // Walks realm numbers 1 through 8; each row shows the number, the realm's
                // translated name, its qi years and the result of climbMinutes(l, 1.0), passed
                // through the formatters below.
                for (int l = 1; l <= 8; l++) {
                    Progression.Realm r = progression.realms().get(l);
                    out.add(Component.translatable("murimcraft.guide.cultivation.realm",
                        l, Component.translatable("realm.murimcraft." + r.id()),
                        years(r.qiYears()), minutes(progression.climbMinutes(l, 1.0))));
                }
                // The total uses the same 1.0 argument as the per-realm rows and is printed with
                // one decimal.
                out.add(Component.translatable("murimcraft.guide.cultivation.total",
                    hours(progression.totalClimbHours(1.0))));
                out.add(Component.empty());
                // Adds one line per sword tier in the map's iteration order, giving the tier's
                // realm and its mastery as a whole percent.
                progression.swordTiers().forEach((tier, t) -> out.add(
                    Component.translatable("murimcraft.guide.cultivation.tier",
                        Component.translatable(
                            "sword_tier.murimcraft." + tier.name().toLowerCase(Locale.ROOT)),
                        t.realm(), percent(t.mastery()))));
            }
            case SECTS -> {
                // Here break, not return, keeps the body line, so without the element table the
                // sects page shows only its prose.
                if (table == null) {
                    break;
                }
                out.add(Component.empty());
                // Sects that teach at least one technique.
                TreeSet<Identifier> playable = new TreeSet<>();
                techniques.values().forEach(t -> playable.add(t.base().sect()));
                for (Identifier sect : playable) {
                    // Sects with no entry in the element table are skipped, just like hidden ones.
                    ElementTable.Affinity a = table.sects().get(sect);
                    if (a == null || HiddenGuide.hides(sect)) {
                        continue; // hidden sects are not listed
                    }
                    MutableComponent element = Component.translatable(
                        "element.murimcraft." + a.element().name().toLowerCase(Locale.ROOT));
                    // A sect with a variant element shows both elements, as "<element> /
                    // <variant>".
                    if (a.variant().isPresent()) {
                        element = element.append(" / ").append(Component.translatable(
                            "element.murimcraft."
                                + a.variant().get().name().toLowerCase(Locale.ROOT)));
                    }
                    // Recounts by scanning every technique once per listed sect, giving the number
                    // shown beside the sect name.
                    long count = techniques.values().stream().filter(t -> t.base().sect().equals(sect)).count();
                    out.add(Component.translatable("murimcraft.guide.sects.line",
                        Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath()),
                        element, count).withColor(GOLD));
                    // Route lines come from SectRoutes; when the list is empty, a dimmed no-route
                    // line is shown instead.
                    List<Component> how = ctx.routes().lines(sect);
                    if (how.isEmpty()) {
                        out.add(Component.translatable("murimcraft.guide.sects.no_route")
                            .withColor(DIM));
                    } else {
                        out.addAll(how);
                    }
                }
            }
            case MANUALS -> {
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.manuals.switch.title").withColor(GOLD));
                // The switch text embeds the live introspection binding, coloured gold.
                out.add(Component.translatable("murimcraft.guide.manuals.switch",
                    Component.keybind(INTROSPECT_KEY).copy().withColor(GOLD)));
            }
            case ROADS -> {
                out.add(Component.empty());
                out.add(Component.translatable("murimcraft.guide.roads.stations"));
            }
            case DIFFICULTY -> {
                // Without progression data the difficulty page keeps only its body line.
                if (progression == null) {
                    break;
                }
                out.add(Component.empty());
                // Adds one gold header per difficulty, then its qi loss, progress loss and death
                // chance as percents, with the deviation seconds passed through unformatted.
                progression.breakthroughFailure().forEach((d, p) -> {
                    out.add(Component.translatable("breakthrough_difficulty.murimcraft."
                        + d.name().toLowerCase(Locale.ROOT)).withColor(GOLD));
                    out.add(Component.translatable("murimcraft.guide.difficulty.line",
                        percent(p.qiLoss()), percent(p.progressLoss()),
                        p.deviationSeconds(), percent(p.deathChance())));
                    // The red warning line is added only for difficulties that wipe on death.
                    if (p.wipeOnDeath()) {
                        out.add(Component.translatable("murimcraft.guide.difficulty.wipe")
                            .withStyle(ChatFormatting.RED));
                    }
                });
            }
            default -> { }
        }
        return out;
    }

    private static Component keyLine(Component name, Component key) {
        // Produces "<bind name>: <key>" with only the key in gold; copying first keeps the gold
        // style off the component passed in.
        return Component.empty().append(name).append(": ").append(key.copy().withColor(GOLD));
    }

    static String years(double y) {
        // Whole values print with no decimals, for example 3.0 gives "3", while others get one
        // decimal, for example 2.5 gives "2.5"; Locale.ROOT keeps the dot separator.
        return y == Math.rint(y) ? String.valueOf((long) y) : String.format(Locale.ROOT, "%.1f", y);
    }

    static String minutes(double m) {
        // The check runs before rounding, so 42.6 gives "43 min" and 59.6 gives "60 min", while 90
        // switches to hours as "1.5 h".
        return m < 60 ? Math.round(m) + " min" : String.format(Locale.ROOT, "%.1f h", m / 60);
    }

    static String hours(double h) {
        // Always one decimal with a dot separator, for example 12.34 gives "12.3".
        return String.format(Locale.ROOT, "%.1f", h);
    }

    /** A rate rounded to a whole percent. */
    static String percent(double f) {
        // Math.round rounds halves up, so 0.125 becomes 12.5 and then "13%", and 0.5 gives "50%".
        return Math.round(f * 100) + "%";
    }
}
