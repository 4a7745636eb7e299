package com.syrobex.murimcraft.client.cultivation;

import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.ElixirState;
import com.syrobex.murimcraft.client.combat.CombatKeys;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.quest.LedgerPath;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Comprehension;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.HeartDemon;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.QiPurity;
import com.syrobex.murimcraft.cultivation.Walls;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.cultivation.qi.StoredQi;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.ComprehensionRules;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.RealmWall;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.InjuryClock;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.net.CultivationMoment;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The cultivation HUD layer: qi bar with its progress line, stored-qi meter, the Epiphany
 * and Insight effects, and the injury, heart-demon and impure-qi rows.
 *
 * <p>The bar is <em>auto-hide</em>: it fades away {@code SHOW_MS} after the last change in
 * what it shows and returns the instant anything moves.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CultivationHud {
    private CultivationHud() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
            Identifier.fromNamespaceAndPath("murimcraft", "cultivation_hud"),
            CultivationHud::render);
    }

    static final long SHOW_MS = 5000;
    static final long FADE_MS = 400;
    static final int BAR_W = 81;
    static final int BAR_H = 5;

    /** Height of one HUD row. */
    static final int ROW = 10;

    /**
     * Starting far in the past keeps `now - lastChange` from overflowing. The first frame still
     * wakes the bar, because the state string is never empty and so always differs from "".
     */
    private static long lastChange = Long.MIN_VALUE / 2;
    private static String lastState = "";

    /* ---- the two moment effects (Epiphany · Insight), driven over the net (CultivationMomentClient) */

    /** How long an Epiphany flash runs. */
    static final long FLASH_MS = 2600;
    /** How long the Insight number stays up. */
    static final long GLYPH_MS = 2400;
    /**
     * Starting far in the past means neither effect runs until a cue or preview sets the time, and
     * the subtraction in render cannot overflow.
     */
    private static long flashAt = Long.MIN_VALUE / 2;
    private static long glyphAt = Long.MIN_VALUE / 2;
    private static int glyphPoints;

    /**
     * Dev aid: swap which path the badge previews (see {@link PathBadge#preview}).
     */
    public static void previewSwap() {
        PathBadge.preview(Util.getMillis());
    }

    /**
     * Test hook: run the Epiphany flash ({@code true}) or the Insight glyph ({@code false})
     * right now.
     */
    public static void preview(boolean epiphany) {
        if (epiphany) flashAt = Util.getMillis();
        else {
            glyphAt = Util.getMillis();
            glyphPoints = 30;
        }
    }

    /** A moment cue: only the player's own moments light the bar. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onCue(CultivationMomentClient.Cue cue) {
        if (!cue.self) return;
        if (cue.moment.kind() == com.syrobex.murimcraft.net.CultivationMoment.Kind.EPIPHANY)
            flashAt = Util.getMillis();
        if (cue.moment.kind() == com.syrobex.murimcraft.net.CultivationMoment.Kind.INSIGHT) {
            glyphAt = Util.getMillis();
            // The moment value is rounded, but at least 1 is shown, so a small Insight never reads
            // "+0".
            glyphPoints = Math.max(1, Math.round(cue.moment.value()));
        }
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        // The layer draws nothing while the vanilla HUD is hidden or the player has turned this
        // HUD off.
        if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()
                || com.syrobex.murimcraft.client.gui.GuiConfig.hudHidden(mc.player)) return;

        Progression progression = mc.level.registryAccess()
            .lookupOrThrow(MurimRegistries.PROGRESSION)
            .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // Without the default progression entry, nothing can be measured, so nothing is drawn.
        if (progression == null) return;

        Cultivation cultivation = MurimAttachments.get(mc.player);
        // Nothing to show before any cultivation has started.
        if (cultivation.innerQi() <= 0 && cultivation.slots().isEmpty() && cultivation.realm() == 0) return;

        Component line;
        int lineColor = 0xE8D9A8; // pale gold
        // Deviation outranks every other status line, then the bottleneck gate, then a standing
        // wall, and only then the progress number.
        if (cultivation.deviating(mc.level.getGameTime())) {
            line = Component.translatable("murimcraft.hud.deviation");
            lineColor = 0xFF6A5A; // demon red
        } else if (QiGain.atBottleneck(cultivation, progression) && gate(mc, cultivation) != null) {
            // At the bottleneck: say what gates this realm.
            line = gate(mc, cultivation);
            lineColor = 0xD8B46A; // tan
        } else if (QiGain.atBottleneck(cultivation, progression)) {
            // Nothing gates the realm: prompt the Cultivate key.
            line = Component.translatable("murimcraft.hud.bottleneck",
                CultivationKeys.CULTIVATE.getTranslatedKeyMessage());
        } else if ((LedgerPath.tracked || MurimAttachments.walls(mc.player).seclusion() > 0)
                && wallGate(mc) != null) {
            // A wall still stands: say what bars the way instead of the progress number.
            line = wallGate(mc);
            lineColor = 0xD8B46A; // tan
        } else {
            // From realm 8 on the readout is pinned at 100%.
            line = cultivation.realm() >= 8
                ? Component.translatable("murimcraft.hud.progress", "100%")
                : Component.translatable("murimcraft.hud.progress",
                    Math.round(QiGain.progress(cultivation, progression) * 100) + "%");
        }

        // The clamp keeps the fill inside the 81-pixel track when qi is above innerQi or below
        // zero; with no innerQi the fill is empty.
        int qiWidth = cultivation.innerQi() <= 0 ? 0
            : net.minecraft.util.Mth.clamp(Math.round(BAR_W * cultivation.qi() / cultivation.innerQi()), 0, BAR_W);
        float demon = MurimAttachments.heartDemon(mc.player).meter();

        InternalInjury body = HealerAttachments.injury(mc.player);
        long now = Util.getMillis();
        PathBadge.track(mc, now);
        boolean path = PathBadge.showing(now);
        long epoch = Util.getEpochMillis();
        boolean flash = now - flashAt < FLASH_MS;
        boolean glyph = now - glyphAt < GLYPH_MS;
        boolean injured = body.active(epoch);
        // The injury countdown is part of the state, so it keeps the bar awake while it ticks.
        String injTime = injured
            ? InjuryHud.remaining(com.syrobex.murimcraft.healer.InjuryClock.displayMillis(body.untilMillis(), epoch))
            : "";

        var stored = com.syrobex.murimcraft.cultivation.qi.StoredQiLoop.get(mc.player);
        float storedTotal = stored.total();
        float turbulence = stored.turbulence();
        // The bar wakes on any change to this string. The heart demon counts in tenths, stored qi
        // in steps of 0.05 and turbulence in steps of 5, so small drifts leave it asleep.
        String state = line.getString() + "|" + qiWidth + "|" + Math.round(demon * 10)
            + "|" + injTime + "|" + flash + glyph + path
            // coarse steps: a slow discharge should not re-wake the bar every tick
            + "|" + Math.round(storedTotal * 20) + "|" + Math.round(turbulence / 5)
            + "|" + com.syrobex.murimcraft.cultivation.Circulation.state(mc.player).phase();
        // Turning qi keeps the bar awake; once it stops, the bar fades out like any idle bar.
        boolean circulationMoving = com.syrobex.murimcraft.cultivation.Circulation
            .state(mc.player).phase() != com.syrobex.murimcraft.cultivation.Circulation.Phase.STILL;
        // While circulation is not STILL, the timer is refreshed every frame, so the bar never
        // starts fading.
        if (circulationMoving) lastChange = now;
        if (!state.equals(lastState)) {
            lastState = state;
            lastChange = now;
        }

        float alpha = alpha(now - lastChange);
        // Returning here, before rightHeight is raised, means a faded bar gives its rows back to
        // the layers stacked above it.
        if (alpha <= 0f) return;

        int w = g.guiWidth();
        int h = g.guiHeight();
        int barX = w / 2 + 91 - BAR_W; // right-docked over the hotbar's right half
        int chatRight = chatRight(mc); // where the chat panel's right edge falls

        // Two rows are reserved in order: the bar row, then the text row above it. Later rows and
        // layers read rightHeight to stack higher.
        int barY = h - mc.gui.hud.rightHeight + 2;
        mc.gui.hud.rightHeight += ROW;
        int textY = h - mc.gui.hud.rightHeight;
        mc.gui.hud.rightHeight += ROW;

        // track + qi fill
        g.fill(barX - 1, barY - 1, barX + BAR_W + 1, barY + BAR_H + 1, ARGB.color(alpha * 0.85f, 0x050407));
        g.fill(barX, barY, barX + BAR_W, barY + BAR_H, ARGB.color(alpha * 0.75f, 0x221C28));
        g.fill(barX, barY, barX + qiWidth, barY + BAR_H, ARGB.color(alpha, 0x8E6BD8));
        if (qiWidth > 0) g.fill(barX, barY, barX + qiWidth, barY + 1, ARGB.color(alpha, 0xC9B6FF)); // sheen
        // hairline quarter ticks
        for (int q = 1; q < 4; q++) {
            g.fill(barX + BAR_W * q / 4, barY + 1, barX + BAR_W * q / 4 + 1, barY + BAR_H,
                ARGB.color(alpha * 0.5f, 0x050407));
        }
        // brackets at both ends of the track
        g.fill(barX - 2, barY - 1, barX - 1, barY + BAR_H + 1, ARGB.color(alpha, 0xD0AA5E));
        g.fill(barX + BAR_W + 1, barY - 1, barX + BAR_W + 2, barY + BAR_H + 1, ARGB.color(alpha, 0xD0AA5E));

        CirculationHud.border(g, mc, barX, barY, BAR_W, BAR_H, alpha);

        if (storedTotal > 0 || turbulence > 0) {
            storedBar(g, mc, barX, barY + BAR_H + 1, alpha, stored, now);
        }

        if (flash) flash(g, barX, barY, alpha, (now - flashAt) / (float) FLASH_MS);

        // the progress line right-docks under the bar and yields to the chat panel
        int tw = mc.font.width(line);
        // Right-align under the bar, but keep the text at least 2 pixels inside both screen edges.
        int tx = Math.max(2, Math.min(barX + BAR_W - tw, w - tw - 2));
        // The text only jumps right of the chat panel when it still fits on screen there;
        // otherwise it stays put and overlaps.
        if (tx < chatRight && chatRight + 4 + tw <= w - 2) {
            tx = chatRight + 4;
        }
        // While the combat wheel is open it owns the status line.
        boolean captionImminent = com.syrobex.murimcraft.client.combat.CombatKeys.wheelOpen(mc);
        // With the wheel open, only the text is skipped; the bar, flash, badge and glyph still
        // draw.
        if (!captionImminent) {
            g.text(mc.font, line, tx, textY, ARGB.color(alpha, lineColor));
        }

        if (path) PathBadge.render(g, mc, barX + BAR_W, barY, alpha, now);

        // The Insight number rises above the badge when the badge is showing.
        if (glyph) glyph(g, mc, barX, path ? barY - ROW - 6 : barY, alpha, (now - glyphAt) / (float) GLYPH_MS);

        // The extra rows are skipped entirely, so they reserve no height while the wheel is open.
        if (captionImminent) return;

        if (injured) injuryRow(g, mc, h, barX, w, chatRight, alpha, injTime);
        if (demon > 0.5f) demonRow(g, mc, h, barX, w, chatRight, alpha, demon);

        ElixirState balance = mc.player.getData(com.syrobex.murimcraft.alchemy.ElixirEffects.STATE);
        float filth = balance.toxicity();
        // The impure row appears only at or above the state's own warning level.
        if (filth >= balance.warning()) {
            impureRow(g, mc, h, barX, w, chatRight, alpha, filth);
        }
    }

    /** What holds the player at the bottleneck: impure qi, missing comprehension, or a wall. */
    public static Component gate(Minecraft mc, Cultivation cultivation) {
        if (QiPurity.blocksBreakthrough(mc.player)) {
            return Component.translatable("murimcraft.hud.purity_gate",
                Math.round(100f * MurimAttachments.progress(mc.player).impurity()) + "%",
                Math.round(100f * QiPurity.breakthroughMax(mc.player)) + "%");
        }
        ComprehensionRules rules = mc.level.registryAccess()
            .lookupOrThrow(MurimRegistries.COMPREHENSION)
            .getValue(MurimRegistries.DEFAULT_COMPREHENSION);
        if (rules == null) return wallGate(mc);
        Comprehension known = MurimAttachments.comprehension(mc.player);
        // Once comprehension opens the realm, only a wall can still gate it, and wallGate may
        // return null.
        if (known.opens(rules, cultivation.realm())) return wallGate(mc);
        ComprehensionRules.Stage stage = rules.gate(cultivation.realm());
        Comprehension.Missing missing = known.missing(rules, cultivation.realm(), Insight.mainStage(mc.player));
        Component points = Component.translatable("murimcraft.hud.comprehension",
            Insight.number(known.points()), Insight.number(known.threshold(stage)));
        // The path line is shown only when the path is missing, and it is joined with the points
        // when both are missing.
        if (missing != null && missing.path()) {
            Component path = Insight.mainPathLine(mc.player, stage.pathStage());
            return missing.points()
                ? Component.translatable("murimcraft.hud.comprehension_both", points, path)
                : path;
        }
        return points;
    }

    /** The next realm wall and what is still missing to pass it, or {@code null} if nothing is. */
    public static Component wallGate(Minecraft mc) {
        Progression progression = mc.level.registryAccess()
            .lookupOrThrow(MurimRegistries.PROGRESSION)
            .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        if (progression == null) return null;
        Walls.Line missing = Walls.missing(mc.player, progression);
        if (missing == null) return null;
        // This relies on a non-null missing line meaning a next wall exists; otherwise orElseThrow
        // throws.
        RealmWall wall = Walls.next(progression, MurimAttachments.get(mc.player).realm()).orElseThrow();
        return Component.translatable("murimcraft.hud.wall", Walls.name(wall), Walls.text(mc.player, missing));
    }

    /**
     * The stored-qi meter under the bar: fill in the colour of the oldest qi type held, an
     * overflow run past capacity, and a pulsing rim once turbulence reaches the warn line.
     */
    private static void storedBar(GuiGraphicsExtractor g, Minecraft mc, int x, int y, float alpha, StoredQi stored,
            long now) {
        float cap = StoredQiLoop.capacity(mc.player);
        // With no capacity the meter is not drawn, which also avoids dividing by zero below.
        if (cap <= 0) return;
        float total = stored.total();
        // The colour comes from the lot with the most years; with no lots it falls back to the
        // pale default.
        Optional<StoredQi.Lot> lead = stored.lots().stream().max(Comparator.comparingDouble(StoredQi.Lot::years));
        int color = lead.map(lot -> QiTypes.get(mc.player.registryAccess(), lot.type()).color())
            .orElse(0xE8E0D0) & 0xFFFFFF;
        QiRules.Turbulence rules = QiRules.of(mc.player.registryAccess()).turbulence();
        if (stored.turbulence() >= rules.warn()) {
            // The pulse swings between 0 and 1 with a period of about 1005 ms (2π × 160).
            float pulse = 0.5f + 0.5f * Mth.sin(now / 160f);
            g.fill(x - 1, y, x + BAR_W + 1, y + 3,
                ARGB.color(alpha * (0.35f + 0.5f * pulse), stored.turbulence() >= rules.damageAt() ? 0xE0302C : 0xC06040));
        }
        g.fill(x, y, x + BAR_W, y + 2, ARGB.color(alpha * 0.7f, 0x14101A));
        int fill = Mth.clamp(Math.round(BAR_W * total / cap), 0, BAR_W);
        if (fill > 0) g.fill(x, y, x + fill, y + 2, ARGB.color(alpha * 0.9f, color));
        // The overflow run is drawn over the normal fill from the left: at 1.5 × cap it covers
        // round(81 × 0.5) = 41 pixels.
        int over = Mth.clamp(Math.round(BAR_W * (total - cap) / cap), 0, BAR_W);
        if (over > 0) g.fill(x, y, x + over, y + 2, ARGB.color(alpha, 0xE0605C));
    }

    /** The Epiphany flash: a glow over the bar and a bright streak running across it. */
    private static void flash(GuiGraphicsExtractor g, int x, int barY, float alpha, float t) {
        // The glow peaks near t = 0.36, is back to 0 at about t = 0.71, and stays 0 for the rest
        // of the flash.
        float glow = (float) Math.sin(Math.PI * Math.min(1f, t * 1.4f)) * (1f - t * 0.5f);
        g.fill(x - 2, barY - 2, x + BAR_W + 2, barY + BAR_H + 2, ARGB.color(alpha * 0.35f * glow, 0xFFD27A));
        g.fill(x, barY, x + BAR_W, barY + BAR_H, ARGB.color(alpha * 0.75f * glow, 0xF2B84B));
        // The streak head crosses the bar by t ≈ 0.45 with an 18-pixel tail. It is drawn only for
        // t < 0.5 and fades as it goes.
        int head = Math.round(BAR_W * Math.min(1f, t * 2.2f));
        int tail = Math.max(0, head - 18);
        if (t < 0.5f) {
            g.fill(x + tail, barY, x + head, barY + BAR_H, ARGB.color(alpha * (1f - t * 2f), 0xFFF6DA));
        }
    }

    /** The Insight glyph: a small sparkle and the points gained, drifting up and fading. */
    private static void glyph(GuiGraphicsExtractor g, Minecraft mc, int x, int barY, float alpha, float t) {
        Component text = Component.translatable("murimcraft.hud.insight", glyphPoints);
        int tw = mc.font.width(text);
        // The glyph fades in over the first 15%, holds until 60%, then fades out over the last
        // 40%.
        float a = alpha * (t < 0.15f ? t / 0.15f : 1f - Math.max(0f, t - 0.6f) / 0.4f);
        if (a <= 0.02f) return;
        // The glyph sits right of the bar but is pulled left so the text stays 2 pixels inside the
        // screen.
        int gx = Math.min(x + BAR_W + 9, g.guiWidth() - tw - 2);
        int gy = barY - 2 - Math.round(4f * t);
        g.fill(gx - 5, gy + 2, gx - 4, gy + 7, ARGB.color(a * 0.7f, 0xF2B84B));
        g.fill(gx - 7, gy + 4, gx - 2, gy + 5, ARGB.color(a * 0.7f, 0xF2B84B));
        g.fill(gx - 5, gy + 4, gx - 4, gy + 5, ARGB.color(a, 0xFFF6DA));
        g.text(mc.font, text, gx, gy, ARGB.color(a, 0xF2D48A));
    }

    private static void injuryRow(GuiGraphicsExtractor g, Minecraft mc, int h, int x, int w, int chatRight,
            float alpha, String injTime) {
        Component injLine = Component.translatable("murimcraft.hud.internal_injury", injTime);
        // Like every extra row, this claims its height from rightHeight before drawing, so the
        // next row stacks above it.
        int injY = h - mc.gui.hud.rightHeight;
        mc.gui.hud.rightHeight += ROW;
        InjuryHud.Place place = InjuryHud.place(w, x + BAR_W, mc.font.width(injLine), chatRight);
        drawDrop(g, place.iconX(), injY, alpha);
        g.text(mc.font, injLine, place.textX(), injY, ARGB.color(alpha, 0xE8C8C4));
    }

    /** A small blood drop with a highlight. */
    private static void drawDrop(GuiGraphicsExtractor g, int x, int y, float alpha) {
        int blood = ARGB.color(alpha, 0x8E1A28);
        int highlight = ARGB.color(alpha, 0xF0D2CE);
        g.fill(x + 2, y, x + 5, y + 1, blood);
        g.fill(x + 1, y + 1, x + 6, y + 3, blood);
        g.fill(x, y + 3, x + 7, y + 6, blood);
        g.fill(x + 1, y + 6, x + 6, y + 8, blood);
        g.fill(x + 2, y + 8, x + 5, y + 9, blood);
        g.fill(x + 2, y + 2, x + 3, y + 3, highlight);
    }

    /** The impure-qi row; it turns alarm red from 90%. */
    private static void impureRow(GuiGraphicsExtractor g, Minecraft mc, int h, int x, int w, int chatRight,
            float alpha, float filth) {
        Component line = Component.translatable("murimcraft.hud.impure_qi", Math.round(filth) + "%");
        int textY = h - mc.gui.hud.rightHeight;
        mc.gui.hud.rightHeight += ROW;
        int tw = mc.font.width(line);
        int tx = Math.max(2, Math.min(x + BAR_W - tw, w - tw - 2));
        if (tx < chatRight && chatRight + 4 + tw <= w - 2) {
            tx = chatRight + 4;
        }
        boolean danger = filth >= 90f;
        g.text(mc.font, line, tx, textY, ARGB.color(alpha, danger ? 0xE0605C : 0xB08CD8));
    }

    /** The heart-demon row: a dim meter behind the percentage, tinted by the demon's band. */
    private static void demonRow(GuiGraphicsExtractor g, Minecraft mc, int h, int x, int w, int chatRight,
            float alpha, float demon) {
        CultivationMethod method = CultivationMethods.of(mc.player);
        // A floor of 1 keeps a zero or negative method maximum from dividing by zero.
        float max = Math.max(1f, method.param("heart_demon_max", 100f));
        int fill = Mth.clamp(Math.round(BAR_W * demon / max), 0, BAR_W);
        HeartDemon.Band band = HeartDemon.band(demon, method);
        Component line = Component.translatable("murimcraft.hud.heart_demon",
            Math.round(100f * demon / max) + "%");
        int textY = h - mc.gui.hud.rightHeight;
        mc.gui.hud.rightHeight += ROW;
        int barY = textY + 1;
        // The meter is at least 2 pixels tall, even with a tiny font.
        int barH = Math.max(2, mc.font.lineHeight - 2);
        g.fill(x, barY, x + BAR_W, barY + barH, ARGB.color(alpha * 0.45f, 0x140810));
        if (fill > 0) g.fill(x, barY, x + fill, barY + barH, ARGB.color(alpha * 0.85f, 0x6E1830));
        int tw = mc.font.width(line);
        int tx = Math.max(2, Math.min(x + BAR_W - tw, w - tw - 2));
        if (tx < chatRight && chatRight + 4 + tw <= w - 2) {
            tx = chatRight + 4;
        }
        g.text(mc.font, line, tx, textY, ARGB.color(alpha, band.rgb));
    }

    /** The chat panel's right edge in GUI pixels, plus a margin. */
    private static int chatRight(Minecraft mc) {
        double scale = mc.options.chatScale().get();
        // This is a 4-pixel inset, plus the scaled chat width rounded up, plus an 8-pixel margin.
        return 4 + net.minecraft.util.Mth.ceil(
            net.minecraft.client.gui.components.ChatComponent.getWidth(
                mc.options.chatWidth().get()) * scale) + 8;
    }

    /**
     * Alpha curve: 1.0 through SHOW_MS, then a linear fade to 0 over FADE_MS.
     */
    static float alpha(long sinceChangeMs) {
        // For example, 5200 ms gives 1 − 200/400 = 0.5, and from 5400 ms on the result is 0.
        if (sinceChangeMs <= SHOW_MS) return 1f;
        return net.minecraft.util.Mth.clamp(1f - (sinceChangeMs - SHOW_MS) / (float) FADE_MS, 0f, 1f);
    }

}
