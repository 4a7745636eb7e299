/*
 * Draws the Stats tab of the introspection screen as two pages, each with two columns of
 * label/value rows, and handles clicks on its two buttons. On each frame, render reads the
 * player's stat sheet and self-limits, draws every row through row(), and passes along whichever
 * row's tooltip is under the mouse. It then calls buttons(), which stores the Limits and pager
 * button rectangles and draws the final tooltip. clicked() tests against those stored rectangles,
 * so it only works after at least one render. The static comfortPage flag chooses which page
 * render draws, and it stays set across instances.
 */
package com.syrobex.murimcraft.client.introspect;

import com.syrobex.murimcraft.alchemy.PoisonRungs;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.body.BodyMath;
import com.syrobex.murimcraft.body.BodyRules;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.qinggong.FlightRules;
import com.syrobex.murimcraft.stats.Limit;
import com.syrobex.murimcraft.stats.SelfLimits;
import com.syrobex.murimcraft.stats.StatSheet;
import com.syrobex.murimcraft.stats.Stats;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** "Stats": the read-only numbers (primary stats, sword, pressure,
 ******* movement caps), then a second page for the comfort block. The Limits
 ******* button hands off to the {@link SelfLimitScreen} sub-page where the caps
 ******* are actually dialled back. */
final class StatsTab {
    /**
     * Size shared by the Limits button and the pager button; the pager has its own width, PAGE_W.
     */
    static final int BUTTON_W = 96;
    static final int BUTTON_H = 13;
    /**
     * Owning screen, used for translation, headings, row drawing and as the parent when opening
     * the limits sub-page.
     */
    private final IntrospectionScreen s;
    /**
     * Reset by every buttons() call; both are zero until the first render, so an earlier click
     * only tests a rectangle at the origin.
     */
    private int bx, by;               // the Limits button's rect, kept for click tests
    private int px, py;               // the Comfort/Body pager button's rect

    /** Whether the comfort page is shown instead of the body page. */
    static boolean comfortPage = false;
    /** Width of the Comfort/Body pager button. */
    static final int PAGE_W = 72;

