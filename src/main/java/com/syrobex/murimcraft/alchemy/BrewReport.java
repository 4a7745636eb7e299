/*
 * Builds a one-line chat summary of a finished brew. parts tallies the inserted herbs' elements,
 * the prepared and timed insertions, and the furnace's in-band share. line renders those counts,
 * each planned event's outcome, harmony, an earth, spirit or yin fire, and scorching as
 * translatable pieces joined by " · ". Purity, impurity, potency, mastery, familiarity and room
 * appear on hover. Callers compute Parts first, then hand it to line.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.fire.HeatSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/** Turns what the furnace recorded into a one-line summary of the brew, with the numbers on hover.
 *  Everything here is derived; nothing is stored. */
public final class BrewReport {
    private BrewReport() {}

    /** The scored facts, in one pass. `prepared` counts prepared insertions, `timedHit` the timed
     *  insertions that landed. */
    public record Parts(int inBandPercent, int linesMet, int lines, int prepared, int timedHit, int timedWanted) {}

    public static Parts parts(AlchemyRecipe recipe, List<Inserted> in, FurnaceBrew brew) {
        Map<ElementTable.Element, Integer> elements = new EnumMap<>(ElementTable.Element.class);
        int prepared = 0, timedHit = 0;
        // One pass counts each element across all insertions; the recipe's element lines are then
        // checked against those counts.
        for (Inserted i : in) {
            i.element().ifPresent(e -> elements.merge(e, 1, Integer::sum));
            if (i.prep() != 0) prepared++;
            // Only a positive timed value counts as a landed timed insertion; zero or negative
            // does not.
            if (i.timed() > 0) timedHit++;
        }
        int met = 0;
        for (AlchemyRecipe.ElementLine line : recipe.elements()) {
            if (line.met(elements.getOrDefault(line.element(), 0))) met++;
        }
        float total = brew.secondsInBand + brew.secondsOut;
        // A zero total (no recorded burn time) gives 0 rather than dividing by zero. For example,
        // 30 seconds in band and 10 out gives round(100 * 30 / 40) = 75.
        int band = total <= 0 ? 0 : Math.round(100f * brew.secondsInBand / total);
        return new Parts(band, met, recipe.elements().size(), prepared, timedHit, recipe.timedInsertions());
    }

    /**
     * Overload with no events and mortal fire, so neither event pieces nor a fire piece appear.
     */
    public static Component line(Component pill, int grade, Parts p, AlchemyScoring.Result r, float mastery, float familiarity, float room, boolean scorched) {
        return line(pill, grade, p, r, mastery, familiarity, room, scorched, null, HeatSource.Kind.MORTAL);
    }

    public static Component line(Component pill, int grade, Parts p, AlchemyScoring.Result r,
                                 float mastery, float familiarity, float room, boolean scorched,
                                 @Nullable BrewEvents events,
                                 HeatSource.Kind fire) {
        List<Component> bits = new ArrayList<>();
        bits.add(Component.translatable("murimcraft.brew_report.band", p.inBandPercent()));
        if (p.lines() > 0) bits.add(Component.translatable("murimcraft.brew_report.elements", p.linesMet(), p.lines()));
        if (p.prepared() > 0) bits.add(Component.translatable("murimcraft.brew_report.prepared", p.prepared()));
        if (p.timedWanted() > 0) bits.add(Component.translatable("murimcraft.brew_report.timed", p.timedHit(), p.timedWanted()));
        // Event pieces follow the Kind order CONDENSE, ESSENCE, CLASH, each with a _caught or
        // _missed key suffix, for example murimcraft.brew_report.clash_missed.
        if (events != null) for (BrewEvents.Kind k : BrewEvents.Kind.values())
            if (events.has(k)) bits.add(Component.translatable("murimcraft.brew_report."
                    + k.name().toLowerCase(Locale.ROOT)
                    + (events.caught(k) ? "_caught" : "_missed")));
        if (events != null && events.harmony()) bits.add(Component.translatable("murimcraft.brew_report.harmony"));
        if (fire == HeatSource.Kind.EARTH
                || fire == HeatSource.Kind.SPIRIT
                || fire == HeatSource.Kind.YIN)
            bits.add(Component.translatable("murimcraft.brew_report.fire", Component.translatable(fire.langKey())));
        if (scorched) bits.add(Component.translatable("murimcraft.brew_report.scorched"));
        Component hover = Component.translatable("murimcraft.brew_report.hover",
                one(r.purity()), one(r.impurity()), two(r.potency()), pct(mastery), pct(familiarity), pct(room));
        // A negative grade marks a failed brew, whose head names only the pill and no grade.
        Component head = grade < 0
                ? Component.translatable("murimcraft.brew_report.head_failed", pill)
                : Component.translatable("murimcraft.brew_report.head", pill, Component.translatable(PillGrade.nameKey(grade)));
        // The hover is set on the root component, so the head and every piece inherit it.
        return Component.empty()
                .append(head)
                .append(" ")
                .append(ComponentUtils.formatList(bits, Component.literal(" · ")))
                .withStyle(Style.EMPTY.withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /**
     * Locale.ROOT keeps the decimal separator fixed whatever the default locale is.
     */
    private static String one(float v) { return String.format(Locale.ROOT, "%.1f", v); }
    private static String two(float v) { return String.format(Locale.ROOT, "%.2f", v); }
    /**
     * Turns a fraction into a whole percent, for example 0.456 becomes 46.
     */
    private static String pct(float v) { return Integer.toString(Math.round(v * 100)); }
}
