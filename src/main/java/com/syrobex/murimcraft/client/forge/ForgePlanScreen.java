/*
 * Shows a smithing-plan panel in which the player picks a pattern (shape) for a billet and toggles
 * modifiers grouped by family, then forwards each pick to the server as a Choice packet. The
 * client payload handlers open this screen, the ledger screen or the naming screen, and refresh an
 * open plan in place. The render pass and mouseClicked rebuild the same layout from x0/y0, PAT,
 * TAB_H and colW, so hit boxes match what was drawn. Hover text for patterns and modifiers is
 * built on demand and drawn last, over the panel.
 */
package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.client.gui.GuiStyle;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeModifier;
import com.syrobex.murimcraft.forge.ForgePlanPayloads;
import com.syrobex.murimcraft.forge.ModifierRules;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.forge.Smithing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** 锻造规划界面：选形制与词条。 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ForgePlanScreen extends Screen {
    /**
     * Panel width and height, row pitch (rows are drawn ROW_H - 2 tall, leaving a 2px gap) and the
     * square size of a pattern well.
     */
    static final int W = 402, H = 220, ROW_H = 16, PAT = 24;
    // 词条分两页，每页的每个家族各占一列
    private static final ForgeModifier.Family[][] PAGES = {
            {ForgeModifier.Family.FORM, ForgeModifier.Family.EDGE, ForgeModifier.Family.TEMPER, ForgeModifier.Family.FITTINGS},
            {ForgeModifier.Family.CORE, ForgeModifier.Family.INSCRIPTION, ForgeModifier.Family.SHADOW}};
    /**
     * Page tab size; tabs sit TAB_W + 4 apart, so the second tab starts 74px right of the first.
     */
    static final int TAB_W = 70, TAB_H = 12;

    /**
     * Each handler defers to the client thread via execute, because screens may only be swapped
     * there, not on the network thread.
     */
    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(ForgePlanPayloads.OpenLedger.TYPE, (p, ctx) -> {
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().gui.setScreen(
                    new ForgeLedgerScreen(p.tab(), null, null, p.hearth().orElse(null))));
        });
        event.register(ForgePlanPayloads.OpenNaming.TYPE, (p, ctx) -> {
            Minecraft.getInstance().execute(() ->
                    Minecraft.getInstance().gui.setScreen(new ForgeNamingScreen(p.anvil(), p.piece())));
        });
        // A Plan for the position already shown only swaps the data, so the current page, open
        // time and animation are kept; any other case opens a fresh screen.
        event.register(ForgePlanPayloads.Plan.TYPE, (p, ctx) -> {
            Minecraft.getInstance().execute(() -> {
                var mc = Minecraft.getInstance();
                if (mc.gui.screen() instanceof ForgePlanScreen s && s.plan.pos().equals(p.pos())) {
                    s.plan = p; // 同一位置：只刷新数据，不重开
                } else {
                    mc.gui.setScreen(new ForgePlanScreen(p));
                }
            });
        });
    }

    /**
     * Replaced by the Plan handler whenever the server resends data for the same position.
     */
    private ForgePlanPayloads.Plan plan;
    /**
     * Index into PAGES; only tab clicks and capturePage change it.
     */
    private int page;
    /**
     * When set, the render pass moves the mouse to (-1, -1), which suppresses hover highlights and
     * tooltips.
     */
    private boolean captured;
    /**
     * Nano-time of the first init; 0 means not yet opened.
     */
    private long opened;
    /**
     * Panel origin; y0 is rewritten every frame by the slide-in offset, and mouseClicked reads the
     * latest value.
     */
    private int x0, y0;

    ForgePlanScreen(ForgePlanPayloads.Plan plan) {
        super(Component.translatable("murimcraft.smithy.plan.title"));
        this.plan = plan;
    }

    /**
     * Runs again when the window is resized, so the origin is recentred each time.
     */
    @Override protected void init() {
        this.x0 = (width - W) / 2;
        this.y0 = (height - H) / 2;
        // The guard keeps the opening sound and slide-in from replaying on a resize.
        if (opened == 0L) { opened = System.nanoTime(); UiFx.open(); }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // The palette and registry lookups below need a player and a level.
        if (minecraft.player == null || minecraft.level == null) return;
        if (captured) { mx = -1; my = -1; }
        float t = UiFx.ease(opened, 160);
        // Slides the panel up into place: with t = 0.5 the offset is round(3.0) = 3px lower, and
        // it reaches 0 once t is 1.
        y0 = (height - H) / 2 + Math.round((1f - t) * 6f);
        var p = GuiStyle.palette(MurimAttachments.get(minecraft.player).sect());
        GuiStyle.frame(g, x0, y0, W, H, p);
        GuiStyle.plaque(g, font, title, x0, W, y0, p);

        var grade = grade();
        int x = x0 + 10, y = y0 + 14;
        Component metal = Smithing.metalName(plan.material());
        g.text(font, Component.translatable(plan.reforge()
                        ? "murimcraft.smithy.plan.piece" : "murimcraft.smithy.plan.billet",
                metal, Component.translatable("murimcraft.forge.grade." + plan.grade()).withStyle(grade.color)),
                x, y, 0xFFEFE8DA, false);
        // Counts chosen rows outside the "lock" family against the slot limit; the counter turns
        // pale once used reaches plan.slots().
        int used = (int) plan.rows().stream().filter(r -> r.chosen() && !"lock".equals(r.family())).count();
        String slots = Component.translatable("murimcraft.smithy.plan.slots",
                used, plan.slots()).getString();
        g.text(font, Component.literal(slots), x0 + W - 10 - font.width(slots), y,
                used >= plan.slots() ? p.pale() : 0xFFA69D8F, false);
        g.text(font, Component.translatable(SmithMastery.rankKey(plan.rank())), x, y + 10, 0xFFA69D8F, false);

        y += 24;
        GuiStyle.header(g, font, Component.translatable(plan.reforge()
                ? "murimcraft.smithy.plan.reforge" : "murimcraft.smithy.plan.shape"), x, y, W - 20, p);
        y += 12;
        // 形制槽
        Component hover = null;
        // 重铸：只显示已有成品，不可换形
        if (plan.reforge()) {
            GuiStyle.well(g, x, y, PAT, PAT, p.light(), false);
            if (plan.pattern().isPresent()) {
                g.item(new ItemStack(BuiltInRegistries.ITEM.getValue(plan.pattern().get())), x + 4, y + 4);
            }
            g.text(font, Component.translatable("murimcraft.smithy.plan.reforge_hint"),
                    x + PAT + 6, y + 8, 0xFFA69D8F, false);
        } else if (plan.pattern().isPresent() && plan.patterns().isEmpty()) {
            // 已定形制且无其他可选：显示图样名与所需料数
            var pid = plan.pattern().get();
            boolean over = GuiStyle.inside(mx, my, x, y, PAT, PAT);
            GuiStyle.well(g, x, y, PAT, PAT, p.light(), over);
            g.fill(x, y + PAT - 2, x + PAT, y + PAT, p.pale());
            ItemStack result = result(pid);
            if (!result.isEmpty()) g.item(result, x + 4, y + 4);
            var pat = Smithing.patterns(minecraft.level.registryAccess()).getValue(pid);
            g.text(font, Component.translatable("murimcraft.smithy.plan.blueprint",
                            Smithing.patternName(pid), pat == null ? 0 : pat.materialCount()),
                    x + PAT + 6, y + 3, 0xFFEFE8DA, false);
            g.text(font, Component.translatable("murimcraft.smithy.plan.blueprint_hint"),
                    x + PAT + 6, y + 13, 0xFFA69D8F, false);
            if (over) hover = shapeTip(pid);
        }
        // Each offered pattern gets a well 28px apart; the one equal to plan.pattern() is lit and
        // underlined.
        for (int i = 0; i < plan.patterns().size(); i++) {
            var id = plan.patterns().get(i);
            int px = x + i * (PAT + 4);
            boolean on = plan.pattern().map(id::equals).orElse(false), over = GuiStyle.inside(mx, my, px, y, PAT, PAT);
            GuiStyle.well(g, px, y, PAT, PAT, on ? p.light() : 0xFF3A3040, over);
            if (on) g.fill(px, y + PAT - 2, px + PAT, y + PAT, p.pale());
            ItemStack result = result(id);
            if (!result.isEmpty()) g.item(result, px + 4, y + 4);
            if (over) hover = shapeTip(id);
        }
        y += PAT + 6;

        // The active tab is lacquered with a gold bottom line; the others only brighten on hover.
        for (int tab = 0; tab < PAGES.length; tab++) {
            int tx = x + tab * (TAB_W + 4), ty = y;
            boolean on = tab == page, over = GuiStyle.inside(mx, my, tx, ty, TAB_W, TAB_H);
            g.fill(tx, ty, tx + TAB_W, ty + TAB_H, on ? GuiStyle.lacquer(p)
                    : over ? 0xFF2A2230 : 0xFF1A151D);
            if (on) g.fill(tx, ty + TAB_H - 1, tx + TAB_W, ty + TAB_H, 0xFFF2C94C);
            Component label = Component.translatable("murimcraft.smithy.plan.page." + tab);
            g.text(font, label, tx + (TAB_W - font.width(label)) / 2, ty + 2,
                    on ? 0xFFFFF0C8 : 0xFFA69D8F, false);
        }
        y += TAB_H + 4;

        // Columns split the inner width: four families give colW 94, three give 126.
        ForgeModifier.Family[] families = PAGES[page];
        int colW = colW(families.length);
        for (int c = 0; c < families.length; c++) {
            int cx = x + c * (colW + 2);
            GuiStyle.header(g, font, Component.translatable(
                    "murimcraft.smithy.family." + families[c].id()), cx, y, colW, p);
            int ry = y + 12;
            var famRows = rows(families[c]);
            // A family with no rows in the payload shows a fitted "none fit" hint instead of an
            // empty column.
            if (famRows.isEmpty()) {
                // 此家族没有可列出的词条时给出提示
                g.text(font, Component.literal(GuiStyle.fit(font,
                                Component.translatable("murimcraft.smithy.plan.none_fit").getString(), colW - 6)),
                        cx + 4, ry + 3, 0xFF746C78, false);
            }
            for (var row : famRows) {
                // Rows with a nonzero refusal are greyed and get no hover fill, but still show a
                // tooltip that explains the refusal.
                boolean selectable = row.refusal() == 0;
                boolean over = GuiStyle.inside(mx, my, cx, ry, colW, ROW_H - 2);
                // 已选：整行填漆，左侧亮条加菱形标记
                int bg = row.chosen() ? GuiStyle.lacquer(p) : (over && selectable ? 0xFF2A2230 : 0xFF1A151D);
                g.fill(cx, ry, cx + colW, ry + ROW_H - 2, bg);
                if (row.chosen()) {
                    g.fill(cx, ry, cx + 2, ry + ROW_H - 2, 0xFFF2C94C);
                    GuiStyle.diamond(g, cx + colW - 6, ry + 6, 0xFFF2C94C);
                }
                int tint = row.chosen() ? 0xFFFFF0C8 : selectable ? 0xFFEFE8DA : 0xFF746C78;
                // A chosen row trims its name 6px more to leave room for the diamond at its right
                // edge.
                String name = GuiStyle.fit(font, Smithing.modifierName(row.id()).getString(),
                        colW - (row.chosen() ? 12 : 6));
                g.text(font, Component.literal(name), cx + 4, ry + 3, tint, false);
                // Later hovers overwrite earlier ones; at most one tooltip is drawn.
                if (over) hover = tooltip(row);
                ry += ROW_H;
            }
        }

        Component footer = Component.translatable(plan.reforge()
                ? "murimcraft.smithy.plan.reforge_footer" : "murimcraft.smithy.plan.footer");
        // The footer is wrapped to the inner width and capped at two lines. Two or more lines
        // raise it by 10px, from y0 + H - 12 to y0 + H - 22.
        var foot = font.split(footer, W - 20);
        int fy = y0 + H - 12 - (Math.min(2, foot.size()) - 1) * 10;
        g.fill(x0 + 8, fy - 3, x0 + W - 8, fy - 2, 0x806E5A34);
        for (int i = 0; i < foot.size() && i < 2; i++) {
            g.text(font, foot.get(i), x0 + 10, fy - 1 + i * 10, 0xFF746C78, false);
        }
        // Drawn last so it sits above every other element, wrapped at 190px.
        if (hover != null) GuiStyle.tooltip(g, font, hover, 190, mx, my);
    }

    /**
     * Splits W - 20 among the columns with 2px gaps; integer division drops any remainder.
     */
    static int colW(int families) { return (W - 20 - (families - 1) * 2) / families; }

    /** 截图用：固定到指定页并屏蔽鼠标悬停。 */
    public void capturePage(int page) { this.page = Math.floorMod(page, PAGES.length); this.captured = true; }

    /**
     * Maps the payload's grade string to the enum; toUpperCase with Locale.ROOT avoids
     * locale-specific casing, and any unknown name falls back to COMMON.
     */
    private ForgeGrade.Grade grade() {
        try { return ForgeGrade.Grade.valueOf(plan.grade().toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException e) { return ForgeGrade.Grade.COMMON; }
    }

    /**
     * Keeps payload order, which the render pass and mouseClicked both rely on to place rows at
     * the same heights.
     */
    private java.util.List<ForgePlanPayloads.Row> rows(ForgeModifier.Family family) {
        java.util.List<ForgePlanPayloads.Row> out = new java.util.ArrayList<>();
        for (var r : plan.rows()) if (r.family().equals(family.id())) out.add(r);
        return out;
    }

    /** 形制提示：名称、所需料数，以及与现有料的差额。 */
    private Component shapeTip(net.minecraft.resources.Identifier id) {
        var t = Component.empty().append(Component.translatable("murimcraft.forge.pattern."
                + id.getPath()).copy().withStyle(net.minecraft.ChatFormatting.GOLD));
        var access = minecraft.level.registryAccess();
        var pat = Smithing.patterns(access).getValue(id);
        if (pat == null) return t;
        t.append("\n").append(Component.translatable("murimcraft.smithy.plan.shape_cost",
                pat.materialCount()).withStyle(net.minecraft.ChatFormatting.GRAY));
        // Compares the pattern's need with the metal that Smithing.metalIn reports for the plan's
        // material and current pattern. Needing 5 with 3 held shows "2 more" in yellow, 7 held
        // shows "2 back" in green, and equal amounts add nothing.
        int held = Smithing.metalIn(access, plan.material(), plan.pattern());
        int delta = pat.materialCount() - held;
        if (delta > 0) t.append("\n").append(Component.translatable(
                "murimcraft.smithy.plan.shape_more", delta).withStyle(net.minecraft.ChatFormatting.YELLOW));
        else if (delta < 0) t.append("\n").append(Component.translatable(
                "murimcraft.smithy.plan.shape_back", -delta).withStyle(net.minecraft.ChatFormatting.GREEN));
        return t;
    }

    /** 形制 id → 成品物品。 */
    private ItemStack result(net.minecraft.resources.Identifier pattern) {
        var pat = Smithing.patterns(minecraft.level.registryAccess()).getValue(pattern);
        return pat == null ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(pat.result()));
    }

    /**
     * Builds name, description, forging step with strike count, cost and refusal reasons. Step and
     * cost lines need the modifier to be in the registry.
     */
    private Component tooltip(ForgePlanPayloads.Row row) {
        String path = row.id().getPath();
        var t = Component.empty().append(Smithing.modifierName(row.id())
                .copy().withStyle(net.minecraft.ChatFormatting.GOLD));
        t.append("\n").append(Component.translatable("murimcraft.forge.modifier." + path + ".desc"));
        // 锻打步骤与花费
        var m = Smithing.modifiers(minecraft.level.registryAccess()).getValue(row.id());
        if (m != null) {
            t.append("\n").append(Component.translatable(
                            "murimcraft.smithy.plan.step." + m.step().kind().id(), m.step().strikes())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            // Cost parts are metal, each listed item with its count, then taels, joined by commas.
            // Zero amounts are left out, and no cost line appears if nothing remains.
            java.util.List<String> cost = new java.util.ArrayList<>();
            if (m.cost().material() > 0) cost.add(Component.translatable(
                    "murimcraft.smithy.plan.cost_metal", m.cost().material(),
                    Smithing.metalName(plan.material())).getString());
            for (var ic : m.cost().items()) cost.add(ic.count() + " "
                    + new ItemStack(BuiltInRegistries.ITEM.getValue(ic.item())).getHoverName().getString());
            if (m.cost().taels() > 0) cost.add(Component.translatable(
                    "murimcraft.smithy.plan.cost_taels", m.cost().taels()).getString());
            if (!cost.isEmpty()) t.append("\n").append(Component.translatable(
                            "murimcraft.smithy.plan.cost", String.join(", ", cost))
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        if (row.refusal() != 0) {
            // 超出范围的拒绝码按最后一项处理
            var r = ModifierRules.Refusal.values()[
                    Math.min(row.refusal(), ModifierRules.Refusal.values().length - 1)];
            t.append("\n").append(Component.translatable(r.key()).withStyle(net.minecraft.ChatFormatting.RED));
            // RANK and GRADE refusals add the missing minimum, taken from the registry entry, so
            // they need m.
            if (m != null && r == ModifierRules.Refusal.RANK) {
                t.append("\n").append(Component.translatable("murimcraft.smithy.refuse.need_rank",
                        Component.translatable(SmithMastery.rankKey(m.minRank())))
                        .withStyle(net.minecraft.ChatFormatting.RED));
            }
            if (m != null && r == ModifierRules.Refusal.GRADE) {
                t.append("\n").append(Component.translatable("murimcraft.smithy.refuse.need_grade",
                        Component.translatable("murimcraft.forge.grade." + m.minGrade().id()))
                        .withStyle(net.minecraft.ChatFormatting.RED));
            }
        }
        return t;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Only button 1 reaches the hit tests; any other button falls through to the base screen.
        if (event.button() != 1) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x(), my = (int) event.y();
        int x = x0 + 10;
        // Recomputes the pattern-row top exactly as the render pass does (14 + 24 + 12 below y0),
        // then the tab row PAT + 6 lower.
        int py = y0 + 14 + 24 + 12;
        int y = py + PAT + 6;
        // Tabs are tested before patterns, and a click on the current tab is still consumed
        // without a sound.
        for (int tab = 0; tab < PAGES.length; tab++) {
            if (GuiStyle.inside(mx, my, x + tab * (TAB_W + 4), y, TAB_W, TAB_H)) {
                if (page != tab) UiFx.tab();
                page = tab;
                return true;
            }
        }
        for (int i = 0; i < plan.patterns().size(); i++) {
            if (GuiStyle.inside(mx, my, x + i * (PAT + 4), py, PAT, PAT)) {
                // Mode 0 carries a pattern id; the screen does not change its own state and waits
                // for a new Plan payload to show the result.
                ClientPacketDistributor.sendToServer(new ForgePlanPayloads.Choice(
                        plan.pos(), 0, plan.patterns().get(i)));
                UiFx.tab();
                return true;
            }
        }
        // Matches the render pass, where the columns start TAB_H + 4 below the tabs and rows start
        // 12px below each header.
        y += TAB_H + 4;

        ForgeModifier.Family[] families = PAGES[page];
        int colW = colW(families.length);
        for (int c = 0; c < families.length; c++) {
            int cx = x + c * (colW + 2);
            int ry = y + 12;
            for (var row : rows(families[c])) {
                if (GuiStyle.inside(mx, my, cx, ry, colW, ROW_H - 2)) {
                    // Mode 1 toggles a modifier by id.
                    if (row.refusal() == 0) { // 不可选的词条只吞掉点击，不发包
                        ClientPacketDistributor.sendToServer(new ForgePlanPayloads.Choice(
                                plan.pos(), 1, row.id()));
                        UiFx.tab();
                    }
                    return true;
                }
                ry += ROW_H;
            }
        }
        // A click on empty space or a header reaches the base screen.
        return super.mouseClicked(event, doubleClick);
    }
}
