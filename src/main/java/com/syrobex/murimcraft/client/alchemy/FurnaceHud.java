/*
 * Draws a compact panel at the right edge of the screen for brewing or smithing progress, fed by
 * the latest FurnaceGauge and ForgeGauge network payloads. The payload handlers store each
 * snapshot in static fields together with the level game time it arrived. render runs every frame
 * as a GUI layer: it shows the smithing view if that snapshot is at most FRESH_TICKS old,
 * otherwise the brewing view under the same rule, otherwise a load preview for an unlit, loaded
 * furnace under the crosshair. The preview result is cached per block position and rebuilt every
 * 10 ticks.
 */
package com.syrobex.murimcraft.client.alchemy;

import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.BrewEvents;
import com.syrobex.murimcraft.alchemy.FurnaceGauge;
import com.syrobex.murimcraft.alchemy.FurnaceModel;
import com.syrobex.murimcraft.alchemy.LoadPreview;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.alchemy.PillRecipeItem;
import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.fire.HeatSource;
import com.syrobex.murimcraft.forge.ForgeGauge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * 炼丹炉 / 锻造 HUD（画面右侧紧凑条）。炼丹中画 {@link FurnaceGauge} 的炉温条与时间轴，
 * 锻造中画 {@link ForgeGauge} 的锻温条；都没有时，准星对准未点火且已装料的炉则显示上炉预检。
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FurnaceHud {


    /**
     * W is the width in pixels of every bar and of the timeline, and H is the height of the heat
     * bar; scale maps heat 0..110 onto W.
     */
    private static final int W = 206, H = 7;
    /** 时间轴色带高度。 */
    private static final int TL = 10;
    private FurnaceHud() {}

    /** 数据包超过 12 tick 未刷新就不再画。 */
    private static final int FRESH_TICKS = 12;
    /**
     * Pink used for the adjunct tag and the adjunct callout chip; its RGB also appears in that
     * chip's outline and in the last EVENT entry.
     */
    private static final int ADJUNCT = 0xFFF29BD2;
    /**
     * Latest brewing snapshot and the game time it arrived (0 when no level was loaded); render
     * compares this time against the current game time to drop stale data.
     */
    private static FurnaceGauge last;
    private static long at;
    /**
     * Same pair for the smithing snapshot; render checks it first, so a fresh smithing gauge hides
     * a fresh brewing gauge.
     */
    private static ForgeGauge lastForge;
    private static long forgeAt;
    /** 上炉预检缓存：同一炉位 10 tick 内不重算。 */
    private static LoadPreview preview;
    private static BlockPos previewPos;
    /**
     * Starts at Long.MIN_VALUE; the first lookup is still decided by the preview null check.
     */
    private static long previewAt = Long.MIN_VALUE;

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Each handler defers its write through Minecraft.execute, so the static fields are set on
        // the client thread that also runs render.
        event.register(FurnaceGauge.TYPE, (g, ctx) -> {
            Minecraft.getInstance().execute(() -> {
                last = g;
                at = Minecraft.getInstance().level == null ? 0
                        : Minecraft.getInstance().level.getGameTime();
            });
        });
        event.register(ForgeGauge.TYPE, (g, ctx) -> {
            Minecraft.getInstance().execute(() -> {
                lastForge = g;
                forgeAt = Minecraft.getInstance().level == null ? 0
                        : Minecraft.getInstance().level.getGameTime();
            });
        });
    }

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        // Registered above the vanilla air-level layer, so render is called for every frame the
        // GUI draws.
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("murimcraft", "furnace_hud"), FurnaceHud::render);
    }

    /**
     * Ages are measured in level game time: a snapshot received at tick 100 is drawn through tick
     * 112 and dropped from tick 113 until a newer one arrives.
     */
    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player and level, or while the HUD is hidden, nothing is drawn, not even the
        // preview.
        if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()) return;
        ForgeGauge sm = lastForge;
        if (sm != null && mc.level.getGameTime() - forgeAt <= FRESH_TICKS) { forge(g, mc, sm); return; }
        FurnaceGauge gauge = last;
        if (gauge != null && mc.level.getGameTime() - at <= FRESH_TICKS) { gauge(g, mc, gauge); return; }
        preview(g, mc);
    }

    /** 炼丹中的炉温条：标头、温带、游标、过热条、时间轴、脚注与旗标。 */
    private static void gauge(GuiGraphicsExtractor g, Minecraft mc, FurnaceGauge gauge) {
        Font f = mc.font;
        // Right-aligned with a 14 px margin; y sits 10 px above the screen centre, the same anchor
        // the smithing view uses.
        int x = g.guiWidth() - W - 14;
        int y = g.guiHeight() / 2 - 10;
        // 底座：条、时间轴、脚注都落在其内；调和时加框
        int bTop = y - 15, bBot = y + H + 4 + TL + 5 + 26;
        // The base runs from 15 px above the bar to the bar plus 4 + TL + 5 + 26 px below it, so
        // it is 15 + 7 + 4 + 10 + 5 + 26 = 67 px tall, room for the timeline, the footnote and one
        // row of tags.
        GuiStyle.hudChip(g, x - 6, bTop, W + 12, bBot - bTop, 0xFFC9B6FF);
        // Flag bit 1 is the same bit that adds the harmony tag further down.
        if (gauge.flag(1)) outline(g, x - 6, bTop, W + 12, bBot - bTop, HARMONY_RIM);
        // 标头：炉温 · 阶段 · 本阶余秒；右侧为火源
        Component hd = Component.translatable("murimcraft.furnace.gauge",
                Math.round(gauge.heat()), gauge.phase() + 1, gauge.phases().size(), Math.round(gauge.phaseLeft()));
        // phase is zero-based, so phase 0 of 3 phases reads as 1/3; heat and seconds left are
        // rounded to whole numbers.
        g.text(f, hd, x, y - 11, 0xFFE8D9A8);
        // The fire kind arrives as a plain int, so it is clamped before it indexes Kind.values(),
        // which would otherwise throw on an out-of-range value.
        Component sub = Component.translatable(
                HeatSource.Kind.values()[clampKind(gauge.fire())].langKey());
        g.text(f, sub, x + W - f.width(sub), y - 11,
                fireColor(gauge.fire(), gauge.element()));
        // 主条：底色 + 当前温带
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xFF050407);
        g.fill(x, y, x + W, y + H, 0xFF221C28);
        // When the band has been lifted, the base band is drawn in darker greens and a copy
        // shifted by lift heat units is laid over it in gold.
        boolean lifted = gauge.lift() > 0f;
        // scale clamps to 0..110, so band edges outside that range pin to the bar ends instead of
        // spilling past them.
        int lo = x + scale(gauge.lo()), hi = x + scale(gauge.hi());
        g.fill(lo, y, hi, y + H, lifted ? 0xFF2C5A33 : 0xFF3F8A4A);
        g.fill(lo, y, hi, y + 1, lifted ? 0xFF5E9A63 : 0xFF8FD694);
        if (lifted) {   // 抬升后的温带叠画在上
            int llo = x + scale(gauge.lo() + gauge.lift()), lhi = x + scale(gauge.hi() + gauge.lift());
            g.fill(llo, y, lhi, y + H, 0xC0D9A436);
            g.fill(llo, y, lhi, y + 1, 0xFFFFE08A);
        }
        // 下阶预告：本阶最后 2s 框出下一阶温带
        if (gauge.flag(16) && gauge.phaseLeft() <= 2f && gauge.phase() + 1 < gauge.phases().size()) {
            FurnaceGauge.Band now = gauge.phases().get(gauge.phase());
            FurnaceGauge.Band next = gauge.phases().get(gauge.phase() + 1);
            // 下一阶温带随本阶的当前偏移一同平移
            float shift = gauge.lo() - now.lo();
            // Example: a listed lo of 40 and a live lo of 45 give shift 5, so a next band of 60-70
            // is outlined at 65-75.
            int nlo = x + scale(next.lo() + shift), nhi = x + scale(next.hi() + shift);
            // At least 2 px wide, so a very narrow next band still shows.
            outline(g, nlo, y - 1, Math.max(2, nhi - nlo), H + 2, 0xD0C9B6FF);
        }
        // 炉温游标：取当前温度的烟色，最深一档换成红色以免看不见
        int mark = x + scale(gauge.heat());
        // The SMOKE entry is OR-ed with opaque alpha, so the check for the darkest shade on the
        // next line compares opaque values.
        int smoke = 0xFF000000 | FurnaceModel.SMOKE[FurnaceModel.band(gauge.heat())];
        g.fill(mark - 1, y - 3, mark + 1, y + H + 3, smoke == 0xFF16161A ? 0xFFE0302A : smoke);
        // 过热条：满格 15，达到 10 变红
        if (gauge.overheat() > 1f) {
            // Width grows linearly up to 15: overheat 7.5 gives 0.5 × 206 = 103 px, and anything
            // from 15 up fills the bar; the strip only appears above 1.
            int ow = Math.round(Math.min(1f, gauge.overheat() / 15f) * W);
            g.fill(x, y + H + 1, x + ow, y + H + 3, gauge.overheat() >= 10f ? 0xFFE0302A : 0xFFE8A33A);
        }
        // The timeline starts 4 px below the bar, which leaves rows y+H+1 to y+H+3 free for the
        // overheat strip.
        int ty = y + H + 4;
        timeline(g, f, gauge, x, ty);
        // 脚注：耐久 + 余燃；焦糊时换文案
        int fy = ty + TL + 6;
        // The footnote sits 6 px under the timeline, below the event markers that timeline draws
        // in the 4 px under its strip.
        Component foot = Component.translatable(gauge.scorched() ? "murimcraft.furnace.gauge_scorched"
                        : "murimcraft.furnace.gauge_foot",
                gauge.durability(), gauge.maxDurability(), gauge.fuelSeconds());
        g.text(f, foot, x, fy, gauge.scorched() ? 0xFFE0302A : 0xFFBFB6A8);
        // 旗标一行，放不下的不画
        List<Component> tags = new ArrayList<>();
        // colors runs parallel to tags, so each add to one list is paired with an add to the
        // other; the add order is the drawing order, and yin or yang is always present.
        List<Integer> colors = new ArrayList<>();
        if (gauge.flag(4)) { tags.add(Component.translatable("murimcraft.furnace.gauge_rote")); colors.add(0xFFF2DCA0); }
        if (gauge.flag(64)) { tags.add(Component.translatable("murimcraft.furnace.gauge_turning")); colors.add(0xFFF2DCA0); }
        if (gauge.flag(32)) { tags.add(Component.translatable("murimcraft.furnace.gauge_divine")); colors.add(0xFFC8A0FF); }
        if (gauge.flag(8)) { tags.add(Component.translatable("murimcraft.furnace.gauge_steady")); colors.add(0xFFC9B6FF); }
        if (gauge.flag(1)) { tags.add(Component.translatable("murimcraft.furnace.gauge_harmony")); colors.add(0xFF7CF2A0); }
        tags.add(Component.translatable(gauge.flag(2) ? "murimcraft.furnace.gauge_yin" : "murimcraft.furnace.gauge_yang"));
        colors.add(gauge.flag(2) ? 0xFF8FC8FF : 0xFFFFB070);
        if (gauge.adjunctSlots() > 0 || gauge.adjuncts() > 0) {
            tags.add(Component.translatable("murimcraft.furnace.gauge_adjuncts",
                    gauge.adjuncts(), gauge.adjunctSlots()));
            colors.add(ADJUNCT);
        }
        if (gauge.maxSets() > 1) {
            tags.add(Component.translatable("murimcraft.furnace.gauge_sets", gauge.sets(), gauge.maxSets()));
            colors.add(0xFFEFE8DA);
        }
        int tx = x;
        // Tags are placed left to right with an 8 px gap; the loop stops at the first tag whose
        // right edge would pass x + W, so every tag after it is dropped too, even a short one.
        for (int i = 0; i < tags.size() && tx + f.width(tags.get(i)) <= x + W; i++) {
            g.text(f, tags.get(i), tx, fy + 11, colors.get(i));
            tx += f.width(tags.get(i)) + 8;
        }
        // The ring strip uses flag bit 32, the same bit as the divine tag; callout always runs but
        // draws nothing unless a pending mark exists in the current phase.
        if (gauge.flag(32)) nineRings(g, f, gauge, x, bTop);
        callout(g, f, gauge, x, bTop);
    }

    /** 底座上方一条九个方环：已过的阶为金，当前阶呼吸闪动，其余为灰；进入天劫后全亮并显示雷数。 */
    private static void nineRings(GuiGraphicsExtractor g, Font f, FurnaceGauge gauge, int x, int bTop) {
        // 已有雷落下，或已到最后一阶且时间用尽，即视为天劫
        boolean tribulating = gauge.landed() > 0 || (gauge.phase() >= gauge.phases().size() - 1 && gauge.phaseLeft() <= 0.05f);
        // done counts the finished phases and is also the index of the breathing ring; during
        // tribulation all nine rings turn gold and none breathes.
        int done = tribulating ? 9 : gauge.phase();
        // The strip sits 34 px above the base; nine rings on a 22 px step span 198 px, with the
        // first centred at x + 11.
        int ty = bTop - 34, w = W + 12, step = 22;
        GuiStyle.hudChip(g, x - 6, ty - 4, w, 15, 0xFFE8C860);
        // The sine advances one radian every 0.2 s of wall-clock time, so one breath takes about
        // 1.26 s, however fast game ticks run.
        float breathe = 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 2e8);   // 当前环的呼吸
        for (int i = 0; i < 9; i++) {
            int cx = x + step * i + step / 2, cy = ty + 3, r = 4;
            boolean gold = i < done, cur = i == done && !tribulating;
            // mix returns only RGB, so opaque alpha is added here for the breathing colour.
            int c = gold ? 0xFFF2C94C : cur ? 0xFF000000 | mix(0x6E5A34, 0xFFE8A0, breathe) : 0xFF4A4452;
            ring(g, cx, cy, r, c);
            if (gold) g.fill(cx - 1, cy - 1, cx + 1, cy + 1, 0xFFFFF0C0);   // 已过的环中心加一点亮
        }
        // The lightning line is centred over the bar width and drawn 14 px above the ring strip.
        if (tribulating)
            g.text(f, Component.translatable("murimcraft.furnace.gauge_lightning", gauge.landed(), gauge.bolts(), gauge.patterns()),
                    x + (W - f.width(Component.translatable(
                            "murimcraft.furnace.gauge_lightning", gauge.landed(), gauge.bolts(), gauge.patterns()))) / 2,
                    ty - 14, 0xFFC8A0FF);
    }

    /** 方环：四边各一次 fill。 */
    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int c) {
        // Each side is 1 px thick and the four corner pixels are left out; with r = 4 the ring
        // fills an 8 × 8 square whose top and bottom edges run from cx - 3 to cx + 3.
        g.fill(cx - r + 1, cy - r, cx + r - 1, cy - r + 1, c);   // 上
        g.fill(cx - r + 1, cy + r - 1, cx + r - 1, cy + r, c);   // 下
        g.fill(cx - r, cy - r + 1, cx - r + 1, cy + r - 1, c);   // 左
        g.fill(cx + r - 1, cy - r + 1, cx + r, cy + r - 1, c);   // 右
    }

    /**
     * Linear interpolation per channel with alpha discarded: t = 0 gives a, t = 1 gives b, and red
     * going from 0x6E to 0xFF at t = 0.5 becomes Math.round(182.5) = 183.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round((a >> 16 & 0xff) + ((b >> 16 & 0xff) - (a >> 16 & 0xff)) * t);
        int gg = Math.round((a >> 8 & 0xff) + ((b >> 8 & 0xff) - (a >> 8 & 0xff)) * t);
        int bl = Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
        return r << 16 | gg << 8 | bl;
    }

    /** 时间轴：按各阶秒数比例切段，每段取温带中值的烟色并标出温带；下方画事件标记，白线标当前时刻。 */
    private static void timeline(GuiGraphicsExtractor g, Font f, FurnaceGauge gauge, int x, int y) {
        List<FurnaceGauge.Band> ph = gauge.phases();
        // The total of all phase seconds sets the scale of the whole timeline; with no positive
        // total nothing is drawn, which also avoids dividing by zero.
        float sum = 0;
        for (FurnaceGauge.Band b : ph) sum += b.seconds();
        if (sum <= 0) return;
        g.fill(x - 1, y - 1, x + W + 1, y + TL + 1, 0xFF050407);
        float t = 0, now = 0;
        for (int i = 0; i < ph.size(); i++) {
            FurnaceGauge.Band b = ph.get(i);
            // Both edges come from cumulative time, so rounding never drifts: phases of 10, 20 and
            // 10 s over 40 s put the middle segment at x + 52 to x + 155.
            int x0 = x + Math.round(t / sum * W), x1 = x + Math.round((t + b.seconds()) / sum * W);
            int c = FurnaceModel.SMOKE[FurnaceModel.band((b.lo() + b.hi()) / 2f)];
            int alpha = i == gauge.phase() ? 0xF0 : i < gauge.phase() ? 0x50 : 0x90;  // 当前阶最亮，已过最暗
            // Every segment except the last ends 1 px early to leave a dark separator.
            g.fill(x0, y, x1 - (i + 1 < ph.size() ? 1 : 0), y + TL, (alpha << 24) | c);
            if (i == gauge.phase()) g.fill(x0, y, x1 - 1, y + 1, 0xFFFFFFFF);
            // 段内温带标注，段够宽才画
            Component kv = Component.literal(Math.round(b.lo()) + "-" + Math.round(b.hi()));
            // The lo-hi label is drawn only when its text plus 4 px fits inside the segment.
            if (f.width(kv) + 4 <= x1 - x0)
                g.text(f, kv, x0 + (x1 - x0 - f.width(kv)) / 2, y + 1, i == gauge.phase() ? 0xFF120E15 : 0xFF2A2430, false);
            // The white line's position is the start of the current phase plus the seconds elapsed
            // in it.
            if (i == gauge.phase()) now = t + gauge.phaseElapsed();
            t += b.seconds();
        }
        // 事件标记：待应的每 4 tick 闪一次
        long bite = Minecraft.getInstance().level == null ? 0
                : (Minecraft.getInstance().level.getGameTime() / 4) & 1;
        // bite flips between 0 and 1 every 4 game ticks.
        for (FurnaceGauge.Mark m : gauge.marks()) {
            // Marks that name a phase outside the list are skipped; for the rest, start adds up
            // the seconds of all earlier phases, because a mark's at is relative to its own phase.
            if (m.phase() < 0 || m.phase() >= ph.size()) continue;
            float start = 0;
            for (int i = 0; i < m.phase(); i++) start += ph.get(i).seconds();
            int x0 = x + Math.round((start + m.at()) / sum * W);
            int x1 = Math.max(x0 + 3, x + Math.round((start + m.at() + m.window()) / sum * W));   // 按事件窗口长度画，至少 3px
            int c;
            // State 1 alternates between the kind colour and white; states 2 and 3 use fixed green
            // and grey; any other state uses the kind colour, with the kind clamped into EVENT.
            c = switch (m.state()) {
                case 1 -> bite == 0 ? EVENT[m.kind()] : 0xFFFFFFFF;
                case 2 -> 0xFF8FD694;
                case 3 -> 0xFF5A5468;
                default -> EVENT[Math.clamp(m.kind(), 0, EVENT.length - 1)];
            };
            g.fill(x0, y + TL + 1, x1, y + TL + 4, c);
            GuiStyle.diamond(g, x0, y + TL + 2, c);
        }
        // now 白线
        int cx = x + Math.round(Math.min(now, sum) / sum * W);
        g.fill(cx, y - 2, cx + 1, y + TL + 2, 0xFFFFFFFF);
    }

    /** 当前阶待应事件的提示条：事件名 · 应对手势 · 剩余秒数。 */
    private static void callout(GuiGraphicsExtractor g, Font f, FurnaceGauge gauge, int x, int y) {
        // Only the first pending mark (state 1) in the current phase produces a chip, since each
        // branch returns after drawing; an adjunct mark whose slots are already full is passed
        // over, so a later mark can still show.
        for (FurnaceGauge.Mark m : gauge.marks()) {
            if (m.state() != 1 || m.phase() != gauge.phase()) continue;
            if (m.kind() == FurnaceGauge.ADJUNCT_MARK) {
                if (gauge.adjuncts() >= gauge.adjunctSlots()) continue;   // 药引已放满，无需提示
                // Seconds left are measured to the end of the mark's window within the phase,
                // floored at 0, and formatted with one decimal in the root locale.
                float left = Math.max(0, m.at() + m.window() - gauge.phaseElapsed());
                Component c = Component.empty()
                        .append(Component.translatable("murimcraft.furnace.gauge_event.adjunct"))
                        .append(" · ").append(Component.translatable("murimcraft.furnace.gauge_do.adjunct"))
                        .append(String.format(Locale.ROOT, " · %.1f s", left));
                // The chip is right-aligned to the base's right edge; y is the base top, so the
                // chip sits just above the base and below the ring strip.
                int cw = f.width(c) + 10, cx = x + W + 6 - cw, cy = y - 15;
                GuiStyle.hudChip(g, cx, cy, cw, 13, ADJUNCT);
                outline(g, cx, cy, cw, 13, 0x90F29BD2);
                g.text(f, c, cx + 5, cy + 3, ADJUNCT);
                return;
            }
            // The kind index is clamped to 0..2 before it indexes BrewEvents.Kind, and the switch
            // covers CONDENSE, ESSENCE and CLASH; condense asks for vent under flag bit 2 (the yin
            // tag) and for fan otherwise.
            BrewEvents.Kind kind = BrewEvents.Kind.values()[Math.clamp(m.kind(), 0, 2)];
            String act = switch (kind) {
                case CONDENSE -> gauge.flag(2) ? "vent" : "fan";
                case ESSENCE -> "up";
                case CLASH -> "vent";
            };
            float left = Math.max(0, m.at() + m.window() - gauge.phaseElapsed());
            Component c = Component.empty()
                    .append(Component.translatable("murimcraft.furnace.gauge_event." + kind.name().toLowerCase(Locale.ROOT)))
                    .append(" · ").append(Component.translatable("murimcraft.furnace.gauge_do." + act))
                    .append(String.format(Locale.ROOT, " · %.1f s", left));
            int cw = f.width(c) + 10, cx = x + W + 6 - cw, cy = y - 15;
            // EVENT is indexed by the same ordinal, so its first three entries follow the order of
            // BrewEvents.Kind.
            int tint = EVENT[kind.ordinal()];   // 按事件种类着色
            GuiStyle.hudChip(g, cx, cy, cw, 13, tint);
            outline(g, cx, cy, cw, 13, 0x90000000 | (tint & 0xFFFFFF));
            g.text(f, c, cx + 5, cy + 3, tint);
            return;
        }
    }

    /**
     * One colour per event kind, used by both the timeline markers and the callout; the last entry
     * shares its RGB with ADJUNCT.
     */
    private static final int[] EVENT = {0xFFFFE08A, 0xFFB57CFF, 0xFFFF5040, 0xFFF29BD2};
    /** 调和时的外框色。 */
    private static final int HARMONY_RIM = 0xC05CE68A;

    /** 准星对准未点火且已装料的炉时，显示上炉预检：丹名、五行是否满足、缺料、旗标与火源。 */
    private static void preview(GuiGraphicsExtractor g, Minecraft mc) {
        if (!(mc.hitResult instanceof BlockHitResult bh)
                || mc.hitResult.getType() != HitResult.Type.BLOCK) return;
        // The preview needs a pill furnace that is unlit and has items inserted.
        if (!(mc.level.getBlockEntity(bh.getBlockPos()) instanceof PillFurnaceBlockEntity fbe)
                || fbe.lit() || fbe.inserted().isEmpty()) return;
        long now = mc.level.getGameTime();
        // The preview is rebuilt when none is cached, the crosshair is on another furnace, 10 or
        // more ticks have passed, or the game time is now earlier than the cached time.
        if (preview == null || !bh.getBlockPos().equals(previewPos) || (now - previewAt) >= 10 || now < previewAt) {
            // The inputs are every known recipe and the alchemy rules from the level's registries,
            // the furnace tier, its inserted items and the heat source in the block below it.
            preview = LoadPreview.of(AlchemyRecipes.all(mc.level.registryAccess()),
                    AlchemyRules.of(mc.level.registryAccess()), fbe.tier(), fbe.inserted(),
                    HeatSource.at(mc.level, bh.getBlockPos().below()));
            previewPos = bh.getBlockPos();
            previewAt = now;
        }
        LoadPreview p = preview;
        Font f = mc.font;
        List<Component> rows = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // rows and colors are parallel lists; the first row is the pill name, or a placeholder
        // when no recipe matched.
        rows.add(p.recipe() == null ? Component.translatable("murimcraft.furnace.preview_unknown")
                : PillRecipeItem.pillName(p.recipe().id()));
        colors.add(p.recipe() == null ? 0xFFA69D8F : 0xFFF2DCA0);
        // Each element entry carries its own green or red style colour, which takes precedence
        // over the row colour passed to text.
        if (!p.lines().isEmpty()) {   // 各五行是否满足
            MutableComponent line = Component.empty();
            for (int i = 0; i < p.lines().size(); i++) {
                LoadPreview.Line l = p.lines().get(i);
                if (i > 0) line.append("  ");
                line.append(Component.translatable("element.murimcraft." + l.element().name().toLowerCase(Locale.ROOT))
                        .append(l.met() ? " ✔" : " ✘").withColor(l.met() ? 0x8FD694 : 0xE0605A));
            }
            rows.add(line);
            colors.add(0xFFEFE8DA);
        }
        if (p.recipe() != null) {
            // Missing ingredients are listed only when a recipe matched; each entry is a count
            // followed by the item's hover name, and entries are joined with commas.
            if (p.missing().isEmpty()) {
                rows.add(Component.translatable("murimcraft.furnace.preview_ready"));
                colors.add(0xFF8FD694);
            } else {
                MutableComponent miss = Component.empty();
                for (int i = 0; i < p.missing().size(); i++) {
                    LoadPreview.Missing m = p.missing().get(i);
                    if (i > 0) miss.append(", ");
                    miss.append(m.count() + " ").append(new ItemStack(
                            BuiltInRegistries.ITEM.getValue(m.item())).getHoverName());
                }
                rows.add(Component.translatable("murimcraft.furnace.preview_missing", miss));
                colors.add(0xFFE8A33A);
            }
        }
        // The tag row always includes yin or yang; each optional tag before it is followed by two
        // spaces, and the sets count is added only when maxSets is above 1.
        MutableComponent tags = Component.empty();
        if (p.clash()) tags.append(Component.translatable("murimcraft.furnace.preview_clash").withColor(0xFF5040))
                .append("  ");
        if (p.harmony()) tags.append(Component.translatable("murimcraft.furnace.gauge_harmony").withColor(0x7CF2A0))
                .append("  ");
        if (p.essence()) tags.append(Component.translatable("murimcraft.furnace.preview_essence").withColor(0xB57CFF))
                .append("  ");
        tags.append(Component.translatable(p.yin() ? "murimcraft.furnace.gauge_yin" : "murimcraft.furnace.gauge_yang")
                .withColor(p.yin() ? 0x8FC8FF : 0xFFB070));
        if (p.maxSets() > 1)
            tags.append("  ").append(Component.translatable("murimcraft.furnace.gauge_sets",
                    p.sets(), p.maxSets()).withColor(0xEFE8DA));
        rows.add(tags);
        colors.add(0xFFEFE8DA);
        // 炉下无火时提示
        if (p.fire().kind() == HeatSource.Kind.NONE) {
            rows.add(Component.translatable("murimcraft.furnace.preview_nofire"));
            colors.add(0xFFE8A33A);
        }
        Component fc = Component.translatable(p.fire().kind().langKey());
        // The panel is at least W wide and grows to the widest row, and to the first row plus the
        // fire name and 12 px; a 150 px first row with a 60 px fire name gives 222, which moves
        // the panel 16 px left.
        int w = W;
        for (Component row : rows) w = Math.max(w, f.width(row));
        w = Math.max(w, f.width(rows.get(0)) + f.width(fc) + 12);   // 首行还要放下右侧的火源名
        int x = g.guiWidth() - w - 14;
        int y = g.guiHeight() / 2 - 25;
        // Each row takes 11 px, plus 5 px of padding, so four rows make a 49 px panel.
        int h = rows.size() * 11 + 5;
        GuiStyle.hudChip(g, x - 6, y, w + 12, h, 0xFFD0AA5E);
        if (p.harmony()) outline(g, x - 6, y, w + 12, h, HARMONY_RIM);
        for (int i = 0; i < rows.size(); i++)
            g.text(f, rows.get(i), x, y + 4 + i * 11, colors.get(i));
        // The fire name shares the first row, right-aligned; the element is mapped through
        // FireElement.of before its ordinal goes to fireColor.
        g.text(f, fc, x + w - f.width(fc), y + 4,
                fireColor(p.fire().kind().ordinal(), FireElement.of(p.fire().element()).ordinal()));
    }

    private static int clampKind(int kind) {   // 把收到的序号夹到 Kind 的合法范围
        return Math.clamp(kind, 0, HeatSource.Kind.values().length - 1);
    }

    /** 火源颜色：灵火取五行色，其余各有固定色。 */
    private static int fireColor(int kind, int element) {
        // Both kind and element are clamped before indexing, so any int is accepted; only a spirit
        // fire uses its element's colour, with alpha forced opaque.
        return switch (HeatSource.Kind.values()[clampKind(kind)]) {
            case SPIRIT -> 0xFF000000 | FireElement.values()[Math.clamp(element, 0, FireElement.values().length - 1)].color;
            case YIN -> 0xFF6FD8E8;
            case EARTH -> 0xFFE8853A;
            case MORTAL -> 0xFFE8C08A;
            case NONE -> 0xFF746C78;
        };
    }

    /** 1px 空心框。 */
    private static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        // The top and bottom rows span the full width and the sides fill only between them, so no
        // pixel is painted twice and translucent colours such as HARMONY_RIM blend evenly.
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y + 1, x + 1, y + h - 1, c);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    // ---- 锻造 HUD：kind 2 为铁砧，其余为炉膛 ----

    private static void forge(GuiGraphicsExtractor g, Minecraft mc, ForgeGauge gg) {
        // Same anchor as the brewing view; the chip has a fixed height of 46 px and starts 14 px
        // above the bar.
        int x = g.guiWidth() - W - 14, y = g.guiHeight() / 2 - 10;
        boolean anvil = gg.kind() == 2;
        GuiStyle.hudChip(g, x - 6, y - 14, W + 12, 46, 0xFFE8A33A);
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xFF050407);
        // 温条底色：按温度画暗色渐变
        for (int i = 0; i < W; i++) {
            // One 1 px column per pixel, each coloured by ramp at the heat that column stands for,
            // dimmed to 35%.
            float heat = i / (float) W * 110f;
            g.fill(x + i, y, x + i + 1, y + H, 0xFF000000 | ramp(heat, 0.35f));
        }
        // 目标温带框 + 锻温游标
        int lo = x + scale(gg.lo()), hi = x + scale(gg.hi());
        g.fill(lo, y - 1, hi, y, 0xFF8FD694);
        g.fill(lo, y + H, hi, y + H + 1, 0xFF8FD694);
        g.fill(lo, y, lo + 1, y + H, 0xFF8FD694);
        g.fill(hi - 1, y, hi, y + H, 0xFF8FD694);
        int mark = x + scale(gg.heat());
        // The in-band test includes both ends; the small tick over the cursor is green inside the
        // band and red outside it, while the cursor itself takes the full-brightness ramp colour.
        boolean inBand = gg.heat() >= gg.lo() && gg.heat() <= gg.hi();
        g.fill(mark - 1, y - 3, mark + 1, y + H + 3, 0xFF000000 | ramp(gg.heat(), 1f));
        g.fill(mark - 2, y - 4, mark + 2, y - 3, inBand ? 0xFF8FD694 : 0xFFE0302A);
        if (anvil) {
            // step 为 "phase" 或 "phase:modifier"
            String label = gg.step();
            // The text before the first colon picks the translation key: for "a:b" the header is
            // step.a, with the name of modifier b as its argument, while a step without a colon
            // uses gauge.<step> with done and need.
            String key = label.contains(":") ? label.substring(0, label.indexOf(':')) : label;
            Component ph = label.contains(":")
                    ? Component.translatable("murimcraft.smithy.gauge.step." + key,
                            Component.translatable("murimcraft.forge.modifier." + label.substring(label.indexOf(':') + 1)))
                    : Component.translatable("murimcraft.smithy.gauge." + key,
                            gg.done(), gg.need());
            g.text(mc.font, ph, x, y - 11, 0xFFE8D9A8);
            // 节拍灯：越接近拍点越亮
            float b = gg.beat();
            // near is twice the distance from beat to the nearer of 0 and 1: beat 0.1 gives 0.2
            // (bright), 0.2 gives 0.4 (medium) and 0.5 gives 1 (dark).
            float near = Math.min(b, 1f - b) * 2f;
            int lamp = near < 0.25f ? 0xFFFFE08A : (near < 0.5f ? 0xFFB07A2A : 0xFF3A2A18);
            int lx = x + W - 8;
            g.fill(lx - 1, y - 12, lx + 7, y - 4, 0xFF050407);
            g.fill(lx, y - 11, lx + 6, y - 5, lamp);
            // 击数槽，最多画 12 格
            for (int i = 0; i < gg.maxStrikes() && i < 12; i++) {
                int px = x + i * 7, py = y + H + 4;
                g.fill(px, py, px + 5, py + 3, i < gg.strikes() ? 0xFFF2C94C : 0xFF3A3040);
            }
            // Score is multiplied by 100 and rounded, so 0.876 shows as 88.
            Component foot = Component.translatable("murimcraft.smithy.gauge.anvil_foot",
                    Math.round(gg.score() * 100), gg.cracks());
            g.text(mc.font, foot, x, y + H + 10, gg.warn() ? 0xFFE8A33A : 0xFFBFB6A8);
        } else {
            Component hd = Component.translatable("murimcraft.smithy.gauge.hearth",
                    Math.round(gg.heat()), gg.done(), gg.need());
            g.text(mc.font, hd, x, y - 11, 0xFFE8D9A8);
            if (gg.burn() > 0.05f) {   // 灼烧条，满格 2.5
                // Width grows linearly to the full bar at 2.5: a burn of 1.25 gives 103 px.
                int bw = Math.round(Math.min(1f, gg.burn() / 2.5f) * W);
                g.fill(x, y + H + 4, x + bw, y + H + 6, 0xFFE8A33A);
            }
            Component foot = Component.translatable(gg.warn() ? "murimcraft.smithy.gauge.burning"
                    : "murimcraft.smithy.gauge.hearth_foot", gg.strikes(), gg.cracks());
            g.text(mc.font, foot, x, y + H + 9, gg.warn() ? 0xFFE0302A : 0xFFBFB6A8);
        }
    }

    /** 火焰色阶：30 起由暗红经橙、黄到白的分段线性；k 为整体亮度系数。 */
    public static int ramp(float heat, float k) {
        // Returns RGB without alpha, so callers add 0xFF000000; heat 67.5 gives t = 0.5, which
        // means red is full, green is 0.09 before rescaling and blue is 0, and with k = 1 these
        // come out as 255, 39 and 20.
        float t = Math.max(0, Math.min(1, (heat - 30f) / 75f)); // 30 → 0，105 → 1
        float r = Math.min(1f, t * 2.2f);                      // 红先满
        float g = Math.max(0f, Math.min(1f, (t - 0.45f) * 1.8f)); // 绿从 45% 起
        float b = Math.max(0f, (t - 0.85f) * 4f);              // 蓝从 85% 起
        // Each channel is rescaled onto a dark floor, so heat at or below 30 still yields 30, 20,
        // 20 at k = 1.
        r = 0.12f + r * 0.88f; g = 0.08f + g * 0.85f; b = 0.08f + b * 0.7f;
        return ((int) (r * k * 255) << 16) | ((int) (g * k * 255) << 8) | (int) (b * k * 255);
    }

    private static int scale(float heat) {
        // Heat 55 gives 103 px, negative heat gives 0, and anything over 110 gives the full 206.
        return Math.round(Math.max(0, Math.min(110, heat)) / 110f * W);   // 温标 0..110 映射到条宽
    }

}