    /**
     * Holds no state besides the screen and the button rectangles filled in during rendering.
     */
    StatsTab(IntrospectionScreen s) {
        this.s = s;
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /**
     * Each row call returns its own tooltip when hovered and otherwise the one passed in, so after
     * all rows tip holds the hovered row's tooltip, or null.
     */
    void render(GuiGraphicsExtractor g, Cultivation c, GuiStyle.Palette p, int x, int y, int mx, int my) {
        Player pl = mc().player;
        StatSheet sh = Stats.sheet(pl);
        SelfLimits sl = Stats.limits(pl);

        // row() hard-codes the same 148-wide, 10-high hit box, so these values must stay in step
        // with it.
        int pitch = 10, w = 148;
        Component tip = null;

        // The comfort page replaces both columns.
        if (comfortPage) {
            // The comfort page draws both columns itself and returns early; the buttons and
            // tooltip still come last.
            tip = comfort(g, sh, sl, p, x, y, mx, my);
            buttons(g, p, x, y, mx, my, tip);
            return;
        }

        // ---- primary stats ---- (left column, x..x+w)
        int ly = y;
        // Each heading takes 12 pixels before the first row under it.
        s.heading(g, s.tr("stats.primary"), x, ly, p); ly += 12;
        String[] keys = {"str", "agi", "vit", "dex", "qi", "spi"};
        // Qi goes through the screen's number formatter, while the other five show as plain
        // integers.
        String[] vals = {String.valueOf(sh.str()), String.valueOf(sh.agi()),
                String.valueOf(sh.vit()), String.valueOf(sh.dex()), IntrospectionScreen.num(sh.qi()), String.valueOf(sh.spi())};
        for (int i = 0; i < keys.length; i++) {
            Component lab = s.tr("stats." + keys[i]);
            s.row(g, lab, Component.literal(vals[i]), x, ly, 0xFFF2DCA0);
            // The hover box starts one pixel above the row and is one pitch tall, the same box
            // row() uses.
            if (GuiStyle.inside(mx, my, x, ly - 1, w, pitch)) tip = primaryTip(keys[i], sh);
            ly += pitch;
        }
        // A 3-pixel gap separates the primary block from the combat block.
        ly += 3;
        s.heading(g, s.tr("stats.combat"), x, ly, p); ly += 12;

        // Strike shows the capped value; the uncapped bonus follows after a slash when limited.
        float strike = sl.cap(Limit.STRIKE_FORCE, sh.meleeBonus());
        // For example, a melee bonus of 12 capped to 8 reads "+8/+12", and the non-empty suffix
        // tints the row as capped.
        tip = row(g, s.tr("stats.strike"), Component.literal("+" + IntrospectionScreen.num(strike)),
                sl.has(Limit.STRIKE_FORCE) ? "/+" + IntrospectionScreen.num(sh.meleeBonus()) : "", x, ly, mx, my, tip,
                strikeTip(sh, sl));
        ly += pitch;
        // Technique power is a percentage of the realm's technique range.
        float power = sl.cap(Limit.TECHNIQUE_POWER, 100);
        // The tint is passed explicitly from has() because the suffix is empty. With a range of 4
        // to 10 and power 50, the row reads "2–5".
        tip = row(g, s.tr("stats.technique"),
                Component.literal(IntrospectionScreen.num(sh.techniqueMin() * power / 100f) + "–"
                        + IntrospectionScreen.num(sh.techniqueMax() * power / 100f)),
                "", sl.has(Limit.TECHNIQUE_POWER), x, ly, mx, my, tip, techniqueTip(sh, power));
        ly += pitch;
        // An absent sword reads the "none" text; otherwise the tier name is lower-cased into a
        // translation key, and the tooltip gives the reach.
        tip = row(g, s.tr("stats.sword"), sh.sword() == null ? s.tr("stats.none")
                        : Component.translatable("sword_tier.murimcraft." + sh.sword().name().toLowerCase(Locale.ROOT)),
                "", x, ly, mx, my, tip, s.tr("stats.sword.tip", IntrospectionScreen.num(sh.reach()))); ly += pitch;
        // This row always reads ±10% and does not depend on the sheet.
        tip = row(g, s.tr("stats.pressure"), Component.literal("±" + Math.round(10f) + "%"),
                "", x, ly, mx, my, tip, s.tr("stats.pressure.tip")); ly += pitch;

        // Max health shows the body's maximum after a slash when limited below it.
        float hp = sl.effective(Limit.MAX_HEALTH, sh);
        // The 1e-3 margin keeps float noise from flagging an unlimited health as capped. For
        // example, 19.9995 against 20 is not capped.
        boolean hpCapped = hp < sh.maxHealth() - 1e-3f;
        tip = row(g, s.tr("stats.health"),
                Component.literal(hpCapped ? SelfLimitScreen.number(Limit.MAX_HEALTH, hp)
                        : format(Limit.MAX_HEALTH, hp)),
                hpCapped ? "/" + format(Limit.MAX_HEALTH, sh.maxHealth()) : "",
                x, ly, mx, my, tip, limitTip(Limit.MAX_HEALTH, sh, sl, pl));

        // ---- movement caps ---- (right column, opposite the primaries)
        int rx = x + w + 8, ry = y;
        // The right column starts 8 pixels past the left column's 148-pixel width.
        s.heading(g, s.tr("stats.movement"), rx, ry, p); ry += 12;
        // Seven movement limits, each drawn with the same locked/capped logic.
        for (Limit l : new Limit[]{Limit.WALK_SPEED, Limit.SPRINT_SPEED, Limit.JUMP_HEIGHT,
                Limit.SAFE_FALL, Limit.SPRINT_LEAP, Limit.AIR_STEPS, Limit.FLIGHT_SPEED}) {
            // Limits not yet adjustable read Locked instead of disappearing; safe fall is always open.
            boolean open = sh.adjustable(l) || l == Limit.SAFE_FALL;
            // A row is only capped when it is open, a self-limit is set, and the effective value
            // is strictly below the realm maximum.
            boolean capped = open && sl.has(l)
                    && sl.effective(l, sh) < sh.max(l);
            // Locked rows keep their place and show the Locked text instead of a number.
            Component v = !open ? s.tr("stats.locked")
                    : Component.literal(capped ? SelfLimitScreen.number(l, sl.effective(l, sh))
                    : format(l, sl.effective(l, sh)));
            // The suffix shows the realm maximum, for example "/5.60 b/s".
            String ann = capped ? "/" + format(l, sh.max(l)) : "";
            tip = row(g, s.tr("limit." + l.getSerializedName()), v, ann,
                    rx, ry, mx, my, tip, limitTip(l, sh, sl, pl));
            ry += pitch;
        }

        // Same 3-pixel gap before the qi block as in the left column.
        ry += 3;
        s.heading(g, s.tr("stats.qi_block"), rx, ry, p); ry += 12;
        // Capacity shows the qi total in the "years" text.
        tip = row(g, s.tr("stats.capacity"), s.tr("years", IntrospectionScreen.num(sh.qi())), "", rx, ry, mx, my, tip,
                s.tr("stats.capacity.tip")); ry += pitch;
        // Regeneration shows two decimals per second, and its tooltip passes seconds-to-full
        // rounded to a whole number.
        tip = row(g, s.tr("stats.regen"), Component.literal(String.format(Locale.ROOT, "%.2f/s", sh.qiRegen())), "",
                rx, ry, mx, my, tip, s.tr("stats.regen.tip", Math.round(sh.secondsToFull()))); ry += pitch;

        // Poison resistance rung, from the body's poison points.
        int bodyLevel = Poisons.bodyPoints(pl);
        // The rung's path becomes part of the translation key; the tooltip passes the raw points
        // and 300.
        var poisonRung = PoisonRungs.rung(bodyLevel);
        tip = row(g, s.tr("stats.poison"), s.tr("stats.poison." + poisonRung.path), "", rx, ry, mx, my, tip,
                s.tr("stats.poison.tip", bodyLevel, 300)); ry += pitch;

        // External and internal body rungs; both at 7 or above add the capstone bonus.
        BodyRules bodyRules = BodyRules.of(pl.level().registryAccess());
        // Index 0 is the external rung and index 1 the internal rung, matching the translation
        // keys below.
        int[] br = BodyEffects.rungs(Bodies.get(pl), bodyRules);
        // The capstone bonus applies only when both rungs reach 7. With a bonus of 0.2 the
        // multiplier is 1.2; below 7 on either rung it stays 1.
        float capstone = br[0] >= 7
                && br[1] >= 7
                ? 1f + bodyRules.abilities().capstoneBonus() : 1f;
        // The tooltip shows reductions as 100 × (1 − taken). For example, a physical taken factor
        // of 0.75 shows 25. The last value is the foundation fill as a percentage.
        tip = row(g, s.tr("stats.body"),
                s.tr("stats.body.value", br[0], br[1]),
                "", rx, ry, mx, my, tip, s.tr("stats.body.tip",
                Component.translatable("murimcraft.body.external." + br[0]),
                Component.translatable("murimcraft.body.internal." + br[1]),
                Math.round(100f * (1f - BodyMath.physicalTaken(
                        br[0], bodyRules.effects(), capstone))),
                Math.round(100f * (1f - BodyMath.techniqueTaken(
                        br[0], br[1], bodyRules.effects(), capstone))),
                Math.round(100f * BodyEffects.foundationFill(pl))));

        // Drawn last so the buttons and the tooltip sit over the rows.
        buttons(g, p, x, y, mx, my, tip);
    }

    /** Draws the Limits and pager buttons along the bottom, then the hovered tooltip. */
    private void buttons(GuiGraphicsExtractor g, GuiStyle.Palette p, int x, int y, int mx, int my, Component tip) {
        // Right-aligns the Limits button with the right column's edge, 160 pixels below the top.
        // With x = 0 and y = 0 it sits at (208, 146).
        int w = 148;
        bx = x + w + 8 + w - BUTTON_W; by = y + 160 - BUTTON_H - 1;
        boolean bh = GuiStyle.inside(mx, my, bx, by, BUTTON_W, BUTTON_H);
        GuiStyle.button(g, mc().font, s.tr("stats.open_limits"), bx, by, BUTTON_W, BUTTON_H, true, bh, p);
        // Hovering the Limits button replaces any row tooltip.
        if (bh) tip = s.tr("stats.open_limits.tip");

        // The pager sits 4 pixels left of the Limits button. In the example above that is x = 132.
        px = bx - 4 - PAGE_W; py = by;
        boolean ph = GuiStyle.inside(mx, my, px, py, PAGE_W, BUTTON_H);
        // The label names the page the button switches to, not the current one.
        GuiStyle.button(g, mc().font, s.tr(comfortPage ? "stats.page.body" : "stats.page.comfort"),
                px, py, PAGE_W, BUTTON_H, true, ph, p);
        // Tooltips wrap at 220 pixels.
        if (tip != null) GuiStyle.tooltip(g, mc().font, tip, 220, mx, my);
    }

    /** The comfort page: comfort limits and quality-of-life values.
     ******* Returns the hovered row's tooltip, if any. */
    private Component comfort(GuiGraphicsExtractor g, StatSheet sh, SelfLimits sl,
            GuiStyle.Palette p, int x, int y, int mx, int my) {
        // Same pitch and column width as the main page, for the same reason.
        int pitch = 10, w = 148;
        // Most values on this page come from the sheet's quality-of-life record.
        StatSheet.Qol q = sh.qol();
        // Used only for the limit tooltips.
        Player pl = mc().player;
        // Collects the hovered row's tooltip in the same way as render.
        Component tip = null;

        // ---- comfort block ---- (left column)
        int ly = y;
        // The comfort block fills the left column.
        s.heading(g, s.tr("stats.comfort"), x, ly, p); ly += 12;
        // Comfort limits get the same own/cap row as the movement limits.
        for (Limit l : new Limit[]{Limit.FALL_RESIST, Limit.STEP_HEIGHT,
                Limit.SWIM_SPEED, Limit.KNOCKBACK_RESIST}) {
            // Both values are computed once and shared by the value, the suffix and the capped
            // test.
            float eff = sl.effective(l, sh), cap = sh.max(l);
            // Same 1e-3 margin as max health, so a tiny float gap never shows a cap.
            boolean capped = sl.has(l) && eff < cap - 1e-3f;
            // The capped flag is passed explicitly, though it matches whether the suffix is
            // non-empty.
            tip = row(g, s.tr("limit." + l.getSerializedName()),
                    Component.literal(capped ? SelfLimitScreen.number(l, eff) : format(l, eff)),
                    capped ? "/" + format(l, cap) : "", capped, x, ly, mx, my,
                    tip, limitTip(l, sh, sl, pl));
            ly += pitch;
        }
        // Breath shows 1 + oxygen as a multiplier, so 0.5 reads "×1.5".
        tip = row(g, s.tr("stats.breath"),
                Component.literal(String.format(Locale.ROOT, "×%.1f", 1f + q.oxygen())),
                "", x, ly, mx, my, tip, s.tr("stats.breath.tip")); ly += pitch;
        // A hunger value of 0.25 reads "−25%".
        tip = row(g, s.tr("stats.hunger"), Component.literal("−" + Math.round(q.hunger() * 100) + "%"),
                "", x, ly, mx, my, tip, s.tr("stats.hunger.tip")); ly += pitch;
        // Healing is shown as an additional rate per second with two decimals.
        tip = row(g, s.tr("stats.healing"), Component.literal(String.format(Locale.ROOT, "+%.2f/s", q.regen())),
                "", x, ly, mx, my, tip, s.tr("stats.healing.tip"));

        // ---- crafting & endurance ---- (right column, opposite Comfort)
        int rx = x + w + 8, ry = y;
        // The crafting and endurance block fills the right column.
        s.heading(g, s.tr("stats.craft"), rx, ry, p); ry += 12;
        // Mining is already a multiplier and is shown as-is with two decimals.
        tip = row(g, s.tr("stats.mining"), Component.literal(String.format(Locale.ROOT, "×%.2f", q.mining())),
                "", rx, ry, mx, my, tip, s.tr("stats.mining.tip")); ry += pitch;
        // Attack speed 0.15 reads "+15%".
        tip = row(g, s.tr("stats.attack_speed"),
                Component.literal("+" + Math.round(q.attackSpeed() * 100) + "%"), "", rx, ry, mx, my,
                tip, s.tr("stats.attack_speed.tip")); ry += pitch;
        // Burn 0.4 reads "−40%".
        tip = row(g, s.tr("stats.burning"), Component.literal("−" + Math.round(q.burn() * 100) + "%"),
                "", rx, ry, mx, my, tip, s.tr("stats.burning.tip")); ry += pitch;
        // Full wards read Immune, absent ones None, anything between as a reduction.
        tip = row(g, s.tr("stats.fire_ward"), q.fireWard() >= 1f ? s.tr("stats.immune")
                : q.fireWard() <= 0f ? s.tr("stats.none_short")
                : Component.literal("−" + Math.round(q.fireWard() * 100) + "%"), "", rx, ry, mx, my,
                tip, s.tr("stats.fire_ward.tip")); ry += pitch;
        // Cold ward reads the same way as fire ward: 1 or more is Immune, 0 or less is None, and
        // 0.3 reads "−30%".
        tip = row(g, s.tr("stats.freeze_ward"), q.coldWard() >= 1f ? s.tr("stats.immune")
                : q.coldWard() <= 0f ? s.tr("stats.none_short")
                : Component.literal("−" + Math.round(q.coldWard() * 100) + "%"), "", rx, ry, mx, my,
                tip, s.tr("stats.freeze_ward.tip")); ry += pitch;
        // Night sight reads On/Off once available, Locked before that.
        boolean nightOn = sl.effective(Limit.NIGHT_SIGHT, sh) >= 0.5f;
        // The 0.5 threshold matches format's On/Off cut for toggles; until the quality-of-life
        // record grants night sight, the row reads Locked.
        tip = row(g, s.tr("limit.night_sight"),
                q.nightSight() ? s.tr(nightOn ? "stats.on" : "stats.off") : s.tr("stats.locked"),
                "", rx, ry, mx, my, tip, limitTip(Limit.NIGHT_SIGHT, sh, sl, pl));
        // Null when no row on this page is hovered.
        return tip;
    }

    /** Stats line with an optional suffix (a non-empty one tints the row as capped);
     ******* returns the row's tooltip when hovered, otherwise the one passed in. */
    private Component row(GuiGraphicsExtractor g, Component label, Component value, String ann, int x, int y,
                          int mx, int my, Component tip, Component rowTip) {
        // A non-empty suffix implies the capped tint.
        return row(g, label, value, ann, !ann.isEmpty(), x, y, mx, my, tip, rowTip);
    }

    private Component row(GuiGraphicsExtractor g, Component label, Component value, String ann,
                          boolean capped, int x, int y, int mx, int my, Component tip, Component rowTip) {
        // The suffix is appended after the value as plain text. Capped rows use the darker gold
        // colour, and the rest use the pale colour.
        s.row(g, label, Component.empty().append(value).append(ann),
                x, y, capped ? 0xFFD0AA5E : 0xFFEFE8DA);
        // The hit box is fixed at 148 by 10, starting one pixel above y, whatever column the row
        // is in.
        return GuiStyle.inside(mx, my, x, y - 1, 148, 10) ? rowTip : tip;
    }

    /**
     * The pager is tested before the Limits button. The rectangles come from the most recent
     * buttons() call.
     */
    boolean clicked(MouseButtonEvent c) {
        if (GuiStyle.inside((int) c.x(), (int) c.y(), px, py, PAGE_W, BUTTON_H)) {
            // Because the flag is static, the chosen page remains selected for the next StatsTab
            // created.
            comfortPage = !comfortPage;
            // Plays the tab-switch feedback.
            UiFx.tab();
            return true;
        }
        if (GuiStyle.inside((int) c.x(), (int) c.y(), bx, by, BUTTON_W, BUTTON_H)) {
            // Passes the owning screen to the sub-page.
            mc().gui.setScreen(new SelfLimitScreen(s));
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------- formatting

    /** A value rendered in its limit's unit: blocks, blocks/s, a count, a +damage,
     ******* a percent, whole HP, or On/Off for a switch. */
    static String format(Limit l, float v) {
        // The switch covers each unit case and has no default. For example, BLOCKS 1.5 gives "1.50
        // b" and DAMAGE 3 gives "+3.0".
        return switch (l.unit) {
            case BLOCKS -> String.format(Locale.ROOT, "%.2f b", v);
            case BLOCKS_PER_SECOND -> String.format(Locale.ROOT, "%.1f b/s", v);
            // Counts round to the nearest whole number, so 2.5 gives 3.
            case COUNT -> String.valueOf(Math.round(v));
            case PERCENT -> Math.round(v) + "%";
            case DAMAGE -> "+" + String.format(Locale.ROOT, "%.1f", v);
            case HEALTH -> String.format(Locale.ROOT, "%.0f", v);
            // The switch reads On at 0.5 or more and Off below.
            case TOGGLE -> v >= 0.5f ? "On" : "Off";
        };
    }

    /**
     * Every primary stat receives the same five arguments; each translation uses only the ones it
     * needs.
     */
    private MutableComponent primaryTip(String key, StatSheet sh) {
        return s.tr("stats." + key + ".tip", IntrospectionScreen.num(sh.meleeBonus()),
                IntrospectionScreen.num(sh.fallReduction()), IntrospectionScreen.num(sh.reach()),
                IntrospectionScreen.num(sh.qi()), sh.realm());
    }

    /** Strike's tooltip: the realm's melee bonus next to the capped value. */
    private Component strikeTip(StatSheet sh, SelfLimits sl) {
        // The first argument is the uncapped bonus and the second the value after the strike cap.
        return s.tr("stats.strike.tip", IntrospectionScreen.num(sh.meleeBonus()),
                IntrospectionScreen.num(sl.cap(Limit.STRIKE_FORCE, sh.meleeBonus())));
    }

    /** Technique power's tooltip: the realm's technique range and the power percentage. */
    private Component techniqueTip(StatSheet sh, float power) {
        // The range is unscaled here; power is rounded to a whole percentage.
        return s.tr("stats.technique.tip", IntrospectionScreen.num(sh.techniqueMin()),
                IntrospectionScreen.num(sh.techniqueMax()),
                Math.round(power));
    }

    /** The per-limit breakdown: where the number comes from and the line you set,
     ******* if any. Locked limits only name the realm that unlocks them. */
    Component limitTip(Limit l, StatSheet sh, SelfLimits sl, Player pl) {
        // The limit's own description always comes first.
        MutableComponent tip = s.tr("limit." + l.getSerializedName() + ".tip");
        // Safe fall is never treated as locked, which matches its open row in render.
        if (!sh.adjustable(l) && l != Limit.SAFE_FALL) {
            // An unlock index that is negative or past the realm list leaves only the description.
            int unlock = Stats.unlockRealm(l, FlightRules.profile(pl.level()));
            List<Progression.Realm> realms = Stats.progression(pl.level()).realms();
            return unlock >= 0 && unlock < realms.size()
                    ? tip.append("\n").append(s.tr("stats.locked.tip",
                    IntrospectionScreen.name("realm", Identifier.fromNamespaceAndPath("murimcraft", realms.get(unlock).id()))))
                    : tip;
        }
        // Read before the switch, so the closing self-limit or default line uses the same
        // effective value.
        float realmCap = sh.max(l), effective = sl.effective(l, sh);
        switch (l) {
            case WALK_SPEED, SPRINT_SPEED -> {
                // The body's sprint figure is the vanilla walk speed times 1.3.
                tip.append("\n").append(s.tr("stats.from.body",
                                format(l, l == Limit.WALK_SPEED ? sh.vanillaWalk() : sh.vanillaWalk() * 1.3f)))
                        .append("\n").append(s.tr("stats.from.realm_max", format(l, realmCap)));
                // Whatever else scales movement speed, beyond the self-limit and sprinting,
                // is shown as a separate effects multiplier.
                double base = pl.getAttributeBaseValue(Attributes.MOVEMENT_SPEED),
                        live = pl.getAttributeValue(Attributes.MOVEMENT_SPEED);
                AttributeModifier own = pl.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(Stats.SPEED);
                // Without the self-limit modifier, the self factor is 1.
                double self = own == null ? 1.0 : 1.0 + own.amount();
                double other = base <= 0 || self <= 0 ? 1.0
                        : (live / base) / self / (pl.isSprinting() ? 1.3f : 1.0);
                // Differences within half a percent are ignored, so float noise never shows
                // "×1.00".
                if (Math.abs(other - 1.0) > 0.005) {
                    tip.append("\n").append(s.tr("stats.from.effects",
                            String.format(Locale.ROOT, "×%.2f", other)));
                }
            }
            case JUMP_HEIGHT ->
                    tip.append("\n").append(s.tr("stats.from.body", format(l, sh.vanillaJump())))
                            .append("\n").append(s.tr("stats.from.realm_max", format(l, realmCap)));
            case MAX_HEALTH ->
                    tip.append("\n").append(s.tr("stats.from.body", format(l, sh.body().maxHealth())))
                            .append("\n").append(s.tr("stats.from.realm_max", format(l, realmCap)));
            // Safe fall adds a third line about jumping after the body and realm parts.
            case SAFE_FALL ->
                    // Safe fall lists the body's part and the realm's part separately.
                    tip.append("\n").append(s.tr("stats.from.body", format(l, sh.body().safeFall())))
                            .append("\n").append(s.tr("stats.from.realm", format(l, sh.fallReduction())))
                            .append("\n").append(s.tr("stats.from.jump"));
            // Toggles show only a switch hint and no source values.
            case NIGHT_SIGHT -> tip.append("\n").append(s.tr("stats.from.toggle"));
            // Other limits list only the realm value.
            default ->
                    tip.append("\n").append(s.tr("stats.from.realm", format(l, realmCap)));
        }
        // A set self-limit shows its effective value. An unset comfortable limit shows the default
        // instead, and other unset limits add nothing.
        if (sl.has(l)) {
            tip.append("\n").append(s.tr("stats.from.limit", format(l, effective)));
        } else if (l.comfortable) {
            tip.append("\n").append(s.tr("stats.from.default", format(l, effective)));
        }
        return tip;
    }
}
